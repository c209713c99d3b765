package com.ibm.etill.ui.pspl;

/** 
 * Exception which occurs during processing of a PSPL file.  These exceptions indicate
 *  some sort of error or user information that should be passed to the end-user.  
 **/
public class PsplException extends RuntimeException {

    // Copyright
    private static final String COPYRIGHT =
        " Licensed Materials - Property of Northwind"
            + " (c) Copyright Northwind Ltd 1997, 2001."
            + "  All Rights Reserved.  "
            + " US Government Users Restricted Rights - "
            + "Use, duplication or  disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Ltd.";

    /**
     *  PsplException
     *
     * Constructor, creates a PsplException.
     */
    public PsplException() {
        // Unchecked, so it passes through constructors such as Screen's without a throws clause.
        // Code that shows these messages to users has to catch it explicitly.
        super();
    }
    
    /**
     *  PsplException
     *
     * @param message a string describing the exception.
     * 
     * Constructor, creates a PsplException with an associated message.
     */
    public PsplException(String message) {
        super(message);
    }

}
