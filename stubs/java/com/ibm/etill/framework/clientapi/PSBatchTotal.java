// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** Totals of one batch in one currency: numberOfPayments, paymentAmount, numberOfCredits, creditAmount (Integer). */
public class PSBatchTotal extends PSObject {
    public String getCurrency() {
        return stringValue("currency");
    }

    public Integer getAmountExp10() {
        return integerValue("amountExp10");
    }
}
