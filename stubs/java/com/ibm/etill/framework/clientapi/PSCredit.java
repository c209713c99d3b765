// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

public class PSCredit extends OrderObject {
    PSOrder order;

    public String getCreditNumber() {
        return stringValue("creditNumber");
    }

    /** The order the credit belongs to; never null. */
    public PSOrder getOrder() {
        return order;
    }

    public Integer getAmount() {
        return integerValue("amount");
    }
}
