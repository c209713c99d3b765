// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

public class PSMerchantAccount extends PSObject {
    public String getMerchantNumber() {
        return stringValue("merchantNumber");
    }

    public String getCassetteName() {
        return stringValue("cassette");
    }

    public String getMerchantAccountNumber() {
        return stringValue("merchantAccount");
    }

    public String getMerchantAccountTitle() {
        return stringValue("merchantAccountName");
    }

    /** Null when the cassette has no such setting. */
    public Object getAPApproveFlag() {
        return getPropertyValue("apApproveFlag");
    }

    public Object getRPApproveFlag() {
        return getPropertyValue("rpApproveFlag");
    }

    public Object getApprovalExpiration() {
        return getPropertyValue("approvalExpiration");
    }

    public boolean getEnabled() {
        return booleanValue("enabled");
    }

    public boolean getActive() {
        return booleanValue("active");
    }
}
