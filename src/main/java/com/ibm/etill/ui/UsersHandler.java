package com.ibm.etill.ui;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSUserInfo;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages the retrieval and display of users.
 * 
 * User group is gotten from the field called "role".
 * Fuzzy is gotten from the field called "fuzzy".  It is set if it is
 * fuzzy searching.  It is unset if it is simple, normal string comparison.
 * Name to filter by is gotten from the field called "userName".
 * Merchant to get users from is gotten from the field called "merchantNumber".
 */
public class UsersHandler extends Handler implements UIConstants {

private static String Copyright() {
   // return copyright string
   return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
}

private Screen screen;
private boolean displayUserOverrides;
private Vector passedInMerchantNumbers;
private Vector messages;
private boolean showResults = false;

/** Total number of users matching the last search, -1 before any search */
private int numberOfMatchingUsers = -1;

/** 
 * Handle the viewing, update and searching of users.
 */
@Override
public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "handle");
    }
    this.messages = new Vector();

    String userName = super.currentAddress.getParameter("userName");
    this.passedInMerchantNumbers = super.currentAddress.getParameters("merchant");
    String showResultsParam = super.currentAddress.getParameter("showResults");
    this.showResults = showResultsParam != null && !showResultsParam.equals("");

    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.debug("MPFUI", "UserHandler", "handle", "before getScreen");
    }
    this.screen = super.adminPspl.getScreen("PSUserInfo", getRole());

    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.debug("MPFUI", "UserHandler", "handle", "after getScreen");
    }

    try {
        // Update is checked first, so a request carrying both update and search is treated as an
        // update. The showResults hidden field from the search form routes a submit to the search
        // even when no search button is detected.
        if (isButtonPressed("update")) {
            handleUpdate();
        } else if (isButtonPressed("search") || showResults) {
            handleSearch();
        } else if (userName != null) {
            handleDetails(userName);
        } else {
            showSearchScreen();
        }
    } finally {
        // Runs even when a handler throws, so button processing is always closed.
        endButtonProcessing();
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "handle");
    }
}
/** 
 * Returns the vector of users.
 */
private Vector queryUsers() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "queryUsers");
    }

    CALWorkItem wi = new CALWorkItem("QUERYUSERS", getUserid(), getPassword(), getPMAuthObject());

    // Start with merchant numbers
    // If none passed in, use the merchants associated with the logged in user.
    String merchantNumber = super.currentAddress.getField("merchantNumber");
    // A blank or whitespace-only merchant number falls back to the merchants associated with the
    // logged in user.
    if ((merchantNumber == null) || (merchantNumber.trim().equals(""))) {
        addAssociatedMerchantNumbersToWorkItem(wi);
    } else {
        wi.addToParameters("MERCHANTNUMBER", merchantNumber);
    }

    // If user name is null then we search all users, otherwise we filter based on either fuzzy or simple
    // search.  An empty string for "userName" is equivalent to null.
    String userName = super.currentAddress.getField("userName");
    String fuzzySearch = super.currentAddress.getField("fuzzy");
    // A null or empty "fuzzy" sends the name as USER; otherwise it is sent as FILTER. An empty
    // name sends neither, so all users of the chosen merchants are queried.
    if ((fuzzySearch == null) || fuzzySearch.equals("")) {
        if ((userName != null) && !userName.equals("")) {
            wi.addToParameters("USER", userName);
        }
    } else {
        if ((userName != null) && !userName.equals("")) {
            wi.addToParameters("FILTER", userName);
        }
    }

    String role = super.currentAddress.getField("role");
    if (role != null) {
        if (role.equals("psadmin")) {
            wi.addToParameters("ROLE", "0"); //$NON-NLS-1$
        } else if (role.equals("madmin")) {
            wi.addToParameters("ROLE", "1"); //$NON-NLS-1$
        } else if (role.equals("supervisor")) {
            wi.addToParameters("ROLE", "2"); //$NON-NLS-1$
        } else if (role.equals("clerk")) {
            wi.addToParameters("ROLE", "3"); //$NON-NLS-1$
        }
    }

    wi.addToParameters("RETURNATMOST", new Integer(MAX_USERS_TO_DISPLAY)); // At most 200 users are returned

    PaymentServerResponse result = getResult(wi, true);
    Vector users = new Vector();
    Enumeration e = result.getObjects();
    while (e.hasMoreElements()) {
        users.addElement(new UIUser(this, (PSUserInfo) e.nextElement()));
    }
    // Total number of matching users, may exceed the number returned
    this.numberOfMatchingUsers = result.getObjectCount();
    
    short prc = result.getPrimaryRC();
    short src = result.getSecondaryRC();
    // A failed call adds the server's error message. INOUSERSFOUND is added only when the call
    // succeeded and returned nothing.
    if (prc != 0) {
        messages.addElement(getMessageHtml(prc, src));

    } else if (users.isEmpty()) {
        messages.addElement(getMessageHtml("INOUSERSFOUND"));
    }

    sort(users, this.screen, super.currentAddress, getCollatorLocale());
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "queryUsers");
    }
    return users;
}
/** 
 * Returns the user.
 */
