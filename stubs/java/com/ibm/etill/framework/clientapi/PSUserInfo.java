// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** A user's access rights: userName, role (psadmin, madmin, supervisor, clerk or ghost), merchantNumber (comma list). */
public class PSUserInfo extends PSObject {
    public boolean isPaymentServerAdministrator() {
        return "psadmin".equals(stringValue("role"));
    }

    public boolean isMerchantAdministrator() {
        return "madmin".equals(stringValue("role"));
    }

    public boolean isSupervisor() {
        return "supervisor".equals(stringValue("role"));
    }

    public boolean isClerk() {
        return "clerk".equals(stringValue("role"));
    }

    public String getMerchantNumber() {
        return stringValue("merchantNumber");
    }

    public String getUserName() {
        return stringValue("userName");
    }
}
