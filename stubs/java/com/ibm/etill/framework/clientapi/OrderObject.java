// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** What an order shares with its payments and credits: its keys, state, currency and payment type. */
abstract class OrderObject extends PSObject {

    public String getState() {
        return stringValue("state");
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

    public String getPaymentType() {
        return stringValue("paymentType");
    }
}
