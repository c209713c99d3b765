package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Screen class models the screen element of the XML PSPL file. 
 * It contains the static screen processing information such as the screen layout (FieldGroups), field information,
 * list output configuration (column and sort fields), key fields and actions.
 */
public class Screen implements PsplConstants {

    // Source
    // The Pspl file for which this screen is a part
    private Pspl pspl;

    // ScreenID
    // identifies this particular screen
    private String screenID;

    // Update ScreenID/Extends/Configures
    // Update identifies the screen ID which should be 'updated' based upon the input received for this screen
    // Extends and configures identify the framework screen which this screen is based upon
    private String updateID;
    /**
     * Set from extends or configures. If both attributes are present, the configures value is
     * kept.
     */
    private String frameworkScreenID;

    private boolean extendsFrameworkScreen;       // is this screen an extension of a framwork screen
    private boolean configuresFrameworkScreen;   // does this screen configure a framework screen
    
    private PsplText shortHelp;

    private PsplText emptyList;

    private PsplText header;
    private PsplText trailer;
    private PsplText name;

    // key, column and sort fields of this screen
    private Vector partialKeys;
    private Vector fullKeys;
    /**
     * A field that is both a partial and a full key is added here twice.
     */
    private Vector keys;   
    private Vector columnFields; 
    private Vector sortFields; 

    // Fields groups
    private Vector basicGroups;
    private Vector advancedGroups;

    /**
     * Keyed by field id. A later field with the same id replaces the earlier one here, but both
     * stay in their groups and key vectors.
     */
    private Hashtable fields;              // hashtable containing ID/Field combos

    private Hashtable actions;              // hashtable containing ID/Action combos
    /**
     * Holds actions whose type is 1. Together with actions, these are the two maps getAction and
     * getCassetteAction search.
     */
    private Hashtable cassetteActions;      // hashtable containing ID/Action combos for cassette actions

    /**
     * Null means no restriction: isViewableBy accepts every role.
     */
    private Vector roles;         // roles able to view this screen
    private boolean report;       // true if this is a report screen


