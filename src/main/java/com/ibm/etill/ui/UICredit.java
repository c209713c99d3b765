package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

/**
 * This class represents a credit that the user might access to perform
 * commands. <br>
 * <br>
 * 
 */
public class UICredit extends PSObject implements UIConstants,
		PaymentCommandConstants {
	private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "
			+ "(c) Copyright Sample Vendor Corporation 1997, 2001.  "
			+ "All Rights Reserved.  "
			+ " US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

	private PSCredit psCredit = null;

	/**
	 * Wraps the given credit without copying it; every getter reads it live, so a null credit
	 * fails on first use.
	 */
	public UICredit(PSCredit credit) {
		psCredit = credit;
		objectName = OBJECT_CREDIT;
	}

	@Override
  public PSProperty getProperty(String propertyID) {
		// Lookup order is credit, then its order, then this wrapper's own properties; the first
		// non-null wins. If the credit lacks the ID, a credit with no order throws.
		PSProperty psProp = psCredit.getProperty(propertyID);
		if (psProp == null) {
			psProp = psCredit.getOrder().getProperty(propertyID);
		}
		if (psProp == null) {
			psProp = super.getProperty(propertyID);
		}
		return psProp;
	}

	/**
	 * Returns the amount of the credit.
	 * 
	 * @return the amount
	 */
	public Integer getAmount() {
		return psCredit.getAmount();
	}

	/**
	 * Returns the state of the credit.
	 * 
	 * @return the state
	 */
	public String getState() {
		return psCredit.getState();
	}

	/**
	 * Returns the merchant number of the credit.
	 * 
	 * @return the merchant number
	 */
	public String getMerchantNumber() {
		return psCredit.getMerchantNumber();
	}

	/**
	 * Returns the order number of the credit.
	 * 
	 * @return the order number
	 */
	public String getOrderNumber() {
		return psCredit.getOrderNumber();
	}

	/**
	 * Returns the credit number of the credit.
	 * 
	 * @return the credit number
	 */
	public String getCreditNumber() {
		return psCredit.getCreditNumber();
	}

	/**
	 * Returns the base-10 exponent of the credit amount.
	 * 
	 * @return the amount exponent
	 */
	public String getAmountExp10() {
		// Unboxes the exponent, so a null exponent throws; exponent 2 returns "2".
		return Integer.toString(psCredit.getAmountExp10().intValue());
	}

	/**
	 * Returns the currency of the credit.
	 * 
	 * @return the currency
	 */
	public String getCurrency() {
		return psCredit.getCurrency();
	}

	/**
	 * Returns the payment type of the credit.
	 * 
	 * @return the payment type
	 */
	public String getPaymentType() {
		return psCredit.getPaymentType();
	}

	/**
	 * Returns reversibility.
	 * 
	 * @return the reversibility
	 */
	public boolean isReversible() {
		// Only the exact state "credit_refunded" counts as reversible; a null state throws.
		if (psCredit.getState().equals("credit_refunded")) {
			return true;
		} else
			return false;
	}
}
