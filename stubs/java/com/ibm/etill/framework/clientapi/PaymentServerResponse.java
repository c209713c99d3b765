// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.util.Enumeration;
import java.util.Vector;

/** The answer to one command: return codes, the objects returned and the total number of matches. */
public class PaymentServerResponse {
    private final short primaryRC;
    private final short secondaryRC;
    private final int objectCount;
    private final Vector<Object> objects;

    PaymentServerResponse(short primaryRC, short secondaryRC, int objectCount, Vector<Object> objects) {
        this.primaryRC = primaryRC;
        this.secondaryRC = secondaryRC;
        this.objectCount = objectCount;
        this.objects = objects;
    }

    public short getPrimaryRC() {
        return primaryRC;
    }

    public short getSecondaryRC() {
        return secondaryRC;
    }

    /** A fresh enumeration on each call; never null. */
    public Enumeration getObjects() {
        return new Vector<>(objects).elements();
    }

    /** The number of matches, which may exceed the objects returned when RETURNATMOST capped them. */
    public int getObjectCount() {
        return objectCount;
    }
}
