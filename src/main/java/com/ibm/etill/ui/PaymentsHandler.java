/*
 * Renders one payment's details and deposit pages and carries out deposit and reversal requests on
 * it. handle reads the merchant, order and payment numbers from the request and loads the payment
 * with a QUERYPAYMENTS work item. It then shows an unknown-payment message, acts on a pressed
 * button, or shows the details view. Each action builds a work item from the payment's three
 * numbers, sends it, reloads the payment and redraws a view with a result message. The views put
 * those numbers in hidden form fields, so a button post reaches handle with the same three
 * parameters.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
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

/**
 * Display Payments related screens.
 *
 */
public class PaymentsHandler extends Handler
{

  /**
   * Place the HTML for the handler on the PrintWriter.
   * @exception PaymentServerAuthorizationException
   * @exception PaymentServerCommunicationException
   */
   public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      UIPayment payment = null;

      //-- the handler requires three parameters to tell us which payment we are
      //-- supposed to be looking at
      String orderNumber = currentAddress.getParameter("orderNumber");
      String paymentNumber = currentAddress.getParameter("paymentNumber");
      String merchantNumber = currentAddress.getParameter("merchantNumber");

      // getPayment returns null without querying when any parameter is missing, so the
      // unknown-payment view covers both absent and unmatched payments.
      payment = getPayment(merchantNumber, orderNumber, paymentNumber);

      if (payment == null)
      {
        displayUnknownPaymentView(merchantNumber, orderNumber, paymentNumber);
        return;
      }

      // This runs before any view is built, because the views and handleDepositPayment consult
      // cassettePspl for the extension screens of this payment type.
      setCassettePspl(payment.getPaymentType());

