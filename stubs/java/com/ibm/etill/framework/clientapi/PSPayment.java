// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

public class PSPayment extends OrderObject {
    PSOrder order;

    public Integer getApproveAmount() {
        return integerValue("approveAmount");
    }

    public Integer getDepositAmount() {
        return integerValue("depositAmount");
    }

    public String getPaymentNumber() {
        return stringValue("paymentNumber");
    }

    /** Expiry time in milliseconds as a String; "0" or null means none. */
    public String getApprovalExpiry() {
        return stringValue("approvalExpiry");
    }

    /** The order the payment belongs to; never null. */
    public PSOrder getOrder() {
        return order;
    }
}
