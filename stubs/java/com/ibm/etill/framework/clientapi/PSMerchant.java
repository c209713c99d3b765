// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

public class PSMerchant extends PSObject {
    public String getMerchantNumber() {
        return stringValue("merchantNumber");
    }

    public String getMerchantTitle() {
        return stringValue("merchantName");
    }

    public boolean getEnabled() {
        return booleanValue("enabled");
    }

    public boolean getValid() {
        return booleanValue("valid");
    }

    public boolean getActive() {
        return booleanValue("active");
    }

    public boolean getChangesPending() {
        return booleanValue("changesPending");
    }
}
