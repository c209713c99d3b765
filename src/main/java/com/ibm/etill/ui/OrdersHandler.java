/*
 * Runs the order page of a web UI for a payment server: it reads merchantNumber and orderNumber
 * from the current address, queries that order with its payments and credits, and then either
 * renders the order's details or acts on the pressed button. Each action (cancel, close, delete,
 * approve, approve with deposit, refund) builds a CALWorkItem carrying the user's credentials,
 * sends it through getResult, then queries the order again so the page reflects the server's new
 * state. The result is shown as a success message or as the message mapped from the primary and
 * secondary return codes. Views are assembled from widgets laid out by PSPL screens in
 * paymentPspl, merged with cassette extension screens. Every handler and view reads cassettePspl,
 * so setCassettePspl must run before any of them.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Screen;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

public class OrdersHandler extends Handler {

  private static String Copyright() {
    return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  }

  /**
   * Entry point for one request. A missing number or an order the server does not return ends in
   * the unknown-order page. When no button was pressed, the plain details view is shown. Otherwise
   * the first matching button in the chain below selects the action, so the order of the tests
   * decides which action runs if several button names were ever present.
   */
  public void handle()
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {

    // Both parameters may be null. getOrder then returns null without contacting the server, and
    // the request falls through to the unknown-order page.
    String orderNumber = super.currentAddress.getParameter("orderNumber");
    String merchantNumber = super.currentAddress.getParameter("merchantNumber");
    UIOrder order = getOrder(merchantNumber, orderNumber);
    if (order == null) {
      displayUnknownOrderView(merchantNumber, orderNumber);
      return;
    }

    // Set the cassette PSPL source for extension fields
    super.setCassettePspl(order.getPaymentType());

    // Buttons that open a form (showApproveScreen, showApproveWithDepositScreen,
    // showCreateCreditScreen) only render a form with no messages. Their counterparts
    // (approveOrder, approveWithDepositOrder, createCredit) read that form back and call the
    // server.
    if (super.isAnyButtonPressed()) try {
      if (super.isButtonPressed("cancelOrder")) handleCancelOrder(order);
      else if (super.isButtonPressed("closeOrder")) handleCloseOrder(order);
      else if (super.isButtonPressed("deleteOrder")) handleDeleteOrder(order);
      else if (super.isButtonPressed("showApproveScreen")) displayApproveView(order,
          null);
      else if (super.isButtonPressed("showApproveWithDepositScreen")) displayApproveWithDepositView(
          order,
          null);
      else if (super.isButtonPressed("approveOrder")) handleApproveOrder(order);
      else if (super.isButtonPressed("approveWithDepositOrder")) handleApproveWithDepositOrder(order);
      else if (super.isButtonPressed("showCreateCreditScreen")) displayCreateCreditView(order,
          null);
      else if (super.isButtonPressed("createCredit")) handleRefund(order);
    }
    finally {
      // Runs in finally, so button processing is ended even when an action throws an authorization
      // or communication exception.
      super.endButtonProcessing();
    }
    else displayDetailsView(order, null);

  }

  /**
   * Sends CANCELORDER and redisplays the details of the freshly queried order. Primary return code
   * 0 counts as success; any other value is turned into a message together with the secondary
   * code.
   */
  private void handleCancelOrder(UIOrder order)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
    PaymentServerResponse response = cancelOrder(order);
    short prc = response.getPrimaryRC();
    short src = response.getSecondaryRC();

    Vector msgs = new Vector();
    if (prc == 0) msgs.addElement(super.getMessageHtml("I_SUCCESSFUL_CANCEL"));
    else msgs.addElement(super.getMessageHtml(prc, src));

    // The order is queried again rather than reusing the argument, so the details and the
    // available buttons match the state after the cancel.
    UIOrder updatedOrder = getOrder(order.getMerchantNumber(),
        order.getOrderNumber());
    displayDetailsView(updatedOrder, msgs);

  }

  /**
   * Works exactly like handleCancelOrder but sends CLOSEORDER and reports I_SUCCESSFUL_CLOSE on
   * success.
   */
  private void handleCloseOrder(UIOrder order)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
    PaymentServerResponse response = closeOrder(order);
    short prc = response.getPrimaryRC();
    short src = response.getSecondaryRC();

    Vector msgs = new Vector();
    if (prc == 0) msgs.addElement(super.getMessageHtml("I_SUCCESSFUL_CLOSE"));
    else msgs.addElement(super.getMessageHtml(prc, src));

    UIOrder updatedOrder = getOrder(order.getMerchantNumber(),
        order.getOrderNumber());
    displayDetailsView(updatedOrder, msgs);

  }

  /**
   * Deletion takes two requests. The first has no confirmation, so it asks for one and shows the
   * details with the WDELCONF warning without touching the server. The second request carries the
   * confirmation and performs the delete.
   */
  private void handleDeleteOrder(UIOrder order)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {

    if (!super.currentAddress.hasConfirmation()) {
      super.currentAddress.requestConfirmation();
      Vector msgs = new Vector();
      msgs.addElement(super.getMessageHtml("WDELCONF"));
      displayDetailsView(order, msgs);
    }
    else {
      PaymentServerResponse response = deleteOrder(order);
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();

      Vector msgs = new Vector();
      // After a successful delete the order no longer exists, so a confirmation page is shown
      // instead of a details view that would need a queried order.
      if (prc == 0) displayDeletedView(order.getMerchantNumber(),
          order.getOrderNumber());
      else {
        msgs.addElement(super.getMessageHtml(prc, src));
        UIOrder updatedOrder = getOrder(order.getMerchantNumber(),
            order.getOrderNumber());
        // On failure the order is queried again. If the server no longer returns it, the
        // unknown-order page is shown instead of the details.
        if (updatedOrder != null) displayDetailsView(updatedOrder, msgs);
        else displayUnknownOrderView(order.getMerchantNumber(),
            order.getOrderNumber());
      }
    }

  }

  /**
   * Reads the unapprovedAmount field from the approve form, converts it with the order's currency,
   * and sends APPROVE for the next unused payment number. Parameters from any cassette
   * PSOrderApprove extension screen are added as well. A parse error or an extension-field error
   * redisplays the approve form with the original order; a server error redisplays it with the
   * refreshed order.
   */
  private void handleApproveOrder(UIOrder order)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {

    Screen approveExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrderApprove");

    String amount = super.currentAddress.getField("unapprovedAmount");

    // The exponent comes from the option for the order's currency in the "currency" screen's
    // currency field. If that currency has no option for this role, "-2" is used instead.
    Screen screen = super.paymentPspl.getScreen("currency", super.getRole());
    Field currencyField = screen.getField("currency", super.getRole());
    String currency = order.getCurrency();
    Option option = currencyField.getOption(currency, super.getRole());
    String exp10 = (option != null) ? option.getAttribute() : "-2";
    CurrencyAmount currencyAmount = null;

    // Parsing uses the user's number-format locale. A ParseException stops processing before any
    // work item is built, so nothing is sent to the server.
    try {
      currencyAmount = new CurrencyAmount(amount,
          exp10,
          super.getNumberFormatLocale());
    }
    catch (ParseException pe) {
      Vector msgs = new Vector();
      msgs.addElement(super.getMessageHtml("W_INVALID_APPROVE_AMOUNT"));
      displayApproveView(order, msgs);
      return;
    }

    CALWorkItem wi = new CALWorkItem("APPROVE", super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
    wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
    // The payment number is chosen as the lowest one the order has not used yet. Two approvals of
    // the same order therefore target different payment numbers, as long as each query is current.
    wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());
    wi.addToParameters("AMOUNT", currencyAmount.getAmount());

    String errMsg = null;
    // Only a non-null result from addParametersFromAddress counts as an error. A null result, or
    // the absence of an extension screen, lets the request proceed.
    if (approveExtensionScreen != null) errMsg = super.addParametersFromAddress(
        wi,
        approveExtensionScreen,
        order);
    if (errMsg != null) {
      Vector msgs = new Vector();
      msgs.addElement(errMsg);
      displayApproveView(order, msgs);
      return;
    }

    PaymentServerResponse response = super.getResult(wi, true);
    short prc = response.getPrimaryRC();
    short src = response.getSecondaryRC();

    Vector msgs = new Vector();
    // The order is queried again before branching, so both the success details view and the
    // retried approve form show post-request data.
    UIOrder updatedOrder = getOrder(order.getMerchantNumber(),
        order.getOrderNumber());
    if (prc == 0) {
      msgs.addElement(super.getMessageHtml("I_SUCCESSFUL_APPROVE"));
      displayDetailsView(updatedOrder, msgs);
    }
    else {
      msgs.addElement(super.getMessageHtml(prc, src));
      displayApproveView(updatedOrder, msgs);
    }

  }

  /**
   * Same flow as handleApproveOrder. It also sends APPROVE, but adds DEPOSITFLAG "1", draws
   * extension fields from the PSOrderSale screen, and uses the sale messages and form. The amount
   * is still read from the unapprovedAmount field.
   */
  private void handleApproveWithDepositOrder(UIOrder order)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {

    Screen saleExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrderSale");

    String amount = super.currentAddress.getField("unapprovedAmount");

    Screen screen = super.paymentPspl.getScreen("currency", super.getRole());
    Field currencyField = screen.getField("currency", super.getRole());
    String currency = order.getCurrency();
    Option option = currencyField.getOption(currency, super.getRole());
    String exp10 = (option != null) ? option.getAttribute() : "-2";
    CurrencyAmount currencyAmount = null;

    try {
      currencyAmount = new CurrencyAmount(amount,
          exp10,
          super.getNumberFormatLocale());
    }
    catch (ParseException pe) {
      Vector msgs = new Vector();
      msgs.addElement(super.getMessageHtml("W_INVALID_SALE_AMOUNT"));
      displayApproveWithDepositView(order, msgs);
      return;
    }

    CALWorkItem wi = new CALWorkItem("APPROVE", super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
    wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
    wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());
    wi.addToParameters("AMOUNT", currencyAmount.getAmount());
    // This flag is the only difference in the work item between a plain approval and approval with
    // deposit.
    wi.addToParameters("DEPOSITFLAG", "1");

    String errMsg = null;
    if (saleExtensionScreen != null) errMsg = super.addParametersFromAddress(wi,
        saleExtensionScreen, order);
    if (errMsg != null) {
      Vector msgs = new Vector();
      msgs.addElement(errMsg);
      displayApproveWithDepositView(order, msgs);
      return;
    }

    PaymentServerResponse response = super.getResult(wi, true);
    short prc = response.getPrimaryRC();
    short src = response.getSecondaryRC();

    Vector msgs = new Vector();
    UIOrder updatedOrder = getOrder(order.getMerchantNumber(),
        order.getOrderNumber());
    if (prc == 0) {
      msgs.addElement(super.getMessageHtml("I_SUCCESSFUL_APPROVE_WITH_DEPOSIT"));
      displayDetailsView(updatedOrder, msgs);
    }
    else {
      msgs.addElement(super.getMessageHtml(prc, src));
      displayApproveWithDepositView(updatedOrder, msgs);
    }

  }

  /**
   * Issues a REFUND for the amount typed into creditAmount. It follows the same currency-exponent,
   * parse-error, extension-field and result handling as the approve handlers, using the
   * PSOrderRefund screens and the create-credit form.
   */
  private void handleRefund(UIOrder order)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {

    Screen refundExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrderRefund");

    String creditAmount = super.currentAddress.getField("creditAmount");

    Screen screen = super.paymentPspl.getScreen("currency", super.getRole());
    Field currencyField = screen.getField("currency", super.getRole());
    String currency = order.getCurrency();
    Option option = currencyField.getOption(currency, super.getRole());
    String exp10 = (option != null) ? option.getAttribute() : "-2";
    CurrencyAmount currencyAmount = null;

    try {
      currencyAmount = new CurrencyAmount(creditAmount,
          exp10,
          super.getNumberFormatLocale());
    }
    catch (ParseException pe) {
      Vector msgs = new Vector();
      msgs.addElement(super.getMessageHtml("W_INVALID_CREDIT_AMOUNT"));
      displayCreateCreditView(order, msgs);
      return;
    }

    CALWorkItem wi = new CALWorkItem("REFUND", super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
    wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
    // The refund targets the lowest credit number the order has not used yet, mirroring how
    // approvals choose a payment number.
    wi.addToParameters("CREDITNUMBER", order.getLowestUnusedCreditNumber());
    wi.addToParameters("AMOUNT", currencyAmount.getAmount());

    String errMsg = null;
    if (refundExtensionScreen != null) errMsg = super.addParametersFromAddress(
        wi,
        refundExtensionScreen,
        order);
    if (errMsg != null) {
      Vector msgs = new Vector();
      msgs.addElement(errMsg);
      displayCreateCreditView(order, msgs);
      return;
    }

    PaymentServerResponse response = super.getResult(wi, true);
    short prc = response.getPrimaryRC();
    short src = response.getSecondaryRC();

    Vector msgs = new Vector();
    UIOrder updatedOrder = getOrder(order.getMerchantNumber(),
        order.getOrderNumber());
    if (prc == 0) {
      msgs.addElement(super.getMessageHtml("I_SUCCESSFUL_CREDIT"));
      displayDetailsView(updatedOrder, msgs);
    }
    else {
      msgs.addElement(super.getMessageHtml(prc, src));
      displayCreateCreditView(updatedOrder, msgs);
    }

  }

  /**
   * Returns null, without calling the server, when either number is missing. Otherwise it sends
   * QUERYORDERS for that merchant and order, asking for payments and credits so the details view
   * can list them. The result is null when the server returns no order.
   */
  private UIOrder getOrder(String merchantNumber, String orderNumber)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
    if (merchantNumber == null || orderNumber == null) return null;
    CALWorkItem wi = new CALWorkItem("QUERYORDERS", super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", merchantNumber);
    wi.addToParameters("ORDERNUMBER", orderNumber);
    wi.addToParameters("WITHPAYMENTS", "1");
    wi.addToParameters("WITHCREDITS", "1");
    PaymentServerResponse result = super.getResult(wi, true);
    UIOrder order = null;
    Enumeration orderEnum = result.getObjects();
    // Each returned object is wrapped in turn and the last one is kept. With more than one result,
    // the earlier ones are discarded.
    while (orderEnum.hasMoreElements()) {
      PSOrder psOrder = (PSOrder) orderEnum.nextElement();
      order = new UIOrder(psOrder);
    }
    return order;
  }

  private PaymentServerResponse cancelOrder(UIOrder uiOrder)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
    CALWorkItem wi = new CALWorkItem("CANCELORDER", super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", uiOrder.getMerchantNumber());
    wi.addToParameters("ORDERNUMBER", uiOrder.getOrderNumber());
    return super.getResult(wi, true);
  }

  private PaymentServerResponse closeOrder(UIOrder uiOrder)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
    CALWorkItem wi = new CALWorkItem("CLOSEORDER", super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", uiOrder.getMerchantNumber());
    wi.addToParameters("ORDERNUMBER", uiOrder.getOrderNumber());
    return super.getResult(wi, true);
  }

  /**
   * Deletion reuses the operation that ends the order: CANCELORDER for a canceled order and
   * CLOSEORDER otherwise, with DELETEORDER set to "1".
   */
  private PaymentServerResponse deleteOrder(UIOrder uiOrder)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
    String operation = (uiOrder.isCanceled()) ? "CANCELORDER" : "CLOSEORDER";
    CALWorkItem wi = new CALWorkItem(operation, super.getUserid(),
        super.getPassword(), super.getPMAuthObject());
    wi.addToParameters("MERCHANTNUMBER", uiOrder.getMerchantNumber());
    wi.addToParameters("ORDERNUMBER", uiOrder.getOrderNumber());
    wi.addToParameters("DELETEORDER", "1");
    return super.getResult(wi, true);
  }

  /**
   * Builds the main order page. A heading links back to this order. Any messages come next, then a
   * form posting to this handler with the order's fields and the buttons its state allows. After
   * that come an optional separate deposit form, then sorted lists of payments and credits. The
   * order must not be null.
   */
  private void displayDetailsView(UIOrder order, Vector msgs) {
    Screen orderDetailsScreen = super.paymentPspl.getScreen("PSOrder",
        super.getRole());

    // The heading's address names this handler with both numbers, so the heading link reopens the
    // same order.
    Address address = new Address("Orders");
    address.addParameter("merchantNumber", order.getMerchantNumber());
    address.addParameter("orderNumber", order.getOrderNumber());
    Object args[] = new Object[1];
    args[0] = order.getOrderNumber();
    String orderHeading = super.getMessageString("I_ORDER_HEADING", args);
    HeadingWidget h = new HeadingWidget(this, orderHeading, address);
    HtmlView view = new HtmlView(this, orderDetailsScreen, h);

    // Messages are already HTML, as returned by getMessageHtml. A paragraph break follows them
    // only when a message vector was passed, even if it is empty.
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

    Screen orderDetailsExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrder");

    // The form reposts the current address's parameter fields. This is how merchantNumber and
    // orderNumber come back with any button pressed on this page.
    HtmlWidget sfw = new HtmlWidget(
        this,
        Html.getStartForm(super.getAddress().getHandlerName())
            + super.currentAddress.getParameterFields());
    view.addWidget(sfw);

    DetailsWidget detailsWidget;
    if (orderDetailsExtensionScreen != null) {
      // Cassette extension fields are merged with the standard PSOrder screen so both appear in
      // one details table.
      Screen comboScreen = Screen.combine(orderDetailsExtensionScreen,
          orderDetailsScreen);
      detailsWidget = new DetailsWidget(this, comboScreen, order, false);
    }
    else detailsWidget = new DetailsWidget(this, orderDetailsScreen, order,
        false);
    view.addWidget(detailsWidget);

    if (order.isApprovable()) {
      detailsWidget.addButton(orderDetailsScreen.getAction(
          "showApproveScreen",
          super.getRole()));
      detailsWidget.addButton(orderDetailsScreen.getAction(
          "showApproveWithDepositScreen",
          super.getRole()));
    }
    if (order.isRefundable()) detailsWidget.addButton(orderDetailsScreen.getAction(
        "showCreateCreditScreen",
        super.getRole()));
    // Only one ending action is offered, chosen in priority order: close if allowed, else cancel,
    // else delete. For example, an order that is both closable and cancelable gets only the
    // closeOrder button.
    if (order.isClosable()) detailsWidget.addButton(orderDetailsScreen.getAction(
        "closeOrder",
        super.getRole()));
    else if (order.isCancelable()) detailsWidget.addButton(orderDetailsScreen.getAction(
        "cancelOrder",
        super.getRole()));
    else if (order.isDeletable()) detailsWidget.addButton(orderDetailsScreen.getAction(
        "deleteOrder",
        super.getRole()));

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    // Offer a deposit button when the order's single payment can be deposited
    if (order.isDepositable() && order.getNumberOfPayments() == 1) {
      Vector payments = order.getPayments();
      PSPayment psPayment = (PSPayment) payments.firstElement();

      StringBuffer depositForm = new StringBuffer();
      depositForm.append(Html.getStartForm("Payments"));

      depositForm.append(Html.getHiddenField("merchantNumber",
          order.getMerchantNumber()));
      depositForm.append(Html.getHiddenField("orderNumber",
          order.getOrderNumber()));
      depositForm.append(Html.getHiddenField("paymentNumber",
          psPayment.getPaymentNumber()));

      Vector buttons = new Vector(1);
      buttons.addElement(orderDetailsScreen.getAction(
          "showDepositScreen",
          super.getRole()));
      ButtonWidget depositButton = new ButtonWidget(this, buttons);

      // The form is laid out as a one-row table: an empty 30% cell followed by the deposit button
      // in a 70% cell.
      depositForm.append(Html.getStartTable("100%", 0, 1, 2));
      depositForm.append(Html.getStartTableRow());
      depositForm.append(Html.getTableData(null,
          "",
          "left",
          "top",
          "30%",
          2));
      depositForm.append(Html.getTableData(null,
          depositButton.toHtml(),
          "left",
          "top",
          "70%",
          2));
      depositForm.append(Html.getEndTableRow());
      depositForm.append(Html.getEndForm());
      depositForm.append(Html.getEndTable());

      view.addWidget(new HtmlWidget(this, depositForm.toString()));
    }

    // Display any payments that have been entered for this order:
    if (order.getNumberOfPayments() > 0) {
      String paymentHeading = super.getMessageString("I_PAYMENTS");
      HtmlWidget htmlWidget = new HtmlWidget(this, Html.getHeading(
          paymentHeading,
          3));
      view.addWidget(htmlWidget);

      Vector UIpayments = order.getUIPayments();

      Screen paymentScreen = super.paymentPspl.getScreen("PSOrderPaymentList",
          super.getRole());
      // The payments are sorted in place before listing, using the list screen and the sort
      // settings carried on the current address. Strings are compared with the user's collator
      // locale.
      super.sort(UIpayments, paymentScreen, super.currentAddress,
          super.getCollatorLocale());
      ListWidget paymentListWidget = new ListWidget(this,
          paymentScreen,
          UIpayments);
      view.addWidget(paymentListWidget);
    }

    // Display any credits that have been issued for this order:
    if (order.getNumberOfCredits() > 0) {
      String creditHeading = super.getMessageString("I_CREDITS");
      HtmlWidget htmlWidget = new HtmlWidget(this, Html.getHeading(
          creditHeading,
          3));
      view.addWidget(htmlWidget);

      // Credits are listed the same way as payments, with their own screen and heading.
      Vector UIcredits = order.getUICredits();

      Screen creditScreen = super.paymentPspl.getScreen("PSOrderCreditList",
          super.getRole());
      super.sort(UIcredits, creditScreen, super.currentAddress,
          super.getCollatorLocale());
      ListWidget creditListWidget = new ListWidget(this,
          creditScreen,
          UIcredits);
      view.addWidget(creditListWidget);
    }

    // Nothing is written to the output until this point. The whole page is emitted in a single
    // call.
    view.toHtml(super.out);
  }

  /**
   * Renders only a heading and the E_UNKNOWN_ORDER message. A missing order number is shown as "-"
   * so the message never receives null. merchantNumber is accepted but not used in the output.
   */
  private void displayUnknownOrderView(String merchantNumber,
      String orderNumber) {
    Screen screen = super.paymentPspl.getScreen("PSOrder", super.getRole());
    HeadingWidget h = new HeadingWidget(this,
        screen.getName(),
        super.currentAddress);
    HtmlView view = new HtmlView(this, screen, h);
    Object args[] = new Object[1];
    args[0] = (orderNumber != null) ? orderNumber : "-";
    String messageHtml = super.getMessageHtml("E_UNKNOWN_ORDER", args);
    HtmlWidget htmlWidget = new HtmlWidget(this, messageHtml);
    view.addWidget(htmlWidget);
    view.toHtml(super.out);
  }

  /**
   * Renders the refund form. Unlike the details view, its form start carries no address
   * parameters, so merchantNumber and orderNumber are posted back through hidden fields. Messages
   * appear above the form.
   */
  private void displayCreateCreditView(UIOrder order, Vector msgs) {
    Screen orderDetailsScreen = super.paymentPspl.getScreen("PSOrder",
        super.getRole());
    Address address = new Address("Orders");
    address.addParameter("merchantNumber", order.getMerchantNumber());
    address.addParameter("orderNumber", order.getOrderNumber());
    Object args[] = new Object[1];
    args[0] = order.getOrderNumber();
    String orderHeading = super.getMessageString(
        "I_ORDER_REFUND_HEADING",
        args);
    HeadingWidget h = new HeadingWidget(this, orderHeading, address);

    HtmlView view = new HtmlView(this, orderDetailsScreen, h);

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

    HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(super.getAddress().getHandlerName()));
    view.addWidget(sfw);

    HtmlWidget merchantNumWidget = new HtmlWidget(
        this,
        Html.getHiddenField("merchantNumber", order.getMerchantNumber()));
    view.addWidget(merchantNumWidget);

    HtmlWidget orderNumWidget = new HtmlWidget(
        this,
        Html.getHiddenField("orderNumber", order.getOrderNumber()));
    view.addWidget(orderNumWidget);

    Screen refundScreen = super.paymentPspl.getScreen("PSOrderRefund",
        super.getRole());
    Screen refundExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrderRefund");

    DetailsWidget detailsWidget;
    if (refundExtensionScreen != null) {
      Screen comboScreen = Screen.combine(refundExtensionScreen, refundScreen);
      // The current address is given to the details widget, which the details view does not do.
      // With a combined screen, cassette extension fields are included in the form.
      detailsWidget = new DetailsWidget(this,
          comboScreen,
          order,
          false,
          super.currentAddress);
    }
    else detailsWidget = new DetailsWidget(this,
        refundScreen,
        order,
        false,
        super.currentAddress);
    view.addWidget(detailsWidget);

    // The only button is createCredit, which the handle dispatch sends to handleRefund.
    detailsWidget.addButton(refundScreen.getAction("createCredit",
        super.getRole()));

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    view.toHtml(super.out);
  }

  /**
   * Renders the approve form, posting merchantNumber and orderNumber through hidden fields.
   * Messages are placed inside the form after those fields, and the standard PSOrderApprove screen
   * is combined with any cassette extension screen.
   */
  private void displayApproveView(UIOrder order, Vector msgs) {
    Screen orderDetailsScreen = super.paymentPspl.getScreen("PSOrder",
        super.getRole());
    Address address = new Address("Orders");
    address.addParameter("merchantNumber", order.getMerchantNumber());
    address.addParameter("orderNumber", order.getOrderNumber());
    Object args[] = new Object[1];
    args[0] = order.getOrderNumber();
    String orderHeading = super.getMessageString(
        "I_ORDER_APPROVE_HEADING",
        args);
    HeadingWidget h = new HeadingWidget(this, orderHeading, address);

    HtmlView view = new HtmlView(this, orderDetailsScreen, h);

    HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(super.getAddress().getHandlerName()));
    view.addWidget(sfw);

    HtmlWidget merchantNumWidget = new HtmlWidget(
        this,
        Html.getHiddenField("merchantNumber", order.getMerchantNumber()));
    view.addWidget(merchantNumWidget);

    HtmlWidget orderNumWidget = new HtmlWidget(
        this,
        Html.getHiddenField("orderNumber", order.getOrderNumber()));
    view.addWidget(orderNumWidget);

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

    Screen approveScreen = super.paymentPspl.getScreen("PSOrderApprove",
        super.getRole());
    Screen approveExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrderApprove");

    DetailsWidget detailsWidget;
    if (approveExtensionScreen != null) {
      Screen comboScreen = Screen.combine(approveExtensionScreen,
          approveScreen);
      detailsWidget = new DetailsWidget(this,
          comboScreen,
          order,
          false,
          super.currentAddress);
    }
    else detailsWidget = new DetailsWidget(this,
        approveScreen,
        order,
        false,
        super.currentAddress);
    view.addWidget(detailsWidget);

    // approveOrder sends the posted form to handleApproveOrder, which reads unapprovedAmount from
    // it.
    detailsWidget.addButton(approveScreen.getAction("approveOrder",
        super.getRole()));

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    view.toHtml(super.out);
  }

  /**
   * Same layout as the approve form, but uses the sale heading and the PSOrderSale screens. Its
   * approveWithDepositOrder button is dispatched to handleApproveWithDepositOrder.
   */
  private void displayApproveWithDepositView(UIOrder order, Vector msgs) {
    Screen orderDetailsScreen = super.paymentPspl.getScreen("PSOrder",
        super.getRole());

    Address address = new Address("Orders");
    address.addParameter("merchantNumber", order.getMerchantNumber());
    address.addParameter("orderNumber", order.getOrderNumber());
    Object args[] = new Object[1];
    args[0] = order.getOrderNumber();
    String orderHeading = super.getMessageString("I_ORDER_SALE_HEADING", args);
    HeadingWidget h = new HeadingWidget(this, orderHeading, address);

    HtmlView view = new HtmlView(this, orderDetailsScreen, h);

    HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(super.getAddress().getHandlerName()));
    view.addWidget(sfw);

    HtmlWidget merchantNumWidget = new HtmlWidget(
        this,
        Html.getHiddenField("merchantNumber", order.getMerchantNumber()));
    view.addWidget(merchantNumWidget);

    HtmlWidget orderNumWidget = new HtmlWidget(
        this,
        Html.getHiddenField("orderNumber", order.getOrderNumber()));
    view.addWidget(orderNumWidget);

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

    Screen saleScreen = super.paymentPspl.getScreen("PSOrderSale",
        super.getRole());
    Screen saleExtensionScreen = (super.cassettePspl == null) ? null
        : super.cassettePspl.getExtensionScreen(super.getRole(), "PSOrderSale");

    DetailsWidget detailsWidget;
    if (saleExtensionScreen != null) {
      Screen comboScreen = Screen.combine(saleExtensionScreen, saleScreen);
      detailsWidget = new DetailsWidget(this,
          comboScreen,
          order,
          false,
          super.currentAddress);
    }
    else detailsWidget = new DetailsWidget(this,
        saleScreen,
        order,
        false,
        super.currentAddress);
    view.addWidget(detailsWidget);

    detailsWidget.addButton(saleScreen.getAction("approveWithDepositOrder",
        super.getRole()));

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    view.toHtml(super.out);
  }

  /**
   * Shown after a successful delete. It uses the PSOrder screen name as the heading and puts the
   * deleted order number into the success message. merchantNumber is accepted but not used.
   */
  private void displayDeletedView(String merchantNumber, String orderNumber) {
    Screen screen = super.paymentPspl.getScreen("PSOrder", super.getRole());
    HeadingWidget h = new HeadingWidget(this,
        screen.getName(),
        super.currentAddress);
    HtmlView view = new HtmlView(this, screen, h);
    Object args[] = new Object[1];
    args[0] = orderNumber;
    String messageHtml = super.getMessageHtml("I_SUCCESSFUL_DELETEORDER", args);
    HtmlWidget htmlWidget = new HtmlWidget(this, messageHtml);
    view.addWidget(htmlWidget);
    view.toHtml(super.out);
  }

  /**
   * Overrides method from Handler. This method handles the display of fields within a list of order properties being displayed.
   * This method handles those fields that require special processing, which we do here. We look back at our addresses to create
   * our links.
   * @param field PSPL Field information for the field to be displayed
   * @param object The entire property list from which this particular field is pulled.
   * @return A link with the fields data as the descriptor or null to indicate this Handler doesn't want to handle this field.
   */
  public String getDisplayString(Field field, PSObject object) {
    // With no object, or no property for this field, the result stays null and the field is left
    // to default rendering.
    PSProperty prop = (object != null) ? object.getProperty(field.getFieldID())
        : null;
    String displayString = null;

    if (prop != null) {
      // Only three field IDs are linked. Every other field returns null, including when its
      // property exists.
      if ((field.getFieldID() != null)
          && field.getFieldID().equals("batchNumber")) {
        Object obj = prop.getValue();

        // Do not render null fields as links
        if (obj != null) {
          // The link points to the Batches handler for this batch number and the row's merchant
          // number. For example, batch 12 of merchant 5 becomes the text "12" linking to Batches
          // with batchNumber=12 and merchantNumber=5.
          Address address = new Address("Batches");
          address.addParameter("batchNumber", obj.toString());
          // The row object must also carry a non-null merchantNumber property, since its value is
          // read without a check.
          address.addParameter(
              "merchantNumber",
              object.getProperty("merchantNumber").getValue().toString());

          displayString = Html.getLink(obj.toString(),
              address.getURI(),
              null,
              null);
        }
      }
      else if ((field.getFieldID() != null)
          && field.getFieldID().equals("paymentNumber")) {
        Object obj = prop.getValue();

        // Do not render null fields as links
        if (obj != null) {
          // For example, payment 3 of order 100 for merchant 7 becomes the text "3" linking to
          // Payments with paymentNumber=3, orderNumber=100 and merchantNumber=7. Both orderNumber
          // and merchantNumber must be present on the row.
          Address address = new Address("Payments");
          address.addParameter("paymentNumber", obj.toString());
          address.addParameter(
              "orderNumber",
              object.getProperty("orderNumber").getValue().toString());
          address.addParameter(
              "merchantNumber",
              object.getProperty("merchantNumber").getValue().toString());

          displayString = Html.getLink(obj.toString(),
              address.getURI(),
              null,
              null);
        }
      }
      else if ((field.getFieldID() != null)
          && field.getFieldID().equals("creditNumber")) {
        Object obj = prop.getValue();

        // Do not render null fields as links
        if (obj != null) {
          // Credit links follow the payment pattern, pointing to the Credits handler with
          // creditNumber, orderNumber and merchantNumber taken from the same row.
          Address address = new Address("Credits");
          address.addParameter("creditNumber", obj.toString());
          address.addParameter(
              "orderNumber",
              object.getProperty("orderNumber").getValue().toString());
          address.addParameter(
              "merchantNumber",
              object.getProperty("merchantNumber").getValue().toString());

          displayString = Html.getLink(obj.toString(),
              address.getURI(),
              null,
              null);
        }
      }
      else displayString = null;
    }
    // Null here means the field falls back to default rendering. This is also the result when a
    // linked field's value is null.
    return displayString;
  }

}
