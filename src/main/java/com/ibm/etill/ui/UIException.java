package com.ibm.etill.ui;

/**
 * Unchecked exception raised by the UI.
 *
 */
public class UIException extends RuntimeException {

    private static final String COPYRIGHT =
        " Licensed Materials - Property of Sample Vendor "

        + "(c) Copyright Sample Vendor Corporation 1997, 2001.  "

        + "All Rights Reserved.  "

        + " US Government Users Restricted Rights - Use, duplication or "

        + " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

    /**
     * Constructor for a UI exception.
     * @param prc the PRC of the error
     * @param src the SRC of the error
     */
    public UIException(short prc, short src) {
        // Folds both codes into one message, e.g. prc 3 and src 12 give "PRC=3-SRC=12".
        this("PRC=" + prc + "-SRC=" + src);
    }

    /**
     * Constructor for a UI exception.
     * @param msgCode the message code of the error
     */
    public UIException(String msgCode) {
        // The code is the exception message; being unchecked, callers need not declare it.
        super(msgCode);
    }

}
