/*
 * Shows the details page for one credit, found by merchant, order and credit number, and reverses
 * that credit on request. handle() reads the three numbers from the current address, looks up the
 * credit through a QUERYCREDITS work item, and shows either an unknown-credit message or the
 * details view. A press of the reverseCredit button sends a REFUNDREVERSAL work item, queries the
 * credit again and shows the refreshed details with a result message. The details form posts back
 * to this handler with the numbers in hidden fields. getDisplayString turns batch and credit
 * numbers into links.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The CreditsHandler class extends the Handler class.  It displays the
 * details of a single credit and handles reversing it.
 */
public class CreditsHandler extends Handler {

	private static String Copyright() {
	    return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	}


	/**
	 * handle() is the top level handling method for the CreditsHandler class.
	 * It displays the credit details and processes the reverse credit button.
	 */
	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		UICredit credit = null;
		
		String merchantNumber = currentAddress.getParameter("merchantNumber");
		String orderNumber = currentAddress.getParameter("orderNumber");
		String creditNumber = currentAddress.getParameter("creditNumber");
		// A null result covers both a missing parameter and a query that found nothing; both lead
		// to the unknown-credit view.
		credit = getCredit(merchantNumber, orderNumber, creditNumber);
		
		if (credit == null) {
			displayUnknownCreditView(merchantNumber, orderNumber, creditNumber);
			return;
		} 
		// The cassette PSPL must be set before any details view is built, because
		// displayDetailsView reads cassettePspl to find extension screens for this payment type.
		setCassettePspl(credit.getPaymentType());
		
