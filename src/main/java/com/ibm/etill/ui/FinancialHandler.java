package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FinancialHandler is a handler superclass for menu handlers which support
 * threaded financial actions.
 *
 * @access public
 *
 */
public abstract class FinancialHandler extends Handler {
    /**
     * Objects last listed for this handler. It is null until restoreData finds a saved list or a
     * fetch fills it, and it is replaced on every fresh list display.
     */
    private Vector objects ;

    protected String SCREEN_NAME;

    protected String RESULTS_SCREEN_NAME;

    protected String HANDLER_ADDRESS;

    protected String RESULTS_SCREEN_MERCHANTNUMBER;

    protected String RESULTS_SCREEN_PRIMARY_KEY;

    protected String RESULTS_SCREEN_SECONDARY_KEY;

    protected String DETAILS_HANDLER_ADDRESS;

    protected String NONE_SELECTED_MESSAGE;

    protected String ACTION_ALL_BUTTON_NAME;

    protected String ACTION_SELECTED_BUTTON_NAME;

    protected String SECONDARY_ACTION_ALL_BUTTON_NAME;

    protected String SECONDARY_ACTION_SELECTED_BUTTON_NAME;

    protected String RETURN_TO_X_SCREEN;

    protected String TOO_MANY_TO_DISPLAY;

    /**
     * Initialize message resource names.
     *
     * @access public
     *
     * @param SCREEN_NAME - name of the screen which displays objects on which the actions will be taken
     * @param RESULTS_SCREEN_NAME - name of the screen which displays the results of the opterations
     * @param HANDLER_ADDRESS - address of this handler
     * @param RESULTS_SCREEN_MERCHANTNUMBER - name of the merchant number field in the results screen
     * @param RESULTS_SCREEN_PRIMARY_KEY - name of the primary key field in the results screen
     * @param RESULTS_SCREEN_SECONDARY_KEY - name of the secondary key field in the results screen
     * @param DETAILS_HANDLER_ADDRESS - address of the details handler
     * @param NONE_SELECTED_MESSAGE - message for none selected
     * @param ACTION_ALL_BUTTON_NAME - name of the action all button
     * @param ACTION_SELECTED_BUTTON_NAME = name of the action selected button
     * @param SECONDARY_ACTION_ALL_BUTTON_NAME - name of the secondary action all button
     * @param SECONDARY_ACTION_SELECTED_BUTTON_NAME - = name of the secondary action selected button
     * @param RETURN_TO_X_SCREEN - message for clear results
     * @param TOO_MANY_TO_DISPLAY - message if more results than can be handled
     */
    public FinancialHandler(String SCREEN_NAME,
                            String RESULTS_SCREEN_NAME,
                            String HANDLER_ADDRESS,
                            String RESULTS_SCREEN_MERCHANTNUMBER,
                            String RESULTS_SCREEN_PRIMARY_KEY,
                            String RESULTS_SCREEN_SECONDARY_KEY,
                            String DETAILS_HANDLER_ADDRESS,
                            String NONE_SELECTED_MESSAGE,
                            String ACTION_ALL_BUTTON_NAME,
                            String ACTION_SELECTED_BUTTON_NAME,
                            String SECONDARY_ACTION_ALL_BUTTON_NAME,
                            String SECONDARY_ACTION_SELECTED_BUTTON_NAME,
                            String RETURN_TO_X_SCREEN,
                            String TOO_MANY_TO_DISPLAY) {

        // The secondary button names and RESULTS_SCREEN_SECONDARY_KEY may be null. The list view
        // then omits those buttons, and the results table omits the secondary key.
        this.SCREEN_NAME = SCREEN_NAME;
        this.RESULTS_SCREEN_NAME = RESULTS_SCREEN_NAME;
        this.HANDLER_ADDRESS = HANDLER_ADDRESS;
        this.RESULTS_SCREEN_MERCHANTNUMBER = RESULTS_SCREEN_MERCHANTNUMBER;
        this.RESULTS_SCREEN_PRIMARY_KEY = RESULTS_SCREEN_PRIMARY_KEY;
        this.RESULTS_SCREEN_SECONDARY_KEY = RESULTS_SCREEN_SECONDARY_KEY;
        this.DETAILS_HANDLER_ADDRESS = DETAILS_HANDLER_ADDRESS;
        this.NONE_SELECTED_MESSAGE = NONE_SELECTED_MESSAGE;
        this.ACTION_ALL_BUTTON_NAME = ACTION_ALL_BUTTON_NAME;
        this.ACTION_SELECTED_BUTTON_NAME = ACTION_SELECTED_BUTTON_NAME;
        this.SECONDARY_ACTION_ALL_BUTTON_NAME = SECONDARY_ACTION_ALL_BUTTON_NAME;
        this.SECONDARY_ACTION_SELECTED_BUTTON_NAME = SECONDARY_ACTION_SELECTED_BUTTON_NAME;
        this.RETURN_TO_X_SCREEN = RETURN_TO_X_SCREEN;
        this.TOO_MANY_TO_DISPLAY = TOO_MANY_TO_DISPLAY;
    }

