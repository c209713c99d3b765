package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPaymentServer;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the processing of operations on the payment
 * server.
 */
public class PaymentServerHandler
    extends Handler
    implements UIConstants
    {

	/** Screen being processed for the payment server. */
	private Screen screen;

	/** List of messages to be displayed in the results*/
	private Vector messages;

	/** Payment server to process */
	private PSPaymentServer paysrv;

	/**
	 * @return Copyright information
	 */
	private static String Copyright()
		{

		return " " +
			"Licensed Materials - Property of Sample Vendor " +
			"(c) Copyright Sample Vendor Ltd 1997, 2001.  All Rights Reserved.   " +
			"US Government Users Restricted Rights - Use, duplication or  " +
			"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";
		}

	/**
	 * Constructor for PaymentServerHandler.
     */
	public PaymentServerHandler()
		{

		super();

		} // end PaymentServerHandler

	/**
	 * Processes the payment server requests.
     */
	public void handle()
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException		
		{

		// Setup for processing
		screen = adminPspl.getScreen("PSPaymentServer", getRole());

		// Only the value "1" of the advanced parameter turns on the advanced tables.
		String advancedString = currentAddress.getParameter("advanced");
		boolean displayAdvanced = (advancedString != null && advancedString.equals("1"));

		// Messages are reset on every request. Button processing fills them, and they are shown
		// above the details.
		messages = new Vector();
		
		// Has the STOP button been pressed?		
		if (isButtonPressed("stop"))
			{
			try {
			
				// Create the CAL operation that will be invoked
				CALWorkItem wi =
					new CALWorkItem(
						"MODIFYPAYSERVER",
						getUserid(),
						getPassword(),
						getPMAuthObject());

				// Add only the value that will be changed
				wi.addToParameters("ENABLED", "0");

				// Do the action and report the results to the user
				boolean success = doOperation(messages, wi);
				// A success message is added only for a zero primary return code. On failure,
				// doOperation has already added the error.
				if (success)
					messages.addElement(getMessageHtml("IPAYSRVDSOK"));

			} // end try

			finally {
				// endButtonProcessing runs in finally, so it happens even when the operation
				// throws.
				endButtonProcessing();
			}
		}

		// Has the START button been pressed?		
		else if (isButtonPressed("start"))
			{
			try {
			
				// Create the CAL operation that will be invoked
				CALWorkItem wi =
					new CALWorkItem(
						"MODIFYPAYSERVER",
						getUserid(),
						getPassword(),
						getPMAuthObject());

				// Add only the value that will be changed
				wi.addToParameters("ENABLED", "1");

				// Do the action and report the results to the user
				boolean success = doOperation(messages, wi);
				if (success)
					messages.addElement(getMessageHtml("IPAYSRVENOK"));

			} // end try

			finally {
				endButtonProcessing();
			}
		}

		// Has the UPDATE button been pressed?		
		else if (isButtonPressed("update"))
			{
			try {
				
				// Create the CAL operation that will be invoked
				CALWorkItem wi =
					new CALWorkItem(
						"MODIFYPAYSERVER",
						getUserid(),
						getPassword(),
						getPMAuthObject());

				// Adds the parameters from the address to the work item
				String errMsg = addParametersFromAddress(wi, screen, null);
				// A parameter error skips the operation entirely, and only the error message is
				// shown. At most one button is handled per request, checked as stop, then start,
				// then update.
				if (errMsg != null)
					messages.addElement(errMsg);

				// Do the operation that is desired and indicate the
				// results to the user if there was no error during
				// parameter handling of the request
				else {

					boolean success = doOperation(messages, wi);
					if (success)
						messages.addElement(getMessageHtml("IPAYSRVOK"));
					
				} // end if
			}

			finally{
				endButtonProcessing();
			}
		}

		// Get the latest payment server object available
		paysrv = getPaymentServer();	

		// Display the details
		displayPayServerDetails(displayAdvanced);

	} // end method handle

 
	/**
	 * Creates and sends the HTML that displays the details of the
	 * payment server.
	 * 
	 * @param displayAdvanced		True if the advanced tables will
	 *								be displayed with more detailed
	 *								information.  False otherwise.
	 */
	private void displayPayServerDetails(boolean displayAdvanced)

		throws	PaymentServerAuthorizationException,
				PaymentServerCommunicationException {

		// Decode the properties of the payment server for easy access
		Boolean	active = (Boolean)paysrv.getPropertyValue("active");
		Boolean enabled = (Boolean)paysrv.getPropertyValue("enabled");
		Boolean valid = (Boolean)paysrv.getPropertyValue("valid");

		// Create and initialize the view object that displays the
		// screen name linked to the payment server page
		HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("PaymentServer"));
		HtmlView view = new HtmlView(this, screen, h);

		// Add the messages to the view
		for (Enumeration e = messages.elements(); e.hasMoreElements(); ) {

			// Each message becomes its own widget, shown before the form in the order it was
			// added.
			HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
			view.addWidget(w);
		}

		// Add start form HTML to the view
		String startForm = Html.getStartForm(currentAddress.getHandlerName())
							+ currentAddress.getParameterFields();

		// The current address parameters are written into the form, so a button press resubmits
		// them, including advanced.
		HtmlWidget sfw = new HtmlWidget(this, startForm);
		view.addWidget(sfw);

		// Add the information to the view
		DetailsWidget detailsWidget = new DetailsWidget(this, screen, paysrv, displayAdvanced);
		view.addWidget(detailsWidget);

		// Add the buttons to the view
		detailsWidget.addButton(screen.getAction("update", getRole()));
		// Update is always shown. Start or stop depends only on enabled, unlike merchant
		// cassettes, which also check active.
		if (!enabled)
			detailsWidget.addButton(screen.getAction("start", getRole()));
		else
			detailsWidget.addButton(screen.getAction("stop", getRole()));

		// Add end form HTML to the view
		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		// Display the view
		view.toHtml(out);
		
	} // end method displayPayServerDetails


	/**
	 * Process the specified CAL request.  Any messages or request
	 * parameters that cannot be processed are described to the user.
	 * 
	 * @param messages		The vector to which any messages should be added.
	 * @param wi			The work item to be processed.
	 * @return				Whether the operation was successful or not.
	 */
	protected boolean doOperation(
		Vector messages,
		CALWorkItem wi)

			throws	PaymentServerAuthorizationException,
					PaymentServerCommunicationException {

		// Do the action
		PaymentServerResponse result = getResult(wi, true);

		// Success means a primary return code of 0. Any other code produces a message built from
		// both the primary and secondary codes.
		boolean success =
			result.getPrimaryRC() == 0;

		if (!success)
			messages.addElement
				(getMessageHtml(result.getPrimaryRC(), result.getSecondaryRC()));

		// Invalidate all of the caches because the payment server
		// change may affect all of them.
		invalidatePaymentServerCache();
		// Every cache is invalidated after both success and failure. This way the getPaymentServer
		// call in handle, made after button processing, reflects the change.
		invalidateCassetteCache();
		invalidateMerchantCache();
		invalidateMerchantCassetteCache();
		invalidateAccountCache();

		return success;

	} // end method doOperation


} // end class PaymentServerHandler
