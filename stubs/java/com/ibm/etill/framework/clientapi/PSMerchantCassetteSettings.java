// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** The settings of one cassette for one merchant (a "paysystem"). */
public class PSMerchantCassetteSettings extends PSObject {
    public String getMerchantNumber() {
        return stringValue("merchantNumber");
    }

    public String getCassetteName() {
        return stringValue("cassette");
    }

    public boolean getEnabled() {
        return booleanValue("enabled");
    }

    public boolean getActive() {
        return booleanValue("active");
    }
}
