/*
 * Models one field group read from a screen's XML. The constructor reads the group's id, its
 * advanced flag and three localizable texts. It then builds a Field for each field child in
 * document order, passing itself so each field can reach back to the group. Display texts are
 * resolved on every getter call through the owning screen's Pspl locale and component, so nothing
 * localized is cached here.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The fieldGroup element of a screen: a titled set of fields shown together, either in the basic
 * or, with type="advanced", in the advanced view.
 */
public class FieldGroup implements PsplConstants {

	private Screen screen;
	private String groupID;
	private boolean advanced;
	private PsplText name, header, trailer;
	private Vector fields = new Vector();

	public FieldGroup(Screen screen, Element xml) {
		this.screen = screen;
		groupID = xml.getAttribute(PSPL_ID);
		// Any type other than the advanced constant, including a missing attribute, leaves the
		// group in the basic view.
		advanced = PSPL_ADVANCED.equals(xml.getAttribute(PSPL_TYPE));
		name = new PsplText(xml, PSPL_NAME);
		header = new PsplText(xml, PSPL_HEADER);
		trailer = new PsplText(xml, PSPL_TRAILER);

		Enumeration e = Pspl.getElements(xml, PSPL_FIELD).elements();
		while (e.hasMoreElements()) {
			fields.addElement(new Field((Element) e.nextElement(), this));
		}
	}

	public Screen getScreen() { return screen; }
	public String getGroupID() { return groupID; }
	public boolean isAdvanced() { return advanced; }
	public String getName() { return lookup(name); }
	public String getHeader() { return lookup(header); }
	public String getTrailer() { return lookup(trailer); }

	/**
	 * Resolves the text against the locale and component that the screen's Pspl holds at call
	 * time.
	 */
	private String lookup(PsplText text) {
		Pspl pspl = screen.getPspl();
		return Pspl.lookupString(text, pspl.getLocale(), pspl.getComponent());
	}

	/** All fields, in document order. */
	public Enumeration getFields() {
		return fields.elements();
	}

	/** The fields the role may view, in document order. */
	public Enumeration getFields(String role) {
		// A fresh Vector is built on each call, so the role filter never changes the shared list.
		Vector v = new Vector();
		Enumeration e = fields.elements();
		while (e.hasMoreElements()) {
			Field field = (Field) e.nextElement();
			if (field.isViewableBy(role)) v.addElement(field);
		}
		return v.elements();
	}

	public String getHtmlComment() {
		// For component C, screen S and group G this yields "<!-- PMTID FIELDGROUP=C.S.G -->" with
		// a newline on each side.
		return "\n<!-- PMTID FIELDGROUP=" + screen.getPspl().getComponent() + "." + screen.getScreenID() + "."
			+ groupID + " -->\n";
	}

	public String toString(String indent) {
		String s = indent + PSPL_FIELDGROUP + "(" + groupID + ")" + (advanced ? " " + PSPL_ADVANCED : "") + "\n";
		Enumeration e = fields.elements();
		while (e.hasMoreElements()) {
			// Each nesting level adds three spaces to the indent passed down to the fields.
			s += ((Field) e.nextElement()).toString(indent + "   ");
		}
		return s;
	}
}