		// Any other button press is still closed by endButtonProcessing but draws no page; only
		// reverseCredit produces output.
		if (isAnyButtonPressed()) {
			try {
				if (isButtonPressed("reverseCredit")) {
					handleReverseCredit(credit);
				} 			
			} finally {
				// The finally block runs endButtonProcessing even when the reversal or the refresh
				// throws one of the payment server exceptions.
				endButtonProcessing();
			}
		} else {
			// With no button pressed, a null message list makes displayDetailsView skip the
			// message block and its trailing paragraph.
			displayDetailsView(credit, null);
		}		
	}
	
	private UICredit getCredit(String merchantNumber, String orderNumber, String creditNumber)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// All three numbers are needed to name a single credit; if any is null, no query is sent.
		if (merchantNumber != null && orderNumber != null && creditNumber != null) {
			CALWorkItem wi = new CALWorkItem("QUERYCREDITS",
								 getUserid(), getPassword(),
								 getPMAuthObject());
			wi.addToParameters("MERCHANTNUMBER", merchantNumber);
			wi.addToParameters("ORDERNUMBER", orderNumber);
			wi.addToParameters("CREDITNUMBER", creditNumber);
			// WITHORDERS is set to "1" as a request parameter of the query.
			wi.addToParameters("WITHORDERS", "1");

			PaymentServerResponse result = getResult(wi, true);

			UICredit uiCredit = null;
			// Each returned object is cast to PSCredit and wrapped, and only the last one is kept.
			// With no objects the method returns null.
			Enumeration creditEnum = result.getObjects();
			while (creditEnum.hasMoreElements()) {
				PSCredit psCredit = (PSCredit)creditEnum.nextElement();
				uiCredit = new UICredit(psCredit);
			}
			return uiCredit;
		} else {
			return null;
		}
	}
	
	private PaymentServerResponse reverseCredit(UICredit uiCredit)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// The reversal names the credit by the same three numbers the query uses and sends an
		// AMOUNT of "0".
		CALWorkItem wi = new CALWorkItem("REFUNDREVERSAL",
							 getUserid(), getPassword(),
							 getPMAuthObject());
		wi.addToParameters("MERCHANTNUMBER", uiCredit.getMerchantNumber());
		wi.addToParameters("ORDERNUMBER", uiCredit.getOrderNumber());
		wi.addToParameters("CREDITNUMBER", uiCredit.getCreditNumber());
		wi.addToParameters("AMOUNT", "0");
	
		return getResult(wi, true);
	}
	
	private void handleReverseCredit(UICredit credit) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		PaymentServerResponse response = reverseCredit(credit);
		// now display the new results
		UICredit updatedCredit = getCredit(credit.getMerchantNumber(), credit.getOrderNumber(), credit.getCreditNumber());
		short prc = response.getPrimaryRC();
		short src = response.getSecondaryRC();
		Vector msgs = new Vector();
		// A primary return code of 0 gives the success message. Any other code pair is turned into
		// its own message through getMessageHtml(prc, src).
		if (prc == 0) {
			msgs.addElement(getMessageHtml("I_SUCCESSFUL_REFUND_REVERSAL"));
		} else {
			msgs.addElement(getMessageHtml(prc, src));
		}
		displayDetailsView(updatedCredit, msgs);
	}
	
	private void displayDetailsView(UICredit credit, Vector msgs)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		Screen creditDetailsScreen = paymentPspl.getScreen("PSCredit", getRole());
	
		// set page heading

		Address address = new Address("Orders");
		// The heading links back to the order page; the sub-heading links to this credit's own
		// page, with all three numbers.
		address.addParameter("merchantNumber",credit.getMerchantNumber());
		address.addParameter("orderNumber", credit.getOrderNumber());

		Object[] args = new Object[1];
		args[0] = credit.getOrderNumber();
		String orderHeading = getMessageString("I_ORDER_HEADING", args);
		HeadingWidget h = new HeadingWidget(this, orderHeading, address);
		
		args[0] = credit.getCreditNumber();
		String creditHeading = getMessageString("I_CREDIT_HEADING", args);
		Address creditAddress = new Address("Credits");
		creditAddress.addParameter("merchantNumber",credit.getMerchantNumber());
		creditAddress.addParameter("orderNumber", credit.getOrderNumber());
		creditAddress.addParameter("creditNumber", credit.getCreditNumber());
		h.addSubHeading(creditHeading, creditAddress);
		
		HtmlView view = new HtmlView(this, creditDetailsScreen, h);
		
		// Data updating section
		// display error messages if any
		if (msgs != null) {
			// Each entry must be an HTML string, since it is cast to String and wrapped as raw
			// HTML.
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements()) {
				String msg = (String)msgEnum.nextElement();
		
				HtmlWidget htmlWidget = new HtmlWidget(this, msg);
				view.addWidget(htmlWidget);
			}
			HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
			view.addWidget(paragraphWidget);		
		}		
	
		// Get Extension Screens
		Screen creditDetailsExtensionScreen = (cassettePspl != null) ? cassettePspl.getExtensionScreen(getRole(), "PSCredit") : null;

		// The form posts to this handler's own name, so a button press comes back to handle().
		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(this.getAddress().getHandlerName()));
		view.addWidget(sfw);
		DetailsWidget detailsWidget;
		if (creditDetailsExtensionScreen != null) {
			Screen comboScreen = Screen.combine(creditDetailsExtensionScreen, creditDetailsScreen);
			detailsWidget = new DetailsWidget(this, comboScreen, credit, false);
		} else {
			detailsWidget = new DetailsWidget(this, creditDetailsScreen, credit, false);
		}
		view.addWidget(detailsWidget);
		// The hidden fields carry merchantNumber, orderNumber and creditNumber, the parameter
		// names handle() reads, so the posted form finds the same credit again.
		HtmlWidget merchantNumWidget = new HtmlWidget(this, Html.getHiddenField("merchantNumber", credit.getMerchantNumber()));
		view.addWidget(merchantNumWidget);
		HtmlWidget orderNumWidget = new HtmlWidget(this, Html.getHiddenField("orderNumber", credit.getOrderNumber()));
		view.addWidget(orderNumWidget);
		HtmlWidget creditNumWidget = new HtmlWidget(this, Html.getHiddenField("creditNumber", credit.getCreditNumber()));
		view.addWidget(creditNumWidget);		
		
		// Add buttons
		if (credit.isReversible()) {
			detailsWidget.addButton(creditDetailsScreen.getAction("reverseCredit", getRole()));
		}
		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);
				
		view.toHtml(out);
	}
	
	private void displayUnknownCreditView(String merchantNumber, String orderNumber, String creditNumber) {
		Screen screen = this.paymentPspl.getScreen("PSCredit", getRole());
		HeadingWidget h = new HeadingWidget(this, screen.getName(), this.currentAddress);
		HtmlView view = new HtmlView(this, screen, h);
		Object[] args = new Object[2];
		// A missing order or credit number is shown as "-" in the E_UNKNOWN_CREDIT message.
		args[0] = (orderNumber != null) ? orderNumber : "-";
		args[1] = (creditNumber != null) ? creditNumber : "-";
		String messageString = getMessageHtml("E_UNKNOWN_CREDIT", args);
		HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
		view.addWidget(htmlWidget);
		view.toHtml(out);
	}

	/**
	 * Determines the display string for properties of the payment server objects.
	 * The batchNumber and creditNumber fields are shown as links to their
	 * respective details pages; all other fields return null.
	 */
	public String getDisplayString(Field field, PSObject object) {
		PSProperty prop = null;
		if (object != null) {
			// The property is looked up by the field's ID. When the object or the property is
			// missing, the result stays null.
			prop = object.getProperty(field.getFieldID());
		}		
		String str = null;
		
		if (prop != null) {
			if ((field.getFieldID() != null) && (field.getFieldID().equals("batchNumber"))) {
				Object obj = prop.getValue();
				if (obj != null) {
					Address address = new Address("Batches");
					// The link needs the object's merchantNumber property to be present and
					// non-null, because its value is read without a check.
					address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
					address.addParameter("batchNumber", obj.toString());
					str = Html.getLink(obj.toString(), address.getURI(), null, null);
				}
			} else if ((field.getFieldID() != null) && (field.getFieldID().equals("creditNumber"))) {
				Object obj = prop.getValue();
				if (obj != null) {
					Address address = new Address("Credits");
					address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
					address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
					// The credit link also reads the orderNumber and creditNumber properties. For
					// example, credit 7 of order 42 links to the Credits page with those numbers
					// and the merchant number.
					address.addParameter("creditNumber", object.getProperty("creditNumber").getValue().toString());
					str = Html.getLink(obj.toString(), address.getURI(), null, null);
				}
			} else {
				// A null result means the field has no special rendering here.
				str = null;
			}
		}
		return str;
	}

}
