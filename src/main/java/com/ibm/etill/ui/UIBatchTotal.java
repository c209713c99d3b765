/*
 * Copies a batch total's properties onto itself, tags it with a merchant number, and builds a
 * lookup key. combine sums another total's counts and amounts into this one, and the getters read
 * those values back as Integers.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatchTotal;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;

/**
 * This class represents a batch total in the UI <br>
 * <br>
 * 
 */
public class UIBatchTotal extends PSObject implements UIConstants,
		PaymentCommandConstants {
	private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "
			+ "(c) Copyright Sample Vendor Corporation 1997, 2001.  "
			+ "All Rights Reserved.  "
			+ " US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

	// These hold the extra properties that we need for being able
	// to combine a small batch total with this one and for being
	// able to look up a batch total in a Hashtable.
	private String merchantNumber;

	/**
	 * Built as merchantNumber:currency:amountExp10, so merchant "M1", currency "C" and exponent 2
	 * give "M1:C:2". A null merchant number becomes the text "null" rather than throwing.
	 */
	private String key;

	public UIBatchTotal(String merchantNumber, PSBatchTotal total) {
		this.merchantNumber = merchantNumber;
		setProperty(new PSProperty("merchantNumber", merchantNumber));
		key = new StringBuffer(String.valueOf(merchantNumber)).append(":")
				.append(total.getCurrency()).append(":")
				.append(total.getAmountExp10()).toString();
		Enumeration properties = total.getProperties();
		PSProperty psProperty;
		while (properties.hasMoreElements()) {
			psProperty = (PSProperty) properties.nextElement();
			setProperty(psProperty);
		}
	}

	/**
	 * Adds the argument's four values to this object's and stores each sum as a new Integer
	 * property, leaving the argument, key and merchant number unchanged. For example, 3 payments
	 * totalling 500 plus 2 totalling 250 give 5 and 750. No key check is made here, and int sums
	 * can overflow silently.
	 */
	public void combine(UIBatchTotal total) {
		int numPayments = total.getNumberOfPayments()
				+ getNumberOfPayments();
		setProperty(new PSProperty("numberOfPayments", new Integer(
				numPayments)));
		int numCredits = total.getNumberOfCredits() + getNumberOfCredits();
		setProperty(new PSProperty("numberOfCredits", new Integer(
				numCredits)));
		int paymentTotal = total.getTotalPaymentAmount()
				+ getTotalPaymentAmount();
		setProperty(new PSProperty("paymentAmount", new Integer(
				paymentTotal)));
		int creditTotal = total.getTotalCreditAmount() + getTotalCreditAmount();
		setProperty(new PSProperty("creditAmount", new Integer(
				creditTotal)));
	}

	public String getKey() {
		return key;
	}

	public String getMerchantNumber() {
		return merchantNumber;
	}

	/**
	 * This and the other getters cast the stored value to Integer, so a value of another type
	 * throws ClassCastException.
	 */
	public int getNumberOfPayments() {
		return ((Integer) getPropertyValue("numberOfPayments"))
				.intValue();
	}

	public int getTotalPaymentAmount() {
		return ((Integer) getPropertyValue("paymentAmount"))
				.intValue();
	}

	public int getNumberOfCredits() {
		return ((Integer) getPropertyValue("numberOfCredits"))
				.intValue();
	}

	public int getTotalCreditAmount() {
		return ((Integer) getPropertyValue("creditAmount")).intValue();
	}
}
