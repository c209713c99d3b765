/*
 * Holds one message read from an XML element: its id, its text, and a severity code taken from the
 * type attribute. The owning Pspl supplies the locale and component when getMessage resolves the
 * text.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

public class Message implements PsplConstants
{
	private static String Copyright() { 
         return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp.  All Rights Reserved.";
    }

	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFO = 2;

	private String messageID;
	private PsplText message; 
	private Pspl pspl; 

	private int type;

	public Message(Element xml, Pspl pspl)
	{
		this.pspl = pspl;

		messageID = xml.getAttribute("id");
		message = new PsplText(xml);

		// A missing or empty type, or any value other than "warning" or "info" after trimming,
		// becomes ERROR; for example " info " gives INFO (2) and "fatal" gives ERROR (0).
		String t = xml.getAttribute("type");
		if ((t == null) || (t.equals(""))) {
			type = ERROR;
		} else {
			if (t.trim().equals("warning")) {
				type = WARNING;
			} else if (t.trim().equals("info")) {
				type = INFO;
			} else {
				type = ERROR;
			}
		}
	}


	public String toString()
	{
		return toString("");
	}


	public String toString(String indent)
	{
		// The type is printed as its numeric code, not as a word.
		return indent + "message" + "(" + messageID + ") = [" + type + "] '" + message + "'";
	}


	public Pspl getPspl() { return pspl; }
	public String getMessage() { return Pspl.lookupUnencodedString(message, pspl.getLocale(), pspl.getComponent()); }
	public String getMessageID() { return messageID; }
	public int getType() { return type; }
}
