/*
 * Parses one field element of a PSPL screen into type and display codes, flags, layout numbers,
 * roles and options, and keeps the options both in document order and by ID. The codes are
 * positions in TYPES and DISPLAY_TYPES, so the numeric checks in Handler depend on the order of
 * those arrays. Names and help text are looked up through the owning screen's PSPL on each call,
 * and bad roles or numbers raise PsplException while the field is built.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The field element of a field group. The id names the object property shown and the form input
 * (f_ plus the id); updateID names the parameter sent to the payment server. Flag attributes are
 * on only with the value "1".
 */
public class Field implements PsplConstants {

	/** Type names, indexed by the type code that getType returns. */
	private static final String[] TYPES = {
		PSPL_TEXT, PSPL_PASSWORD, PSPL_SELECTION, PSPL_SORTEDSELECTION, PSPL_BOOLEAN, PSPL_INTEGER,
		PSPL_DATE, PSPL_DATETIME, PSPL_MESSAGEID, PSPL_AMOUNT, PSPL_CURRENCY, PSPL_MERCHANT,
		PSPL_CASSETTE, PSPL_STATUS, PSPL_ACCOUNT, PSPL_CUSTOMSELECTION, PSPL_URL, PSPL_UNTRIMMEDTEXT };

	/** Display type names, indexed by the code that getDisplayType returns. */
	private static final String[] DISPLAY_TYPES = { PSPL_READWRITE, PSPL_CREATEONLY, PSPL_READONLY, PSPL_HIDDEN };

	private FieldGroup group;
	private String fieldID, updateID, fieldRef, icon, defaultValue;
	private String columnWidth, columnJustification;
	private int type, displayType, sortDirection;
	private boolean required, partialKey, fullKey, linkField, multipleValues, displayList, sendEmptyValue;
	private Integer columnPosition, sortOrder, preferredWidth, preferredHeight, maximumLength;
	private PsplText name, shortHelp;
	private Vector roles;
	private Vector options = new Vector();
	private Hashtable optionsTable = new Hashtable();

	public Field(Element xml, FieldGroup group) {
		this.group = group;
		fieldID = xml.getAttribute(PSPL_ID);
		String u = xml.getAttribute(PSPL_UPDATEID);
		// A blank updateID falls back to the field ID.
		updateID = u.trim().equals("") ? fieldID : u;
		// An unknown or missing type or display type name maps to code 0, which is text and
		// read-write.
		type = indexOf(TYPES, xml.getAttribute(PSPL_TYPE));
		displayType = indexOf(DISPLAY_TYPES, xml.getAttribute(PSPL_DISPLAYTYPE));
		String key = xml.getAttribute(PSPL_KEYFIELD);
		// Any other key value leaves both key flags false.
		partialKey = PSPL_PARTIAL.equals(key);
		fullKey = PSPL_FULL.equals(key);
		required = isSet(xml, PSPL_REQUIRED);
		linkField = isSet(xml, PSPL_LINKFIELD);
		multipleValues = isSet(xml, PSPL_MULTIPLEVALUES);
		displayList = isSet(xml, PSPL_DISPLAYLIST);
		sendEmptyValue = isSet(xml, PSPL_SENDEMPTYVALUE);
		fieldRef = xml.getAttribute(PSPL_FIELDREF);
		icon = blankToNull(xml.getAttribute("icon"));
		defaultValue = blankToNull(xml.getAttribute(PSPL_DEFAULTVALUE));
		columnWidth = blankToNull(xml.getAttribute(PSPL_COLUMNWIDTH));
		columnJustification = blankToNull(xml.getAttribute(PSPL_COLUMNJUST));
		columnPosition = getInteger(xml, PSPL_COLUMNPOSITION);
		// The second position attribute is read only when the first is absent or blank.
		if (columnPosition == null) columnPosition = getInteger(xml, PSPL_COLPOSITION);
		sortOrder = getInteger(xml, PSPL_SORTORDER);
		// Any sort direction other than descending gives 0.
		sortDirection = PSPL_DESCENDING.equals(xml.getAttribute(PSPL_SORTDIRECTION)) ? 1 : 0;
		preferredWidth = getInteger(xml, PSPL_PREFERREDWIDTH);
		preferredHeight = getInteger(xml, PSPL_PREFERREDHEIGHT);
		maximumLength = getInteger(xml, PSPL_MAXIMUMLENGTH);
		// This calls getScreen, so the group must already be linked to its screen when a field is
		// built.
		roles = parseRoles(xml.getAttribute(PSPL_ROLES), getScreen().getPspl());
		name = new PsplText(xml, PSPL_NAME);
		shortHelp = new PsplText(xml, PSPL_SHORTHELP);

		Enumeration e = Pspl.getElements(xml, PSPL_OPTION).elements();
		while (e.hasMoreElements()) {
			Option option = new Option((Element) e.nextElement(), this);
			options.addElement(option);
			// If two options share an ID, both stay in the list and the table keeps the later one.
			optionsTable.put(option.getOptionID(), option);
		}
	}

