// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.util.Enumeration;
import java.util.Vector;

public class PSOrder extends PSObject {
    final Vector<PSPayment> payments = new Vector<>();
    final Vector<PSCredit> credits = new Vector<>();

    public String getState() {
        return stringValue("state");
    }

    public boolean getApprovesAllowed() {
        return booleanValue("approvesAllowed");
    }

    public int getAmount() {
        return intValue("amount");
    }

    public int getUnapprovedAmount() {
        return intValue("unapprovedAmount");
    }

    public String getPaymentType() {
        return stringValue("paymentType");
    }

    public String getMerchantNumber() {
        return stringValue("merchantNumber");
    }

    public String getOrderNumber() {
        return stringValue("orderNumber");
    }

    public Integer getAmountExp10() {
        return integerValue("amountExp10");
    }

    /** Numeric ISO 4217 code, e.g. "840". */
    public String getCurrency() {
        return stringValue("currency");
    }

    public Enumeration enumeratePayments() {
        return new Vector<>(payments).elements();
    }

    public Enumeration enumerateCredits() {
        return new Vector<>(credits).elements();
    }

    public int numberOfPayments() {
        return payments.size();
    }

    public int numberOfCredits() {
        return credits.size();
    }
}
