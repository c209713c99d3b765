// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.util.Enumeration;
import java.util.Vector;

public class PSBatch extends PSObject {
    final Vector<PSPayment> payments = new Vector<>();
    final Vector<PSCredit> credits = new Vector<>();
    final Vector<PSBatchTotal> totals = new Vector<>();

    public String getMerchantNumber() {
        return stringValue("merchantNumber");
    }

    public String getBatchNumber() {
        return stringValue("batchNumber");
    }

    public String getMerchantAccount() {
        return stringValue("merchantAccount");
    }

    public String getPaymentType() {
        return stringValue("paymentType");
    }

    public String getState() {
        return stringValue("state");
    }

    public boolean getMerchantControl() {
        return booleanValue("merchantControl");
    }

    public boolean getPurgeAllowed() {
        return booleanValue("purgeAllowed");
    }

    public boolean getForceAllowed() {
        return booleanValue("forceAllowed");
    }

    /** The count is a property, so it is right even when the payments were not requested. */
    public int numberOfPayments() {
        Integer n = integerValue("numberOfPayments");
        return n == null ? payments.size() : n;
    }

    public int numberOfCredits() {
        Integer n = integerValue("numberOfCredits");
        return n == null ? credits.size() : n;
    }

    public Enumeration enumeratePayments() {
        return new Vector<>(payments).elements();
    }

    public Enumeration enumerateCredits() {
        return new Vector<>(credits).elements();
    }

    public Enumeration enumerateBatchTotals() {
        return new Vector<>(totals).elements();
    }
}
