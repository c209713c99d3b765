package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassette;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handler class for the merchants interface.
 */
public class MerchantsHandler
    extends Handler
    implements UIConstants
{
    /**
     * Callers that compare with OPERATION_FAILURE treat a partial success as success. Enable and
     * disable compare with OPERATION_SUCCESS instead.
     */
    private final static int OPERATION_SUCCESS = 0;
    private final static int OPERATION_PARTIAL_SUCCESS = 1;
    private final static int OPERATION_FAILURE = 2;

    private Screen screen;
    private Vector messages;
    private boolean displayUserOverrides;
    private String merchantNumber;
    /**
     * These hold the return codes of the last doOperation call.
     */
    private short prc;
    private short src;

    private static String Copyright()
    {
        return " Licensed Materials - Property of the vendor. All Rights Reserved.";
    }

    private boolean showList = false; // if showList parm is passed in we will always display list even if
                                      // only 1 merchant is returned
    private boolean displayAdvanced;

    /**
     * Handle method for servicing the merchants.html template
     */
    public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {
        messages = new Vector();
        displayUserOverrides = false;
        // The screen is chosen per role. handleDefault may swap it for the filter screen.
        screen = adminPspl.getScreen("PSMerchant", getRole());
        // Extract the merchant number parameter from the address. Handles
        // both the multi-parm & single-parm case. Comma-delimited. We
        // choose the parameter over the field.
        merchantNumber = currentAddress.getParameter("merchantNumber");
        if (merchantNumber == null)
        {
            merchantNumber = currentAddress.getField("merchantNumber");
        }

        String advancedString = currentAddress.getParameter("advanced");
        String sr = currentAddress.getParameter("showResults");
        // showList is true only for a non-empty showResults value. displayAdvanced needs the
        // advanced parameter to be "1".
        showList = sr == null || sr.equals("") ? false : true;
        displayAdvanced = advancedString != null && advancedString.equals("1");
        boolean merchantNumberIsPassedIn = merchantNumber == null || merchantNumber.equals("") ? false : true;

        try
        {
            // Buttons are checked in this order. Only when no button was pressed does showResults
            // together with a merchant number repeat the search.
            if (isButtonPressed("update"))
            {
                handleUpdate();
            }
            else if (isButtonPressed("add"))
            {
                handleAdd();
            }
            else if (isButtonPressed("create"))
            {
                handleCreate();
            }
            else if (isButtonPressed("delete"))
            {
                handleDelete();
            }
            else if (isButtonPressed("stop"))
            {
                handleDisable();
            }
            else if (isButtonPressed("start"))
            {
                handleEnable();
            }
            else if (isButtonPressed("search"))
            {
                handleSearch();
            }
            else if (showList && merchantNumberIsPassedIn)
            {
                // A merchant number was passed in together with the show results
                // parameter, so the search result list is shown again.
                handleSearch();
            }
            else
            {
                handleDefault();
            }
        }
        finally
        {
            // This runs even when a payment server exception leaves handle.
            endButtonProcessing();
        }
    }

    /**
     * Handle the default case. This is the case where the address has been virgin'd of any buttons.
     */
    private void handleDefault() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        // If we are in psadmin mode and there are many merchants, just
        // build the "filter" page. There's too many
        // merchants to display.

        if (getRole().equals("psadmin") && getMerchantCount() > MAX_MERCHANTS
                && (merchantNumber == null || merchantNumber.equals("")))
        {
            // With more than 500 merchants, a psadmin with no merchant number gets the filter
            // form. queryMerchants and queryMerchantCassettes use the same limit to skip the
            // unfiltered query.
            screen = adminPspl.getScreen("PSMerchantFilter", getRole());
            buildFilterScreen();
        }
        else
        {
            Vector merchants = queryMerchants();
            Vector merchantCassettes = queryMerchantCassettes();
            Vector cassettes = queryCassettes(merchantCassettes);
    
            // Guard against the case where the merchant no longer exists. This could happen if we
            // had merchant parameter passed in to the handler, but
            // the merchant was since deleted.
            if (merchantNumber != null && !showList)
            {
                // This is reached when a merchant number was given without showResults. One or
                // more matches go to the details screen, which shows the first merchant.
                if (merchants.isEmpty())
                {
                    Object[] args =
                    { merchantNumber };
                    messages.addElement(getMessageHtml("ENOMERCH", args));
                    currentAddress.clearParameter("merchantNumber");
                    merchantNumber = null;
                    // merchantNumber is now null, so the nested call takes the list or filter
                    // branch and does not come back here. The ENOMERCH message stays in messages
                    // and is shown on that page.
                    handleDefault();
                }
                else
                {
                    buildDetailsScreen(merchants, merchantCassettes);
                }
    
            }
            else
            {
                // With showResults set, even a single match is shown as a list.
                buildListScreen(merchants, merchantCassettes, cassettes);
            }
        }
    }

    /**
     * Handle the create button case
     */
    private void handleCreate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {
        int success = createMerchant();
        if (success != OPERATION_FAILURE)
        {
            // Cassettes are synchronized only when createMerchant did not fail. A partial success
            // counts as not failed, so the associations are still made.
            boolean moreSuccess = updateMerchantCassettes(merchantNumber);
            if (moreSuccess)
            {
                messages.addElement(getMessageHtml("IMERCHCREATEOK"));
                // The new merchant number goes into the address so the form built below carries
                // it.
                currentAddress.addParameter("merchantNumber", merchantNumber);
            }
            else
            {
                // set the display override so that any user entered data can be displayed to user
                // if there is a cassette validation failure
                displayUserOverrides = true;
    
                // since we've failed and it may be that the operation was interrupted,
                // build up a new set of details to ensure replicated transactions don't occur.
                currentAddress = new Address(currentAddress, true);
                // The merchant number is put back so the rebuilt address, used for the form and
                // the heading links below, still names the new merchant.
                currentAddress.addParameter("merchantNumber", merchantNumber);
            }
    
            // Query the new merchant
            Vector merchants = queryMerchants();
            Vector merchantCassettes = queryMerchantCassettes();
            // Display the new merchant
            buildDetailsScreen(merchants, merchantCassettes);
        }
        else
        {
            // The create failed, so the new-merchant form is shown again with the entered values.
            displayUserOverrides = true;
            // set the "button" address parm to add so that we know where to go when user hits back
            currentAddress.setSafeButton("add");
            buildNewScreen();
        }
    }

    /**
     * Create the merchant specified in the given address
     */
    protected int createMerchant() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {
        merchantNumber = currentAddress.getField("merchantNumber");

        // Set up the create work item and add the parms to it.
        CALWorkItem wi = new CALWorkItem("CREATEMERCHANT", getUserid(), getPassword(), getPMAuthObject());
        // A non-null error string means nothing is sent. The message is shown and the create
        // counts as failed.
        String errMsg = addParametersFromAddress(wi, screen, null);
        if (errMsg != null)
        {
            messages.addElement(errMsg);
            return OPERATION_FAILURE;
        }
        else
        {
            return doOperation(wi);
        }
    }

    /**
     * Handle the case where the update button was pressed.
     */
    private void handleUpdate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        // Cassettes are synchronized before the merchant is modified. A false result skips the
        // modify entirely, and that includes a result that only asks for delete confirmation. The
        // user's entries stay on screen in that case.
        boolean success = updateMerchantCassettes(merchantNumber);
        if (success)
        {
            // Only modify the merchant if the cassette operation succeeded
            int moreSuccess = modifyMerchant();
            if (moreSuccess != OPERATION_FAILURE)
            {
                messages.addElement(getMessageHtml("IMERCHOK"));
                // since the modify succeeded, put the address in the session.
                putAddress(currentAddress);
            }
            else
            {
                // set the display override so that any user entered data can be displayed.
                displayUserOverrides = true;
            }
        }
        else
        {
            // set the display override so that any user entered data can be displayed.
            displayUserOverrides = true;
        }

        // Query and display the modified merchant.
        Vector merchants = queryMerchants();
        Vector merchantCassettes = queryMerchantCassettes();
        buildDetailsScreen(merchants, merchantCassettes);
    }

    /**
     * Synchronize the payment systems for this merchant with what's in the address.
     * 
     * @param merchantNumber
     *            Number of merchant to update.
     */
    private boolean updateMerchantCassettes(String merchantNumber) throws PaymentServerCommunicationException,
            PaymentServerAuthorizationException
    {
        Vector workItems = new Vector();
        Vector mcv = getMerchantCassettes(null, merchantNumber);
        Vector allCassettes = getCassettes(null);
        Vector newMerchantCassettes = currentAddress.getFields("authcass");
        Vector existingMerchantCassettes = new Vector();
        // Build an array of cassettenames that this merchant is already
        // associated to.
        Enumeration e = mcv.elements();
        while (e.hasMoreElements())
        {
            PSMerchantCassetteSettings mc = (PSMerchantCassetteSettings) e.nextElement();
            // The filter keeps only this merchant's own associations, by exact string match on the
            // number.
            if (mc.getMerchantNumber().equals(merchantNumber))
            {
                existingMerchantCassettes.addElement(mc.getCassetteName());
            }
        }

        boolean deleteRequest = false;

        // Loop through all cassettes and save off the adds and deletes in work items
        e = allCassettes.elements();
        while (e.hasMoreElements())
        {
            CALWorkItem wi;

            // If the cassette is in the list, then add it to the merchant.
            String cassetteName = ((PSCassette) e.nextElement()).getCassetteName();
            // Add the cassette and set it enabled if necessary.
            if (newMerchantCassettes.contains(cassetteName))
            {
                // If the cassette is not already associated to the merchant, then create the relationship
                if (!existingMerchantCassettes.contains(cassetteName))
                {
                    // New associations start enabled.
                    wi = new CALWorkItem("CREATEPAYSYSTEM", getUserid(), getPassword(), getPMAuthObject());
                    wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                    wi.addToParameters("CASSETTENAME", cassetteName);
                    wi.addToParameters("ENABLED", "1");
                    workItems.addElement(wi);
                }
                // Otherwise, leave it.
            }
            // Otherwise, if the merchant is already associated to the cassette,
            // then delete the relationship. otherwise do nothing
            else if (existingMerchantCassettes.contains(cassetteName))
            {
                wi = new CALWorkItem("DELETEPAYSYSTEM", getUserid(), getPassword(), getPMAuthObject());
                wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                wi.addToParameters("CASSETTENAME", cassetteName);
                workItems.addElement(wi);
                deleteRequest = true;
            }
        }
        // Now execute the operations

        boolean success = true;
        boolean goAheadWithOps = true;

        // Only removals need confirmation. When a removal is pending and the request has no
        // confirmation, no work item runs, adds included, and false is returned so the caller
        // keeps the user's entries on screen for the confirming round trip.
        if (deleteRequest)
        {
            // If the user made a request to delete a cassette association from the merchant. We have
            // to warn them and handle by requesting explicit confirmation.
            if (!currentAddress.hasConfirmation())
            {
                currentAddress.requestConfirmation();
                messages.addElement(getMessageHtml("WMERCONF"));
                goAheadWithOps = false;
                success = false;
            }
            else
            {
                goAheadWithOps = true;
            }
        }

        // At this point it was either a delete request and an explicit confirmation was given
        // OR it was NOT a delete request and we will go ahead with the sync operation
        if (goAheadWithOps)
        {
            CALWorkHandlerResults results = getResults(workItems, true);
    
            // For each work item, add the appropriate message to the
            // messages vector and stop at the first problem.
            e = workItems.elements();
            while (e.hasMoreElements())
            {
                CALWorkItem wi = (CALWorkItem) e.nextElement();
                PaymentServerResponse result = results.getResult(wi);
    
                // Handle the error cases. A secondary code of 603 together with a primary
                // code of 8 or 2 is not reported as an error.
                if (result.getPrimaryRC() != 0
                        && !(result.getSecondaryRC() == 603
                                && (result.getPrimaryRC() == 8 || result.getPrimaryRC() == 2)))
                {
                    messages.addElement(getMessageHtml(result.getPrimaryRC(), result.getSecondaryRC()));
                    success = false;
                    return success;
                }
                else
                {
                    if (wi.getCommand().equals("CREATEPAYSYSTEM"))
                    {
                        // A create payment system was successful. Invalidate cache.
                        Hashtable parms = wi.getParameters();
                        Vector values = (Vector) parms.get("MERCHANTNUMBER");
                        String mNum = (String) values.firstElement();
                        invalidateMerchantCassettesInCache(mNum);
                    }
                    else if (wi.getCommand().equals("DELETEPAYSYSTEM"))
                    {
                        // A delete payment system was successful. Invalidate cache.
                        Hashtable parms = wi.getParameters();
                        Vector values = (Vector) parms.get("MERCHANTNUMBER");
                        String mNum = (String) values.firstElement();
                        invalidateMerchantCassettesInCache(mNum);
                        // A removed association also invalidates the merchant's cached accounts. A
                        // create does not.
                        invalidateAccountsInCache(mNum);
                    }
                }
            }
            return success;
        }
        else
        {
            // The operations were not executed.
            return success;
        }
    }

    /**
     * Modify the merchant specified in the given address
     */
    protected int modifyMerchant() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        CALWorkItem wi = new CALWorkItem("MODIFYMERCHANT", getUserid(), getPassword(), getPMAuthObject());
        // It is expected that the parms being sent up in the address for modify are in input parm format
        // and were marked as key fields in the pspl file.
        // Get the key fields from the address (assumed to be input parm format) and turn them into work item
        // parms (with update format)
        Enumeration e = screen.getKeyFields().elements();
        while (e.hasMoreElements())
        {
            Field keyField = (Field) e.nextElement();
            // Key values are read as address parameters under their input IDs and sent under their
            // update IDs, so the work item names the merchant to change.
            wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
        }
        // this will add both input format and update format version of any other fields.
        String errMsg = addParametersFromAddress(wi, screen, null);
        if (errMsg != null)
        {
            messages.addElement(errMsg);
            return OPERATION_FAILURE;
        }
        else
        {
            return doOperation(wi);
        }
    }

    /**
     * Perform the work item represented by the given parameter.
     * 
     * @param wi
     *            CALWorkItem representing the operation to perform
     * @return whether the operation was successful.
     */
    protected int doOperation(CALWorkItem wi) throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        int success = OPERATION_FAILURE;

        PaymentServerResponse result = getResult(wi, true);
        prc = result.getPrimaryRC();
        src = result.getSecondaryRC();

        // Primary 0 with a nonzero secondary code is a partial success. The message is shown, but
        // callers that compare against OPERATION_FAILURE still treat the operation as done.
        if (prc == 0 && src == 0)
        {
            success = OPERATION_SUCCESS;
        }
        else if (prc == 0 && src != 0)
        {
            messages.addElement(getMessageHtml(prc, src));
            success = OPERATION_PARTIAL_SUCCESS;
        }
        else if (wi.getCommand().equals("CREATEMERCHANT")
                && prc == 24
                && src == 110)
        {
            messages.addElement(getMessageHtml("ENOMERCHNO"));
            success = OPERATION_FAILURE;
        }
        else
        {
            messages.addElement(getMessageHtml(prc, src));
            success = OPERATION_FAILURE;
        }
        if (success != OPERATION_FAILURE)
        {
            // at this point we might have a full or partial success.
            // need to invalidate anyway since the server did modify the datastore.
            if (wi.getCommand().equals("CREATEMERCHANT"))
            {
                // Creation changes the merchant count, which decides between the filter page and
                // the full list at 500 merchants.
                invalidateMerchantCount();
            }
            else if (wi.getCommand().equals("MODIFYMERCHANT"))
            {
                // Invalidate the merchant
                Hashtable parms = wi.getParameters();
                // MERCHANTNUMBER is stored as a Vector of values, and the first one names the
                // merchant. This relies on the work item carrying a MERCHANTNUMBER parameter.
                Vector values = (Vector) parms.get("MERCHANTNUMBER");
                String mNum = (String) values.firstElement();
                invalidateMerchantInCache(mNum);
                // Also invalidate the merchant cassettes.

                invalidateMerchantCassettesInCache(mNum);
            }
        }
        return success;
    }

    /**
     * Handle the case where the add button was pressed.
     */
    private void handleAdd() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        buildNewScreen();
    }

    /**
     * Handle the case where the delete button has been pressed.
     */
    private void handleDelete() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        boolean success = deleteObjects("DELETEMERCHANT");
        if (success)
        {
            messages.addElement(getMessageHtml("IDELOK"));
            // Clear out the selections from the address.
            currentAddress.clearParameter("merchantNumber");
            // Clearing the number makes handleDefault show the list or filter page instead of the
            // deleted merchant's details.
            merchantNumber = null;
        }
        else
        {
            // set the display override so that any user entered data can be displayed.
            displayUserOverrides = true;
        }
        // This also runs on failure, so the confirmation request or error message is rendered on
        // the page handleDefault chooses.
        handleDefault();
    }

    /**
     * Execute the given delete operation for the selected rows.
     * 
     * @return whether the operation was successful.
     */
    private boolean deleteObjects(String operation) throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        Enumeration f;
        boolean success = true;

        // Check for selections. If no selections, return with error message.

        Enumeration selEnum = currentAddress.getSelects();
        // With no selection nothing is deleted, and only the error message is shown.
        if (!selEnum.hasMoreElements())
        {
            messages.addElement(getMessageHtml("ENOSELECTION"));
            success = false;
        }
        else
        {
            // If there was a confirmation, then execute the delete operations
            if (currentAddress.hasConfirmation())
            {
                // In this case, the user said OK to the warning message and agreed
                // to delete the selected merchants.
                Vector merchantWorkItems = new Vector();
                Vector accountWorkItems = new Vector();

                // Loop through the merchant references in the list
                while (selEnum.hasMoreElements())
                {
                    CALWorkItem wi = new CALWorkItem(operation, getUserid(), getPassword(), getPMAuthObject());
                    // Each selection is a Vector of key values in the same order as the screen's
                    // key fields. Value i is sent under the update ID of key field i.
                    Vector keyValues = (Vector) selEnum.nextElement();
                    Vector keyFields = screen.getKeyFields();
                    for (int i = 0; i < keyFields.size(); i++)
                    {
                        Field keyField = (Field) keyFields.elementAt(i);
                        wi.addToParameters(keyField.getUpdateID(), keyValues.elementAt(i));
                    }
                    merchantWorkItems.addElement(wi);
                }
                CALWorkHandlerResults merchantResult = getResults(merchantWorkItems, true);
                // look for failures and report them.
                f = merchantResult.getCompletedWorkItems();
                while (f.hasMoreElements())
                {
                    CALWorkItem wi = (CALWorkItem) f.nextElement();
                    PaymentServerResponse resp = merchantResult.getResult(wi);
                    // A primary code of 2 is not a failure here, and the merchant's caches are
                    // invalidated as for a success. Reporting stops at the first other failure.
                    if (resp.getPrimaryRC() != 0
                            && resp.getPrimaryRC() != 2)
                    {
                        success = false;
                        messages.addElement(getMessageHtml(resp.getPrimaryRC(), resp.getSecondaryRC()));
                        return success;
                    }
                    else
                    {
                        // A delete was successful. Invalidate cache
                        Hashtable parms = wi.getParameters();
                        Vector values = (Vector) parms.get("MERCHANTNUMBER");
                        String mNum = (String) values.firstElement();
                        invalidateMerchantInCache(mNum);
                        invalidateMerchantCassettesInCache(mNum);
                        invalidateAccountsInCache(mNum);
                    }
                }
            }
            else
            {
                // since the user selected one or more merchants,
                // we require confirmation. Report problem to user.
                currentAddress.requestConfirmation();
                messages.addElement(getMessageHtml("WDELMERCONF"));
                success = false;
            }
        }
        return success;
    }

    /**
     * Handle the case where the disable button has been pressed.
     */
    private void handleDisable() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        int success = setObjectEnabled(false);
        // Only a full success gets this confirmation. A partial success already carries the
        // message from doOperation.
        if (success == OPERATION_SUCCESS)
        {
            messages.addElement(getMessageHtml("IMDISABLEDOK"));
        }
        Vector merchants = queryMerchants();
        Vector merchantCassettes = queryMerchantCassettes();
        buildDetailsScreen(merchants, merchantCassettes);
    }

    /**
     * Handle the case where the enable button has been pressed.
     */
    private void handleEnable() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {
        int success = setObjectEnabled(true);
        if (success == OPERATION_SUCCESS)
        {
            messages.addElement(getMessageHtml("IMENABLEDOK"));
        }
        Vector merchants = queryMerchants();
        Vector merchantCassettes = queryMerchantCassettes();
        buildDetailsScreen(merchants, merchantCassettes);
    }

    /**
     * Handle the case where the search button was pressed.
     */
    private void handleSearch() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        // Save off this address in the session so that we can reuse
        // the details screen in the filter screen. If the user
        // entered bad filter criteria, the filter screen shows the same
        // details they just entered.

        setInSession(new StringBuffer("search.").append(this.getClass().getName()).toString(), currentAddress);

        // Break up the comma delimited list and make sure each is a valid number.
        StringTokenizer st = new StringTokenizer(merchantNumber, ",", false);
        while (st.hasMoreTokens())
        {
            // Example: "12, ,0034" gives the tokens "12", " " and "0034". The blank token trims to
            // empty and gets ENOMERCHNO, and "0034" gets EMERCHNOINVALID.
            checkMerchantNumber(st.nextToken().trim(), messages);
        }
        // messages is created fresh for each request and checkMerchantNumber adds only errors. An
        // empty vector therefore means every token passed.
        if (messages.isEmpty())
        {
            currentAddress.addParameter("merchantNumber", merchantNumber);
            // build list page
            Vector merchants = queryMerchants();
            Vector merchantCassettes = queryMerchantCassettes();
            Vector cassettes = queryCassettes(merchantCassettes);
            if (merchants == null || merchants.isEmpty())
            {
                // the merchant number specified was okay, but there were no merchants with
                // that number
                currentAddress.clearParameter("merchantNumber");
                messages.addElement(getMessageHtml("INOMERCHFOUND"));
                merchantNumber = null;
                // go to the handle default, it will go properly with the values in the address.
                handleDefault();
            }
            else
            {
                // build list page
                buildListScreen(merchants, merchantCassettes, cassettes);
            }
        }
        // There were a number of errors above trying to parse and lookup the merchant number
        else
        {
            // The input was invalid, so the number is dropped and handleDefault shows the list or
            // filter page together with the errors.
            currentAddress.clearParameter("merchantNumber");
            merchantNumber = null;
            handleDefault();
        }
    }

    /**
     * Perform a check on the given argument and determine if it is a valid not. Add appropriate error strings to the
     * msgs parameter if necessary.
     * 
     * @param merchantNumber
     *            merchantNumber to check.
     * @param msgs
     *            Vector to append error messages to.
     */
    private void checkMerchantNumber(String merchantNumber, Vector msgs)
    {
        Object[] args =
        { merchantNumber };

        // The rules are: no leading zero, at most 9 characters, and the value must parse as a
        // non-negative long. "0" itself fails the leading-zero check. "-5" passes the length check
        // but is rejected as negative. "1234567890" is too long.
        if (merchantNumber == null || merchantNumber.equals(""))
        {
            // a missing merchant number is reported.
            msgs.addElement(getMessageHtml("ENOMERCHNO"));
        }
        else if (merchantNumber.startsWith("0"))
        {
            msgs.addElement(getMessageHtml("EMERCHNOINVALID", args));
        }
        else if (merchantNumber.length() > 9)
        {
            msgs.addElement(getMessageHtml("EMERCHNOTOOLONG", args));
        }
        else
        {
            // the number must parse as a non-negative number.
            try
            {
                long merchNo = Long.parseLong(merchantNumber);
                if (merchNo < 0)
                {
                    msgs.addElement(getMessageHtml("EMERCHNOINVALID", args));
                }
            }
            catch (NumberFormatException nfe)
            {
                msgs.addElement(getMessageHtml("EMERCHNOINVALID", args));
            }
        }
    }

    /**
     * Returns a vector of all merchants or the specific selected merchants
     */
    private Vector queryMerchants() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {

        Vector mv = new Vector();
        // If the user has selected a merchant, only query that one.
        if (merchantNumber != null)
        {
            // Break up the comma delimited list and turn it into a vector of single
            // (valid) merchant #'s
            StringTokenizer st = new StringTokenizer(merchantNumber, ",", false);
            while (st.hasMoreTokens())
            {
                // Numbers that getMerchant returns null for are skipped, and repeats are kept
                // once, so "12,12" yields a single merchant.
                PSMerchant tempMerchant = getMerchant(st.nextToken().trim());
                if (tempMerchant != null && !mv.contains(tempMerchant))
                {
                    mv.addElement(tempMerchant);
                }
            }
            return mv;
        }

        // Otherwise, query according to the role.
        if (getRole().equals("madmin"))
        {
            // For madmin, merchants are collected for each number from getMerchantNumbers.
            Vector merchantNumbers = getMerchantNumbers();
            Vector tempVector = new Vector();
            Enumeration enumeration = merchantNumbers.elements();
            while (enumeration.hasMoreElements())
            {
                String mNum = (String) enumeration.nextElement();
                tempVector = getMerchants(mNum);
                Enumeration innerEnum = tempVector.elements();
                while (innerEnum.hasMoreElements())
                {
                    mv.addElement(innerEnum.nextElement());
                }
            }
            return mv;
        }
        else
        {
            // If we have many merchants return an empty vector
            // since the query would take too long. In this case if we get here,
            // the user has asked for all merchants.
            if (getMerchantCount() <= MAX_MERCHANTS)
            {
                // Above 500 merchants, mv stays empty. handleDefault sends psadmin to the filter
                // page before this point, but other roles get an empty list.
                mv = getMerchants(null);
            }
        }
        return mv;
    }

    /**
     * Returns a vector of all MerchantCassettes
     */
    private Vector queryMerchantCassettes() throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        Vector mcv = new Vector();
        if (getRole().equals("madmin"))
        {
            // For madmin the merchant number filter is not applied. Associations for every number
            // from getMerchantNumbers are collected.
            Vector merchantNumbers = getMerchantNumbers();
            Vector tempVector = new Vector();
            Enumeration enumeration = merchantNumbers.elements();
            while (enumeration.hasMoreElements())
            {
                tempVector = getMerchantCassettes(null, (String) enumeration.nextElement());
                Enumeration innerEnum = tempVector.elements();
                while (innerEnum.hasMoreElements())
                {
                    mcv.addElement(innerEnum.nextElement());
                }
            }
            return mcv;
        }
        else
        {
            // if there are many merchants and there is no merchantNumber filter, don't query for
            // merchant cassetes.

            if (!(getMerchantCount() > MAX_MERCHANTS && merchantNumber == null))
            {
                // When a merchant number is given, its cassettes are fetched even above 500
                // merchants. Only the unfiltered query is skipped.
                if (merchantNumber != null)
                {
                    Vector tempVector = new Vector();
                    StringTokenizer st = new StringTokenizer(merchantNumber, ",", false);
                    while (st.hasMoreTokens())
                    {
                        tempVector = getMerchantCassettes(null, st.nextToken().trim());
                        Enumeration enumeration = tempVector.elements();
                        while (enumeration.hasMoreElements())
                        {
                            mcv.addElement(enumeration.nextElement());
                        }
                    }
                    return mcv;
                }
                else
                {
                    mcv = getMerchantCassettes(null, null);
                }
            }
        }
        return mcv;
    }

    /**
     * Returns the cassettes that are used with merchants.
     */
    private Vector queryCassettes(Vector mcv) throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        Vector cv = new Vector();

        if (getRole().equals("madmin"))
        {
            // query the potential set of cassettes directly from the merchantcassette vector.
            Enumeration enumeration = mcv.elements();
            while (enumeration.hasMoreElements())
            {
                PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) enumeration.nextElement();
                String cassetteName = merchantCassette.getCassetteName();
                if (!cv.contains(cassetteName))
                {
                    // Each cassette name is added once, so the list shows only cassettes used by
                    // the collected associations.
                    cv.addElement(cassetteName);
                }
            }
            return cv;
        }
        else
        {
            // Otherwise, use the names of all cassettes.
            Vector cassettes = getCassettes(null);
            Enumeration enumeration = cassettes.elements();
            while (enumeration.hasMoreElements())
            {
                PSCassette cassette = (PSCassette) enumeration.nextElement();
                // Both branches return cassette names as Strings, not PSCassette objects.
                cv.addElement(cassette.getCassetteName());
            }
        }
        return cv;
    }

    /**
     * Build the details screen
     */
    private void buildDetailsScreen(Vector mv, Vector mcv) throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        Hashtable cassettesTable = new Hashtable();

        // Build a hashtable for easy merchant/cassette lookup. Do this
        // lookup to avoid building a mcv for each merchant.
        // <cassettename><merchantnumber, psmerchantcassetteobject>
        Enumeration e = mcv.elements();
        while (e.hasMoreElements())
        {
            PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) e.nextElement();
            Hashtable mcs = (Hashtable) cassettesTable.get(merchantCassette.getCassetteName());
            if (mcs == null)
            {
                mcs = new Hashtable();
            }
            // The table maps cassette name to (merchant number to settings). A repeated cassette
            // and merchant pair keeps the last settings.
            mcs.put(merchantCassette.getMerchantNumber(), merchantCassette);
            cassettesTable.put(merchantCassette.getCassetteName(), mcs);
        }

        UIMerchant merchant = null;
        Vector uimv = new Vector();
        e = mv.elements();
        while (e.hasMoreElements())
        {
            // Create an object that has (among other things) the merchant cassette
            // information from the PSMerchantCassetteSettings objects.
            uimv.addElement(new UIMerchant(this, (PSMerchant) e.nextElement(), cassettesTable));
        }
        // The details screen shows the first merchant, or none when the merchant no longer exists.
        merchant = uimv.isEmpty() ? null : (UIMerchant) uimv.firstElement();

        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
        String mName = merchant != null ? (String) merchant.getPropertyValue("merchantName")
                : null;
        // If the first merchant has no name, the heading uses I_MERCH_MSG with merchantNumber.
        // That is the raw request value and may hold a comma list.
        if (mName == null || mName.trim().equals(""))
        {
            Object[] mArgs =
            { merchantNumber };
            mName = getMessageString("I_MERCH_MSG", mArgs);
        }
        h.addSubHeading(mName, new Address(currentAddress));
        HtmlView view = new HtmlView(this, screen, h);

        // only add these messages if it's for single merchant found page
        addDisabledMessages(messages);

        // Add the messages to the page.
        e = messages.elements();
        while (e.hasMoreElements())
        {
            HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
            view.addWidget(w);
        }

        // start the form
        String startForm = new StringBuffer(String.valueOf(Html.getStartForm(currentAddress.getHandlerName()))).append(
                currentAddress.getParameterFields()).toString();
        HtmlWidget sfw = new HtmlWidget(this, startForm);
        view.addWidget(sfw);

        // The user's entries override stored values only when a failure set displayUserOverrides.
        DetailsWidget widget = new DetailsWidget(this, screen, merchant, displayAdvanced,
                (displayUserOverrides ? currentAddress : null));
        view.addWidget(widget);

        // Add the buttons
        widget.addButton(screen.getAction("update", getRole()));

        // Only show the stop and start button for an existing merchant if the server has been turned on.
        if (isPaymentServerActive() && merchant != null)
        {
            // Start is offered for a disabled merchant and stop for an enabled one. The enabled
            // property is read as a Boolean.
            Boolean enabled = (Boolean) merchant.getPropertyValue("enabled");
            if (!enabled.booleanValue())
            {
                widget.addButton(screen.getAction("start", getRole()));
            }
            else
            {
                widget.addButton(screen.getAction("stop", getRole()));
            }
        }
        // add the end form
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);

        view.toHtml(out);

    }

    /**
     * Build and display a list screen with all the given merchants and cassettes
     */
    private void buildListScreen(Vector mv, Vector mcv, Vector cv) throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        Vector msgs = new Vector();
        Hashtable cassettesTable = new Hashtable();

        // Build a hashtable for easy merchant/cassette lookup. Do this
        // lookup to avoid building a mcv for each merchant.
        // <cassettename><merchantnumber, psmerchantcassetteobject>
        Enumeration e = mcv.elements();
        while (e.hasMoreElements())
        {
            PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) e.nextElement();
            Hashtable mcs = (Hashtable) cassettesTable.get(merchantCassette.getCassetteName());
            if (mcs == null)
            {
                mcs = new Hashtable();
            }
            mcs.put(merchantCassette.getMerchantNumber(), merchantCassette);
            cassettesTable.put(merchantCassette.getCassetteName(), mcs);
        }

        UIMerchant merchant = null;
        Vector uimv = new Vector();
        e = mv.elements();
        while (e.hasMoreElements())
        {
            // Create an object that has (among other things) all the merchant cassette
            // information from the PSMerchantCassetteSettings objects.

            uimv.addElement(new UIMerchant(this, (PSMerchant) e.nextElement(), cassettesTable));
        }
        sort(uimv, screen, currentAddress, getCollatorLocale());

        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
        HtmlView view = new HtmlView(this, screen, h);

        // collect the disabled message separately; it is shown after the form start
        addDisabledMessages(msgs);
        // Add the messages to the page.
        e = messages.elements();
        while (e.hasMoreElements())
        {
            HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
            view.addWidget(w);
        }

        // start the form
        String startForm = new StringBuffer(String.valueOf(Html.getStartForm(currentAddress.getHandlerName()))).append(
                currentAddress.getParameterFields()).toString();
        HtmlWidget sfw = new HtmlWidget(this, startForm);
        view.addWidget(sfw);

        // add the disabled messages as paragraphs.
        if (msgs != null)
        {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements())
            {
                String msg = (String) msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, Html.getParagraph(msg));
                view.addWidget(htmlWidget);
            }
        }
        MerchantListWidget listWidget = new MerchantListWidget(this, screen, uimv, cv, cassettesTable);
        // Add any buttons to the list
        listWidget.addButton(screen.getAction("add", getRole()));
        // Delete is offered only when the list has rows to select.
        if (uimv.size() > 0)
        {
            listWidget.addButton(screen.getAction("delete", getRole()));
        }
        view.addWidget(listWidget);

        // add the end form
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);
        view.toHtml(out);

    }

    /**
     * Build the "merchant filter" page
     */
    private void buildFilterScreen() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {
        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
        HtmlView view = new HtmlView(this, screen, h);

        // Add the messages to the page.
        Enumeration e = messages.elements();
        while (e.hasMoreElements())
        {
            HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
            view.addWidget(w);
        }

        // start the form
        String startForm = new StringBuffer(String.valueOf(Html.getStartForm(currentAddress.getHandlerName()))).append(
                currentAddress.getParameterFields()).toString();
        HtmlWidget sfw = new HtmlWidget(this, startForm);
        view.addWidget(sfw);

        // Prefill the details with the last search address saved in the session.
        Address detailsAddress = (Address) getFromSession(new StringBuffer("search.").append(this.getClass().getName())
                .toString());
        // The form is prefilled from the address saved by handleSearch, so a rejected search shows
        // what was typed.
        DetailsWidget widget = new DetailsWidget(this, screen, detailsAddress);
        widget.addButton(screen.getAction("search", getRole()));
        widget.addButton(screen.getAction("add", getRole()));
        view.addWidget(widget);

        // add a hidden statement indicating we are in showlist mode.
        HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults",
                "1"));
        // The hidden showResults=1 makes later requests from this form set showList, so results
        // come back as a list even for a single merchant.
        view.addWidget(showResultsWidget);

        // add the end form
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);
        view.toHtml(out);
    }

    /**
     * Build the "new merchant" screen
     */
    private void buildNewScreen() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
    {
        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
        HtmlView view = new HtmlView(this, screen, h);

        // Add the messages to the page.
        Enumeration e = messages.elements();
        while (e.hasMoreElements())
        {
            HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
            view.addWidget(w);
        }

        // start the form
        String startForm = new StringBuffer(String.valueOf(Html.getStartForm(currentAddress.getHandlerName()))).append(
                currentAddress.getParameterFields()).toString();
        HtmlWidget sfw = new HtmlWidget(this, startForm);
        view.addWidget(sfw);

        // With no object the form starts empty, unless a failed create set displayUserOverrides.
        DetailsWidget widget = new DetailsWidget(this, screen, null, displayAdvanced,
                (displayUserOverrides ? currentAddress : null));
        view.addWidget(widget);

        // Add the create button as the only button
        widget.addButton(screen.getAction("create", getRole()));
        // add the end form
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);

        view.toHtml(out);
    }

    /**
     * Add the disabled message if the payment server is not active.
     */
    private void addDisabledMessages(Vector messages) throws PaymentServerCommunicationException,
            PaymentServerAuthorizationException
    {
        // Add a message if the payment server is disabled.
        if (!isPaymentServerActive())
        {
            // The note goes into the caller's vector. The details screen passes messages so the
            // note is shown with the other messages, and the list screen passes its own vector.
            messages.addElement(getMessageHtml("IPMDISABLEDM"));
        }
    }

    /**
     * Enable or disable this merchant. Return the result, an int representing success/failure
     */
    protected int setObjectEnabled(boolean enable) throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException
    {
        CALWorkItem wi = new CALWorkItem("MODIFYMERCHANT", getUserid(), getPassword(), getPMAuthObject());
        Enumeration e = screen.getKeyFields().elements();
        while (e.hasMoreElements())
        {
            Field keyField = (Field) e.nextElement();
            // always use the ID's passed in for key field update
            wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
        }
        // ENABLED is sent as "1" or "0", the same strings used when a cassette association is
        // created.
        wi.addToParameters("ENABLED", enable ? "1" : "0");
        return doOperation(wi);
    }

    /**
     * Get the string to display for the specified field/object combo.
     * 
     * @return the display string.
     */
    public String getDisplayString(Field field, PSObject object)
    {
        String displayString = null;

        if (field.getFieldID().equals("merchantName"))
        {
            PSProperty prop = object.getProperty("merchantName");
            // if the merchantName field is not filled in, build a string to take it's place
            if (prop == null || prop.getValue() == null || prop.getValue().toString().trim().equals(""))
            {
                // A missing, null or blank name is replaced by I_MERCH_MSG with the merchant
                // number. Without a number property, the superclass string is used.
                PSProperty mprop = object.getProperty("merchantNumber");
                if (mprop != null)
                {
                    Object[] mArgs =
                    { mprop.getValue() };
                    displayString = getMessageString("I_MERCH_MSG", mArgs);
                }
            }
        }
        if (displayString == null)
        {
            displayString = super.getDisplayString(field, object);
        }
        return displayString;
    }

    /**
     * Override for create details address
     * 
     * @param field
     *            the field whose value is being evaluated.
     * @param object
     *            the merchant object being accessed.
     * @return an Address for the details button.
     */
    public Address createDetailsAddress(Field field, PSObject object)
    {
        // In merchantadmin mode, we don't want a details button on the
        // merchantnumber.
        if (getRole().equals("madmin"))
        {
            return null;
        }
        else
        {
            return super.createDetailsAddress(field, object);
        }
    }

}
