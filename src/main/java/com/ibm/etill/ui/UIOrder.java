package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Bags all variables associated with an order into one object
 * for display by the component (view)
 */
public class UIOrder extends PSObject implements UIConstants, PaymentCommandConstants
{
	final private static String COPYRIGHT = " Licensed Materials - Property of Example Vendor " +
                                            "(c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   " +
                                            "US Government Users Restricted Rights - Use, duplication or  " +
                                            "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  private PSOrder psOrder = null;

  /**
   * The totals are computed once here and stored as strings. Later changes to the order's payments
   * do not update these properties, whereas getTotalApprovedAmount and getTotalDepositedAmount
   * recompute on every call.
   */
  public UIOrder(PSOrder order)
  {
    psOrder = order;
    // set the object name to be the UI object name
	super.objectName = "UIOrder";


	super.setProperty(new PSProperty("totalApprovedAmount", Integer.toString(getTotalApprovedAmount())));
	super.setProperty(new PSProperty("totalDepositedAmount", Integer.toString(getTotalDepositedAmount())));
  }


/**
  * getProperty This is a method that will get the property based on
  *                   the property ID. If the object is a property bag
  * @param propertyID java.lang.String: the property ID that shall be returned
  * @return PSProperty
*/
  public PSProperty getProperty(String propertyID)
  {
   // Lookup order here is the reverse of UIMerchantAccount. The order's property wins, so an order
   // property named "totalApprovedAmount" would hide the total set in the constructor.
   PSProperty psProp = psOrder.getProperty(propertyID);
   if(psProp == null)
   {
       psProp = super.getProperty(propertyID);
   }
   return psProp;
  }

  public boolean isCanceled()
  {
	if (psOrder.getState().equals("order_canceled"))
		return true;

	return false;
  }

  public boolean isClosed()
  {
	if (psOrder.getState().equals("order_closed"))
		return true;

	return false;
  }

  public boolean getApprovesAllowed()
  {
	return psOrder.getApprovesAllowed();
  }


  public int getAmount()
  {
	return psOrder.getAmount();
  }

  public String getPaymentType()
  {
	return psOrder.getPaymentType();
  }

  public String getMerchantNumber()
  {
	return psOrder.getMerchantNumber();
  }

  public String getOrderNumber()
  {
	return psOrder.getOrderNumber();
  }

  public String getAmountExp10()
  {
	return Integer.toString(psOrder.getAmountExp10().intValue());
  }

  public String getCurrency()
  {
	return psOrder.getCurrency();
  }

  public Enumeration enumeratePayments()
  {
	return psOrder.enumeratePayments();
  }

  public Enumeration enumerateCredits()
  {
	return psOrder.enumerateCredits();
  }

  public int getNumberOfPayments()
  {
	return psOrder.numberOfPayments();
  }

  public int getNumberOfCredits()
  {
	return psOrder.numberOfCredits();
  }

  public int getTotalUnapprovedAmount()
  {
    return psOrder.getUnapprovedAmount();
  }

  public int getTotalApprovedAmount()
  {
	int totalApprovedAmount = 0;

	// get enumeration of payments and calculate approved amount again.
	Enumeration paymentsEnum = psOrder.enumeratePayments();
	while(paymentsEnum.hasMoreElements())
	{
		PSPayment psPayment = (PSPayment)paymentsEnum.nextElement();
		// Only payments in the approved, deposited, closed or pending states count, and a null
		// approve amount adds nothing. For example, approved 500, declined 300 and deposited 200
		// give 700.
		if (psPayment.getState().equals("payment_approved") ||
		    psPayment.getState().equals("payment_deposited") ||
		    psPayment.getState().equals("payment_closed")||
		    psPayment.getState().equals("payment_pending"))
	    {
			Integer appAmt = psPayment.getApproveAmount();
			if (appAmt != null)
				totalApprovedAmount += appAmt.intValue();
		}
	}
	return totalApprovedAmount;
  }

  public int getTotalDepositedAmount()
  {
    int totalDepositedAmount = 0;

    // get enumeration of payments and calculate deposited amount again.
	Enumeration paymentsEnum = psOrder.enumeratePayments();
	while(paymentsEnum.hasMoreElements())
	{
		PSPayment psPayment = (PSPayment)paymentsEnum.nextElement();
		// Unlike the approved total, this sums every payment whatever its state, skipping null
		// deposit amounts.
		Integer depAmt = psPayment.getDepositAmount();
		if (depAmt != null)
			totalDepositedAmount += depAmt.intValue();
	}
	return totalDepositedAmount;
  }

  public Vector getPayments()
  {
	Vector payments = new Vector();
	Enumeration paymentsEnum = psOrder.enumeratePayments();
	while(paymentsEnum.hasMoreElements())
		payments.addElement(paymentsEnum.nextElement());
	return payments;
  }

  public Vector getUIPayments()
  {
	Vector UIpayments = new Vector();
	Enumeration paymentsEnum = psOrder.enumeratePayments();
	while(paymentsEnum.hasMoreElements())
		UIpayments.addElement(new UIPayment((PSPayment)paymentsEnum.nextElement()));

	return UIpayments;
  }

  public Vector getCredits()
  {
	Vector credits = new Vector();
	Enumeration creditsEnum = psOrder.enumerateCredits();
	while(creditsEnum.hasMoreElements())
		credits.addElement(creditsEnum.nextElement());
	return credits;
  }

  public Vector getUICredits()
  {
	Vector UIcredits = new Vector();
	Enumeration creditsEnum = psOrder.enumerateCredits();
	while(creditsEnum.hasMoreElements())
		UIcredits.addElement(new UICredit((PSCredit)creditsEnum.nextElement()));
	return UIcredits;
  }