private UIUser queryUser(String userName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "queryUser");
    }
    CALWorkItem wi = new CALWorkItem("QUERYUSERS", getUserid(), getPassword(), getPMAuthObject());

    // These come from the "merchant" request parameters; when there are none, the logged in user's
    // merchants are used.
    if (passedInMerchantNumbers != null) {
        for (Enumeration enumeration = this.passedInMerchantNumbers.elements(); enumeration.hasMoreElements();) {
            wi.addToParameters("MERCHANTNUMBER", (String) enumeration.nextElement());
        }
    } else {
        addAssociatedMerchantNumbersToWorkItem(wi);
    }
    wi.addToParameters("USER", userName);

    PaymentServerResponse result = getResult(wi, true);

    short prc = result.getPrimaryRC();
    short src = result.getSecondaryRC();
    // The error is recorded, but a user object is still returned so the details screen can be
    // shown.
    if (prc != 0) {
        messages.addElement(getMessageHtml(prc, src));
    }
    Vector users = new Vector();
    UIUser user = null;
    Enumeration e = result.getObjects();
    while (e.hasMoreElements()) {
        users.addElement(new UIUser(this, (PSUserInfo) e.nextElement()));
    }
    // With no match, a user holding only the name is shown. With several matches, the first one is
    // used.
    if (users.isEmpty()) {
        user = new UIUser(this, userName);
    } else {
        user = (UIUser) users.firstElement();
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "queryUser");
    }
    return user;
}
/**
 * Displays the Users screen
 */
private void showSearchScreen() {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "showSearchScreen");
    }
    // Replaces the screen chosen in handle with the search screen, so the view and its search
    // action come from it.
    this.screen = super.adminPspl.getScreen("PSUserInfoSearch", getRole());
    HeadingWidget heading = new HeadingWidget(this, this.screen.getName(), new Address("Users"));
    HtmlView view = new HtmlView(this, this.screen, heading);

    for (Enumeration e = messages.elements(); e.hasMoreElements();) {
        HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
        view.addWidget(w);
    }
    String startForm = Html.getStartForm(super.currentAddress.getHandlerName()) + super.currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);

    // Support for search defaults
    Address detailsAddress = (Address) getFromSession("search." + this.getClass().getName());
    DetailsWidget detailsWidget = new DetailsWidget(this, this.screen, null, false, detailsAddress);
    view.addWidget(detailsWidget);

    detailsWidget.addButton(this.screen.getAction("search", getRole()));

    // Marks the submit as a search so handle routes it to handleSearch.
    HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
    view.addWidget(showResultsWidget);

    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    view.toHtml(super.out);
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "showSearchScreen");
    }

}
/**
 * Displays the list of Users
 * @param users java.util.Vector
 */
private void showListScreen(Vector users) {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "showListScreen");
    }

    HeadingWidget heading = new HeadingWidget(this, this.screen.getName(), new Address("Users"));
    HtmlView view = new HtmlView(this, this.screen, heading);

    for (Enumeration e = messages.elements(); e.hasMoreElements();) {
        HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
        view.addWidget(w);
    }
    ListWidget widget = new ListWidget(this, this.screen, users);
    view.addWidget(widget);
    view.toHtml(super.out);
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "showListScreen");
    }

}
/**
 * Displays the details for the selected user
 * @param user com.ibm.etill.ui.UIUser
 */
