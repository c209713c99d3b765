/*
 * Supplies the deposit-specific behaviour of a FinancialHandler. The constructor passes the fixed
 * screen names, message keys and button names. getActionableObjects queries the approved payments
 * that the user may see. actionObjects turns the chosen payments into DEPOSIT work items and runs
 * them together. getDisplayString renders the payment number as a link to that payment.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;

import java.util.Enumeration;
import java.util.Vector;

public class DepositHandler extends FinancialHandler
{
	public DepositHandler()
	{
		// These arguments are all strings or null, so their order must match the superclass
		// constructor exactly; the compiler will not catch two swapped keys.
		super
		(
			"deposit",
			"depositResults",
			"Deposit",
			"MERCHANTNUMBER",
			"ORDERNUMBER",
			"PAYMENTNUMBER",
			"Payments",
			"W_NO_ORDERS_SELECTED",
			"depositAll",
			"depositSelected",
			null,
			null,
			"I_RETURN_TO_DEPOSIT_SCREEN",
			"I_TOO_MANY_PAYMENTS_ON_DEPOSIT_SCREEN"
		);
	}

	/**
	 * Fills objects with one UIPayment for each returned payment, then returns the response's
	 * object count rather than objects.size().
	 */
	protected int getActionableObjects(Vector objects)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// Get approved payments.
		CALWorkItem wi = new CALWorkItem
		(
			"QUERYPAYMENTS",
			getUserid(),
			getPassword(),
			getPMAuthObject()
		);

		// Add merchant numbers that the user is authorized to view.
		addAssociatedMerchantNumbersToWorkItem(wi);

		// Next, add the state.
		wi.addToParameters("STATE", "payment_approved");

		// Include the orders with the payments.
		wi.addToParameters("WITHORDERS", "1");

		// Return up to the maximum number of objects to display.
		wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));
	
		// Execute the work item.
		PaymentServerResponse response = getResult(wi, true);

		// Add the objects to the vector.
		Enumeration paymentEnum = response.getObjects();
		while (paymentEnum.hasMoreElements())
		{
			PSPayment psPayment = (PSPayment)paymentEnum.nextElement();
			UIPayment uiPayment = new UIPayment(psPayment);
			objects.addElement(uiPayment);
		}

		return response.getObjectCount();
	}

	/**
	 * Each payment gets its own DEPOSIT work item for its full approved amount. All items run in a
	 * single getResults call, and an empty vector gives an empty list of work items.
	 */
	protected CALWorkHandlerResults actionObjects(Vector payments, String buttonName)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// Create a deposit work item for each payment.
		Vector workItems = new Vector();
		Enumeration e = payments.elements();
		while (e.hasMoreElements())
		{
			UIPayment payment = (UIPayment)e.nextElement();

			CALWorkItem wi = new CALWorkItem
			(
				"DEPOSIT",
				getUserid(),
				getPassword(),
				getPMAuthObject()
			);
			// The payment type picks the cassette, so a batch of mixed payments goes to each
			// payment's own cassette.
			wi.setCassetteName(payment.getPaymentType());
			wi.addToParameters("MERCHANTNUMBER", payment.getMerchantNumber());
			wi.addToParameters("ORDERNUMBER", payment.getOrderNumber());
			wi.addToParameters("PAYMENTNUMBER", payment.getPaymentNumber());
			wi.addToParameters("AMOUNT", payment.getApproveAmount());
			workItems.addElement(wi);
		}

		// Execute all of the work items and get the results back.
		return getResults(workItems, false);
	}

	/**
	 * Only the secondaryKey field becomes a link, for example text "2" pointing at Payments with
	 * the merchant number, order number (primaryKey) and payment number 2. Every other field, and
	 * a null object or property, gives null.
	 */
	public String getDisplayString(Field field, PSObject object)
	{
		PSProperty prop = (object != null) ? object.getProperty(field.getFieldID()) : null;
		String displayString = null;
		if (prop != null)
		{
			if (field.getFieldID() != null && field.getFieldID().equals("secondaryKey"))
			{
				Address address = new Address("Payments");
				address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
				address.addParameter("orderNumber", object.getProperty("primaryKey").getValue().toString());
				address.addParameter("paymentNumber", prop.getValue().toString());
				displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
			}
			else
				displayString = null;
		}
		return displayString;
	}
}
