package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;

/**
 * Encapsulates the properties of a CAL operation 
 * that is input to the Result message.
 */
public class OperationResult
    extends PSObject
    implements UIConstants
    {

	private static final String COPYRIGHT =
		" " +
		"Licensed Materials - Property of Sample Vendor " +
		"(c) Copyright Sample Vendor Ltd 1997, 2001.  All Rights Reserved.   " +
		"US Government Users Restricted Rights - Use, duplication or  " +
		"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";



	/**
	 * Constructor for OperationResult.
     */
	public OperationResult(
		String merchantNumber,	
		String primaryKey,
		String secondaryKey,
		String msg)
		{

		// objectName marks this object as an operation result rather than a server object.
		objectName = "OperationResult";

		// Add the properties
		setProperty(new PSProperty("merchantNumber",merchantNumber));
		setProperty(new PSProperty("primaryKey",primaryKey));
		// secondaryKey is optional: when null the property is left out entirely. The other three
		// properties are always set, even when their values are null.
		if (secondaryKey != null)
			setProperty(new PSProperty("secondaryKey",secondaryKey));
		setProperty(new PSProperty("messageText",msg));
		
		} // end OperationResult

	} // end class OperationResult