private void showDetailsScreen(UIUser user) {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "showDetailsScreen");
    }

    HeadingWidget heading = new HeadingWidget(this, this.screen.getName(), new Address("Users"));
    heading.addSubHeading(getUserDisplayString(user), super.currentAddress, getUserIcon(user));
    HtmlView view = new HtmlView(this, this.screen, heading);

    Enumeration e = this.messages.elements();
    while (e.hasMoreElements()) {
        HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
        view.addWidget(w);
    }
    String startForm = Html.getStartForm(super.currentAddress.getHandlerName()) + super.currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);

    // After a failed update, the submitted values are shown again in place of the stored ones, so
    // the user can correct them.
    DetailsWidget detailsWidget = new DetailsWidget(this, this.screen, user, false, (displayUserOverrides) ? super.currentAddress : null);
    view.addWidget(detailsWidget);

    detailsWidget.addButton(this.screen.getAction("update", getRole()));
    
    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);

    view.toHtml(super.out);
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "showDetailsScreen");
    }
}
/**
 * Handles the details for a specific user.
 * @param userName java.lang.String
 */
private void handleDetails(String userName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    UIUser user = queryUser(userName);
    showDetailsScreen(user);
}
/**
 * Handles the search for a set of users.
 */
private void handleSearch() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "handleSearch");
    }

    // Save the address for future searches
    setInSession("search." + this.getClass().getName(), super.currentAddress);
    
    Vector users = queryUsers();
    // Any message, including INOUSERSFOUND, sends the user back to the search screen instead of
    // showing an empty list.
    if (messages.isEmpty()) {
        // The server returns at most 200 users but reports the full match count. For example, 350
        // matches with 200 shown produces ITOOMANYUSERS with arguments "350" and "200".
        if (this.numberOfMatchingUsers > users.size()) {
        	Object[] args = {Integer.toString(this.numberOfMatchingUsers), Integer.toString(users.size())};
        	messages.addElement(getMessageHtml("ITOOMANYUSERS", args));
        }
        showListScreen(users);
    } else {
        // Bad data entered - go back so it can be fixed
        showSearchScreen();
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "handleSearch");

    }
}
/**
 * Handles update of the given user.
 */
private void handleUpdate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "handleUpdate");
    }
    // Read before the update so the same user is queried afterwards, whatever the outcome.
    String updatee = super.currentAddress.getParameter("userName");
    boolean success = modifyObject(this.messages, "SETUSERACCESSRIGHTS");
    if (success) {
        this.messages.addElement(getMessageHtml("IUSEROK"));
        putAddress(super.currentAddress);
    } else {
        this.displayUserOverrides = true; // make sure that override are retained
    }
    // The query runs after the update so the details show the stored result of the change.
    UIUser user = queryUser(updatee); // leave getting user until we know whether or not we were successful
    showDetailsScreen(user);
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "handleUpdate");
    }
}
/**
 * Modifies the object by using the information in the URL
 * @OUT messages - the error message that resulted from calling the PS
 * @return boolean true if modification was successful
 */
protected boolean modifyObject(Vector messages, String operation) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "modifyObject");
    }
    CALWorkItem wi = new CALWorkItem(operation, getUserid(), getPassword(), getPMAuthObject());
    //Set the key fields
    for (Enumeration e = this.screen.getKeyFields().elements(); e.hasMoreElements();) {
        Field keyField = (Field) e.nextElement();
        wi.addToParameters(keyField.getUpdateID(), super.currentAddress.getParameter(keyField.getFieldID()));
    }

    // addParametersFromAddress as written here returns null, so the operation is always sent. A
    // non-null return would skip the server call and report the text as the error.
    String errMsg = addParametersFromAddress(wi, this.screen, null);
    boolean result = false;
    if (errMsg != null) {
        messages.addElement(errMsg);
        result = false;
    } else {
        // perform object modification
        result = doOperation(messages, wi);
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "modifyObject", new Boolean(result));
    }
    return result;
}
protected String addParametersFromAddress(CALWorkItem wi, Screen screen, PSObject object) {
 
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "addParametersFromAddress");

    }
    // Sometimes we have many merchant numbers submitted, comma separated.
    // Each one is added to the work item separately.
    
    Vector merchantNumbersFromAddress = super.currentAddress.getFields("merchant");
    if ((merchantNumbersFromAddress != null) && !(merchantNumbersFromAddress.size() == 0)) {
        for (Enumeration merchantsEnum = merchantNumbersFromAddress.elements(); merchantsEnum.hasMoreElements(); ) {
            // Each submitted value may hold several comma-separated numbers, each trimmed. For
            // example "1001, 1002" adds MERCHANTNUMBER "1001" and "1002". StringTokenizer yields
            // no empty tokens, so ",," adds nothing.
            StringTokenizer st = new StringTokenizer((String) merchantsEnum.nextElement(), ",", false);
            while (st.hasMoreTokens())
                wi.addToParameters("MERCHANTNUMBER", st.nextToken().trim());
        }
    }

    // Role
    String role = super.currentAddress.getField("role");
    // The same role-to-code mapping is in queryUsers; change both together. A null or unknown role
    // adds no ROLE parameter.
    if (role != null) {
        if (role.equals("psadmin")) {
            wi.addToParameters("ROLE", "0"); //$NON-NLS-1$
        } else if (role.equals("madmin")) {
            wi.addToParameters("ROLE", "1"); //$NON-NLS-1$
        } else if (role.equals("supervisor")) {
            wi.addToParameters("ROLE", "2"); //$NON-NLS-1$
        } else if (role.equals("clerk")) {
            wi.addToParameters("ROLE", "3"); //$NON-NLS-1$
        }
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "addParametersFromAddress");
    }
    return null;
}
/**
 * Call the ETILLPaymentServer with the given work item.  If the PS call fails then add the
 * error message to the Vector of messages.
 *
 * @IN/OUT messages - the vector of messages to display to the user
 * @return whether the action completed successfully
 */
