package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Vector;

/**
 * Handles the processing of operations on the Merchant Cassette instances.
 */
public class MerchantCassettesHandler
    extends SettingsHandler
	{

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
 * Constructor for MerchantCassettesHandler.
 */
	public MerchantCassettesHandler()
		{
		super();

	} // end constructor
	
		/**
	 * Creates the heading widget that appears on the top of the
	 * details informational display.
	 */
	private HeadingWidget getHeadingWidget()
		{

		// Create a Merchant heading, linked only for the psadmin role
		Address a = new Address("Merchants");
		// The merchant number from the current request goes onto the link, so the Merchants page
		// opens that same merchant.
		a.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));

		// Only psadmin gets a clickable merchant heading. For other roles a null address is passed
		// and the name shows as plain text.
		boolean makeLink = getRole().equals("psadmin");
		
		return new HeadingWidget(this, getFormattedMerchantName(), (makeLink ? a : null));

	} // end method getHeadingWidget


	/**
	 * Creates the heading widget that appears on the top of the
	 * details informational display.
	 */
	protected HeadingWidget getHeadingWidget(
		Vector screens,
		Screen screen,
		Vector frameworkObjects,
		PSObject frameworkObject,
		Vector cassetteObjects,
		PSObject cassetteObject)
	{
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("MPFUI", "MerchantCassettesHandler.getHeadingWidget");
		}
		
		// The merchant heading always comes first. The cassette, screen and cassette object
		// sub-headings follow in that order when they apply.
		HeadingWidget h = getHeadingWidget();

		if (frameworkObject != null) {

			String cassetteName = currentAddress.getParameter("cassette");
			String merchantNumber = currentAddress.getParameter("merchantNumber");

			String cassetteIcon = "";
			// A failed icon lookup is swallowed so the heading still renders. The cassette
			// sub-heading then shows with an empty icon.
			try {
				cassetteIcon = getCassetteIcon(getMerchantCassette(cassetteName, merchantNumber));
			} catch (Exception e) {
			}

			// Create a Cassette Name heading embedded in a link
			Address a = new Address("MerchantCassettes");
			a.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
			a.addParameter("cassette", currentAddress.getParameter("cassette"));

			h.addSubHeading(getFormattedCassetteName(), a, cassetteIcon);

			// Only add a screen heading if there is more than
			// one screen defined for this cassette
			if ((screen != null) && (screens != null) && (screens.size() != 1)) {
				
				// This block is also reached when screens is empty, because the test is size != 1
				// rather than size > 1.
				Address a2 = new Address("MerchantCassettes");
				a2.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
				a2.addParameter("cassette", currentAddress.getParameter("cassette"));
				// screenID selects which screen of this cassette the link reopens.
				a2.addParameter("screenID", screen.getScreenID());

				h.addSubHeading(screen.getName(), a2);
			}

		} // end if

		// The cassette object sub-heading is added only when cassetteObject is non-null. It links
		// to the current address unchanged, so clicking it reloads the same view.
		if (((cassetteObjects != null) || (cassetteObject != null))
			&& (cassetteObject != null)) {

			// Add a heading for the cassette object
			Address a = new Address(currentAddress);
			h.addSubHeading(getFormattedField(screen, cassetteObject, "Cassette Object"), a);
		}
			
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPFUI", "MerchantCassettesHandler.getHeadingWidget");
		}

		return h;

	} // end method getHeadingWidget


	/**
	 * Factory in the Framework Query operation.
	 * 
	 * @return				The framework operation to use.
	 */
	protected String getQueryOperation() {	

		// These operation names are returned verbatim to SettingsHandler. Merchant cassettes are
		// modified at framework level but created and deleted only as cassette objects.
		return "QUERYPAYSYSTEMS";

	} // end method getQueryOperation


	/**
	 * Factory in the Framework Update operation.
	 * 
	 * @return				The framework operation to use.
	 */
	protected String getFrameworkUpdateOperation() {	

		return "MODIFYPAYSYSTEM";

	} // end method getFrameworkUpdateOperation


	/**
	 * Factory in the Cassette Update operation.
	 * 
	 * @return				The cassette operation to use.
	 */
	protected String getCassetteUpdateOperation() {	

		return "MODIFYMERCHANTCASSETTEOBJECT";

	} // end method getCassetteUpdateOperation


	/**
	 * Factory in the Framework Create operation.
	 * 
	 * @return				The framework operation to use.
	 */
	protected String getFrameworkCreateOperation() {	

		// Framework-level creation is refused by throwing UIException, so any caller that reaches
		// this path fails instead of issuing an operation.
		throw new UIException("Cannot create merchant cassettes from the user interface");

	} // end method getFrameworkCreateOperation


	/**
	 * Factory in the Cassette Create operation.
	 * 
	 * @return				The cassette operation to use.
	 */
	protected String getCassetteCreateOperation() {	

		return "CREATEMERCHANTCASSETTEOBJECT";

	} // end method getCassetteCreateOperation


	/**
	 * Factory in the Framework Delete operation.
	 * 
	 * @return				The framework operation to use.
	 */
	protected String getFrameworkDeleteOperation() {	

		// Framework-level deletion is refused the same way.
		throw new UIException("Cannot create merchant cassettes from the user interface");

	} // end method getFrameworkDeleteOperation()


	/**
	 * Factory in the Cassette Delete operation.
	 * 
	 * @return				The cassette operation to use.
	 */
	protected String getCassetteDeleteOperation() {	

		return "DELETEMERCHANTCASSETTEOBJECT";

	} // end method getCassetteDeleteOperation


	/**
	 * Factory in the Framework screen ID for the object containing the
	 * enabled and active properties.
	 * 
	 * @return				The framework screen ID.
	 */
	protected String getFrameworkScreenID() {	

		return "PSMerchantCassetteSettings";

	} // end method getFrameworkScreenID


	/**
	 * Provide a screen-specific method for creating the URL for an embedded
	 * link in the menu display.
	 * 
	 * @param screen		The screen being processed
	 * @param object		The object being processed
	 * @return				The address created
	 */
	public Address createMenuItemAddress(
		Screen screen,
		PSObject object) {

		// Create the correct URI for the specified menu item
		Address a = null;
		// PSMerchantAccount items route to the Accounts handler, keyed by merchant number and
		// cassette name. Here object must be a PSMerchantCassetteSettings, or the cast throws
		// ClassCastException. Every other screen uses the inherited address.
		if (screen.getScreenID().equals("PSMerchantAccount")) {
	
			PSMerchantCassetteSettings mcs = (PSMerchantCassetteSettings)object;
			a = new Address("Accounts");

			// Add the parameters from the Merchant Cassette object	
			a.addParameter("merchantNumber", mcs.getMerchantNumber());
			a.addParameter("cassette", mcs.getCassetteName());

		} else {

			a = super.createMenuItemAddress(screen, object);
		}

		return a;

	} // end method createMenuItemAddress


	/**
	 * Factory in messages that describe the reasons why this merchant
	 * cassette is disabled.
	 * 
	 * @param messages		The list of messages to which to add
	 * @param fwObj			The Framework object
	 */
	protected void addDisabledMessages(
		Vector messages,
		PSObject fwObj)

			throws	PaymentServerCommunicationException,
					PaymentServerAuthorizationException {

		// Is the payment server active?
		if (!isPaymentServerActive()) {
			// Checks run from broadest to narrowest: payment server, then merchant, then cassette.
			// They stop at the first failure, so at most one message is added, and none when all
			// three are active.
			messages.addElement(getMessageHtml("IPMDISABLEDMC"));
			return;
		}

		// Is the merchant active? With no merchant cassette object, as in an empty list, only the
		// payment server check applies.
		PSMerchantCassetteSettings mcs = (PSMerchantCassetteSettings)fwObj;
		if (mcs == null) {
			return;
		}
		PSMerchant merchant = getMerchant(mcs.getMerchantNumber());
		if (!merchant.getActive()) {
			messages.addElement(getMessageHtml("IMDISABLEDMC"));
			return;
		}

		// Is the cassette active?
		if (!isCassetteActive(mcs.getCassetteName())) {
			messages.addElement(getMessageHtml("ICDISABLEDMC"));
			return;
		}

	} // end method addDisabledMessages


	/**
	 * Factory in the Start/Stop button for this object type.
	 * 
	 * @param screen		The Screen object
	 * @param detailsWidget	The Details Widget
	 * @param fwObj			The Framework object
	 */
	protected void addStartStopButton(
		Screen screen,
		DetailsWidget detailsWidget,
		PSObject fwObj)

			throws	PaymentServerCommunicationException,
					PaymentServerAuthorizationException {

		// The payment server, the cassette and the merchant must all be active, otherwise no
		// start/stop button is shown. The merchant is fetched before that test even when the
		// server is inactive. Stop is offered only when the object is both enabled and active; if
		// either flag is false, Start is offered.
		PSMerchantCassetteSettings mcs =
			(PSMerchantCassetteSettings)fwObj;

		PSMerchant merchant = getMerchant(mcs.getMerchantNumber());

		// Check validity
		if (!isPaymentServerActive() ||
			!isCassetteActive(mcs.getCassetteName()) ||
			!merchant.getActive()) {

			return;	
		}

		// Is the object enabled?
		if (mcs.getEnabled() && mcs.getActive())
			detailsWidget.addButton(screen.getAction("stop", getRole()));
		else
			detailsWidget.addButton(screen.getAction("start", getRole()));

	} // end method addStartStopButton


} // end class MerchantCassettesHandler