  public boolean isApprovable()
  {
    // All three conditions must hold: some amount is still unapproved, approves are allowed, and
    // the state is exactly "order_ordered" or "order_refundable".
    if (getTotalUnapprovedAmount() != 0 &&
		getApprovesAllowed()			&&
	   (psOrder.getState().equals("order_ordered")||
		 psOrder.getState().equals("order_refundable")))
		return true;

	return false;
  }

  public boolean isDepositable()
  {
	// True as soon as one payment is approved. An order with no payments is not depositable.
	for(Enumeration payEnum = enumeratePayments(); payEnum.hasMoreElements();)
	{
	   PSPayment payment = (PSPayment)payEnum.nextElement();
	   if (payment.getState().equals("payment_approved"))
		return true;
	}
	return false;
  }

  public boolean isRefundable()
  {
	if (psOrder.getState().equals("order_refundable"))
		return true;

	return false;
  }

  public boolean isDeletable()
  {
	if(psOrder.getState().equals("order_closed") ||
	   psOrder.getState().equals("order_canceled") )
		return true;

	return false;
  }

  public boolean isClosable()
  {
	// order cannot be closed if it is already closed or canceled.
	if(psOrder.getState().equals("order_closed") ||
	   psOrder.getState().equals("order_canceled") )
		return false;

	// Every payment must be closed, void, declined or approval-expired, and every credit closed,
	// void or declined. At least one of them must also be closed, so an order with no payments and
	// no credits is not closable.
	boolean aClosedPaymentOrCreditExists = false;

	// we can only close an order if all payments are either
	// closed, void, declined, or approval expired
	for(Enumeration payEnum = enumeratePayments(); payEnum.hasMoreElements();)
	{
	   PSPayment payment = (PSPayment)payEnum.nextElement();
	   if(payment.getState().equals("payment_closed"))
	      aClosedPaymentOrCreditExists = true;
	   else if(payment.getState().equals("payment_closed")	||
	      payment.getState().equals("payment_void")			||
	      payment.getState().equals("payment_declined")		||
	      payment.getState().equals("payment_approvalexpired"))
	      ;
	   else
		return false;
	}

	for(Enumeration credEnum = enumerateCredits(); credEnum.hasMoreElements();)
	{
	   PSCredit credit = (PSCredit)credEnum.nextElement();
	   if(credit.getState().equals("credit_closed"))
	      aClosedPaymentOrCreditExists = true;
	   else if(credit.getState().equals("credit_closed")	||
	      credit.getState().equals("credit_void")		||
	      credit.getState().equals("credit_declined"))
	      ;
	   else
	      return false;
	}

	return aClosedPaymentOrCreditExists;
  }

  /**
   * Unlike isClosable, an order with no payments and no credits is cancelable unless its state
   * excludes it.
   */
  public boolean isCancelable()
  {
	// order cannot be canceled if it is already
	// 1. canceled
	// 2. closed
	// 3. pending
	if(psOrder.getState().equals("order_closed") ||
	   psOrder.getState().equals("order_canceled") ||
	   psOrder.getState().equals("order_pending") )
		return false;

	// We can only cancel an order if all payments are either
	// void, declined, or approvalExpired.
	for(Enumeration payEnum = enumeratePayments(); payEnum.hasMoreElements();)
	{
	   PSPayment payment = (PSPayment)payEnum.nextElement();
	   if(payment.getState().equals("payment_void")			||
	      payment.getState().equals("payment_declined")		||
	      payment.getState().equals("payment_approvalexpired"))
	      ;
	   else
		return false;
	}

	for(Enumeration credEnum = enumerateCredits(); credEnum.hasMoreElements();)
	{
	   PSCredit credit = (PSCredit)credEnum.nextElement();
	   if(credit.getState().equals("credit_void")		||
	      credit.getState().equals("credit_declined"))
	      ;
	   else
	      return false;
	}

	return true;
  }


  // suggest the lowest payment number not used yet
  // ie payment numbers - 1,2,4,5,6  pick 3
  public String getLowestUnusedPaymentNumber()
  {
    // Keys are the payment numbers exactly as stored, and they are probed as Integer.toString
    // values. A number stored as "03" therefore does not occupy 3. Numbers 1,2,4 give "3", and
    // 1,2,3 give "4". Hashtable.put throws NullPointerException if any payment number is null.
    if (psOrder.numberOfPayments() == 0)
    	return "1";

    // add all payments to a hashtable
    Hashtable payments = new Hashtable();
    Enumeration paymentEnum = psOrder.enumeratePayments();
    while(paymentEnum.hasMoreElements())
    {
      PSPayment payment = (PSPayment)paymentEnum.nextElement();
      payments.put(payment.getPaymentNumber(),payment);
    }

    // loop until there are no more payments of that number in the table
    int paymentNumber = 1;
    while(payments.containsKey(Integer.toString(paymentNumber)))
      paymentNumber++;

    return Integer.toString(paymentNumber);
  }

  // Suggest the lowest credit number not used yet
  // ie credit numbers - 1,2,4,5,6  pick 3
  public String getLowestUnusedCreditNumber()
  {
    // Same search over credit numbers. Credits 1,2,4 give "3".
    if (psOrder.numberOfCredits() == 0)
    	return "1";

    // add all credits to a hashtable
    Hashtable credits = new Hashtable();
    Enumeration creditEnum = psOrder.enumerateCredits();
    while(creditEnum.hasMoreElements())
    {
      PSCredit credit = (PSCredit)creditEnum.nextElement();
      credits.put(credit.getCreditNumber(),credit);
    }

    // loop until there are no more credits of that number in the table
    int creditNumber = 1;
    while(credits.containsKey(Integer.toString(creditNumber)))
      creditNumber++;

    return Integer.toString(creditNumber);
  }

}
