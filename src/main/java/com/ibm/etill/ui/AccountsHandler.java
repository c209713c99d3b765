package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Vector;

/**
 * Account pages for one merchant and cassette, addressed by the merchantNumber, cassette and
 * merchantAccount parameters of the current address.
 */
public class AccountsHandler extends SettingsHandler implements UIConstants {
	
	private static String Copyright() 
	{ return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; }	

	/**
	 * The message gets the merchant number first and the account second, the same order
	 * getDisplayString uses. Throws UIException when the current role has no PSMerchantAccount
	 * screen.
	 */
	protected String getFormattedAccountName(PSObject obj) {
		// Get payment server objects screen
		Screen screen = adminPspl.getScreen("PSMerchantAccount", getRole());
		if (screen == null)
			throw new UIException("Admin PSPL is missing screen: PSMerchantAccount");

		// Format account fields
		Object[] aArgs = { currentAddress.getParameter("merchantNumber"), 
			currentAddress.getParameter("merchantAccount") };
		String result = getMessageString("I_ACCOUNT_MSG", aArgs);

		return getFormattedField(screen, obj, result);
	}
	
	protected String getFormattedAccountScreenName() {
		// Get payment server objects screen
		Screen screen = adminPspl.getScreen("PSMerchantAccount", getRole());
		if (screen == null)
			throw new UIException("Admin PSPL is missing screen: PSMerchantAccount");
			
		return screen.getName();
	}
	
	/**
	 * Builds the fixed trail Merchants, then the merchant's cassette, then the accounts list, each
	 * carrying the merchantNumber and cassette parameters needed to reopen that page.
	 */
	private HeadingWidget getHeadingWidget() {
		HeadingWidget heading=null;
		
		// get the cassette name from the address
		String cassetteName = currentAddress.getParameter("cassette");
		String merchantNumber = currentAddress.getParameter("merchantNumber");
		
		// get the cassette Icon
		String cassetteIcon="";
		// Any failure in the icon lookup is ignored, so the heading is still built, with an empty
		// icon.
		try {
			cassetteIcon = getCassetteIcon (getMerchantCassette(cassetteName, merchantNumber));
		} catch (Exception e) {};
	
		// Link to the merchants page
		Address merchantsAddress = null;
		merchantsAddress = new Address("Merchants");
		heading = new HeadingWidget(this, getFormattedMerchantName(), merchantsAddress);
		
		Address cassetteAddress = new Address("MerchantCassettes");
		cassetteAddress.addParameter("merchantNumber",merchantNumber);
		cassetteAddress.addParameter("cassette",cassetteName);
		heading.addSubHeading(getFormattedCassetteName(), cassetteAddress, cassetteIcon);
		
		Address accountsAddress = new Address ("Accounts");
		accountsAddress.addParameter("merchantNumber",merchantNumber);
		accountsAddress.addParameter("cassette",cassetteName);
		heading.addSubHeading(getFormattedAccountScreenName(), accountsAddress);
		
		return heading;
	}
		
	/**
	 * Adds an account level only when frameworkObject is non-null, and a screen level under it
	 * only when cscreen is also non-null. The screen level's address adds screenID to the
	 * account's parameters.
	 */
	protected HeadingWidget getHeadingWidget(Vector screens, Screen cscreen, Vector frameworkObjects, PSObject frameworkObject, Vector cassetteObjects, PSObject cassetteObject) {
		
		HeadingWidget heading = getHeadingWidget();
		
		// Determine if subfolder need to be created for account name
		if (frameworkObject != null) {
			// Add account
			Address accountAddress = new Address ("Accounts");
			accountAddress.addParameter("merchantNumber",currentAddress.getParameter("merchantNumber"));
			accountAddress.addParameter("cassette",currentAddress.getParameter("cassette"));
			accountAddress.addParameter("merchantAccount",currentAddress.getParameter("merchantAccount"));
			heading.addSubHeading(getFormattedAccountName(frameworkObject), accountAddress);
			
			if (cscreen!=null) {
				// Add screen
				Address screenAddress = new Address ("Accounts");
				screenAddress.addParameter("merchantNumber",currentAddress.getParameter("merchantNumber"));
				screenAddress.addParameter("cassette",currentAddress.getParameter("cassette"));
				screenAddress.addParameter("merchantAccount",currentAddress.getParameter("merchantAccount"));
				screenAddress.addParameter("screenID", cscreen.getScreenID());
				heading.addSubHeading(cscreen.getName(), screenAddress);
			}
		
		}
		
		// Determine if subfolder need to be created for object
		if ((cassetteObjects != null || cassetteObject != null) && cassetteObject != null) {
			// Add cassette object
			Address currentCopy = new Address(currentAddress);
			// The test above reduces to cassetteObject != null, so a list of cassette objects
			// alone adds no level. The link reuses a copy of the current address.
			heading.addSubHeading(getFormattedField(cscreen, cassetteObject, "-"), currentCopy);
			
		}
		
		return heading;
	}

