/*
 * Picks a welcome screen ID from the user's role, looks that screen up in adminPspl for the same
 * role, wraps the screen header in an HtmlWidget and writes its HTML to the response stream. Only
 * the roles psadmin, madmin, supervisor and clerk are mapped. Any other role leaves screenID null,
 * and that null is passed on to getScreen as it is.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Screen;

public class StartHandler extends Handler implements UIConstants
{

    private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";



    /**
    * Shows the welcome screen that belongs to the user's role.
    */
    public void handle()
        throws PaymentServerAuthorizationException,
                PaymentServerCommunicationException
    {
        HtmlWidget frames;
        Screen screen;
        String screenID = null;
        
        
        
        // The role string is compared exactly, so the match is case-sensitive.
        if (getRole().equals("psadmin")) {
            screenID = "WelcomePSA";
        } else if (getRole().equals("madmin")) {
            screenID = "WelcomeMA";
        } else if (getRole().equals("supervisor")) {
            screenID = "WelcomeSup";
        } else if (getRole().equals("clerk")) {
            screenID = "WelcomeClerk";
        }
        
        screen = super.adminPspl.getScreen(screenID, getRole());
        
        frames = new HtmlWidget( this, screen.getHeader() );
        
        super.out.println(frames.toHtml( ));
    }


  

}
