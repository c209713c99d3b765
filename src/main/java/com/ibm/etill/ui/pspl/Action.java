/*
 * Holds one screen button read from the PSPL XML: its IDs, type, flags and role list, plus a
 * localized name that is looked up in the owning screen's PSPL on each call.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Vector;

/**
 * The action element of a screen: a button. type="cassette" marks a cassette action (type 1),
 * anything else is a framework action (type 0).
 */
public class Action implements PsplConstants {

	private Screen screen;
	private String actionID;
	private String updateID;
	private int type;
	private boolean safe, isDefault, sendNoData;
	private PsplText name;
	private Vector roles;

	public Action(Element xml, Screen screen) {
		this.screen = screen;
		actionID = xml.getAttribute(PSPL_ID);
		String u = xml.getAttribute(PSPL_UPDATEID);
		// A blank updateID becomes null, whereas Field falls back to its ID.
		updateID = (u == null || u.trim().equals("")) ? null : u;
		type = PSPL_CASSETTE.equals(xml.getAttribute(PSPL_TYPE)) ? 1 : 0;
		// Each flag is on only for the value "1".
		safe = "1".equals(xml.getAttribute(PSPL_SAFE));
		isDefault = "1".equals(xml.getAttribute(PSPL_DEFAULT));
		sendNoData = "1".equals(xml.getAttribute(PSPL_SENDNODATA));
		// A blank roles attribute gives null, which isViewableBy treats as allowing every role.
		roles = Field.parseRoles(xml.getAttribute(PSPL_ROLES), screen.getPspl());
		name = new PsplText(xml, PSPL_NAME);
	}

	public String getActionID() { return actionID; }
	public String getUpdateID() { return updateID; }
	public int getType() { return type; }
	public boolean isSafe() { return safe; }
	public boolean isDefault() { return isDefault; }
	public boolean isSendNoData() { return sendNoData; }

	public String getName() {
		Pspl pspl = screen.getPspl();
		return Pspl.lookupString(name, pspl.getLocale(), pspl.getComponent());
	}

	public boolean isViewableBy(String role) {
		return roles == null || roles.contains(role);
	}

	public String getHtmlComment() {
		// The marker joins component, screen ID and action ID so the button can be traced in the
		// page source.
		return "\n<!-- PMTID ACTION=" + screen.getPspl().getComponent() + "." + screen.getScreenID() + "."
			+ actionID + ".ACTION -->\n";
	}

	public String toString() {
		return PSPL_ACTION + "(" + actionID + ")" + (type == 1 ? " " + PSPL_CASSETTE : "");
	}
}
