package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

/*
 * Packages all variables associated with a payment into one object
 * for display by the component (view)
 */
public class UIPayment extends PSObject implements  UIConstants, PaymentCommandConstants
{
    private final static String COPYRIGHT = " Licensed Materials - Property of " +
                                           "Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   " +
                                           "US Government Users Restricted Rights - Use, duplication or  " +
                                           "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    private PSPayment psPayment = null;

  /**
   * Wraps a PSPayment for display. It adds a totalApprovedAmount property and an approvalExpiry
   * entry to its own list.
   */
  public UIPayment(PSPayment payment)
  {
    psPayment = payment;
    // set the object name to be the UI object name
	super.objectName = "UIPayment";
	super.setProperty(new PSProperty("totalApprovedAmount", getApproveAmount()));

	// An expiry that is null or exactly "0" is replaced by a hidden "-1" entry. Any other value
	// copies the payment's own approvalExpiry property into this object.
	if ((payment.getApprovalExpiry() == null) ||
	     payment.getApprovalExpiry().equals("0"))
       super.setProperty(new PSProperty("approvalExpiry","-1","hidden"));
    else
	  super.setProperty(payment.getProperty("approvalExpiry"));
  }

/**
  * getProperty This is a method that will get the property based on
  *                   the property ID. If the object is a property bag
  * @param propertyID java.lang.String: the property ID that shall be returned
  * @return PSProperty
  */
  public PSProperty getProperty(String propertyID)
  {
     // look in the payment object first
     PSProperty psProp = psPayment.getProperty(propertyID);
     // Search order is the payment, then its order, then this object's own list.
     if(psProp == null)
     {
       // if we couldn't find it return the property from the order object
       psProp =  psPayment.getOrder().getProperty(propertyID);
     }

     // approvalExpiry always comes from our own property list
     if ((psProp==null) || propertyID.equals("approvalExpiry") )
     {
       // For "approvalExpiry", this object's entry always replaces anything the payment or order
       // returned, so the hidden placeholder stays hidden.
       psProp = super.getProperty(propertyID);
     }
    return psProp;
  }

 /**
  * getApproveAmount  This is a method that will return the approved amount
  *
  * @return Integer
  */
  public Integer getApproveAmount()
  {
    return psPayment.getApproveAmount();
  }
 /**
  * getState  This is a method that will return the payment state
  *
  * @return String
  */
  public String getState()
  {
    return psPayment.getState();
  }

 /**
  * getMerchantNumber  This is a method that will return the merchant number
  *
  * @return String
  */
  public String getMerchantNumber()
  {
    return psPayment.getMerchantNumber();
  }

 /**
  * getOrderNumber  This is a method that will return the Order Number
  *
  * @return String
  */
  public String getOrderNumber()
  {
    return psPayment.getOrderNumber();
  }

 /**
  * getPaymentNumber  This is a method that will return the Payment Number
  *
  * @return String
  */
  public String getPaymentNumber()
  {
    return psPayment.getPaymentNumber();
  }

 /**
  * getAmountExp10  This is a method that will return the AmountExp10
  *
  * @return String
  */
  public String getAmountExp10()
  {
    return Integer.toString(psPayment.getAmountExp10().intValue());
  }

 /**
  * getCurrency  This is a method that will return the Currency
  *
  * @return String
  */
  public String getCurrency()
  {
    return psPayment.getCurrency();
  }

 /**
  * getPaymentType  This is a method that will return the PaymentType
  *
  * @return String
  */
  public String getPaymentType()
  {
     return psPayment.getPaymentType();
  }

 /**
  * isDepositable  This is a method that will return whether or not the deposit
  *                command is allowed
  *
  * @return boolean
  */
  public boolean isDepositable()
  {
	if(psPayment.getState().equals("payment_approved"))
		return true;
	return false;
  }

/**
  * isApproveReversible  This is a method that will return whether or not the approve reverse
  *                      command is allowed
  *
  * @return boolean
  */
  public boolean isApproveReversible()
  {
	// Approve-reverse is offered in the approved and approval-expired states, while deposit needs
	// the approved state alone.
	if(psPayment.getState().equals("payment_approved") ||
	    psPayment.getState().equals("payment_approvalexpired"))
		return true;

	return false;
  }

/**
  * isDepositReversible   This is a method that will return whether or not the
  *                       deposit reverse command is allowed
  *
  * @return boolean
  */
  public boolean isDepositReversible()
  {
        // Deposit-reverse is offered only in the deposited state.
        if(psPayment.getState().equals("payment_deposited"))
                return true;
        return false;
  }
}
