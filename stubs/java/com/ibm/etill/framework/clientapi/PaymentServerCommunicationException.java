// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** The server could not be reached, or the connection broke. */
public class PaymentServerCommunicationException extends Exception {
    public PaymentServerCommunicationException(String message) {
        super(message);
    }

    public PaymentServerCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
