/*
 * Serves the batch pages of the payment administration UI. It reads the merchant and batch numbers
 * from the request address and queries the payment server for that batch. It then renders an
 * unknown-batch page, a details page or a settle form. A pressed button routes to a settle,
 * delete, purge or force handler. Each handler sends a work item built with the current user's
 * credentials through getResult, usually queries the batch again, and redraws the details page
 * with a success or return-code message. getDisplayString is a callback for list widgets; it turns
 * payment and credit numbers into links.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/** An implementation of the Handler class that allows batches to be
  * displayed and managed.
  */
public class BatchesHandler extends Handler {

  private static String Copyright() {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  /** Handle a request for the "Batches" resource.
    * Depending on the provided parameters, this method will choose the appropriate view.
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Either parameter may be absent, and a null here makes getBatch return null, which sends the
    // request to the unknown-batch view.
    String merchantNumber = super.currentAddress.getParameter("merchantNumber");
    String batchNumber = super.currentAddress.getParameter("batchNumber");
    // getBatch also reads showFullDetails from the current address, so payments and credits are
    // fetched only when the full view is being asked for.
    UIBatch batch = getBatch(merchantNumber, batchNumber);  // get the current batch (if possible)
    if (batch == null) {
      displayUnknownBatchView(merchantNumber, batchNumber);
      return;
    }

    // This is set before any view or action runs, because the settle form, the settle handler and
    // the details view all read super.cassettePspl to look up extension screens.
    setCassettePspl(batch.getPaymentType());

    if (isAnyButtonPressed()) { // switch actions based on the button pressed
      try {
        if (isButtonPressed("showSettleScreen")) {
          displaySettleView(batch, null);
        } else if (isButtonPressed("settle")) {
          handleSettleBatch(batch);
        } else if (isButtonPressed("delete")) {
          handleDeleteBatch(batch);
        } else if (isButtonPressed("purge")) {
          handlePurgeBatch(batch);
        } else if (isButtonPressed("force")) {
          handleForceBatch(batch);
        }
      } finally {
        // In the finally block, button processing is ended even when a handler throws an
        // authorization or communication exception.
        endButtonProcessing();
      }
    } else { // display a details view
      displayDetailsView(batch, null);
    }
  }

  /** Displays the view used to settle a batch.
    * @param batch a UIBatch object
    * @param msgs A Vector of messages (Strings) to display. (optional parameter)
    */
  private void displaySettleView(UIBatch batch, Vector msgs) {
    // The PSBatch screen only frames the view here; the editable fields come from the
    // PSBatchSettle screen fetched below.
    Screen batchDetailsScreen = super.paymentPspl.getScreen("PSBatch", getRole());
    // The heading links back to this same batch on the Batches handler, without any full-details
    // flag.
    Address address = new Address("Batches");
    address.addParameter("merchantNumber", batch.getMerchantNumber());
    address.addParameter("batchNumber", batch.getBatchNumber());

    Object[] args = {batch.getBatchNumber()};
    String batchHeading = getMessageString("I_BATCH_SETTLE_HEADING", args);
    HeadingWidget h = new HeadingWidget(this, batchHeading, address);
    HtmlView view = new HtmlView(this, batchDetailsScreen, h);

    // The form posts to the current handler, and the two hidden fields carry the merchant and
    // batch numbers so that handle() can find the batch again when settle is pressed.
    HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
    view.addWidget(sfw);
    HtmlWidget merchantNumWidget = new HtmlWidget(this, Html.getHiddenField("merchantNumber", batch.getMerchantNumber()));
    view.addWidget(merchantNumWidget);
    HtmlWidget batchNumWidget = new HtmlWidget(this, Html.getHiddenField("batchNumber", batch.getBatchNumber()));
    view.addWidget(batchNumWidget);

    // Messages are inserted as raw HTML strings in vector order, and the paragraph break is added
    // only when a vector was passed, even if it is empty.
    if (msgs != null) {
      Enumeration msgEnum = msgs.elements();
      while (msgEnum.hasMoreElements()) {
        String msg = (String) msgEnum.nextElement();
        HtmlWidget htmlWidget = new HtmlWidget(this, msg);
        view.addWidget(htmlWidget);
      }
      HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
      view.addWidget(paragraphWidget);
    }

    Screen settleScreen = super.paymentPspl.getScreen("PSBatchSettle", getRole());

    // This is null when no cassette pspl is loaded or when it defines no PSBatchSettle extension
    // for this role; in that case only the base settle screen is shown.
    Screen settleExtensionScreen = (super.cassettePspl != null ?
                                    super.cassettePspl.getExtensionScreen(getRole(), "PSBatchSettle") : null);
    DetailsWidget detailsWidget;
    if (settleExtensionScreen != null) {
      // The extension screen is passed first and the base settle screen second, so the
      // cassette-specific fields are joined with the generic ones in one details widget.
      Screen comboScreen = Screen.combine(settleExtensionScreen, settleScreen);
      detailsWidget = new DetailsWidget(this, comboScreen, batch, false, super.currentAddress);
    } else {
      detailsWidget = new DetailsWidget(this, settleScreen, batch, false, super.currentAddress);
    }
    view.addWidget(detailsWidget);

    // The settle action is taken from the base settle screen rather than the combined one, so the
    // button is added whether or not an extension screen exists.
    detailsWidget.addButton(settleScreen.getAction("settle", getRole()));

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    view.toHtml(super.out);
  }

  /** Handles a settle button.
    * @param batch a UIBatch object
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private void handleSettleBatch(UIBatch batch) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // The same extension screen as in displaySettleView is used, so the parameters read back match
    // the fields the settle form displayed.
    Screen batchExtensionScreen = (super.cassettePspl != null) ?
                                    super.cassettePspl.getExtensionScreen(getRole(), "PSBatchSettle") : null;
    // This is a BATCHCLOSE work item keyed by merchant, batch and account number; handleForceBatch
    // sends the same command with an extra FORCE parameter.
    CALWorkItem wi = new CALWorkItem("BATCHCLOSE", getUserid(), getPassword(), getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
    wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
    wi.addToParameters("ACCOUNTNUMBER", batch.getAccountNumber());

    String errMsg = null;
    if (batchExtensionScreen != null) {
      // A non-null result is treated as an error message: the settle form is redrawn with it, and
      // no work item is sent to the server.
      errMsg = addParametersFromAddress(wi, batchExtensionScreen, batch);
    }
    if (errMsg != null) {
      Vector msgs = new Vector();
      msgs.addElement(errMsg);
      displaySettleView(batch, msgs);
      return;
    }

    PaymentServerResponse response = getResult(wi, true);
    // The batch is queried again after closing, so the details view shows the batch's state after
    // the close instead of the state before it.
    UIBatch updatedBatch = getBatch(batch.getMerchantNumber(), batch.getBatchNumber());
    short prc = response.getPrimaryRC();
    short src = response.getSecondaryRC();

    Vector msgs = new Vector();
    // A primary return code of 0 counts as success; any other value is turned into a message built
    // from both the primary and secondary codes.
    if (prc == 0) {
      msgs.addElement(getMessageHtml("I_SUCCESSFUL_SETTLE"));
    } else {
      msgs.addElement(getMessageHtml(prc, src));
    }
    displayDetailsView(updatedBatch, msgs);
  }

  /** Handles a delete button.
    * @param batch a UIBatch object
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private void handleDeleteBatch(UIBatch batch) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Deletion takes two presses. The first press marks the address as needing confirmation and
    // redisplays the details with a warning; only a request that already carries the confirmation
    // reaches the delete call.
    if (!super.currentAddress.hasConfirmation()) {
      super.currentAddress.requestConfirmation();
      Vector msgs = new Vector();
      msgs.addElement(getMessageHtml("WDELCONF"));
      displayDetailsView(batch, msgs);
    } else {
      PaymentServerResponse response = deleteBatch(batch);
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();
      Vector msgs = new Vector();
      // On success, a deletion notice replaces the details page, using the batch object loaded
      // before the delete for the batch number; no new query is made.
      if (prc == 0) {
        displayDeletedView(batch);
      } else {
        msgs.addElement(getMessageHtml(prc, src));
        displayDetailsView(batch, msgs);
      }
    }
  }

  /** Handles a purge button.
    * @param batch a UIBatch object
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private void handlePurgeBatch(UIBatch batch) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Purging follows the same two-press confirmation as deletion, with its own warning message.
    if (!super.currentAddress.hasConfirmation()) {
      super.currentAddress.requestConfirmation();
      Vector msgs = new Vector();
      msgs.addElement(getMessageHtml("WPURGECONF"));
      displayDetailsView(batch, msgs);
    } else {
      PaymentServerResponse response = purgeBatch(batch);
      // The batch is queried again after the purge, so the redisplayed details reflect what the
      // purge changed.
      UIBatch updatedBatch = getBatch(batch.getMerchantNumber(), batch.getBatchNumber());
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();
      Vector msgs = new Vector();
      if (prc == 0) {
        msgs.addElement(getMessageHtml("I_SUCCESSFUL_PURGE"));
      } else {
        msgs.addElement(getMessageHtml(prc, src));
      }
      displayDetailsView(updatedBatch, msgs);
    }
  }

  /** Handles a force button.
    * @param batch a UIBatch object
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private void handleForceBatch(UIBatch batch) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Forcing uses the same two-press confirmation, so the force close is sent only on the
    // confirmed submission.
    if (!super.currentAddress.hasConfirmation()) {
      super.currentAddress.requestConfirmation();
      Vector msgs = new Vector();
      msgs.addElement(getMessageHtml("WFORCECONF")); // prompt confirmation to force batch
      displayDetailsView(batch, msgs);
    } else {
      // This matches the settle work item except for FORCE=1, and it adds no extension-screen
      // parameters from the request.
      CALWorkItem wi = new CALWorkItem("BATCHCLOSE", getUserid(), getPassword(), getPMAuthObject());
      wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
      wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
      wi.addToParameters("ACCOUNTNUMBER", batch.getAccountNumber());
      wi.addToParameters("FORCE", "1"); // force batch!

      PaymentServerResponse response = getResult(wi, true);
      UIBatch updatedBatch = getBatch(batch.getMerchantNumber(), batch.getBatchNumber());
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();
      Vector msgs = new Vector();
      if (prc == 0) {
        // A successful force reuses the settle success message; failures show the server's return
        // codes as in the other handlers.
        msgs.addElement(getMessageHtml("I_SUCCESSFUL_SETTLE"));
      } else {
        msgs.addElement(getMessageHtml(prc, src));
      }
      displayDetailsView(updatedBatch, msgs);
    }
  }

  /** Gets a batch with the provided batch number.
    * @param merchantNumber the batch's merchant number
    * @param batchNumber the batch's batch number
    * @return a UIBatch object, or null if either number is missing or no batch was found.
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private UIBatch getBatch(String merchantNumber, String batchNumber)
  throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Without both keys no query is sent, and the null result leads handle() to the unknown-batch
    // view.
    if (merchantNumber == null || batchNumber == null) {
      return null;
    }
    CALWorkItem wi = new CALWorkItem("QUERYBATCHES", getUserid(), getPassword(), getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", merchantNumber);
    wi.addToParameters("BATCHNUMBER", batchNumber);

    // client wants more detailed view...
    if (super.currentAddress.getParameter("showFullDetails") != null) {
      // Both flags are sent only when showFullDetails is present with any value, matching the
      // condition under which displayDetailsView lists payments and credits.
      wi.addToParameters("WITHPAYMENTS", "1");
      wi.addToParameters("WITHCREDITS", "1");
    }
    PaymentServerResponse result = getResult(wi, true);
    UIBatch batch = null;
    Enumeration batchEnum = result.getObjects();
    // Each returned object is cast to PSBatch, and only the last one is kept. For example, if two
    // objects come back, the second one is wrapped and returned; if none come back, null is
    // returned.
    while (batchEnum.hasMoreElements()) {
      PSBatch psBatch = (PSBatch) batchEnum.nextElement();
      batch = new UIBatch(psBatch);
    }
    return(batch);
  }

  /** Deletes a batch.
    * @param batch a UIBatch object
    * @return the payment server's response after deleting the batch.
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private PaymentServerResponse deleteBatch(UIBatch batch)
  throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // DELETEBATCH is keyed only by merchant and batch number, unlike BATCHCLOSE, which also sends
    // the account number.
    CALWorkItem wi = new CALWorkItem("DELETEBATCH", getUserid(), getPassword(), getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
    wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
    return getResult(wi, true);
  }

  /**
   * Sends a BATCHPURGE work item keyed by merchant and batch number and returns the server's
   * response; handlePurgeBatch reads its primary and secondary return codes.
   */
  private PaymentServerResponse purgeBatch(UIBatch batch)
  throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    CALWorkItem wi = new CALWorkItem("BATCHPURGE", getUserid(), getPassword(), getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
    wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
    return getResult(wi, true);
  }

  /** Displays the View used to inform the user that the batch could not be found.
    * @param merchantNumber the batch's merchant number
    * @param batchNumber the batch's batch number (shown as "-" when null)
    */
  private void displayUnknownBatchView(String merchantNumber, String batchNumber) {
    Screen screen = super.paymentPspl.getScreen("PSBatch", getRole());
    HeadingWidget h = new HeadingWidget(this, screen.getName(), super.currentAddress);
    HtmlView view = new HtmlView(this, screen, h);
    // For example, a request with merchantNumber=5 and no batchNumber shows "-" in the message,
    // while a request with a batch number but no merchant number shows that batch number.
    Object[] args = {((batchNumber != null) ? batchNumber : "-")};
    String messageString = getMessageHtml("E_UNKNOWN_BATCH", args);
    HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
    view.addWidget(htmlWidget);
    view.toHtml(super.out);
  }

  /** Displays the view that informs the user that the specified batch has been deleted.
    * @param batch a UIBatch object
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private void displayDeletedView(UIBatch batch) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // This is reached only after a delete whose primary return code was 0, so it shows a
    // confirmation rather than querying the batch again.
    Screen screen = super.paymentPspl.getScreen("PSBatch", getRole());
    HeadingWidget h = new HeadingWidget(this, screen.getName(), super.currentAddress);
    HtmlView view = new HtmlView(this, screen, h);
    Object[] args = {batch.getBatchNumber()};
    String messageString = getMessageHtml("I_SUCCESSFUL_DELETEBATCH", args);
    HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
    view.addWidget(htmlWidget);
    view.toHtml(super.out);
  }

  /** Displays the batch's details view.
    * @param batch a UIBatch object
    * @param msgs a Vector containing Strings for messaging. (optional parameter)
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
  private void displayDetailsView(UIBatch batch, Vector msgs)
  throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

    // Any value of showFullDetails, even an empty one, selects the full view, because only the
    // parameter's presence is tested.
    boolean fullView = (super.currentAddress.getParameter("showFullDetails") != null);

    Screen batchDetailsScreen = super.paymentPspl.getScreen("PSBatch", getRole());

    Address address = new Address("Batches");
    address.addParameter("merchantNumber", batch.getMerchantNumber());
    address.addParameter("batchNumber", batch.getBatchNumber());
    // The flag is carried into the heading's address so that following the heading link stays on
    // the full view.
    if (fullView) {
      address.addParameter("showFullDetails", "1");
    }

    // create a batch heading
    String heading = null;
    Object[] args = {
      batch.getBatchNumber()
    };
    if (fullView) {
      heading = getMessageString("I_BATCH_HEADING_DETAILED", args);
    } else {
      heading = getMessageString("I_BATCH_HEADING_SIMPLE", args);
    }
    HeadingWidget h = new HeadingWidget(this, heading, address);
    HtmlView view = new HtmlView(this, batchDetailsScreen, h);

    // show basic/advanced page views
    StringBuffer sb = new StringBuffer("<p>[ ");

    // The current view is shown in bold and the other as a link. For the simple view, the result
    // is "[ <basic label in bold> | <link to advanced> ]", where the link adds showFullDetails=1.
    if (!fullView) {
      // simple view
      sb.append(Html.getBold(getMessageString("I_BASIC_BATCH_PAGE")));
      sb.append(" | ");
      Address fullDetailsAddress = new Address("Batches");
      fullDetailsAddress.addParameter("merchantNumber", batch.getMerchantNumber());
      fullDetailsAddress.addParameter("batchNumber", batch.getBatchNumber());
      fullDetailsAddress.addParameter("showFullDetails", "1");
      sb.append(Html.getTextLink(getMessageString("I_ADVANCED_BATCH_PAGE"), fullDetailsAddress.getURI()));
    } else {
      // full view
      Address simpleDetailsAddress = new Address("Batches");
      simpleDetailsAddress.addParameter("merchantNumber", batch.getMerchantNumber());
      simpleDetailsAddress.addParameter("batchNumber", batch.getBatchNumber());
      sb.append(Html.getTextLink(getMessageString("I_BASIC_BATCH_PAGE"), simpleDetailsAddress.getURI()));
      sb.append(" | ");
      sb.append(Html.getBold(getMessageString("I_ADVANCED_BATCH_PAGE")));
    }
    sb.append(" ]");
    String basicVsDetailsString = sb.toString();
    HtmlWidget fullDetailsHtmlWidget = new HtmlWidget(this, basicVsDetailsString);
    view.addWidget(fullDetailsHtmlWidget);
    // end of simple/detailed header.

    if (msgs != null) {
      Enumeration msgEnum = msgs.elements();
      while (msgEnum.hasMoreElements()) {
        String msg = (String) msgEnum.nextElement();
        HtmlWidget htmlWidget = new HtmlWidget(this, msg);
        view.addWidget(htmlWidget);
      }
      HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
      view.addWidget(paragraphWidget);
    }

    // This looks up the PSBatch extension, not the PSBatchSettle one used by the settle form.
    Screen batchDetailsExtensionScreen = (super.cassettePspl != null) ?
                                            super.cassettePspl.getExtensionScreen(getRole(), "PSBatch") : null;

    // add form tag: batch details is the only item on this view that requires a <form>
    HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()) + super.currentAddress.getParameterFields());
    // The start form carries the current address's parameter fields. The delete, purge and force
    // handlers call requestConfirmation on that address before this view is built, so what it
    // records is already in the address when these fields are written.
    view.addWidget(sfw);

    DetailsWidget detailsWidget;
    if (batchDetailsExtensionScreen != null) {
      Screen comboScreen = Screen.combine(batchDetailsExtensionScreen, batchDetailsScreen);
      detailsWidget = new DetailsWidget(this, comboScreen, batch, false);
    } else {
      detailsWidget = new DetailsWidget(this, batchDetailsScreen, batch, false);
    }
    view.addWidget(detailsWidget);
    // Settle and delete are exclusive: a batch that is both settleable and deleteable gets only
    // the settle-screen button. Purge and force are checked on their own.
    if (batch.isSettleable()) {
      detailsWidget.addButton(batchDetailsScreen.getAction("showSettleScreen", getRole()));
    } else if (batch.isDeleteable()) {
      detailsWidget.addButton(batchDetailsScreen.getAction("delete", getRole()));
    }
    if (batch.isPurgeable()) {
      detailsWidget.addButton(batchDetailsScreen.getAction("purge", getRole()));
    }
    if (batch.isForceable()) {
      detailsWidget.addButton(batchDetailsScreen.getAction("force", getRole()));
    }

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    // Totals...
    Vector totals = batch.getTotals();
    // Totals are always shown. The totals vector is passed to sort with the totals screen, the
    // current address and the collator locale before the list widget is built from that same
    // vector.
    Screen totalsScreen = super.paymentPspl.getScreen("PSBatchTotal", getRole());
    sort(totals, totalsScreen, super.currentAddress, getCollatorLocale());
    String totalsHeading = getMessageString("I_TOTALS");
    HtmlWidget htmlWidget = new HtmlWidget(this, Html.getHeading(totalsHeading, 3));
    view.addWidget(htmlWidget);
    ListWidget totalsListWidget = new ListWidget(this, totalsScreen, totals);
    view.addWidget(totalsListWidget);

    // Payments and credits are listed only in the full view and only when their counts are
    // nonzero; getBatch requested them under the same showFullDetails condition.
    if (fullView) {
      // payments
      if (batch.getNumberOfPayments() != 0) {
        Screen batchDetailsPaymentsScreen = super.paymentPspl.getScreen("PSBatchPayments", getRole());
        String paymentsHeading = getMessageString("I_PAYMENTS");
        HtmlWidget htmlWidget2 = new HtmlWidget(this, Html.getHeading(paymentsHeading, 3));
        view.addWidget(htmlWidget2);
        Vector UIpayments = batch.getUIPayments();
        sort(UIpayments, batchDetailsPaymentsScreen, super.currentAddress, getCollatorLocale());
        ListWidget paymentListWidget = new ListWidget(this, batchDetailsPaymentsScreen, UIpayments);
        view.addWidget(paymentListWidget);
      }

      // credits
      if (batch.getNumberOfCredits() != 0) {
        Screen batchDetailsCreditsScreen = super.paymentPspl.getScreen("PSBatchCredits", getRole());
        String creditsHeading = getMessageString("I_CREDITS");
        HtmlWidget htmlWidget3 = new HtmlWidget(this, Html.getHeading(creditsHeading, 3));
        view.addWidget(htmlWidget3);
        Vector UIcredits = batch.getUICredits();
        sort(UIcredits, batchDetailsCreditsScreen, super.currentAddress, getCollatorLocale());
        ListWidget creditListWidget = new ListWidget(this, batchDetailsCreditsScreen, UIcredits);
        view.addWidget(creditListWidget);
      }
    }
    view.toHtml(super.out);
  }

  /** Allows the Handler to provide special conversions on primitive types before the
    * ListWidget returns the display string(s).  This method will add hyperlinks to payment and
    * credit records found in the batch details view.
    * @see com.ibm.etill.ui.ListWidget
    * @param field A Screen's "View"'s field.
    * @param object A descendant of the PSObject
    * @return display string
    */
  public String getDisplayString(Field field, PSObject object) {
    // With a null object or a field the object does not define, prop stays null and the method
    // returns null.
    PSProperty prop = (object != null ? object.getProperty(field.getFieldID()) : null);
    String displayString = null;

    if (prop != null) {
      // A payment number becomes a link to the Payments handler. The object must also have
      // merchantNumber and orderNumber properties, because their values are read without a null
      // check.
      if (field.getFieldID() != null && field.getFieldID().equals("paymentNumber")) {
        Address address = new Address("Payments");
        address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
        address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
        address.addParameter("paymentNumber", prop.getValue().toString());
        displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
      } else if (field.getFieldID() != null && field.getFieldID().equals("creditNumber")) {
        Address address = new Address("Credits");
        address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
        address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
        address.addParameter("creditNumber", prop.getValue().toString());
        displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
      } else {
        // Every other field gets null, so only payment and credit numbers receive a special
        // display string from this handler.
        displayString = null;
      }
    }
    return displayString;

  }

}
