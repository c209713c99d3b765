package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * UIMerchant is the user interface representation of the PSMerchant
 * object in the Merchant administration handler <br>
 *  
 */
public class UIMerchant extends PSObject implements UIConstants {

	private static final String COPYRIGHT = " Licensed Materials - "
    + "Property of Sample Vendor "
    + "(c) Copyright Sample Vendor Corporation 1997, 2001.  "
    + "All Rights Reserved.  "
    + " US Government Users Restricted Rights - Use, duplication or "
    + " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

	/**
	 * Builds the UI view of a PSMerchant.
	 * 
	 * @param handler
	 *            Handler
	 * @param merchant
	 *            PSMerchant
	 * @param cassettesTable
	 *            merchant cassette settings keyed by cassette name, then by
	 *            merchant number
	 * @exception PaymentServerAuthorizationException
	 *                authorization has failed.
	 * @exception PaymentServerCommunicationException
	 *                communication with the payment server failed.
	 */
	public UIMerchant(Handler handler, PSMerchant merchant, Hashtable cassettesTable)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException {
		String cassetteName;
		PSMerchantCassetteSettings mc;
		Hashtable mcs;
		Vector cassetteNames;
		// Merchant values are read once here; later changes to the merchant are not reflected.
		setProperty(new PSProperty("merchantName", merchant
				.getMerchantTitle()));
		setProperty(new PSProperty("merchantNumber", merchant
				.getMerchantNumber()));
		setProperty(new PSProperty("enabled", merchant
				.getEnabled()));
		setProperty(new PSProperty("valid", merchant
				.getValid()));
		setProperty(new PSProperty("active", merchant
				.getActive()));
		setProperty(new PSProperty("changesPending", merchant
				.getChangesPending()));

		cassetteNames = new Vector();
		// For each cassette, looks up this merchant's settings; cassettes with no table or no
		// entry for the merchant are skipped. Name order follows Hashtable key order, which is
		// unspecified. An empty table gives an empty list.
		Enumeration e = cassettesTable.keys();
		while (e.hasMoreElements()) {
			cassetteName = (String) e.nextElement();
			mcs = (Hashtable) cassettesTable.get(cassetteName);
			if (mcs != null) {
				mc = (PSMerchantCassetteSettings) mcs
						.get(merchant.getMerchantNumber());
				if (mc != null) {
					// Stores the name from the settings object, not the outer table key.
					cassetteNames.addElement(mc
							.getCassetteName());
				}
			}
		}
		setProperty(new PSProperty("authcass", cassetteNames));
		
		objectName = OBJECT_MERCHANT;

	}
}