	/**
	 * Returns the payment server query operation name.
	 */
	protected String getQueryOperation() {
		return "QUERYACCOUNTS";
	}

	/**
	 * Returns the payment server update operation name.
	 */
	protected String getFrameworkUpdateOperation() {
		return "MODIFYACCOUNT";
	}

	/**
	 * Returns the cassette update operation name.
	 */
	protected String getCassetteUpdateOperation() {
		return "MODIFYMERCHANTCASSETTEOBJECT";
	}

	/**
	 * Returns the payment server create operation name.
	 */
	protected String getFrameworkCreateOperation() {
		return "CREATEACCOUNT";
	}

	/**
	 * Returns the cassette create operation name.
	 */
	protected String getCassetteCreateOperation() {
		return "CREATEMERCHANTCASSETTEOBJECT";
	}

	/**
	 * Returns the payment server delete operation name.
	 */
	protected String getFrameworkDeleteOperation() {
		return "DELETEACCOUNT";
	}

	/**
	 * Returns the cassette delete operation name.
	 */
	protected String getCassetteDeleteOperation() {
		return "DELETEMERCHANTCASSETTEOBJECT";
	}

	/**
	 * Returns the payment server screen ID.
	 */
	protected String getFrameworkScreenID() {
		return "PSMerchantAccount";
	}

	/**
	 * Returns the value of the specified field of an object as a string
	 */
	public String getDisplayString(Field field, PSObject object) {
		String displayString = null;
		
		if( field.getFieldID().equals( "merchantAccountName" ) )
		{
			PSProperty prop = object.getProperty("merchantAccountName");

			// A missing, null, empty or whitespace-only name falls back to the merchant number and
			// account number. If either of those properties is missing, the superclass value is
			// used.
			if (prop == null || prop.getValue() == null || prop.getValue().toString().trim().equals("") )
			{
				PSProperty aprop = object.getProperty("merchantAccount");
				PSProperty mprop = object.getProperty("merchantNumber");

				if( aprop != null && mprop != null )
				{
					Object[] aArgs = { mprop.getValue(), aprop.getValue() };

					displayString = getMessageString("I_ACCOUNT_MSG", aArgs );
				}
			}
		}

		if( displayString == null )
		{
			displayString = super.getDisplayString( field, object );
		}

		return displayString;	
	}
    
	/**
	 * Checks run from the outermost level inward: payment server, merchant, cassette, merchant
	 * cassette. Only the first inactive level gets a message. fwObj must be a UIMerchantAccount.
	 */
	protected void addDisabledMessages (Vector messages, PSObject fwObj) 
	throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		// Check to see if the Payment Server is active
		if (!isPaymentServerActive())
		    messages.addElement(getMessageHtml("IPMDISABLEDA"));
		else {
			// Get merchant account object
			UIMerchantAccount account = (UIMerchantAccount)fwObj;
			// With no account object, only the payment server check applies.
			if (account != null) {				
				// Check to see if the Merchant is active
				PSMerchant merchant = getMerchant(account.getMerchantNumber());
		     	if (!merchant.getActive()) 	    
		     		messages.addElement(getMessageHtml("IMDISABLEDA"));
		     	else {
					// Check to see if the cassette is active
					if (!isCassetteActive(account.getCassetteName()))
			    		messages.addElement(getMessageHtml("ICDISABLEDA"));
					else {
						// Check to see if the merchant cassette is active
						PSMerchantCassetteSettings mcs = getMerchantCassette(account.getCassetteName(), account.getMerchantNumber());
					 	if (!mcs.getActive()) 	    
					 		messages.addElement(getMessageHtml("IMCDISABLEDA"));
					 }//else
				 }//else
			} 
		}
	}
	
	/**
	 * fwObj must be a non-null UIMerchantAccount. The merchant and merchant cassette are fetched
	 * before the activity test, so those calls happen even when no button is added.
	 */
	protected void addStartStopButton (Screen screen, DetailsWidget detailsWidget, PSObject fwObj) 
	throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		UIMerchantAccount account = (UIMerchantAccount)fwObj;
		PSMerchant merchant = getMerchant(account.getMerchantNumber());
		PSMerchantCassetteSettings mcs = getMerchantCassette(account.getCassetteName(), account.getMerchantNumber());
		// No button appears unless every enclosing level is active. An account that is both
		// enabled and active gets stop; any other state gets start.
		if (isPaymentServerActive() && isCassetteActive(account.getCassetteName()) && merchant.getActive() && mcs.getActive()) {
			// Add the appropriate button
			if (account.getAccount().getEnabled() && account.getAccount().getActive()) 
				detailsWidget.addButton(screen.getAction("stop", getRole()));
			else 
				detailsWidget.addButton(screen.getAction("start", getRole()));
		}
	}
}
