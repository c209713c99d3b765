/*
 * Selects PSPL files in a directory by name, using one of three matching rules picked by the type
 * and filter string given at construction. Each rule also requires the case-sensitive ".PSPL"
 * suffix.
 */
package com.ibm.etill.ui.pspl;

import java.io.File;
import java.io.FilenameFilter;

class PsplFileFilter implements FilenameFilter {

    public final static int COMPONENT = 0;
    public final static int LOCALE = 1;
    public final static int REPORTS = 2;

    // Copyright
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind"
            + " (c) Copyright Northwind Ltd 1997, 2001."
            + "  All Rights Reserved.  "
            + " US Government Users Restricted Rights - "
            + "Use, duplication or  disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Ltd.";
    }

    private int type = COMPONENT;
    private String filter;

    public PsplFileFilter(int type, String filter) {
        this.filter = filter;
        this.type = type;
    }
    
    /**
     * With filter "MM", COMPONENT accepts "MM.x.PSPL" but not "MMx.PSPL", LOCALE accepts
     * "enMM.PSPL", and REPORTS accepts both "MMx.PSPL" and "MM.x.PSPL". Any other type accepts
     * nothing, and dir is never consulted.
     */
    public boolean accept(File dir, String name) {

        // 1. COMPONENT - e.g. MM.*.PSPL
        if (type == COMPONENT) {
            if (name.startsWith(filter + ".") && name.endsWith(".PSPL")) {
                return true;
            }
            else {
                return false;
            }
        } 
        
        // 2. LOCALE - e.g. *MM.PSPL
        else if (type == LOCALE) {
            return name.endsWith(filter + ".PSPL");
        }
        
        else if (type == REPORTS) {
            if (name.startsWith(filter) && name.endsWith(".PSPL")) {
                return true;
            }
            return false;
        }
        
        else {
            return false;
        }
    }
}