    /**
     * FinancialHandler can optionally save a reference to the objects it knew about when the user was prompted
     * for approval to take action on them. This method retrieves them from session context.
     *
     * @access protected
     *
     * @see #saveData(Object)
     */
    protected void restoreData() {
        // get the objects from the session state
        Object data = getFromSession("TEMP." + getClass().getName()) ;
        // The session key is per concrete class, so each subclass has its own slot. When nothing
        // is saved, the current list is left unchanged.
        if (data != null)
          objects = (Vector)data ;
    }

    /**
     * The entry point to FinancialHandler, called from the Handler
     */
    public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        // Non-null results mean an operation is running, or has finished and not been cleared.
        // Action buttons are then ignored until the results are cleared.
        CALWorkHandlerResults results = getInProgressResults() ;

        try {
            if (results == null) {

                // Buttons are tested in this order. If a request carries several, only the first
                // match is handled.
                if (isButtonPressed(ACTION_SELECTED_BUTTON_NAME)) {
                    // results is always null on this branch. The action methods produce their own
                    // results.
                    handleActionSelected(results, ACTION_SELECTED_BUTTON_NAME) ;

                } else if (isButtonPressed(ACTION_ALL_BUTTON_NAME)) {
                    handleActionAll(results, ACTION_ALL_BUTTON_NAME) ;

                } else if (isButtonPressed(SECONDARY_ACTION_SELECTED_BUTTON_NAME)) {
                    handleActionSelected(results, SECONDARY_ACTION_SELECTED_BUTTON_NAME) ;

                } else if (isButtonPressed(SECONDARY_ACTION_ALL_BUTTON_NAME)) {
                    handleActionAll(results, SECONDARY_ACTION_ALL_BUTTON_NAME) ;

                } else {
                    // A request with no recognised button re-fetches and re-lists the objects.
                    displayActionableObjects() ;
                }

            } else if (isButtonPressed("clearResults")) {
                handleClearResults() ;

            } else {
                displayProgressView(results) ;
            }

        } finally {
            // Reset state from processing the address.
            endButtonProcessing();
        }

    }

    private void handleActionSelected(CALWorkHandlerResults results, String buttonName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        // If no objects were restored from the session, fetch them again.
        if (objects == null || objects.isEmpty() ) {
            if (objects == null)
              objects = new Vector();
            // The subclass fills the vector in place. The returned count is not needed here.
            getActionableObjects(objects) ;
        }

        // Build a vector of the objects marked "selected".
        Vector selectedObjects = buildVectorOfSelectedObjects() ;
        if (selectedObjects == null || selectedObjects.isEmpty()) {
            Vector msgs = new Vector();
            String messageString = getMessageHtml(NONE_SELECTED_MESSAGE) ;
            msgs.addElement(messageString) ;
            // Display operation menu results
            displayListView(objects, msgs);
            // The list is saved again so that a retry after the message matches select keys
            // against the same objects.
            saveData(objects);

        } else {
            // This only rebinds the parameter. handle() keeps its own reference.
            results = actionObjects(selectedObjects, buttonName) ;
            displayProgressView(results) ;
        }
    }

    private void handleActionAll(CALWorkHandlerResults results, String buttonName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        // If no objects were restored from the session, fetch them again.
        if (objects == null || objects.isEmpty()) {
            if (objects == null)
               objects = new Vector();
            getActionableObjects(objects) ;
            // The list is saved only when it was fetched here. A restored list is already in the
            // session.
            saveData(objects);
        }

        results = actionObjects(objects, buttonName) ;
        displayProgressView(results) ;
    }

    private void handleClearResults() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        clearResults() ;
        displayActionableObjects() ;
    }

    private void displayActionableObjects() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        // Get a list of objects to act upon.
        Vector msgs = new Vector();
        // A fresh vector discards any restored list, so the page reflects what the server returns
        // now.
        objects = new Vector() ;
        int objectCount = getActionableObjects(objects) ;
        // This only adds a warning and does not trim the list. For example, 250 found with a
        // maximum of 200 gives message arguments {250, 200}.
        if (objectCount > UI.getMaxObjects()) {
           Object[] args = new Object[2];
           args[0] = new Integer(objectCount) ;
           args[1] = new Integer(UI.getMaxObjects()) ;
           String messageString = getMessageHtml(TOO_MANY_TO_DISPLAY, args) ;
           msgs.addElement(messageString) ;
        }
        // Sort the objects to be acted upon.
        sort(objects, paymentPspl.getScreen(SCREEN_NAME, getRole()), currentAddress, getCollatorLocale());

        saveData(objects);
        // Display operation menu page
        displayListView(objects, msgs);
    }

    /**
     * Obtains all objects which may be acted on on by FinancialHandler
     *
     */
    protected abstract int getActionableObjects(Vector objects) throws PaymentServerAuthorizationException, PaymentServerCommunicationException ;

    /**
     * Builds a vector of the objects whose select keys are in the request address.
     *
     * @return Vector
     */
    private Vector buildVectorOfSelectedObjects() {
        // Objects are indexed by the same key name the list uses for its checkboxes. If two
        // objects share a key, the later one replaces the earlier.
        Hashtable objectTable = new Hashtable();
        Vector objectVector = new Vector();
        String key = null;

        // An index in the form of a hash table (objectTable), is created so select keys can be found quickly for objects.
        Enumeration objectEnum = objects.elements();
        while (objectEnum.hasMoreElements()) {
            PSObject object = (PSObject) objectEnum.nextElement();
            Screen screen = paymentPspl.getScreen(SCREEN_NAME, getRole());
            objectTable.put(Address.getKeyName(screen, object), object);
        }

        // Gets a list of select keys from the request address.
        Enumeration selects = getAddress().getSelectKeys();

        // Put the object list in the same order as the ordered
        // checkbox string.
        while (selects.hasMoreElements()) {
            key = (String) selects.nextElement();

            // See if there is an object for the select key in the table
            // and add it to the vector.
            PSObject object = (PSObject) objectTable.get(key);
            // A select key with no matching object is skipped silently, for example when the
            // object is no longer in the list.
            if (object != null) {
                objectVector.addElement(object);
            }
        }

        return objectVector;
    }
    
    /**
     * Performs all actions on objects which may be acted on on by FinancialHandler
     *
     * @param objects
     * @param buttonName
     */
    protected abstract CALWorkHandlerResults actionObjects(Vector objects, String buttonName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException ;


    private void displayProgressView(CALWorkHandlerResults results) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        // The action method must return results. A null means the operation produced nothing to
        // show.
        if (results == null)
           throw new UIException("The attempted operation failed. No results were produced in " + getClass().getName() + ".") ;

        Vector allOperationResults = new Vector();

        Screen resScreen = paymentPspl.getScreen(RESULTS_SCREEN_NAME, getRole());

        // Display the results screen heading.
        HeadingWidget h = new HeadingWidget(this, resScreen.getName(), new Address(HANDLER_ADDRESS));
        HtmlView view = new HtmlView(this, resScreen , h);

        // Create summary results for each operation.
        Enumeration e = results.getCompletedWorkItems();
        while (e.hasMoreElements()) {
            CALWorkItem wi = (CALWorkItem) e.nextElement();
            Hashtable parms = wi.getParameters();

            // Every completed work item must carry the merchant number and primary key parameters
            // as vectors with at least one element. Only the first element is used.
            Vector merchantNumberVector = (Vector) parms.get(RESULTS_SCREEN_MERCHANTNUMBER);
            String merchantNumber = (String) merchantNumberVector.elementAt(0);

            Vector primaryKeyVector = (Vector) parms.get(RESULTS_SCREEN_PRIMARY_KEY);
            String primaryKey = (String) primaryKeyVector.elementAt(0);

            String secondaryKey = null;
            // A null key name means the results screen has no secondary key, so the parameter is
            // not read.
            if (RESULTS_SCREEN_SECONDARY_KEY != null) {
                Vector secondaryKeyVector = (Vector) parms.get(RESULTS_SCREEN_SECONDARY_KEY);
                secondaryKey = (String) secondaryKeyVector.elementAt(0);
            }
            // The cassette is set for each work item before its return codes are turned into a
            // message string.
            setCassettePspl(wi.getCassetteName());
            PaymentServerResponse res = results.getResult(wi);
            OperationResult result = new OperationResult(merchantNumber, primaryKey, secondaryKey, getMessageString(res.getPrimaryRC(), res.getSecondaryRC()));
            allOperationResults.addElement(result);
        }

        // Create the progress widget
        ProgressWidget pw = new ProgressWidget(this, view, results);
        view.addWidget(pw);

        // If the operation is still in progress, give the user a refresh link.
        boolean isFinished = results.isOperationFinished();
        // The refresh link carries no button. The next request therefore finds results still in
        // progress and shows this view again.
        if (!isFinished) {
            Address address = new Address(HANDLER_ADDRESS);
            String refreshMessage = getMessageString("I_REFRESH_RESULTS");
            HtmlWidget clearWidget = new HtmlWidget(this, Html.getParagraph() + Html.getTextLink(refreshMessage, address.getURI()));
            view.addWidget(clearWidget);
        }

        // Now add the object results table widget
        if ((results.getNumberOfResults() != 0) && (allOperationResults.size() != 0)) {
            ListWidget lw = new ListWidget(this, resScreen, allOperationResults, false);
            view.addWidget(lw);
        }

        // If completly finished give the client a link to clear the results
        if (isFinished) {
            Address address = new Address(HANDLER_ADDRESS);
            // The clearResults button routes the next request to handleClearResults. That request
            // clears the results and shows a freshly fetched list.
            address.setButton("clearResults");
            String messageString = getMessageString(RETURN_TO_X_SCREEN) ;
            HtmlWidget clearWidget = new HtmlWidget(this, Html.getParagraph() + Html.getTextLink(messageString, address.getURI()));
            view.addWidget(clearWidget);
        }

        // Display the view
        view.toHtml(out);
    }

    /**
     * Displays the list of objects which may be acted upon.
     *
     * @param objects
     * @param msgs
     */
    private void displayListView(Vector objects, Vector msgs) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        Screen screen = paymentPspl.getScreen(SCREEN_NAME, getRole());

        // Display the operation heading.
        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address(HANDLER_ADDRESS));
        HtmlView view = new HtmlView(this, screen, h);

        // Start the form and construct the keys
        HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
        view.addWidget(sfw);

        // Add any messages to the view.
        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String) msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }

            HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }

        // Display the list of objects which may be acted upon.
        ListWidget listWidget = new ListWidget(this, screen, objects, true);
        view.addWidget(listWidget);

        // Add the button(s)
        if (objects != null && objects.size() != 0) {
            listWidget.addButton(screen.getAction(ACTION_SELECTED_BUTTON_NAME, getRole()));
            listWidget.addButton(screen.getAction(ACTION_ALL_BUTTON_NAME, getRole()));

            if (SECONDARY_ACTION_SELECTED_BUTTON_NAME != null)
                listWidget.addButton(screen.getAction(SECONDARY_ACTION_SELECTED_BUTTON_NAME, getRole()));
            if (SECONDARY_ACTION_ALL_BUTTON_NAME != null)
                listWidget.addButton(screen.getAction(SECONDARY_ACTION_ALL_BUTTON_NAME, getRole()));
        }

        // End the form
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);

        // Display the screen.
        view.toHtml(out);
    }

    /**
     * Used by ListWidget to determine the address of the details pages.
     *
     */
    public Address createDetailsAddress(String handlerName, Screen screen, PSObject object) {
        // The handlerName argument is ignored. Details links always go to DETAILS_HANDLER_ADDRESS.
        return super.createDetailsAddress(DETAILS_HANDLER_ADDRESS, screen, object);
    }

}
