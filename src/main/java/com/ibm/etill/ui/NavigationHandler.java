package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Screen;

/**
 * Handles the generation of the navigation view.
 */
public class NavigationHandler
    extends Handler
    implements UIConstants
	{

	private static final String COPYRIGHT =
		" " +
		"Licensed Materials - Property of Sample Vendor " +
		"(c) Copyright Sample Vendor Ltd 1997, 2001.  All Rights Reserved.   " +
		"US Government Users Restricted Rights - Use, duplication or  " +
		"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	/**
	 * Constructor for NavigationHandler.
     */
	public NavigationHandler()
		{

		super();

		} // end NavigationHandler

	/**
	 * Process the navigation request (s).
     */
	public void handle()
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException		
		{
       // The navigation screen from the admin PSPL supplies the title bar and header.
       Screen screen = adminPspl.getScreen("navigation", getRole());

		// Logoff is offered if the request carries no Authorization header
		boolean canLogoff = request.getHeader("Authorization") == null;
		
		// Create the menu
		NavWidget nav = new NavWidget(this, adminPspl, paymentPspl, screen, canLogoff);
		// Logoff is offered only when the request carries no Authorization header. The page is
		// written directly to the response output.
		nav.toHtml(out);

		} // end method handle

	} // end class NavigationHandler
