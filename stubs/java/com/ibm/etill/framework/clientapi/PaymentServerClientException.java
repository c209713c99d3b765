// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** The client could not make sense of the exchange (e.g. the server rejected the request format). */
public class PaymentServerClientException extends RuntimeException {
    public PaymentServerClientException(String message) {
        super(message);
    }
}