    // Copyright
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind"
            + " (c) Copyright Northwind Ltd 1997, 2001."
            + "  All Rights Reserved.  "
            + " US Government Users Restricted Rights - "
            + "Use, duplication or  disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Ltd.";
    }

    /**
     * Constructor for an Screen Object
     */
    public Screen(Pspl pspl, Element xmlScreen) {
        // Order matters: the fields table must be filled from the field groups before
        // buildColumnFieldVector and buildSortFieldVector run, because both read only that table.
        this.pspl = pspl;
        basicGroups = new Vector();
        advancedGroups = new Vector();

        partialKeys = new Vector();
        fullKeys = new Vector();
        keys = new Vector();
        fields = new Hashtable();            // hashtable of fields for event processing and access to data
        actions = new Hashtable();            // hashtable of actions
        cassetteActions = new Hashtable();    // hashtable of cassette actions

        // Get the basic information about this screen
        screenID = xmlScreen.getAttribute(PSPL_ID);
        updateID = xmlScreen.getAttribute(PSPL_UPDATEID);

        String extString = xmlScreen.getAttribute(PSPL_EXTENDS);
        // getAttribute gives an empty string for a missing attribute, so emptiness, not null,
        // decides here.
        if (extString != null && !extString.equals("")) {
            extendsFrameworkScreen = true;
            frameworkScreenID = extString;
        }

        // This is read after extends, so both flags can end up true and frameworkScreenID then
        // holds the configures value.
        String cfgString = xmlScreen.getAttribute(PSPL_CONFIGURES);
        if (cfgString != null && !cfgString.equals("")) {
            configuresFrameworkScreen = true;
            frameworkScreenID = cfgString;
        }

        String reportString = xmlScreen.getAttribute(PSPL_REPORT);
        if (reportString != null && reportString.equals("1")) {
            report = true;
        } else {
            report = false;
        }

        String roleString = xmlScreen.getAttribute(PSPL_ROLES);
        // An absent or empty roles attribute leaves roles null, which makes the screen viewable by
        // all roles.
        if (roleString != null && !roleString.equals("")) {
            roles = new Vector();
            StringTokenizer st = new StringTokenizer(roleString, ",");
            while (st.hasMoreTokens()) {
                // Consecutive commas produce no token. A blank entry such as " " between commas
                // trims to an empty role, which must still pass the check below.
                String role = st.nextToken().trim();
                // The first unknown role aborts construction of the whole screen.
                if (!Pspl.ALL_ROLES.contains(role))
                    throw new PsplException("Invalid role '" + role + "' in " + getPspl().getFilename());
                roles.addElement(role);
            }
        }

        name = new PsplText(xmlScreen, PSPL_NAME);
        header = new PsplText(xmlScreen, PSPL_HEADER);
        trailer = new PsplText(xmlScreen, PSPL_TRAILER);
        shortHelp = new PsplText(xmlScreen, PSPL_SHORTHELP);
        emptyList = new PsplText(xmlScreen, PSPL_EMPTYLIST);

        Vector list = Pspl.getElements(xmlScreen, PSPL_FIELDGROUP);
        Enumeration groupElements = list.elements();
        while (groupElements.hasMoreElements()) {
            Element g = (Element) groupElements.nextElement();
            FieldGroup group = new FieldGroup(this, g);
        
            Enumeration e = group.getFields();
            while (e.hasMoreElements()) {
                Field field = (Field)e.nextElement();
                // Duplicate ids: the last field read wins in the table, while key vectors keep
                // every occurrence.
                fields.put(field.getFieldID(), field);
                if (field.isPartialKeyField()) {
                    partialKeys.addElement(field);
                    keys.addElement(field);
                }
                if (field.isFullKeyField()) {
                    fullKeys.addElement(field);
                    keys.addElement(field);
                }
            } 
                
            if (group.isAdvanced()) {
                advancedGroups.addElement(group);
            } else {
                basicGroups.addElement(group);
            }
        }

        // Must follow the group loop, since both vectors are built from the completed fields
        // table.
        columnFields = buildColumnFieldVector();
        sortFields = buildSortFieldVector();
                            
        list = Pspl.getElements(xmlScreen, PSPL_ACTION);
        Enumeration actionElements = list.elements();
        while (actionElements.hasMoreElements()) {
            Element a = (Element) actionElements.nextElement();
            Action action = new Action(a, this);
            // type 1 marks a cassette action
            if (action.getType() == 1) {
                // Duplicate action ids within either map keep the last one read.
                cassetteActions.put(action.getActionID(), action);
            } else {
                actions.put(action.getActionID(), action);
            }
        }

        list = Pspl.getElements(xmlScreen, PSPL_MESSAGE);
        Enumeration messageElements = list.elements();
        
        while (messageElements.hasMoreElements()) {
            Element m = (Element) messageElements.nextElement();
            Message msg = new Message(m, pspl);
            // Messages are registered on the owning Pspl, not kept by the screen.
            pspl.setMessage(msg);
        }
    }

    /**
     * Returns a String describing this object
     */
    public String toString() {
        return toString("");
    }

    /**
     * Returns a String describing this object
     */
    public String toString(String indent) {
        String s = "";

        s += indent +
             PSPL_SCREEN + "(" + screenID + ") " + (frameworkScreenID != null ? frameworkScreenID : "") + (extendsFrameworkScreen ? "=" : "*") + "\n";
        s += indent +  " " + PSPL_NAME + ": " + name + "\n";

        Enumeration e = basicGroups.elements();
        while (e.hasMoreElements()) {
            FieldGroup g = (FieldGroup) e.nextElement();
            s += g.toString(indent + "   ");
        }

        Enumeration e1 = advancedGroups.elements();
        while (e1.hasMoreElements()) {
            FieldGroup g = (FieldGroup) e1.nextElement();
            s += g.toString(indent + "   ");
        }
            
        return s;
    }

    /**
     * getPspl
     *
     * @return Pspl PSPL object for this screen
     *  
     * Returns the Pspl object for which this screen is a part of.
     */
    public Pspl getPspl() {
        return pspl;
    }
    
    /**
     * getScreenID
     *
     * @return String id of this screen
     *  
     * Returns the id of this screen.
     */
    public String getScreenID() {
        return screenID;
    }

    /**
     * getUpdateID
     *
     * @return String id of the screen which should be 'updated' based upon this screen's input
     *  
     * Returns the update id of this screen, or the screen id if no update id is set.
     */
    public String getUpdateID() {
        // A null or blank update id falls back to this screen's id.
        return (updateID == null || updateID.trim().equals("")) ? screenID : updateID;
    }

    /**
     * getFrameworkScreenID
     *
     * @return String id of the framework screen
     *  
     * Returns the id of the framework screen that this screen is derived from
     */
    public String getFrameworkScreenID() {
        return frameworkScreenID;
    }

    /**
     * isExtension
     *
     * @return boolean true if this screen is an extension of a framework screen, otherwise false
     *  
     * Returns true if this screen is an extension of a framework screen, otherwise false
     */
    public boolean isExtension() {
        return extendsFrameworkScreen;
    }

    /**
     * getFields
     *
     * @return Enumeration returns an enumeration of the pspl fields on this screen viewable by the role
     *  
     * Returns an Enumeration of the pspl fields on this screen which the given role can view. 
     */
    public Enumeration getFields(String role) {
        // Hashtable enumeration order is unspecified, so fields do not come back in document or
        // group order.
        Vector fieldsForRole = new Vector();
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            Field field = (Field)e.nextElement();
            if (field.isViewableBy(role)) fieldsForRole.addElement(field);
        }
        return fieldsForRole.elements();
    }

    /**
     * getHeader
     *
     * @return String of header in selected locale
     *  
     * Returns a String of the header.
     */
    public String getHeader() {
        return Pspl.lookupString(header, pspl.getLocale(), pspl.getComponent());
    }

    /**
     * getTrailer
     *
     * @return String of trailer in selected locale
     *  
     * Returns a String of the trailer.
     */
    public String getTrailer() {
        return Pspl.lookupString(trailer, pspl.getLocale(), pspl.getComponent());
    }

    /**
     * getShortHelp
     *
     * @return String of short help in selected locale
     *  
     * Returns a String of the short help.
     */
    public String getShortHelp() {
        return Pspl.lookupString(shortHelp, pspl.getLocale(), pspl.getComponent());
    }

    /**
     * getEmptyList
     *
     * @return String of empty list in selected locale
     *  
     * Returns a String of the empty list.
     */
    public String getEmptyList() {
        return Pspl.lookupString(emptyList, pspl.getLocale(), pspl.getComponent());
    }

    /**
     * getName
     *
     * @return String name of the screen in selected locale
     *  
     * Returns a String of the name of the screen
     */
    public String getName() {
        return Pspl.lookupString(name, pspl.getLocale(), pspl.getComponent());
    }

    /**
     * getPartialKeyFields
     *
     * @return Vector of partial key fields
     *  
     * Returns a Vector of partial key fields
     */
    public Vector getPartialKeyFields() {
        // Returns the stored Vector itself, so changes made by the caller alter this screen. The
        // same holds for the other Vector getters.
        return partialKeys;
    }

    /**
     * getFullKeyFields
     *
     * @return Vector of full key fields
     *  
     * Returns a Vector of full key fields
     */
    public Vector getFullKeyFields() {
        return fullKeys;
    }

    /**
     * getKeyFields
     *
     * @return Vector of partial and full key fields
     *  
     * Returns a Vector of partial and full key fields
     */
    public Vector getKeyFields() {
        return keys;
    }

    /**
     * getHtmlComment
     *
     * @return String of HTML comment
     *  
     * Returns a String of HTML comment which identifies this screen
     */
    public String getHtmlComment() {
        // For example, component "MM" and screen "list" give "<!-- PMTID SCREEN=MM.list -->" with
        // a newline on each side.
        return "\n<!-- PMTID SCREEN=" + getPspl().getComponent() + "." + getScreenID() + " -->\n";
    }

    /**
     * getColumnFields
     *
     * @return Vector containing Field objects for fields that are in columns
     *  
     * Returns a Vector containing Field objects for the fields that are in columns.  This is so the
     * data for these columns can be processed.
     */
    public Vector getColumnFields(String role) {
        // Filters the vector sorted at build time, so column order is kept in the result.
        Vector fieldsForRole = new Vector();
        Enumeration e = columnFields.elements();
        while (e.hasMoreElements()) {
            Field field = (Field)e.nextElement();
            if (field.isViewableBy(role)) fieldsForRole.addElement(field);
        }
        return fieldsForRole;
    }
    
    /**
     * buildColumnFieldVector
     *
     * @return Vector containing Field objects for fields that are in columns
     *  
     * Returns a Vector containing Field objects for the fields that are in columns, sorted by
     * column position.
     */
    private Vector buildColumnFieldVector() {
        Vector columnFields = new Vector();
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            Field field = (Field)e.nextElement();
            // Fields without a column position are left out of the column list.
            if (field.getColumnPosition() != null)
                columnFields.addElement(field);
        }
        // The sort only swaps strictly out-of-order pairs, so fields with equal positions keep
        // their input order. That order comes from the Hashtable and is unspecified.
        sort(columnFields, PSPL_COLUMNPOSITION);
        return columnFields;
    }
    
    /**
     * getSortFields
     *
     * @return Vector containing Field objects for fields that have a sort order
     *  
     * Returns a Vector containing Field objects for the fields that have a sort order and can be
     * viewed by the given role.
     */
    public Vector getSortFields(String role) {
        Vector fieldsForRole = new Vector();
        Enumeration e = sortFields.elements();
        while (e.hasMoreElements()) {
            Field field = (Field)e.nextElement();
            if (field.isViewableBy(role)) fieldsForRole.addElement(field);
        }
        return fieldsForRole;
    }
    
    /**
     * buildSortFieldVector
     *
     * @return Vector containing Field objects for fields that have a sort order
     *  
     * Returns a Vector containing Field objects for the fields that have a sort order, sorted by
     * that order.
     */
    private Vector buildSortFieldVector() {
        Vector sortFields = new Vector();
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            Field field = (Field)e.nextElement();
            if (field.getSortOrder() != null)
                sortFields.addElement(field);
        }
        sort(sortFields, PSPL_SORTORDER);
        return sortFields;
    }
    
    /**
     * isViewableBy
     *
     * @param role users current role
     * @return true if this screen can be viewed by this role otherwise false
     *  
     * Returns true if this screen can be viewed by the specified role
     */
    public boolean isViewableBy(String role) {
        if (roles!=null && !roles.contains(role)) {
            return false;
        }
        return true;
    }

    /**
     * sort
     *
     * @param fields Vector of Field objects to be sorted
     * @param sortType sort order to be used
     *  
     * Sorts the Vector of Field objects based upon the specified sort order
     */
    private void sort(Vector fields, String sortType) {
        // Bidirectional bubble sort in place. Each pass narrows [lo, hi] to the last swap
        // position. An empty or one-element vector leaves hi <= lo and returns at once.
        int hi = fields.size() - 1;
        int i = 0;
        int j = 0;
        
        int lo = 0;
        while (hi > lo) {
            j = lo;
            for (i = lo; i < hi; i++) {
                Field thisField = (Field) fields.elementAt(i);
                Field nextField = (Field) fields.elementAt(i+1);
                if (compare(thisField, nextField, sortType) > 0) {
                    Field temp = (Field) fields.elementAt(i);
                    fields.setElementAt(fields.elementAt(i+1), i);
                    fields.setElementAt(temp, i+1);
                    j = i;
                }
            }
            
            // Everything after the last forward swap is already in its final place. If nothing
            // swapped, hi becomes lo and the loop ends.
            hi = j;
            for (i = hi; i > lo; i--) {
                Field thisField = (Field) fields.elementAt(i);
                Field prevField = (Field) fields.elementAt(i-1);
                if (compare(thisField, prevField, sortType) < 0) {
                    Field temp = (Field) fields.elementAt(i);
                    fields.setElementAt(fields.elementAt(i-1), i);
                    fields.setElementAt(temp, i-1);
                    j = i;
                }
            }
            
            // Everything before the last backward swap is in its final place. If nothing swapped,
            // lo becomes hi, since j still holds hi from the forward pass.
            lo = j;
        }
    }
    
    /**
     * compare
     *
     * @param a first PSPL field object in comparison
     * @param b second PSPL field object in comparison
     * @param sortType field to be used in comparison
     * @return int result of the comparison
     *  
     *  Compares the column position or sort order of two fields.  Similar in function to String.compareTo
     */
    private int compare(Field a, Field b, String sortType) {
        int comparison = 0;
        
        // Reference comparison. Any sort type other than these two constants returns 0, so the
        // sort leaves the vector unchanged.
        if (sortType == PSPL_COLUMNPOSITION) {
            // Both fields are known to have non-null positions, because the build methods only
            // pass fields that have one.
            comparison = a.getColumnPosition().intValue() -
                         b.getColumnPosition().intValue();
        } else if (sortType == PSPL_SORTORDER) {
            comparison = a.getSortOrder().intValue() -
                         b.getSortOrder().intValue();
        }
        return comparison;                     
    }
    
    /**
     * getActions
     *
     * @return Enumeration returns an enumeration of action elements
     *  
     * Returns an Enumeration of all the action elements 
     */
    public Enumeration getActions(String role) {
        Vector actionsForRole = new Vector();
        Enumeration e = actions.elements();
        while (e.hasMoreElements()) {
            Action action = (Action)e.nextElement();
            if (action.isViewableBy(role)) actionsForRole.addElement(action);
        }
        return actionsForRole.elements();
    }

    /**
     * getCassetteActions
     *
     * @return Enumeration returns an enumeration of cassette action elements
     *  
     * Returns an Enumeration of all the cassette action elements 
     */
    public Enumeration getCassetteActions(String role) {
        Vector actionsForRole = new Vector();
        Enumeration e = cassetteActions.elements();
        while (e.hasMoreElements()) {
            Action action = (Action)e.nextElement();
            if (action.isViewableBy(role)) actionsForRole.addElement(action);
        }
        return actionsForRole.elements();
    }

    /**
     * getAction
     *
     * @return Action returns the action element
     *  
     * Returns an Action which matches the given id 
     */
    public Action getAction(String actionID, String role) {
        // Returns null both for an unknown id and for an action the role may not view. Callers
        // cannot tell the two cases apart.
        Action action = (Action)actions.get(actionID);
        if (action != null && action.isViewableBy(role)) return action;
        return null;
    }
    
    /**
     * getCassetteAction
     *
     * @return Action returns the cassette action element
     *  
     * Returns an Action which matches the given id 
     */
    public Action getCassetteAction(String actionID, String role) {
        Action action = (Action)cassetteActions.get(actionID);
        if (action != null && action.isViewableBy(role)) return action;
        return null;
    }
    
    /**
     * getField
     *
     * @return Field returns the field element with the given id 
     *  
     * Returns a Field which matches the given id 
     */
    public Field getField(String fieldID, String role) {
        Field field = (Field)fields.get(fieldID);
        if (field != null && field.isViewableBy(role)) return field;
        return null;
    }

    /**
     * getBasicGroups
     *
     * @return Vector basic field groups
     *  
     * Returns a vector of basic field groups 
     */
    public Vector getBasicGroups() {
        return basicGroups;
    }

    /**
     * getAdvancedGroups
     *
     * @return Vector advanced field groups
     *  
     * Returns a vector of advanced field groups 
     */
    public Vector getAdvancedGroups() {
        return advancedGroups;
    }

    /**
     * isReport
     *
     * @return boolean true if the screen is a report screen; false otherwise
     *  
     * Returns a boolean to indicate if this is a report screen 
     */
    public boolean isReport() {
        return report;
    }

    /**
     * Combine the cassette screen and framework screen into one single screen object.  The header,
     * trailer, empty list, name and short help of the cassette screen are used if present, otherwise
     * the framework equivalents.  Keys, field groups, actions and fields of both screens are combined.
     */
    private Screen(Screen cassScreen, Screen psScreen) {
        // The pspl comes from the cassette screen and the id from the framework screen. A role
        // must be able to view both screens to view the combined one. The framework screen's
        // update id wins over the cassette screen's, and either being a report makes it a report.
        pspl = cassScreen.pspl;
        screenID = psScreen.screenID;
        if (cassScreen.roles == null || psScreen.roles == null) {
            roles = (cassScreen.roles == null) ? psScreen.roles : cassScreen.roles;
        } else {
            roles = new Vector(cassScreen.roles);
            roles.retainAll(psScreen.roles);
        }
        updateID = (psScreen.updateID == null || psScreen.updateID.trim().equals("")) ? cassScreen.updateID : psScreen.updateID;
        report = cassScreen.report || psScreen.report;
                
        frameworkScreenID = null; // the combined screen is based on no framework screen
        extendsFrameworkScreen = false; // the combined screen is not an extension screen
        configuresFrameworkScreen = false; // the combined screen is not a configures screen
        
        // The getters return text already looked up in each screen's own Pspl locale. The combined
        // screen stores that resolved text, with an empty text id, as fixed at the time of
        // combining.
        header = cassScreen.getHeader() != null ? new PsplText(cassScreen.getHeader()) : new PsplText(psScreen.getHeader());
        trailer = cassScreen.getTrailer() != null ? new PsplText(cassScreen.getTrailer()) : new PsplText(psScreen.getTrailer());
        emptyList = cassScreen.getEmptyList() != null ? new PsplText(cassScreen.getEmptyList()) : new PsplText(psScreen.getEmptyList());
        name = cassScreen.getName() != null ? new PsplText(cassScreen.getName()) : new PsplText(psScreen.getName());
        shortHelp = cassScreen.getShortHelp() != null ? new PsplText(cassScreen.getShortHelp()) : new PsplText(psScreen.getShortHelp());

        // Combine the keys of the framework and cassette screens
        partialKeys = combineVectors(psScreen.partialKeys, cassScreen.partialKeys);
        fullKeys = combineVectors(psScreen.fullKeys, cassScreen.fullKeys);
        keys = combineVectors(psScreen.keys, cassScreen.keys);

        // Combine field groups, actions and fields
        basicGroups = combineVectors(psScreen.basicGroups, cassScreen.basicGroups);
        advancedGroups = combineVectors(psScreen.advancedGroups, cassScreen.advancedGroups);
        // Cassette entries replace framework entries with the same id, because the second table is
        // copied last.
        actions = combineHashtables(psScreen.actions, cassScreen.actions);
        cassetteActions = combineHashtables(psScreen.cassetteActions, cassScreen.cassetteActions);
        fields = combineHashtables(psScreen.fields, cassScreen.fields);
        // Rebuilt from the merged table so that cassette fields replacing framework fields are the
        // ones listed and sorted.
        columnFields = buildColumnFieldVector();
        sortFields = buildSortFieldVector();
    }

    /**
     * Combine two vectors into a single vector.
     */
    private static Vector combineVectors(Vector v1, Vector v2) {
        // Builds a new Vector and leaves both inputs unchanged. The elements themselves are
        // shared, not copied.
        Vector v = new Vector();
        Enumeration e = v1.elements();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        e = v2.elements();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        return v;
    }

    /**
     * Combine two hashtables into a single hashtable.
     */
    private static Hashtable combineHashtables(Hashtable h1, Hashtable h2) {
        // On a key present in both, the value from h2 is kept.
        Hashtable h = new Hashtable();
        Enumeration e = h1.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            h.put(key, h1.get(key));
        }
        e = h2.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            h.put(key, h2.get(key));
        }
        return h;
    }

    /**
     * If either screen is null, the other is returned as the same instance, not a copy. Only when
     * both are present is a new merged screen built.
     */
    public static Screen combine(Screen cassScreen, Screen psScreen) {
        if (cassScreen == null && psScreen == null)
            return null;
        if (cassScreen == null)
            return psScreen;
        if (psScreen == null)
            return cassScreen;
        return new Screen(cassScreen, psScreen);
    }
}