      // Only the four button names below are acted on: showDepositScreen just draws the deposit
      // form, while the other three send a request to the server.
      if (isAnyButtonPressed())
      {
        try
        {
          //-- process button request
          if(isButtonPressed("showDepositScreen"))
            displayDepositView(payment, null);
          else if (isButtonPressed("depositPayment"))
            handleDepositPayment(payment);
          else if (isButtonPressed("approveReversePayment"))
            handleApproveReversal(payment);
          else if (isButtonPressed("depositReversePayment"))
            handleDepositReversal(payment);
        }
        finally
        {
          // This sits in a finally block, so button processing is ended even when the action
          // throws.
          endButtonProcessing();
        }
      }
      else
      {
        // With no button pressed this is a plain visit, so the details view is drawn without
        // messages.
        displayDetailsView(payment, null);
      }

   }

  /**
   * Get the given payment.
   * @param merchantNumber The merchant number.
   * @param orderNumber The order number.
   * @param paymentNumber The payment number.
   * @return The payment object or null.
   * @exception PaymentServerAuthorizationException
   * @exception PaymentServerCommunicationException
   */
   private UIPayment getPayment(String merchantNumber, String orderNumber, String paymentNumber) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
     // All three numbers are required, and a null in any of them returns null before any server
     // call.
     if((merchantNumber == null) || (orderNumber == null) || (paymentNumber == null))
       return null;

     CALWorkItem wi = new CALWorkItem("QUERYPAYMENTS",getUserid(),getPassword(), getPMAuthObject());
     wi.addToParameters("MERCHANTNUMBER", merchantNumber);
     wi.addToParameters("ORDERNUMBER", orderNumber);
     wi.addToParameters("PAYMENTNUMBER", paymentNumber);
     wi.addToParameters("WITHORDERS", "1");

     PaymentServerResponse result = getResult(wi, true);

     UIPayment uiPayment = null;
     Enumeration paymentEnum = result.getObjects();
     // If the response holds several objects, each is wrapped in turn and only the last is kept;
     // with none the method returns null.
     while (paymentEnum.hasMoreElements())
     {
       // Every returned object is cast to PSPayment, so any other type raises a
       // ClassCastException.
       PSPayment psPayment = (PSPayment) paymentEnum.nextElement();
       uiPayment = new UIPayment(psPayment);
     }
     return uiPayment;
   }


   /**
    * Sends an APPROVEREVERSAL work item naming the payment by its three numbers, with a fixed
    * AMOUNT of "0". The raw response goes back for the caller to check.
    */
   private PaymentServerResponse approveReversePayment(UIPayment uiPayment) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
       CALWorkItem wi = new CALWorkItem("APPROVEREVERSAL",getUserid(),getPassword(), getPMAuthObject());
       wi.addToParameters("MERCHANTNUMBER", uiPayment.getMerchantNumber());
       wi.addToParameters("ORDERNUMBER", uiPayment.getOrderNumber());
       wi.addToParameters("PAYMENTNUMBER", uiPayment.getPaymentNumber());
       wi.addToParameters("AMOUNT", "0");

       return getResult(wi, true);
   }

   /**
    * Sends a DEPOSITREVERSAL work item, built the same way as approveReversePayment with the same
    * fixed AMOUNT.
    */
   private PaymentServerResponse depositReversePayment(UIPayment uiPayment) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
       CALWorkItem wi = new CALWorkItem("DEPOSITREVERSAL",getUserid(),getPassword(), getPMAuthObject());
       wi.addToParameters("MERCHANTNUMBER", uiPayment.getMerchantNumber());
       wi.addToParameters("ORDERNUMBER", uiPayment.getOrderNumber());
       wi.addToParameters("PAYMENTNUMBER", uiPayment.getPaymentNumber());
       wi.addToParameters("AMOUNT", "0");

       return getResult(wi, true);
   }

   /**
    * Sends the approve-reversal request and picks a message from the return codes. It then reloads
    * the payment so the details view shows its state after the request.
    */
   private void handleApproveReversal(UIPayment payment)  throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      PaymentServerResponse response = approveReversePayment(payment);
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();
      Vector msgs = new Vector();
      // A primary code of 0 means success. Any other value is reported through the message looked
      // up from both the primary and secondary codes.
      if(prc == 0)     // rc is 0
         msgs.addElement(getMessageHtml("I_SUCCESSFUL_APPROVEREVERSAL"));
      else
         msgs.addElement(getMessageHtml(prc,src));
      // The payment is reloaded rather than reused, so the redrawn details and buttons reflect the
      // server's state after the reversal.
      UIPayment updatedPayment = getPayment(payment.getMerchantNumber(), payment.getOrderNumber(), payment.getPaymentNumber());
      displayDetailsView(updatedPayment, msgs);
   }

   /**
    * Follows the same flow as handleApproveReversal, but for a deposit reversal with its own
    * success message.
    */
   private void handleDepositReversal(UIPayment payment)  throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      PaymentServerResponse response = depositReversePayment(payment);
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();
      Vector msgs = new Vector();
      if(prc == 0)     // rc is 0
         msgs.addElement(getMessageHtml("I_SUCCESSFUL_DEPOSITREVERSAL"));
      else
         msgs.addElement(getMessageHtml(prc,src));
      UIPayment updatedPayment = getPayment(payment.getMerchantNumber(), payment.getOrderNumber(), payment.getPaymentNumber());
      displayDetailsView(updatedPayment, msgs);
   }


   /**
    * Validates the entered amount, builds a DEPOSIT work item with any extension-screen
    * parameters, and sends it. Either input problem redisplays the deposit form without contacting
    * the server.
    */
   private void handleDepositPayment(UIPayment payment) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      // The extension screen is fetched up front so the deposit request can carry the extra fields
      // it defines for this payment type.
      Screen depositExtensionScreen = cassettePspl!=null ? cassettePspl.getExtensionScreen(getRole(),"PSPaymentDeposit") : null;

      //-- get the currency exponent for the amount
      String amount = currentAddress.getField("approveAmount");


      Screen screen = paymentPspl.getScreen("currency", getRole());
      Field currencyField = screen.getField("currency", getRole());
      String currency = payment.getCurrency();
      // The payment's currency code is looked up among the currency field's options, and the
      // matching option's attribute is used as the amount's exponent. "-2" is used when the
      // currency has no option.
      Option option = currencyField.getOption(currency, getRole());
      String exp10 = option != null ? option.getAttribute() : "-2";

      CurrencyAmount currencyAmount = null;
      try
      {
        // An amount that cannot be parsed with the user's number-format locale redisplays the
        // deposit form with a warning, and no request is sent.
        currencyAmount = new CurrencyAmount(amount, exp10, getNumberFormatLocale());
      }
      catch (ParseException pe)
      {
        Vector msgs = new Vector();
        msgs.addElement(getMessageHtml("W_INVALID_DEPOSIT_AMOUNT"));
        displayDepositView(payment, msgs);
        return;
      }

      CALWorkItem wi = new CALWorkItem("DEPOSIT",getUserid(),getPassword(), getPMAuthObject());

      wi.addToParameters("MERCHANTNUMBER", payment.getMerchantNumber());
      wi.addToParameters("ORDERNUMBER", payment.getOrderNumber());
      wi.addToParameters("PAYMENTNUMBER", payment.getPaymentNumber());
      // The server receives the amount from CurrencyAmount, not the raw field text.
      wi.addToParameters("AMOUNT", currencyAmount.getAmount());

      String errMsg = null;
      if (depositExtensionScreen != null)
      {
        // A non-null return is treated as an error message, and it stops the request before it is
        // sent.
        errMsg = addParametersFromAddress(wi, depositExtensionScreen, payment);
      }

      //-- if there were problems adding the parameters from the address then
      //-- return immediately
      if (errMsg != null)
      {
      Vector msgs = new Vector();
        msgs.addElement(errMsg);

      displayDepositView(payment, msgs);

	return;
      }

      PaymentServerResponse response = getResult(wi, true);
      short prc = response.getPrimaryRC();
      short src = response.getSecondaryRC();
      Vector msgs = new Vector();
      // The payment is reloaded before the view is chosen, so either view shows it as it stands
      // after the deposit attempt.
      UIPayment updatedPayment = getPayment(payment.getMerchantNumber(), payment.getOrderNumber(), payment.getPaymentNumber());
      if(prc == 0)     // rc is 0
      //-----------------------------
      // redirect to payment details view if successful
      //-----------------------------
      {
         msgs.addElement(getMessageHtml("I_SUCCESSFUL_DEPOSIT"));
         displayDetailsView(updatedPayment, msgs);  // shows "successful..." msg then standard details page
      }
      else
      {
         msgs.addElement(getMessageHtml(prc,src));
         displayDepositView(updatedPayment, msgs);  // show deposit page with messages ret'd from above
      }
   }

   /**
    * Sends a DEPOSIT work item for the payment with an amount string already prepared by the
    * caller. When an extension screen is given, its parameters are added from the current address.
    */
   private PaymentServerResponse depositPayment(UIPayment uiPayment, Screen depositExtensionScreen, String amount)
   throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      CALWorkItem wi = new CALWorkItem("DEPOSIT",getUserid(),getPassword(), getPMAuthObject());
      wi.addToParameters("MERCHANTNUMBER", uiPayment.getMerchantNumber());
      wi.addToParameters("ORDERNUMBER", uiPayment.getOrderNumber());
      wi.addToParameters("PAYMENTNUMBER", uiPayment.getPaymentNumber());
      wi.addToParameters("AMOUNT", amount);
      if (depositExtensionScreen != null)
      {
        addParametersFromAddress(wi, depositExtensionScreen, uiPayment);
      }

      return getResult(wi, true);
   }

   /**
    * Display payment details.  The screen name is 'PSPayment'.
    */
   private void displayDetailsView(UIPayment payment, Vector msgs)
   {
      // The buttons added below take their actions from this base screen, even when an extension
      // screen is merged in for display.
      Screen paymentDetailsScreen = paymentPspl.getScreen("PSPayment", getRole());

      Address a;
      //------------------------------------------------------------------------------------
      // fields that refer to other tables should link to the parent object
      a = new Address("Orders");
      // The heading links back to the order and, as a sub-heading, to this payment's own page.
      a.addParameter("merchantNumber", payment.getMerchantNumber());
      a.addParameter("orderNumber", payment.getOrderNumber());

      Object [] args = new Object [1];
      args[0] = payment.getOrderNumber();
      String orderHeading = getMessageString("I_ORDER_HEADING", args);
      HeadingWidget h = new HeadingWidget(this, orderHeading, a);

      // args is reused for the second message, now holding the payment number instead of the order
      // number.
      args[0] = payment.getPaymentNumber();
      String paymentHeading = getMessageString("I_PAYMENT_HEADING", args);
      Address paymentAddress = new Address("Payments");
      paymentAddress.addParameter("merchantNumber", payment.getMerchantNumber());
      paymentAddress.addParameter("orderNumber", payment.getOrderNumber());
      paymentAddress.addParameter("paymentNumber", payment.getPaymentNumber());
      h.addSubHeading(paymentHeading, paymentAddress);
      //------------------------------------------------------------------------------------

      HtmlView view = new HtmlView(this,paymentDetailsScreen, h);

      // Messages are written above the form and followed by a paragraph break; a null vector means
      // no messages and no break.
      if (msgs != null)
      {
        Enumeration msgEnum = msgs.elements();
        while (msgEnum.hasMoreElements())
        {
          String msg = (String)msgEnum.nextElement();

          HtmlWidget w = new HtmlWidget(this, msg);
          view.addWidget(w);
        }
        HtmlWidget pw = new HtmlWidget(this, Html.getParagraph());
        view.addWidget(pw);
      }

      Screen paymentDetailsExtensionScreen = cassettePspl!=null ? cassettePspl.getExtensionScreen(getRole(), "PSPayment") : null;

      HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()) );
      view.addWidget(sfw);
      DetailsWidget detailsWidget;
      if (paymentDetailsExtensionScreen != null)
      {
        // When the cassette has an extension screen, it is merged with the base screen so its
        // fields appear alongside the standard ones.
        Screen comboScreen = Screen.combine(paymentDetailsExtensionScreen, paymentDetailsScreen);
        detailsWidget = new DetailsWidget(this, comboScreen, payment, false);
      }
      else
        detailsWidget = new DetailsWidget(this, paymentDetailsScreen, payment, false);
      view.addWidget(detailsWidget);
      // These hidden fields post the three numbers back, which handle needs in order to reload the
      // payment when a button is pressed.
      HtmlWidget mw = new HtmlWidget(this, Html.getHiddenField("merchantNumber",payment.getMerchantNumber()));
      view.addWidget(mw);
      HtmlWidget ow = new HtmlWidget(this, Html.getHiddenField("orderNumber",payment.getOrderNumber()));
      view.addWidget(ow);
      HtmlWidget pw = new HtmlWidget(this, Html.getHiddenField("paymentNumber",payment.getPaymentNumber()));
      view.addWidget(pw);
      // The deposit button appears only for depositable payments.
      if (payment.isDepositable())
      {
        detailsWidget.addButton(paymentDetailsScreen.getAction("showDepositScreen", getRole()));
      }
      // At most one reversal button is offered, and approve-reversal wins when both reversals are
      // allowed.
      if (payment.isApproveReversible()){
         detailsWidget.addButton(paymentDetailsScreen.getAction("approveReversePayment", getRole()));
      }
      else if (payment.isDepositReversible())
         detailsWidget.addButton(paymentDetailsScreen.getAction("depositReversePayment", getRole()));

      HtmlWidget efw = new HtmlWidget(this,  Html.getEndForm());
      view.addWidget(efw);
      // Nothing is written to out until every widget has been added.
      view.toHtml(out);
   }


   /**
    * Display deposit screen.  The screen name is 'PSPaymentDeposit'.
    */
   private void displayDepositView(UIPayment payment, Vector msgs)
   {

      // The page frame and heading come from the PSPayment screen, while the deposit fields come
      // from PSPaymentDeposit further down.
      Screen paymentDetailsScreen = paymentPspl.getScreen("PSPayment", getRole());
      Address a;

      //------------------------------------------------------------------------------------
      // fields that refer to other tables should link to the parent object
      a = new Address("Orders");
      a.addParameter("merchantNumber", payment.getMerchantNumber());
      a.addParameter("orderNumber", payment.getOrderNumber());

      Object [] args = new Object [1];
      args[0] = payment.getOrderNumber();
      String orderHeading = getMessageString("I_ORDER_HEADING", args);
      HeadingWidget h = new HeadingWidget(this, orderHeading, a);

      args[0] = payment.getPaymentNumber();
      String paymentHeading = getMessageString("I_PAYMENT_HEADING", args);
      Address paymentAddress = new Address("Payments");
      paymentAddress.addParameter("merchantNumber", payment.getMerchantNumber());
      paymentAddress.addParameter("orderNumber", payment.getOrderNumber());
      paymentAddress.addParameter("paymentNumber", payment.getPaymentNumber());
      h.addSubHeading(paymentHeading, paymentAddress);
      //------------------------------------------------------------------------------------

      HtmlView view = new HtmlView(this, paymentDetailsScreen, h);


      HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()) );
      view.addWidget(sfw);
      // Here the hidden identifiers come ahead of any messages, and they ride along with the
      // depositPayment post.
      HtmlWidget mw = new HtmlWidget(this, Html.getHiddenField("merchantNumber",payment.getMerchantNumber()));
      view.addWidget(mw);
      HtmlWidget ow = new HtmlWidget(this, Html.getHiddenField("orderNumber",payment.getOrderNumber()));
      view.addWidget(ow);
      HtmlWidget pw = new HtmlWidget(this, Html.getHiddenField("paymentNumber",payment.getPaymentNumber()));
      view.addWidget(pw);

      if (msgs != null)
      {
        Enumeration msgEnum = msgs.elements();
        while (msgEnum.hasMoreElements())
        {
          String msg = (String)msgEnum.nextElement();

          HtmlWidget w = new HtmlWidget(this, msg);
          view.addWidget(w);
        }
        HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
        view.addWidget(paragraphWidget);
      }

      // Build the deposit screen from the payment screen definitions, combined
      // with the cassette's extension screen when there is one.
      Screen depositScreen = paymentPspl.getScreen("PSPaymentDeposit", getRole());
      Screen depositExtensionScreen = cassettePspl!=null ? cassettePspl.getExtensionScreen(getRole(), "PSPaymentDeposit") : null;

      DetailsWidget detailsWidget;
      if (depositExtensionScreen != null)
      {
        Screen comboScreen = Screen.combine(depositExtensionScreen, depositScreen);
        // Unlike the details view, the current address is passed to the widget in both branches.
        detailsWidget = new DetailsWidget(this, comboScreen, payment, false, currentAddress);
      }
      else
      {
        detailsWidget = new DetailsWidget(this, depositScreen, payment, false, currentAddress);
      }
      view.addWidget(detailsWidget);


      // Only the depositPayment action is added, and it is taken from the base deposit screen
      // rather than the combined one.
      detailsWidget.addButton(depositScreen.getAction("depositPayment", getRole()));
      HtmlWidget efw = new HtmlWidget(this,  Html.getEndForm());
      view.addWidget(efw);
      view.toHtml(out);
   }

   /**
    * Output the view that designates we've got an unknown Payment
    * @param merchantNumber The merchant number.
    * @param orderNumber The order number.
    * @param paymentNumber The payment number.
    */
   private void displayUnknownPaymentView(String merchantNumber, String orderNumber, String paymentNumber)
   {
      Screen screen = paymentPspl.getScreen("PSPayment", getRole());
      HeadingWidget h = new HeadingWidget(this, screen.getName(), currentAddress);
      HtmlView view = new HtmlView(this, screen, h);

      Object [] args = new Object [2];
      // A missing number is shown as "-", and the merchant number is not part of the message.
      args[0] = (orderNumber!=null ? orderNumber : "-");
      args[1] = (paymentNumber!=null ? paymentNumber : "-");

      String messageString = getMessageHtml("E_UNKNOWN_PAYMENT", args);
      HtmlWidget w = new HtmlWidget(this, messageString);
      view.addWidget(w);

      view.toHtml(out);
   }

  /**
   * Get a hypertext link to the Batch or Payment as appropriate given
   * a field object and PSObject value.
    * @param field The field for which we're generating a link.
    * @param object The object on which we're generating a link.
    */
   public String getDisplayString(Field field, PSObject object)
   {
      String displayString = null;

      PSProperty prop = null;

      // If the object is null or lacks the field's property, prop stays null and the method
      // returns null.
      if (object != null)
        prop = object.getProperty(field.getFieldID());

      if (prop != null)
      {
        // Batch numbers link to the Batches handler, which requires the object to carry a
        // merchantNumber property with a non-null value.
        if(field.getFieldID() != null && field.getFieldID().equals("batchNumber"))
        {
          Object obj = prop.getValue();
          if(obj != null)
          {
            Address a = new Address("Batches");
            a.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
            a.addParameter("batchNumber", obj.toString());
            displayString = Html.getLink(obj.toString(),a.getURI(),null, null);
          }
        }
        else if(field.getFieldID() != null && field.getFieldID().equals("paymentNumber"))
        {
          // Payment numbers link to the Payments handler, using the merchant, order and payment
          // numbers read from the object's own properties.
          Object obj = prop.getValue();
          if(obj != null)
          {
            Address a = new Address("Payments");
            a.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
            a.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
            a.addParameter("paymentNumber", object.getProperty("paymentNumber").getValue().toString());
            displayString = Html.getLink(obj.toString(),a.getURI(),null, null);
          }
        }
        else
          displayString = null;  // field is not a field where we expect a linked data
      }

      // The result is null for any other field, or when the property's value is null.
      return displayString;
   }

}
