package com.ibm.etill.ui.pspl;

/**
 * Thrown when a user attempts to get a screen that contained in a PSPL file, but not viewable
 * by the current role.  This is considered a serious exception, since this should never happen
 * under normal circumstances.
 */
public class PsplAuthorizationException
	extends PsplException
{
	private static final String COPYRIGHT = " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

	public PsplAuthorizationException()
	{
		super();
	}

	/**
	 * The message names both screen and role. Because this subclasses PsplException, handlers for
	 * PsplException also catch it, so catch this first to tell a denial from a missing screen.
	 */
	public PsplAuthorizationException(String screenID, String role)
	{
		super("Screen '" + screenID + "' is not viewable by role " + role);
	}

}
