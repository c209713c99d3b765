/*
 * Represents one selectable option of a Field, built either from an XML option element or directly
 * at runtime. The constructor used sets optionType, which decides whether getHtmlComment produces
 * an identifying comment. Roles parsed from XML restrict isViewableBy, and names are resolved
 * through the Pspl of the field's screen.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.StringTokenizer;
import java.util.Vector;

public class Option implements PsplConstants
{
	private static String Copyright() { 
         return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp.  All Rights Reserved.";
    }

	private Pspl pspl; 
	private Field field;

	// attributes
	private boolean isDefaultValue; 

	private String optionID;
	private String attribute;
	private PsplText name;
	private Vector roles;

	private int optionType;
	/**
	 * These are the values of optionType; only PSPL_ORIGINATED options get an HTML identification
	 * comment.
	 */
	private int PSPL_ORIGINATED = 0;
	private int DYNAMIC_OPTION = 1;

	public Option(String optionID, String name, String attribute, boolean isDefaultValue, Field field)
	{
		optionType = DYNAMIC_OPTION;
		this.optionID = optionID;
		this.name = new PsplText(name);
		this.attribute = attribute;
		this.isDefaultValue = isDefaultValue;
		this.field = field;
		// Roles stay null here, so an option built this way is viewable by every role.
		pspl = field.getScreen().getPspl();
	}

	public Option(Element xml, Field field)
	{
		optionType = PSPL_ORIGINATED;

		this.field = field;
		pspl = field.getScreen().getPspl();

		optionID = xml.getAttribute("id");
		attribute = xml.getAttribute("attribute");
		String def = xml.getAttribute("default");
		// Only the exact string "1" marks the default; "true" or " 1" do not.
		if ((def != null) && (def.equals("1"))) {
			isDefaultValue = true;
		} else {
			isDefaultValue = false;
		}

		String roleString = xml.getAttribute("roles");
		// Roles stay null when the attribute is empty, meaning no restriction. Each trimmed
		// comma-separated token must be in Pspl.ALL_ROLES, or a PsplException is thrown.
		if ((roleString != null) && !(roleString.equals(""))) {
			
			roles = new Vector();
			StringTokenizer st = new StringTokenizer(roleString, ",");
			while (st.hasMoreTokens()) {
				String role = st.nextToken().trim();
				if (Pspl.ALL_ROLES.contains(role)) {
					roles.addElement(role);
				} else {
					throw new PsplException("Invalid role '" + role + "'");
				}
			}
		}

		name = new PsplText(xml);
	}


	public String toString()
	{
		return toString("");
	}


	public String toString(String indent)
	{
		return indent + "option" + "(" + optionID + ") " + ((isDefaultValue) ? "^ " : "  ") + name + "\n";
	}


	public String getOptionID() { return optionID; }
	public Pspl getPspl() { return pspl; }
	public String getName() { return Pspl.lookupString(name, pspl.getLocale(), pspl.getComponent()); }
	public String getAttribute() { return attribute; }
	public boolean isDefault() { return isDefaultValue; }

	/**
	 * @return boolean - a boolean value to indicate whether the given role can view this item or not
	 */
	public boolean isViewableBy(String role)
	{
		// A null role list allows every role; otherwise the role must be listed.
		if ((roles != null) && !(roles.contains(role))) {
			return false;
		}

		return true;
	}


	/**
	 * @return String - the html comment used to identify this item 
	 */
	public String getHtmlComment()
	{
		String cmt = "";
		if (optionType == PSPL_ORIGINATED) {
			// The identifier joins the component, screen, group, field and option IDs with dots,
			// for example "C.S.G.F.O.OPTION".
			cmt = "\n<!-- PMTID OPTION=" + (field.getScreen().getPspl().getComponent()) + "." + 
				(field.getScreen().getScreenID()) + "." +
				(field.getFieldGroup().getGroupID()) + "." +
				(field.getFieldID()) + "." +
				optionID + ".OPTION -->\n";
		}

		return cmt;
	}

}
