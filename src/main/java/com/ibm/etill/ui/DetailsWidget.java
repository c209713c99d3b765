/*
 * Builds the HTML table for one details screen, where each field group becomes a set of
 * four-column rows and each field becomes a labelled input, list, checkbox or read-only value. The
 * constructor splits the screen's groups into basic and advanced sets, letting per-object
 * properties move groups between them, and toHtml renders one of the two sets followed by any
 * buttons. Values come first from the submitted address, then from the stored object, then from
 * the field's default. Merchant, account and cassette choices are fetched through the handler and
 * sorted by name with a locale-aware quicksort.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Action;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.FieldGroup;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.text.Collator;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Renders a screen's field groups as an HTML details table, appending to the html buffer it
 * inherits.
 */
public class DetailsWidget
    extends HtmlWidget
    implements UIConstants
{
    /**
     * Screen definition whose groups and fields are rendered; also the source of the screenID
     * parameter on the mode-switch links.
     */
    protected Screen screen;
    protected String screenID;
    /**
     * Whether the advanced groups are shown instead of the basic ones; toHtml may flip it when the
     * requested set is empty.
     */
    protected boolean displayAdvanced;
    /**
     * When true, each password field is followed by a second "vp_" input for re-entering it; the
     * constructor sets it to true.
     */
    protected boolean verify;
    /**
     * Actions collected by addButton and rendered by doButtons as one final row; an empty vector
     * produces no row.
     */
    protected Vector buttons;
    /**
     * Stored object whose properties supply values and per-field overrides; null renders a blank
     * form built from field and option defaults.
     */
    protected PSObject object;
    /**
     * Submitted form values; when non-null they win over both the object's values and the field
     * defaults.
     */
    protected Address address;
    /**
     * Working copies of the screen's group lists, so regrouping driven by the object never changes
     * the screen's own vectors.
     */
    protected Vector basicGroups;
    protected Vector advancedGroups;

    private static String Copyright() {
        return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.";
    }

    /**
     * Builds a widget with no object and no address, so every field shows its default and basic
     * groups are shown first.
     */
    public DetailsWidget(Handler handler, Screen screen)
        throws PsplException
    {
        this(handler, screen, null, false, null);
    }

    /**
     * Builds a widget with no object that redisplays values from the given address.
     */
    public DetailsWidget(Handler handler, Screen screen, Address address)
        throws PsplException
    {
        this(handler, screen, null, false, address);
    }

    /**
     * Builds a widget for an existing object with no submitted address.
     */
    public DetailsWidget(Handler handler, Screen screen, PSObject object, boolean displayAdvanced)
        throws PsplException
    {
        this(handler, screen, object, displayAdvanced, null);
    }

    /**
     * Full constructor; all other constructors delegate here. It throws PsplException, and it
     * reads the screen's group lists before any rendering happens.
     */
    public DetailsWidget(Handler handler, Screen screen, PSObject object, boolean displayAdvanced, Address address)
        throws PsplException
    {
        super(handler);
        
        this.screen = screen;
        this.displayAdvanced = displayAdvanced;
        this.object = object;
        this.address = address;

        // The group vectors are cloned so the moves below only touch this widget's copies.
        screenID = screen.getScreenID();
        basicGroups = (Vector)screen.getBasicGroups().clone();
        advancedGroups = (Vector)screen.getAdvancedGroups().clone();
        buttons = new Vector();

        /*
         * Override the default display mode by checking the PSProperty
         * for one of the groups on this screen.  If the PSProperty overrides
         * the screen, make sure we alter both vectors.
         */
        if (object != null)
        {            
            // Enumerates the screen's original vector rather than the clone, so removing from
            // basicGroups during the loop cannot skip elements.
            Enumeration e = screen.getBasicGroups().elements();
            while (e.hasMoreElements())
            {
                FieldGroup group = (FieldGroup)e.nextElement();
                
                PSProperty gTypeObj = 
                    object.getProperty(group.getGroupID());

                if ((gTypeObj != null) && 
                    (gTypeObj.getDisplayMode() == PSProperty.ADVANCED))
                {
                    basicGroups.removeElement(group);
                    advancedGroups.addElement(group);
                }
            }

            // Again uses the screen's original advanced list, so a group moved to advanced by the
            // previous loop is not examined here and cannot be moved back.
            e = screen.getAdvancedGroups().elements();
            while (e.hasMoreElements())
            {
                FieldGroup group = (FieldGroup)e.nextElement();
                
                PSProperty gTypeObj = 
                    object.getProperty(group.getGroupID());

                if ((gTypeObj != null) && 
                    (gTypeObj.getDisplayMode() == PSProperty.BASIC))
                {
                    advancedGroups.removeElement(group);
                    basicGroups.addElement(group);
                }

            }
        }
        
        // Password verification is on by default; call setVerify(false) before toHtml to drop the
        // verify row.
        this.verify = true;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    /**
     * Buttons are rendered in the order added, after every group row.
     */
    public void addButton(Action button) {
        buttons.addElement(button);
    }

    /**
     * Picks the basic or advanced set, optionally writes a link line for switching between them,
     * then writes the table with the groups and buttons, returning everything appended to the
     * shared buffer.
     */
    public String toHtml() {
        boolean containsBasic    = !basicGroups.isEmpty();
        boolean containsAdvanced = !advancedGroups.isEmpty();
        
        // A screen with no groups at all cannot be rendered and raises UIException instead of
        // returning an empty table.
        if (!containsBasic && !containsAdvanced) {
            throw new UIException("There are no settings for screen "+screenID+".");
        }
        
        // Falls back to whichever set has groups: with no basic groups a basic request becomes
        // advanced, and with no advanced groups an advanced request becomes basic. Because both
        // sets cannot be empty here, the result always names a non-empty set.
        if (!displayAdvanced && !containsBasic) {
            displayAdvanced = true;
        }
        if (displayAdvanced && !containsAdvanced) {
            displayAdvanced = false;
        }

        // The switch line appears only when both sets exist and an object is present, because the
        // link address is built from that object.
        if (containsBasic && containsAdvanced && (object != null))
        {
            StringBuffer sb = new StringBuffer("[ ");
            // The current mode is printed in bold and the other mode as a link; for example, while
            // showing advanced the basic link carries advanced=0 and this screen's ID.
            if (displayAdvanced) {
                //basic
                Address basicAddress = handler.createDetailsAddress(screen, object);
                basicAddress.addParameter("advanced", "0");
                basicAddress.addParameter("screenID", screen.getScreenID());
                sb.append(Html.getLink(handler.getMessageString("IDISPBAS"), basicAddress.getURI(), null, null));
                sb.append(" | ");

                //advanced
                sb.append(Html.getBold(handler.getMessageString("IDISPADV")));
            } else {
                //basic
                sb.append(Html.getBold(handler.getMessageString("IDISPBAS")));
                sb.append(" | ");

                //advanced
                Address advancedAddress = handler.createDetailsAddress(screen, object);
                advancedAddress.addParameter("advanced", "1");
                advancedAddress.addParameter("screenID", screen.getScreenID());
                sb.append(Html.getLink(handler.getMessageString("IDISPADV"), advancedAddress.getURI(), null, null));
            }
            sb.append(" ]");

            // The switch links sit in a paragraph above the table, not inside it.
            html.append(Html.getParagraph(sb.toString()));
        }

        // Create the details table.
        html.append(Html.getStartTable("100%", 0, 1, 2));
        // Uses the field, which may have been corrected above, not the constructor argument.
        body( displayAdvanced );
        doButtons(buttons);
        html.append(Html.getEndTable());

        return html.toString();
    }

    /**
     * Writes each group of the chosen set that has at least one visible field, framed by its name,
     * header, trailer and a blank spacer row.
     */
    protected void body(boolean displayAdvanced) {
        Vector groups  = (displayAdvanced) ? advancedGroups : basicGroups;

        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            FieldGroup group = (FieldGroup)e.nextElement();

            // A group stays hidden unless a field is found that is visible: one whose property has
            // a non-HIDDEN display type, or, without such a property, one whose own display type
            // is not 3.
            boolean groupIsHidden = true;

            // Fields are filtered by the handler's role, so the same group can be visible for one
            // role and hidden for another.
            Enumeration f = group.getFields(handler.getRole());
            while (f.hasMoreElements()) { 
                Field field = (Field)f.nextElement();
                
                if (object != null)
                {
                    PSProperty prop = 
                        object.getProperty(field.getFieldID());
                    
                    // A property marked HIDDEN overrides the field definition, so the field is
                    // skipped even if its own display type would show it.
                    if (prop != null && 
                        !PSProperty.HIDDEN.equals(prop.getDisplayType())) 
                    {
                        groupIsHidden = false;
                        break;
                    }
                    else if (prop != null && 
                             PSProperty.HIDDEN.equals(prop.getDisplayType()))
                    {
                        continue;
                    }
                    else if (field.getDisplayType() != 3) 
                    {
                        groupIsHidden = false;
                        break;
                    }
                }
                else if (field.getDisplayType() != 3) 
                {
                    groupIsHidden = false;
                    break;
                }
            }

            // Every field of a shown group is passed to doField, which writes nothing for display
            // type 3, so hidden fields in a visible group produce no row.
            if (!groupIsHidden) {
                html.append(group.getHtmlComment());

                // Print group name and the group header text.
                doFieldGroupName(group);
                doFieldGroupHeader(group);

                Enumeration f1 = group.getFields(handler.getRole());
                while (f1.hasMoreElements()) {
                    Field field = (Field)f1.nextElement();

                    html.append(field.getHtmlComment());

                    // Display the field.                 
                    doField(field, object);
                }

                doFieldGroupTrailer(group);

                // Spacer row spanning all four columns so groups are visually separated.
                html.append(Html.getStartTableRow());
                html.append(Html.getTableData(null, Html.getLineBreak(), "left", "top", "100%", 4));
                html.append(Html.getEndTableRow());
            }
        }
    }

    /**
     * Writes a header row spanning the four columns, styled with the "fgname" class; a group with
     * no name gets no row.
     */
    protected void doFieldGroupName(FieldGroup group) {
        String groupName = group.getName();
        if (groupName != null) {
            html.append(Html.getStartTableRow());
            html.append(Html.getTableHeader(null, group.getName(), null, null, "100%", 4, "fgname"));
            html.append(Html.getEndTableRow());
        }
    }


    /**
     * Writes the group's header text as one full-width row; skipped when the header is null.
     */
    protected void doFieldGroupHeader(FieldGroup group) {
        String groupHeader = group.getHeader();
        if (groupHeader != null) {
            html.append(Html.getStartTableRow());
            html.append(Html.getTableData(null, groupHeader, "left", "top", "100%", 4));
            html.append(Html.getEndTableRow());
        }
    }

    /**
     * Writes the trailer text as a paragraph inside its own row; skipped when null.
     */
    protected void doFieldGroupTrailer(FieldGroup group) {
        String trailer = group.getTrailer();
        if (trailer != null) {
            html.append(Html.getStartTableRow());
            html.append(Html.getParagraph(trailer));
            html.append(Html.getEndTableRow());
        }
    }

    /**
     * Chooses how a field is rendered: the field's display type, optionally replaced by the
     * object's property, decides read-only versus editable, and the field type picks the editor.
     */
    protected void doField(Field field, PSObject object) {
        int displayType = field.getDisplayType();

        // A property's display type maps READWRITE to 0, READONLY to 2 and HIDDEN to 3; any other
        // value keeps the field's own type.
        if (object != null)
        {
            PSProperty prop = 
                object.getProperty(field.getFieldID());
            if (prop != null)
            {
                Integer dt = prop.getDisplayType();

                if (dt != null && dt.equals(PSProperty.READWRITE))
                {
                    displayType = 0;
                }
                else if (dt != null && dt.equals(PSProperty.READONLY))
                {
                    displayType = 2;
                }
                else if (dt != null && dt.equals(PSProperty.HIDDEN))
                {
                    displayType = 3;
                }
            }
        }

        // Display type 1 depends on the object: with an object the field is read-only, without one
        // it is editable, so such a field can be filled in when creating but not changed later.
        if (displayType == 2 || 
            (displayType == 1 && object != null)
            )
        {
            doReadOnlyField(field, object);
        }
        else if (displayType == 0 ||
                 (displayType == 1 && object == null)
                 ) 
        {
            // Types 0, 5, 6, 9 and 17 all become text inputs; doInputField adds an amount example
            // for type 9 and a date example for type 6 when there is no short help.
            switch (field.getType()) {
                case 0:   doTextField(field, object);       break;
                case 1:   doPasswordField(field, object);   break;
                case 2:   doListField(field, object, field.getOptions(handler.getRole())); break;

                // Only type 3 lists are sorted by name; types 2 and 15 keep the order of options
                // as defined.
                case 3: {
                    Vector options = field.getOptions(handler.getRole());
                    sortOptions(options);
                    doListField(field, object, options);
                    break;
                }

                case 4:   doBooleanField(field, object);    break;
                case 5:   doTextField(field, object);       break;
                case 6:   doTextField(field, object);       break;
                case 9:   doTextField(field, object);       break;
                case 10:  doCurrencyField(field, object);   break;
                case 11:  doMerchantField(field, object);   break;
                case 12:  doCassetteField(field, object);   break;
                case 14:  doAccountField(field, object);    break;
                case 15:  doListField(field, object, field.getOptions(handler.getRole())); break;
                case 17:  doTextField(field, object);       break;

                // Unknown field types fall back to a read-only display rather than an editor.
                default:  doReadOnlyField(field, object);
            }
        }
    }


    /**
     * Shows a field's value as plain text, taking it from the address, then the object, then the
     * default.
     */
    protected void doReadOnlyField(Field field, PSObject object) {
        String displayString = null;

        // Address values are HTML-encoded; the object's display string is used as getDisplayString
        // returns it.
        if (address != null) {
            displayString = Html.encodeString(address.getField(field.getFieldID()));
        }

        if (displayString == null) {
            if (object != null) {
                displayString = getDisplayString(field, object);
            } else {
                displayString = field.getDefaultValue();
            }
        }

        // A missing value is shown as "-"; type 17 values go through Html.convertSpaces instead.
        if (displayString == null) {
            displayString = "-";
        } else if (field.getType()==17) {
            displayString = Html.convertSpaces(displayString);
        }

        Pspl pspl = field.getScreen().getPspl();

        PSProperty prop = 
            (object == null) ? null :
                object.getProperty(field.getFieldID());
        
        // Read-only rows never show the required marker and pass an empty short help, though a
        // property's required flag or description can still override these in doField.
        doField(field.getName(), prop, false, displayString,
                getFieldHelpLink(field, pspl.getHelpFile()), "");
    }

    /**
     * Writes a single-line text input named "f_" plus the field ID, pre-filled from the address,
     * the object or the default, in that order.
     */
    protected void doTextField(Field field, PSObject object) {
        String displayString = null;

        if (address != null) {
            displayString = Html.encodeString(address.getField(field.getFieldID()));
        }

        if (displayString == null) {
            if (object != null) {
                displayString = getDisplayString(field, object);
            } else {
                displayString = field.getDefaultValue();
            }
        }

        // An absent value becomes an empty input rather than the text "null".
        if (displayString == null) {
            displayString = "";
        }

        doInputField(field, object, displayString, "f_" + field.getFieldID(), false, false);
    }

    /**
     * Builds a cassette selection list: for non-"psadmin" roles, the cassettes of each of the
     * user's merchants; for "psadmin", every cassette.
     */
    protected void doCassetteField(Field field, PSObject object) {
        Vector cassettes = new Vector();
        try {
            if (!handler.getRole().equals("psadmin")) {
                // Get the Merchants associated with the logged on User.
                Vector merchantNumbers = handler.getMerchantNumbers();
                Vector tempVector = new Vector();
                Vector cassetteNames = new Vector();

                // For each Merchant, Get the Cassettes Available for the Merchant
                Enumeration enumeration = merchantNumbers.elements();
                while (enumeration.hasMoreElements()) {
                    String merchantNumber = (String)enumeration.nextElement();
                    // Get the Cassettes Available for the Merchant
                    tempVector = handler.getMerchantCassettes(null, merchantNumber);

                    // Add the new Cassettes to the end of the vector.
                    Enumeration enum2 = tempVector.elements();
                    while (enum2.hasMoreElements()) {
                        PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings)enum2.nextElement();

                        // The same cassette may be configured for several merchants, so names
                        // already seen are skipped, leaving one option per cassette name.
                        if (!cassetteNames.contains(merchantCassette.getCassetteName()))
                        {
                            cassettes.addElement(merchantCassette);
                            cassetteNames.addElement(merchantCassette.getCassetteName());
                        }
                    }
                }
            } else {
                // This is a System Administrator. Get a list of all Cassettes.
                cassettes = handler.getCassettes(null);
            }
        } catch (Exception e) {
            // On any lookup failure the stack trace is traced only when tracing is on and the
            // method returns, so the field gets no row at all.
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));

            if(Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("MPFUI", "Exception occurred while getting list of cassettes: " + sw.toString());
            }
            return;    
        }
                    
        /*
         * Assemble a list of options based on the cassettes and
         * pass the options along.
         */
        Vector options = new Vector();
        Enumeration e = cassettes.elements();
        while (e.hasMoreElements()) {
            PSObject o = (PSObject)e.nextElement();
            // Each cassette option uses its name as both ID and label.
            String cassetteName = o.getPropertyValue("cassette").toString();

            options.addElement(new Option(cassetteName, cassetteName, 
                                          null, false, field));
        }
        sortOptions(options);

        // Options are sorted by cassette name before being rendered.
        doListField(field, object, options);

    }

    /**
     * Builds a merchant selection list, or a plain text input for "psadmin" when the merchant
     * count is over MAX_MERCHANTS.
     */
    protected void doMerchantField(Field field, PSObject object) {
        Vector merchants = new Vector();
        try {
            // Non-admin users only see the merchants whose numbers the handler returns for them,
            // fetched one by one.
            if (!handler.getRole().equals("psadmin")) {
                // Get the Merchants associated with the logged on User.
                Vector merchantNumbers = handler.getMerchantNumbers();

                // Add the new Merchants to the end of the vector.
                Enumeration enumeration = merchantNumbers.elements();
                while (enumeration.hasMoreElements()) {
                    PSMerchant merchant = handler.getMerchant((String)enumeration.nextElement());
                    merchants.addElement(merchant);
                }
            } else {
                // This is a System Administrator.

                // Check the number of Merchants in the System.
                // If there is a large number of Merchants, Display a text field.
                if (handler.getMerchantCount() > MAX_MERCHANTS) {
                    // For large merchant counts the admin types a merchant number; the value comes
                    // from the object's property or, without an object, the address.
                    String displayString = null;

                    // Display a text field - so the user types in the Merchant Number.
                    if (field != null && object != null) {
                        PSProperty prop = object.getProperty(field.getFieldID());
                        if (prop != null) {
                            displayString = (String)prop.getValue();
                        }
                    } else if (field != null && address != null) {
                        displayString = Html.encodeString(address.getField(field.getFieldID()));
                    }
                    // Returns straight after the text input so no option list is built.
                    doInputField(field, object, displayString, "f_" + field.getFieldID(), false, false);
                    return;
                }

                // Get a vector of all Merchants.
                merchants = handler.getMerchants(null);
            }        
        }
        catch (Exception e) {
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
        
            if(Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("MPFUI", "Exception occurred while getting list of merchants: " + sw.toString());
            }
            return;    
        }

        /*
         * Assemble a list of options based on the merchants and
         * pass the options along.
         */
        Vector options = new Vector();
        Enumeration e = merchants.elements();
        while (e.hasMoreElements()) {
            PSObject o = (PSObject)e.nextElement();
            // Option ID is the merchant number; the label is the merchant name, or the I_MERCH_MSG
            // text with the number when the name is missing or blank.
            String mNum = o.getPropertyValue("merchantNumber").toString();
            Object mNameObj = o.getPropertyValue("merchantName");
            String mName = null;

            if (mNameObj == null || mNameObj.toString().trim().equals("")) {
                Object[] mArgs = {mNum};
                mName = handler.getMessageString("I_MERCH_MSG", mArgs);
            } else {
                mName = mNameObj.toString();
            }

            // Labels are HTML-encoded here because merchant names are free text.
            options.addElement(new Option(mNum, Html.encodeString(mName), null, false, field));
        }
        sortOptions(options);

        doListField(field, object, options);

    }

    /**
     * Builds a list of merchant accounts: the accounts of each of the user's merchants, or all
     * accounts for "psadmin" unless there are too many merchants, in which case a text field is
     * shown.
     */
    protected void doAccountField(Field field, PSObject object) {
        Vector accounts = new Vector();
        try {
            if (!handler.getRole().equals("psadmin")) {
                // Get the Merchants associated with the logged on User.
                Vector merchantNumbers = handler.getMerchantNumbers();
                Vector tempVector = new Vector();

                // For each Merchant, Get the Merchant Accounts Available for the Merchant
                Enumeration enumeration = merchantNumbers.elements();
                while (enumeration.hasMoreElements()) {
                    String merchantNumber = (String)enumeration.nextElement();
                    // Get the Merchant Accounts Available for the Merchant
                    tempVector = handler.getAccounts(null, merchantNumber, null);

                    // Add the new Merchant Accounts to the end of the vector.
                    Enumeration enum2 = tempVector.elements();
                    while (enum2.hasMoreElements()) {
                        accounts.addElement(enum2.nextElement());
                    }
                }
            } else {
                // This is a System Administrator.

                // Check the number of Merchants in the System.
                // If there is a large number of Merchants, Display a text field.
                if (handler.getMerchantCount() > MAX_MERCHANTS) {
                    // Falls back to doTextField, so the account is typed rather than chosen.
                    doTextField(field, object);
                    return;
                }

                // Get a vector of all Merchant Accounts.
                accounts = handler.getAccounts(null, null, null);
            }        
        }
        catch (Exception e) {
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
        
            if(Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("MPFUI", "Exception occurred while getting list of accounts: " + sw.toString());
            }
            return;    
        }

        /*
         * Assemble a list of options based on the merchant accounts and
         * pass the options along.
         */
        Vector options = new Vector();
        // Elements are cast to UIMerchantAccount, so getAccounts must return that type.
        Enumeration e = accounts.elements();
        while (e.hasMoreElements()) {
            UIMerchantAccount account = (UIMerchantAccount)e.nextElement();
            String aNum = account.getMerchantAccountNumber();
            String mNum = account.getMerchantNumber();
            String aName = account.getMerchantAccountTitle();
            String cName = account.getCassetteName();
            String optionID = null;
            String optionName = null;            

            // A blank account title is replaced by I_ACCOUNT_MSG built from the merchant and
            // account numbers.
            if (aName == null || aName.trim().equals("")) {
                Object[] aArgs = {mNum, aNum};
                aName = handler.getMessageString("I_ACCOUNT_MSG", aArgs);
            }

            // The option ID joins cassette, merchant and account with backslashes; for cassette
            // "X", merchant "100" and account "7" it is X\100\7, and the label starts as "X - "
            // plus the account name.
            optionID = cName + "\\" + mNum + "\\" + aNum;
            optionName = cName + " - " + aName;

            // Tries to add the merchant name into the label, as "X - Shop - Acct"; if the merchant
            // lookup throws, the shorter cassette-and-account label is kept.
            try {
                PSMerchant merchant = handler.getMerchant(mNum);
                String mName = merchant.getMerchantTitle();
                if (mName == null || mName.trim().equals("")) {
                    Object[] mArgs = {mNum};
                    mName=handler.getMessageString("I_MERCH_MSG", mArgs);
                }
                optionName = cName + " - " + mName + " - " + aName;
            } catch (Exception ex) {
                ; // We'll just fall back to the name with cassette
            }

            // Encoded label, sorted with the rest below.
            options.addElement(new Option(optionID, Html.encodeString(optionName), null, false, field));
        }        
        sortOptions(options);

        doListField(field, object, options);

    }
    
    /**
     * Builds a currency list from the "currency" field on the "payment" PSPL's "currency" screen,
     * sorted by name, leaving out options whose names are numeric.
     */
    protected void doCurrencyField(Field field, PSObject object) {
        // Get the currency field.
        Pspl paymentPspl = handler.getPspl("payment");
        // These lookups are not null-checked, so the payment PSPL must define this screen and
        // field for the role.
        Screen currencyScreen = paymentPspl.getScreen("currency", handler.getRole());
        Field currencyField = currencyScreen.getField("currency", handler.getRole());

        // Get the currency options.
        Vector options = currencyField.getOptions(handler.getRole());
        sortOptions(options);

        // Create a list of 'pretty' currency settings. The list will not include
        // Currency Codes as Options.
        Vector presentableOptions = new Vector();
        Enumeration enumeration = options.elements();
        while (enumeration.hasMoreElements()) {

            Option option = (Option)enumeration.nextElement();
            String optionName = option.getName();

            // An option name that parses as a short, such as "123", is dropped; any name that
            // fails to parse, such as a currency's spelled-out name, is kept.
            try {
                // Is this a Currency Code - strip out currency codes.
                Short.parseShort(optionName);
            } catch (java.lang.NumberFormatException nfe) {
                // This is not a currency code. Placed it in the list.
                presentableOptions.addElement(option);
            }
        }
        doListField(field, object, presentableOptions);
    }


    /**
     * Renders a set of options as a drop-down or multi-select, a column of checkboxes or a column
     * of radio buttons, marking the selected ones.
     */
    protected void doListField(Field field, PSObject object, Vector options) {
        Vector fieldValues = new Vector();

        // Selected values come from the address, else from the object's property value, which may
        // already be a Vector or a single value turned into a one-element Vector.
        if (address != null) {
            fieldValues = address.getFields(field.getFieldID());
        } else if (object != null) {
            Object obj = object.getPropertyValue(field.getFieldID());

            if (obj instanceof Vector) {
                fieldValues = (Vector)obj;
            } else if (obj != null) {
                fieldValues = new Vector();
                fieldValues.addElement(obj.toString());
            }
        }

        // Type 11 always uses a selector, whatever isDisplayList says.
        boolean displayList = field.isDisplayList();

        StringBuffer selectHtml = new StringBuffer();
        if (displayList || field.getType() == 11) {
            selectHtml.append(Html.getStartSelector("f_"+field.getFieldID(),
                                                    field.getPreferredHeight(),
                                                    field.isMultipleValues()));

            // An optional single-choice selector starts with an empty option so the user can leave
            // it unset.
            if (!field.isRequired() && !field.isMultipleValues()) {
                selectHtml.append(Html.getOption("", "", false));
            }

            Enumeration e = options.elements();
            while (e.hasMoreElements()) {
                Option o = (Option)e.nextElement();
                // With neither address nor object the option's own default flag decides; otherwise
                // the option is selected if its ID is among the current values.
                boolean selected = 
                    (address == null && object == null) ? o.isDefault() :
                        fieldValues.contains(o.getOptionID());

                // A single stored value may hold a comma-separated list of option IDs.
                if (field.getType() == 11 &&
                    object != null && fieldValues.size() == 1) 
                {
                    // For example, a stored value of "100, 200" selects the options with IDs 100
                    // and 200, because each comma-separated token is trimmed before comparing.
                    selected = false;
                    StringTokenizer st =
                        new StringTokenizer((String)fieldValues.firstElement(),
                                            ",",
                                            false);
                    while (st.hasMoreTokens() && !selected) {
                        String str = st.nextToken().trim();
                        if (str.equals(o.getOptionID())) {
                            selected = true;
                        }
                    }
                }
                
                // Each option's HTML comment is written before it, inside the selector.
                selectHtml.append(o.getHtmlComment());
                selectHtml.append(Html.getOption(o.getOptionID(), o.getName(), selected));
            }
            selectHtml.append(Html.getEndSelector());
        } else {
            // Checkboxes and radio buttons share the "f_" name, so the form submits the checked
            // option IDs under one parameter.
            if (field.isMultipleValues()) {
                // list would be a list of check-boxes.
                int size = options.size();
                for (int i = 0; i < size; i++) {
                    Option o = (Option)options.elementAt(i);

                    boolean selected =
                        (address == null && object == null) ? o.isDefault() :
                            fieldValues.contains(o.getOptionID());

                    selectHtml.append(o.getHtmlComment());
                    selectHtml.append(
                        Html.getCheckBox(
                            "f_"+field.getFieldID(),
                            o.getOptionID(),
                            o.getName(), selected));

                    // A line break goes between entries but not after the last one.
                    if (i < size-1) {
                        selectHtml.append(Html.getLineBreak());
                    }
                }
            } else {
                // list would be a list of radio buttons.
                int size = options.size();
                // Radio buttons are used for single-value lists that are not shown as a selector.
                for (int i = 0; i < size; i++) {
                    Option o = (Option)options.elementAt(i);

                    boolean selected =
                        (address == null && object == null) ? o.isDefault() :
                            fieldValues.contains(o.getOptionID());

                    selectHtml.append(o.getHtmlComment());
                    selectHtml.append(
                        Html.getRadioButton(
                            "f_"+field.getFieldID(), 
                            o.getOptionID(),
                            o.getName(),
                            selected));

                    if (i < size-1) {
                        selectHtml.append(Html.getLineBreak());
                    }
                }                    
            }
        }

        // Passes the property, if any, so doField can apply its name, required flag and
        // description.
        PSProperty prop = 
            (object == null) ? null : 
                object.getProperty(field.getFieldID());
        
        doField(field.getName(), prop, field.isRequired(), selectHtml.toString(),
                getFieldHelpLink(field, field.getScreen().getPspl().getHelpFile()), 
                field.getShortHelp());
    }

    /**
     * Writes a checkbox whose submitted value is "1".
     */
    protected void doBooleanField(Field field, PSObject object) {
        PSProperty prop = 
            (object == null) ? null : 
                object.getProperty(field.getFieldID());
        
        boolean selected = false;
        
        // With an address the box is checked only if the field was submitted, since browsers send
        // a checkbox only when it is checked.
        if (address != null) {
            selected = (address.getField(field.getFieldID()) != null);
        }  else if (object != null && prop != null) {
            Object selectedObj = prop.getValue();
                
            // A stored value counts as checked when it is Boolean true or the string "1"; any
            // other value, including null, leaves it unchecked.
            selected =
                (selectedObj instanceof Boolean && (Boolean)selectedObj) ||
                (selectedObj instanceof String && ((String)selectedObj).equals("1"));
        }

        String input = Html.getCheckBox("f_"+field.getFieldID(), "1", "", selected);

        doField(field.getName(), prop, field.isRequired(), input,
                getFieldHelpLink(field, field.getScreen().getPspl().getHelpFile()), 
                field.getShortHelp());
    }

    /**
     * Writes a password input and, when verify is set, a second "vp_" input for re-entering it.
     */
    protected void doPasswordField(Field field, PSObject object) {
        String displayString = null;
        String vpDisplayString = null;

        // Both the password and its repeated value can come back from the address so a redisplayed
        // form keeps them.
        if (address != null) {
            displayString = Html.encodeString(address.getField(field.getFieldID()));
            vpDisplayString = Html.encodeString(address.getVerifyPassword(field.getFieldID()));
        }

        if (displayString == null) {
            if (object != null) {
                displayString = getDisplayString(field, object);
            } else {
                displayString = field.getDefaultValue();
            }
        }

        if (displayString == null) {
            displayString = "";
        }

        if (vpDisplayString == null) {
            vpDisplayString = "";
        }

        // The password input is filled the same way as a text field: address, then object display
        // string, then default, then empty.
        doInputField(field, object, displayString, "f_"+field.getFieldID(), true, false);

        // The verify input gets a null object so no property overrides its length, label or help.
        if (verify) {
            // Perform Password Verification.
            doInputField(field, null, vpDisplayString, "vp_"+field.getFieldID(), true, true);
        }
    }
    
    /**
     * Writes one text or password input row: the property's display length overrides the maximum
     * length, the width is derived and capped, and default short help is chosen for some field
     * types.
     */
    protected void doInputField(Field field, PSObject object, String value, String fieldID, boolean isPassword, boolean isVerifyPassword)
    {
        PSProperty prop = 
            (object == null) ? null : 
                object.getProperty(field.getFieldID());
        
        // Both sizes may be null, in which case the Html helper receives null for them.
        Integer preferredWidth = field.getPreferredWidth();
        Integer maximumLength = field.getMaximumLength();

        // A property's display length replaces the field's maximum length; the preferred width is
        // not changed by it.
        if (prop != null)
        {
            Integer length = prop.getDisplayLength();
            
            if (length != null)
            {
                maximumLength = length;
            }
        }

        // Without a preferred width the input is as wide as its maximum length, capped at 50; a
        // maximum length of 80 yields width 50 and length 80.
        if (preferredWidth == null) {
            preferredWidth = maximumLength;
        }
        if (preferredWidth != null && preferredWidth.intValue() > 50) {
            preferredWidth = new Integer(50);
        }
        
        String shortHelp = field.getShortHelp();
        // When the field has no short help, type 9 gets an IAMTEG example built from an amount of
        // 1234.56 and the number-format locale, and type 6 gets an IDATEG example formatting
        // today's date in the date-format locale.
        if (field.getType() == 9 && (shortHelp == null || shortHelp.equals("")))
        {
            CurrencyAmount curAmt = new CurrencyAmount(1234.56d, (short)-2, handler.getNumberFormatLocale());
            Object[] numArgs = {curAmt.toString()};
            shortHelp = handler.getMessageString("IAMTEG", numArgs);
        }
        else if (field.getType() == 6 && (shortHelp == null || shortHelp.equals("")))
        {
            DateFormat df = handler.getDateInstance(handler.getDateFormatLocale());
            Object[] dateArgs = {df.format(new java.util.Date())};
            shortHelp = handler.getMessageString("IDATEG", dateArgs);
        }

        String fieldName = field.getName();
        // The verify row takes its label and help from the "verifyPassword" field of the admin
        // PSPL's "verifyPassword" screen; if either is missing, the password field's own name and
        // help stay.
        if (isVerifyPassword) {
            // Short Help and the Field Name are not provided in the PSPL.
            Screen vpScreen = handler.getPspl("admin").getScreen("verifyPassword", handler.getRole());
            if (vpScreen != null) {
                Field vpField = vpScreen.getField("verifyPassword", handler.getRole());
                if (vpField != null) {
                    fieldName = vpField.getName();
                    shortHelp = vpField.getShortHelp();
                }
            }
        }

        String input;
        
        // isPassword picks a masked input; fieldID is the HTML name, "f_" or "vp_" plus the field
        // ID.
        if (isPassword) {
            input = (Html.getPasswordField(fieldID, preferredWidth, maximumLength, value));
        } else {
            input = (Html.getTextField(fieldID, preferredWidth, maximumLength, value));
        }

        Pspl pspl = field.getScreen().getPspl();
        doField(fieldName, prop, field.isRequired(), input,
                getFieldHelpLink(field, pspl.getHelpFile()), shortHelp);
    }

    /**
     * Writes one four-cell row: label, required marker, input HTML and short help, with any
     * non-null property values replacing the label, required flag and help.
     */
    protected void doField(String fieldName, PSProperty prop, boolean isRequired, String fieldValue, String fieldHelpLink, String shortHelp) {
        String actualFieldName = fieldName;
        boolean actualIsRequired = isRequired;
        String actualShortHelp = shortHelp;
        
        // A property's required flag replaces the passed value even when false, so a property can
        // make a required field optional.
        if (prop != null)
        {
            if (prop.getDisplayName() != null)
            {
                actualFieldName = prop.getDisplayName();
            }
            
            if (prop.getRequired() != null)
            {
                actualIsRequired = prop.getRequired().booleanValue();
            }
            
            if (prop.getDisplayDescription() != null)
            {
                actualShortHelp = prop.getDisplayDescription();
            }
        }
        
        // Cell widths are 30%, 16, 40% and 40%, giving the four columns that group rows span with
        // colSpan 4.
        html.append(Html.getStartTableRow());
        
        // Display the field name.
        html.append(Html.getTableHeader(null, 
                                        actualFieldName,
                                        null,    // align
                                        null,    // valign
                                        "30%",   // width
                                        1,   // colSpan
                                        "fieldname"));
        
        // Display 'Required' symbol.
        
        html.append(Html.getTableData(null, 
                                      actualIsRequired ? "<font color='red'>*</font>" : "", 
                                      "right", "top", 
                                      "16", 
                                      1));
        
        // Display the field.
        html.append(Html.getTableData(null, fieldValue, "left", "top", "40%", 1));

        // Display any Field Help Information.
        html.append(Html.getTableData(null, (actualShortHelp != null) ? actualShortHelp : "", "left", "top", "40%", 1));

        // fieldValue is inserted as HTML, so callers must encode any user text they pass in.
        html.append(Html.getEndTableRow());
    }

    /**
     * When any buttons exist, adds a row with an empty cell over the first two columns and the
     * buttons over the last two.
     */
    protected void doButtons(Vector buttons) {
        if (buttons.size() > 0) {
            ButtonWidget buttonWidget = new ButtonWidget(handler, buttons);

            html.append(Html.getStartTableRow());
            html.append(Html.getTableData(null, "", "left", "top", null, 2));
            html.append(Html.getTableData(null, buttonWidget.toHtml(), "left", "top", null, 2));
            html.append(Html.getEndTableRow());
        }
    }

    /**
     * Returns an empty string, so no help link is produced by this class; protected so a subclass
     * can supply one.
     */
    protected String getFieldHelpLink(Field field, String psplHelpURI) {
        return( "" );
    }    

    /**
     * Sorts options in place by display name with a Collator for the handler's collator locale;
     * null or fewer than two options need no work.
     */
    private void sortOptions(Vector options) {
        if (options == null || options.size() < 2) {
            return;
        }

        Collator collator = Collator.getInstance(handler.getCollatorLocale());
        sortOptions(options, collator, 0, options.size()-1);        
    }

    /**
     * Recursive quicksort over indexes lo..hi inclusive using the first element as pivot. For
     * names b, c, a: a moves to slot 0, c moves to slot 2, and the pivot b lands in slot 1,
     * leaving a, b, c with no recursion needed.
     */
    private void sortOptions(Vector options, Collator collator, int lo, int hi) {
        int origLo = lo;
        int origHi = hi;
        // Taking the pivot out of slot lo leaves a gap there; each swap below fills the current
        // gap and opens one on the other side.
        Option pivot = (Option)options.elementAt(lo);

        // The scans alternate: from the right, skip names greater than the pivot, then from the
        // left, skip names less than it; equal names stop both scans and are moved across.
        while (lo < hi) {
            while (lo < hi && 
                   collator.compare(((Option)options.elementAt(hi)).getName(),
                                    pivot.getName()) > 0) {
                hi--;
            }
            if (lo < hi) {
                options.setElementAt(options.elementAt(hi), lo);
                lo++;
            }

            while (lo < hi && 
                   collator.compare(((Option)options.elementAt(lo)).getName(),
                                    pivot.getName()) < 0) {
                lo++;
            }
            if (lo < hi) {
                options.setElementAt(options.elementAt(lo), hi);
                hi--;
            }
        }

        // When lo and hi meet, that slot is the gap, so the pivot goes there and every name left
        // of it compares no greater, every name right of it no less.
        options.setElementAt(pivot, hi);
        // Recurses only into sides with at least two elements, so a one-element side ends the
        // recursion.
        if (origLo < hi-1) {
            sortOptions(options, collator, origLo, hi-1);
        }
        if (origHi > hi+1) {
            sortOptions(options, collator, hi+1, origHi);
        }
    }
}
