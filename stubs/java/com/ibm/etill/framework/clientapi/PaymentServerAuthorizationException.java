// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** The server refused the credentials (unknown user or wrong password). */
public class PaymentServerAuthorizationException extends Exception {
    public PaymentServerAuthorizationException(String message) {
        super(message);
    }
}
