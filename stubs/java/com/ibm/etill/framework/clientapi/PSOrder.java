// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.util.Enumeration;
import java.util.Vector;

public class PSOrder extends OrderObject {
    final Vector<PSPayment> payments = new Vector<>();
    final Vector<PSCredit> credits = new Vector<>();

    public boolean getApprovesAllowed() {
        return booleanValue("approvesAllowed");
    }

    public int getAmount() {
        return intValue("amount");
    }

    public int getUnapprovedAmount() {
        return intValue("unapprovedAmount");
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
