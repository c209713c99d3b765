/*
 * Wraps a client-API PSBatch so UI code can treat it as a PSObject named OBJECT_BATCH. Property
 * lookups try the wrapped batch before this object's own properties, and most getters delegate
 * directly. Payment and credit lists are rebuilt as new UIPayment and UICredit wrappers on each
 * call, while totals come back unwrapped. The is* methods decide which batch actions are offered
 * from the batch's state string and flags.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSBatchTotal;
import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a batch that the user might access to perform
 * commands. <br>
 * <br>
 * 
 */
public class UIBatch extends PSObject implements UIConstants,
		PaymentCommandConstants {
	private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "
			+ "(c) Copyright Sample Vendor Corporation 1997, 2001.  "
			+ "All Rights Reserved.  "
			+ " US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

	private PSBatch psBatch = null;

	public UIBatch(PSBatch batch) {
		psBatch = batch;
		objectName = OBJECT_BATCH;
	}

	@Override
  public PSProperty getProperty(String propertyID) {
		// The batch's own property wins, and only a null result falls back to properties stored on
		// this wrapper, so an ID present in both returns the batch's value.
		PSProperty psProp = psBatch.getProperty(propertyID);
		if (psProp == null) {
			psProp = super.getProperty(propertyID);
		}
		return psProp;
	}

	public String getMerchantNumber() {
		return psBatch.getMerchantNumber();
	}

	public String getBatchNumber() {
		return psBatch.getBatchNumber();
	}

	public String getAccountNumber() {
		return psBatch.getMerchantAccount();
	}

	public String getPaymentType() {
		return psBatch.getPaymentType();
	}

	public int getNumberOfPayments() {
		return psBatch.numberOfPayments();
	}

	public int getNumberOfCredits() {
		return psBatch.numberOfCredits();
	}

	/**
	 * Builds a fresh Vector on every call, keeping enumeration order. An empty batch gives an
	 * empty Vector, and an element that is not a PSPayment throws ClassCastException.
	 */
	public Vector getUIPayments() {
		Vector payments = new Vector();
		UIPayment payment;
		PSPayment psPayment;
		Enumeration paymentsEnum = psBatch.enumeratePayments();
		while (paymentsEnum.hasMoreElements()) {
			psPayment = (PSPayment) paymentsEnum.nextElement();
			payment = new UIPayment(psPayment);
			payments.addElement(payment);
		}
		return payments;
	}

	public Vector getUICredits() {
		Vector credits = new Vector();
		UICredit credit;
		PSCredit psCredit;
		Enumeration creditsEnum = psBatch.enumerateCredits();
		while (creditsEnum.hasMoreElements()) {
			psCredit = (PSCredit) creditsEnum.nextElement();
			credit = new UICredit(psCredit);
			credits.addElement(credit);
		}
		return credits;
	}

	/**
	 * Unlike the payment and credit lists, these elements stay PSBatchTotal; UIBatchTotal needs a
	 * merchant number supplied alongside each one.
	 */
	public Vector getTotals() {
		Vector totals = new Vector();
		Enumeration totalsEnum = psBatch.enumerateBatchTotals();
		while (totalsEnum.hasMoreElements())
			totals.addElement((PSBatchTotal) totalsEnum.nextElement());
		return totals;
	}

	/*
	 * A batch can be settled from the UI only while it is open and under
	 * merchant control.
	 */
  public boolean isSettleable(){
		// Both conditions must hold: an open batch without merchant control returns false. The
		// state match is exact and case-sensitive.
		if (psBatch.getState().equals("batch_open")
				&& psBatch.getMerchantControl()) {
			return true;
		} else
			return false;
	}

	/**
	 * Only the "batch_closed" state counts, and merchant control is not checked here, unlike
	 * isSettleable.
	 */
	public boolean isDeleteable() {
		if (psBatch.getState().equals("batch_closed"))
			return true;
		else
			return false;
	}

	public boolean isPurgeable() {
		return psBatch.getPurgeAllowed();
	}

	public boolean isForceable() {
		return psBatch.getForceAllowed();
	}
}
