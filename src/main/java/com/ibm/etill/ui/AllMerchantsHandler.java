package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The All Merchants report lists the merchants known to the Payment Server,
 * split into pages of 500 entries.
 */

public class AllMerchantsHandler extends Handler implements UIConstants {
    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }
    
    /**
     * Messages to show above the report; handle() starts an empty list on every request.
     */
    private Vector messages;
    private Screen screen;
    private int pageNumber;
    private int totalPages;
    private Vector pageMerchants;
    private boolean lastPage;
    
    //Merchants cached across all instances of the handler
    //until refresh() is called
    private static Vector merchants = new Vector();
    
    /**
     * @see Handler#handle
     */
    public void handle() throws PaymentServerAuthorizationException, 
        PaymentServerCommunicationException {
            
        messages = new Vector();
        // The screen definition drives both the sort and the list columns.
        screen = super.reportPspl.getScreen("PSMerchantTotal", getRole());
              
        //Perform Payment Server query and sort for merchants
        if ((merchants == null) || (merchants.size()==0)) {
    	    UISession uiSession = getUISession();
            // Only reached when the shared cache is empty, so the Payment Server is queried once
            // until refresh() runs.
            CALWorkItem wi = new CALWorkItem("QUERYMERCHANTS", uiSession.getUserid(), uiSession.getPassword());
            // At most 10000 merchants are fetched and cached.
            wi.addToParameters("RETURNATMOST", Integer.toString(MAX_MERCHANTS_IN_CACHE));
			PaymentServerResponse result = getResult(wi, true);
	    	short prc = result.getPrimaryRC();
		    // On a non-zero primary code nothing has been added yet, so the cache stays empty and
		    // the next request queries again.
		    if (prc != 0) {
        		short src = result.getSecondaryRC();
            		throw new UIException(prc, src);
	    	}		    
            
            
			Enumeration e = result.getObjects();
            Vector loaded = new Vector();
            while (e.hasMoreElements()) {
                PSMerchant merchant = (PSMerchant)e.nextElement();
                loaded.addElement(merchant);
            }
            sort(loaded, screen, super.currentAddress, getCollatorLocale());
            // Fills the static cache shared by every instance of this handler.
            merchants = loaded;
        }
        
        //Check to see if we need to sort these objects.
        String sortField = super.currentAddress.getSortField();
        // Sorting reorders the shared cache, so the new order holds for all later requests. The
        // sort field is then cleared so the same address does not sort again.
        if  (sortField != null && !(sortField.equals("")))  {
            sort(merchants, screen, super.currentAddress, getCollatorLocale());
            super.currentAddress.setSortField(null);
        }
        
        //See what page we are currently on
        totalPages = (int)Math.ceil(merchants.size()/(double)MERCHANTS_PER_PAGE);
        // pageNumber wins; historyPage is the fallback. createPageLink sets both to the same
        // zero-based index.
        String currentPage = super.currentAddress.getParameter("pageNumber");
        if ((currentPage == null) || (currentPage.length() == 0)) {
            currentPage = super.currentAddress.getParameter("historyPage");
        }
        if (currentPage != null && currentPage.length() != 0) { 
            // Throws NumberFormatException if the parameter is not an integer.
            pageNumber = Integer.valueOf(currentPage).intValue();
        }
        else {
            pageNumber = 0;
        }
        // Only pageNumber is cleared; historyPage stays on the address.
        super.currentAddress.clearParameter("pageNumber");
            
        //Create the list of page sized merchants to be displayed
        pageMerchants = new Vector();
        int actualMerchants = 0;
        int viewableMerchants;
        // Pages hold 500 entries, so page 2 covers indices 1000 to 1499. A page past the end
        // leaves the list empty.
        for (viewableMerchants = pageNumber*MERCHANTS_PER_PAGE; viewableMerchants < pageNumber*MERCHANTS_PER_PAGE+MERCHANTS_PER_PAGE &&  viewableMerchants < merchants.size(); viewableMerchants++) {
            // Inserting at actualMerchants keeps merchants in cache order, the same as appending.
            pageMerchants.insertElementAt(merchants.elementAt(viewableMerchants), actualMerchants);
            actualMerchants++;
        }
        //check to see if this is the last page a user can view
        lastPage = !(viewableMerchants != merchants.size());
        
        buildScreen();
    }

    /**
     * Lay out all the information onscreen.
     */
    private void buildScreen() {
        int nextPageNumber = pageNumber + 1;
        boolean firstPage = pageNumber == 0;
        
        HeadingWidget h = new HeadingWidget(this, screen.getName(), super.currentAddress);
        HtmlView view = new HtmlView(this, screen, h);
        
        Enumeration e = messages.elements();
        while (e.hasMoreElements()) {
            HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
            view.addWidget(w);
        }
        
        HtmlWidget pageNavWidget = null;
        String navString = "";
        if (!firstPage) {
            navString = navString + createPageLink(pageNumber - 1, getMessageString("PREVIOUS_PAGE"));
        }
        if (!lastPage) {
            navString = navString + createPageLink(nextPageNumber, getMessageString("NEXT_PAGE"));
        }
        // Labels are one-based but links carry zero-based indexes; the current page is plain text,
        // not a link.
        if (totalPages > 1) {
            for (int i=1; i<=totalPages; i++) {
                if (i-1 == pageNumber) {
                    navString = navString + Integer.toString(i) + " &nbsp;";
                }
                else {
                    navString = navString + createPageLink(i-1, Integer.toString(i));
                }
            }
        }
        
        // The same navigation widget is added above and below the list.
        if (navString != null && !navString.equals("")) {
            pageNavWidget = new HtmlWidget(this, Html.getParagraph() + getMessageString("PAGES") + ": [ " + navString + " ]");
            view.addWidget(pageNavWidget);
        }
                
        ListWidget listWidget = new ListWidget(this, screen, pageMerchants);
        view.addWidget(listWidget);
        
        if (navString != null && !navString.equals("")) {
            view.addWidget(pageNavWidget);
        }
            
        view.toHtml(super.out);    
    }
    
     /**
     * Pass on to the details screen.
     *
     * @return The address object for the merchant details.
     *
     * @param field The field which invoked this action.
     * @param object The merchant object.
     */    
    public com.ibm.etill.ui.Address createDetailsAddress(Field field, PSObject object) {
         
        return Address.createDetailsAddress(new Address("Merchants"), field.getScreen(), object);          
    }
    
    /**
     * Create the link used to display a specific page of the data.
     * 
     * @return String HTML page link.
     *
     * @param pageNumber Page number requested.
     * @param message Text displayed for the link.
     */    
    private String createPageLink(int pageNumber, String message) {
      
        // screenID routes the link back to this handler through the Reports address.
        Address address = new Address("Reports");                   
        address.addParameter("pageNumber", Integer.toString(pageNumber));
        address.addParameter("historyPage", Integer.toString(pageNumber));
        address.addParameter("screenID", "com.ibm.etill.ui.AllMerchantsHandler");
            
        return Html.getTextLink(message, address.getURI()) + "&nbsp;";
    }
    
    /**
     * Force a refresh of the data. Remove the cached merchants.
     */
    protected void refresh() {
        // Dropping the shared cache makes the next handle() query the Payment Server again.
        merchants = new Vector();
    }
    
    /**
     * Custom display string for merchant name or number.
     *
     * @return The display string for the given field.
     *
     * @param field The Field that we are getting the display string for.
     * @param object PSObject to get the display string for.
     * 
     */    
    public String getDisplayString(Field field, PSObject object) {
        String displayString = null;
        
        if (field.getFieldID().equals("merchantName")) {
            PSProperty prop = object.getProperty("merchantName");
            // A missing, null or blank name is shown as a message built from the merchant number.
            // Without a merchantNumber property, the default string is used.
            if (prop==null || prop.getValue()==null || prop.getValue().toString().trim().equals("")) {
                PSProperty mprop = object.getProperty("merchantNumber");
                if (mprop != null) {
                    Object mArgs[] = new Object[1];
                    mArgs[0] = mprop.getValue();
                    displayString = getMessageString("I_MERCH_MSG", mArgs);
                }
            }
        }
        
        // Every other field, and any name left unresolved, uses the inherited display string.
        if (displayString == null) {
            displayString = super.getDisplayString(field, object);
        }
        return displayString;
    }
}