protected boolean doOperation(Vector messages, CALWorkItem wi) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "doOperation");

    }
    PaymentServerResponse result = getResult(wi, true);
    // Only a primary return code of 0 counts as success.
    boolean success = (result.getPrimaryRC() == 0);
  
    // This pair of return codes gets its own message instead of the generic one built from the
    // codes. It still counts as a failure, because the primary code is not 0.
    if (result.getPrimaryRC() == 58 && result.getSecondaryRC() == 110) {
        messages.addElement(getMessageHtml("ENOMERCHNOFORPSA"));
    } else if (!success) {
        messages.addElement(getMessageHtml(result.getPrimaryRC(), result.getSecondaryRC()));
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "doOperation");
    }
    return success;
}
public String getDisplayString(Field field, PSObject object) {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "getDisplayString");
    }

    String displayString = null;
    // For the userName field, the object must be a UIUser; the role icon is put before the name.
    if (field.getFieldID().equals("userName")) {
		UIUser user = (UIUser) object;
		displayString = getUserIcon(user) + getUserDisplayString(user);
    } else {
    	displayString = super.getDisplayString(field, object);
    }

    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "getDisplayString", displayString);
    }
    return displayString;
}
private String getUserDisplayString(UIUser user) {
    // The userName property must be non-null, or toString throws.
    return user.getPropertyValue("userName").toString();
}
private String getUserIcon(UIUser user) {
    String role = (String) user.getPropertyValue("role");
    // The message key is "icon" plus the role; for example, role "clerk" looks up "iconclerk". A
    // missing message gives no icon.
    Message sourceMsg = getMessage("icon" + role);
    return (sourceMsg != null) ? sourceMsg.getMessage() : "";
}
/** 
 * Display drill-down if every merchant of the displayed user is also a merchant of the logged in user.
 * @return Address  If null, there is no drill-down
 */
public Address createDetailsAddress(Field field, PSObject object) {
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.entry("MPFUI", "UserHandler", "createDetailsAddress");
    }
    Address address = super.createDetailsAddress(field, object);
    if (field.getFieldID().equals("userName")) { /* display drill-down if we belong to same merchant as displayed user */
        // psadmin always keeps the drill-down. So does a user whose merchant property is null or
        // holds no numbers.
        if ((object != null) && !(getRole().equals("psadmin"))) {
            String merNums = (String) object.getPropertyValue("merchant");
            if (merNums != null) {
                Vector merchantNumbersForDisplayedUser = new Vector();
                StringTokenizer st = new StringTokenizer(merNums, ",", false);
                while (st.hasMoreTokens()) {
                    merchantNumbersForDisplayedUser.addElement(st.nextToken().trim());
                }

                Vector merchantNumbersForLoggedInUser = getMerchantNumbers();
                for (Enumeration enumeration = merchantNumbersForDisplayedUser.elements(); enumeration.hasMoreElements(); ) {
                    String merchantNumber = (String) enumeration.nextElement();
                    // A single merchant of the displayed user that the logged in user lacks
                    // removes the link. For example, displayed "A, B" against logged-in [A] gives
                    // null. This return skips the exit trace.
                    if (!merchantNumbersForLoggedInUser.contains(merchantNumber)) {
                        return null;
                    }
                }
            }
        }
    }
    if (WASTrace.isTracing("MPFUI")) {
        WASTrace.exit("MPFUI", "UserHandler", "createDetailsAddress");
    }
    return address;
}
}