	/** Parses a comma-separated roles attribute; null (every role) when it is blank. */
	static Vector parseRoles(String roleString, Pspl pspl) {
		// Tokens are trimmed and each must be in Pspl.ALL_ROLES, or construction fails. An
		// attribute of only commas, such as ",", yields an empty list, so isViewableBy is then
		// false for every role.
		if (roleString == null || roleString.equals("")) return null;
		Vector roles = new Vector();
		StringTokenizer st = new StringTokenizer(roleString, ",");
		while (st.hasMoreTokens()) {
			String role = st.nextToken().trim();
			if (!Pspl.ALL_ROLES.contains(role))
				throw new PsplException("Invalid role '" + role + "' in " + pspl.getFilename());
			roles.addElement(role);
		}
		return roles;
	}

	private static int indexOf(String[] names, String value) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(value)) return i;
		}
		// A name that is not found returns 0, the first entry, rather than raising an error.
		return 0;
	}

	private static boolean isSet(Element xml, String attribute) {
		return "1".equals(xml.getAttribute(attribute));
	}

	private static String blankToNull(String s) {
		return (s == null || s.trim().equals("")) ? null : s;
	}

	private Integer getInteger(Element xml, String attribute) {
		String s = xml.getAttribute(attribute);
		// Blank gives null; a value such as "12px" throws PsplException naming the attribute, the
		// field and the file.
		if (s == null || s.trim().equals("")) return null;
		try {
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException nfe) {
			throw new PsplException("Invalid " + attribute + " '" + s + "' for field '" + fieldID + "' in "
				+ getScreen().getPspl().getFilename());
		}
	}

	public Screen getScreen() { return group.getScreen(); }
	public FieldGroup getFieldGroup() { return group; }
	public String getFieldID() { return fieldID; }
	public String getUpdateID() { return updateID; }
	public int getType() { return type; }
	public int getDisplayType() { return displayType; }
	public boolean isRequired() { return required; }
	public boolean isPartialKeyField() { return partialKey; }
	public boolean isFullKeyField() { return fullKey; }
	public boolean isLinkField() { return linkField; }
	public boolean isMultipleValues() { return multipleValues; }
	public boolean isDisplayList() { return displayList; }
	public boolean isSendEmptyValue() { return sendEmptyValue; }
	public String getFieldRef() { return fieldRef; }
	public String getIcon() { return icon; }
	public String getDefaultValue() { return defaultValue; }
	public String getColumnWidth() { return columnWidth; }
	public String getColumnJustification() { return columnJustification; }
	public Integer getColumnPosition() { return columnPosition; }
	public Integer getSortOrder() { return sortOrder; }
	public int getSortDirection() { return sortDirection; }
	public Integer getPreferredWidth() { return preferredWidth; }
	public Integer getPreferredHeight() { return preferredHeight; }
	public Integer getMaximumLength() { return maximumLength; }

	public String getName() { return lookup(name); }
	public String getShortHelp() { return lookup(shortHelp); }

	/**
	 * Resolved at call time in the PSPL's current locale and component.
	 */
	private String lookup(PsplText text) {
		Pspl pspl = getScreen().getPspl();
		return Pspl.lookupString(text, pspl.getLocale(), pspl.getComponent());
	}

	public boolean isViewableBy(String role) {
		return roles == null || roles.contains(role);
	}

	/** The options the role may view, in document order, in a new Vector. */
	public Vector getOptions(String role) {
		Vector v = new Vector();
		Enumeration e = options.elements();
		while (e.hasMoreElements()) {
			Option option = (Option) e.nextElement();
			if (option.isViewableBy(role)) v.addElement(option);
		}
		return v;
	}

	public Option getOption(String optionID, String role) {
		Option option = (Option) optionsTable.get(optionID);
		// An option that the role may not view is reported as null, the same as an unknown ID.
		return (option != null && option.isViewableBy(role)) ? option : null;
	}

	/**
	 * Returns the field's own table, holding every option regardless of role.
	 */
	public Hashtable getOptionsTable() {
		return optionsTable;
	}

	public String getHtmlComment() {
		return "\n<!-- PMTID FIELD=" + getScreen().getPspl().getComponent() + "." + getScreen().getScreenID() + "."
			+ group.getGroupID() + "." + fieldID + ".FIELD -->\n";
	}

	public String toString(String indent) {
		// type is always a valid index into TYPES because indexOf falls back to 0.
		String s = indent + PSPL_FIELD + "(" + fieldID + ") " + TYPES[type] + "\n";
		Enumeration e = options.elements();
		while (e.hasMoreElements()) {
			s += ((Option) e.nextElement()).toString(indent + "   ");
		}
		return s;
	}
}
