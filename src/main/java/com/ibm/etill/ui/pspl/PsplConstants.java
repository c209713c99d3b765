/*
 * Named string constants for the tag names, attribute names and attribute values of PSPL XML
 * files. Classes implement the interface to use the names unqualified: Screen reads its attributes
 * and child elements by them, and PsplText reads the text id attribute. Screen's private compare
 * tests its sort type with == against PSPL_COLUMNPOSITION and PSPL_SORTORDER. So those two must be
 * passed as the constants themselves, since an equal string built at run time matches neither and
 * compares as 0.
 */
package com.ibm.etill.ui.pspl;

public interface PsplConstants {

    // Common PSPL tag/attribute/values
    public static final String PSPL_PSPL = "PSPL";
    public static final String PSPL_SCREEN = "screen";
    public static final String PSPL_NAME = "name";
    public static final String PSPL_VENDOR = "vendor";

    public static final String PSPL_HEADER = "header";
    public static final String PSPL_TRAILER = "trailer";
    public static final String PSPL_SHORTHELP = "shortHelp";
    public static final String PSPL_MESSAGE = "message";

    public static final String PSPL_COMPONENT = "component";
    public static final String PSPL_LOCALE = "locale";
    public static final String PSPL_ENCODING = "encoding";
    public static final String PSPL_HELPFILE = "helpFile";
    public static final String PSPL_STYLESHEET = "styleSheet";
    public static final String PSPL_HTML = "html";

    /**
     * Screen builds a FieldGroup from each fieldGroup child and files it as advanced or basic. It
     * indexes every field of the group by field id, so a later field with the same id replaces an
     * earlier one.
     */
    public static final String PSPL_FIELDGROUP = "fieldGroup";
    public static final String PSPL_ACTION = "action";
    public static final String PSPL_SAFE = "safe";
    public static final String PSPL_SENDNODATA = "sendNoData";

    /**
     * PsplText reads this attribute as the text id, and getTextID reports a blank or
     * whitespace-only value as null.
     */
    public static final String PSPL_TEXTID = "textid";
    public static final String PSPL_ID = "id";
    /**
     * An empty or blank updateID makes Screen.getUpdateID fall back to the screen's own id.
     */
    public static final String PSPL_UPDATEID = "updateID";
    public static final String PSPL_FIELDREF = "fieldRef";

    public static final String PSPL_TYPE = "type";
    public static final String PSPL_EXTENDS = "extends";
    /**
     * Screen reads extends before configures, and both write the same framework screen id. When
     * both are set, the configures value is kept.
     */
    public static final String PSPL_CONFIGURES = "configures";

    public static final String PSPL_FIELD = "field";
    public static final String PSPL_ADVANCED = "advanced";
    public static final String PSPL_BASIC = "basic";
    public static final String PSPL_PREFERREDHEIGHT = "preferredHeight";
    public static final String PSPL_PREFERREDWIDTH = "preferredWidth";
    public static final String PSPL_COLUMNWIDTH = "columnWidth";
    public static final String PSPL_EMPTYLIST = "emptyList";
    public static final String PSPL_MAXIMUMLENGTH = "maximumLength";
    public static final String PSPL_FIELDPOSITION = "fieldPosition";
    public static final String PSPL_DEFAULTVALUE = "defaultValue";
    public static final String PSPL_OPTION = "option";

    public static final String PSPL_TEXT = "text";
    public static final String PSPL_INTEGER = "integer";
    public static final String PSPL_DATE = "date";
    public static final String PSPL_DATETIME = "dateTime";
    public static final String PSPL_PASSWORD = "password";
    public static final String PSPL_SELECTION = "selection";
    public static final String PSPL_SORTEDSELECTION = "sortedSelection";
    public static final String PSPL_CUSTOMSELECTION = "customSelection";
    public static final String PSPL_MULTIPLEVALUES = "multipleValues";
    public static final String PSPL_DISPLAYLIST = "displayList";
    public static final String PSPL_BOOLEAN = "boolean";
    public static final String PSPL_CURRENCY = "currency";
    public static final String PSPL_MERCHANT = "merchant";
    public static final String PSPL_CASSETTE = "cassette";
    public static final String PSPL_AMOUNT = "amount";
    public static final String PSPL_STATUS = "status";
    public static final String PSPL_ACCOUNT = "account";

    public static final String PSPL_MESSAGEID = "messageID";
    public static final String PSPL_REQUIRED = "required";
    /**
     * Screen gathers the fields that have a column position and orders them by that integer,
     * lowest first; e.g. positions 3, 1, 2 come out as 1, 2, 3.
     */
    public static final String PSPL_COLUMNPOSITION = "columnPosition";
    public static final String PSPL_COLPOSITION = "colPosition";
    /**
     * Fields with a sort order are gathered and ordered the same way as column positions, with the
     * lowest sort order first.
     */
    public static final String PSPL_SORTORDER = "sortOrder";
    public static final String PSPL_SORTDIRECTION = "sortDirection";
    public static final String PSPL_ASCENDING = "ascending";
    public static final String PSPL_DESCENDING = "descending";

    public static final String PSPL_LINKFIELD = "linkField";
    public static final String PSPL_KEYFIELD = "keyField";

    public static final String PSPL_WARNING = "warning";
    public static final String PSPL_ERROR = "error";
    public static final String PSPL_INFO = "info";
    public static final String PSPL_FRAMEWORK = "framework";
    public static final String PSPL_DEFAULT = "default";

    public static final String PSPL_URL = "URL";
    public static final String PSPL_BRANDURL = "brandURL";

    public static final String PSPL_DISPLAYTYPE = "displayType";
    public static final String PSPL_READWRITE = "readWrite";
    public static final String PSPL_READONLY = "readOnly";
    public static final String PSPL_CREATEONLY = "createOnly";
    public static final String PSPL_HIDDEN = "hidden";
    public static final String PSPL_PARTIAL = "partial";
    public static final String PSPL_FULL = "full";

    public static final String PSPL_ATTRIBUTE = "attribute";
    /**
     * The value is a comma-separated list. Screen trims each token and throws PsplException for
     * any token not in Pspl.ALL_ROLES. With no roles attribute, every role may view the screen.
     */
    public static final String PSPL_ROLES = "roles";
    public static final String PSPL_PSADMIN = "psadmin";
    public static final String PSPL_MADMIN = "madmin";
    public static final String PSPL_SUPERVISOR = "supervisor";
    public static final String PSPL_CLERK = "clerk";
    public static final String PSPL_GHOST = "ghost";

    /**
     * Screen treats a report attribute as set only when its value is exactly "1". Any other value,
     * e.g. "true", means the screen is not a report.
     */
    public static final String PSPL_REPORT = "report";

    public static final String PSPL_SENDEMPTYVALUE = "sendEmptyValue";

    public static final String PSPL_COLUMNJUST = "columnJustification";
    public static final String PSPL_LEFT = "left";
    public static final String PSPL_RIGHT = "right";
    public static final String PSPL_CENTER = "center";

    public static final String PSPL_UNTRIMMEDTEXT = "untrimmedText";

    public static final String PSPL_CUSTOMUI = "PMCustomUI";
}
