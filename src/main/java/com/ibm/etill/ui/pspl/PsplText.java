/*
 * Holds one piece of PSPL screen text: literal text, a text id, or both, taken from an XML element
 * or given directly. getTextID turns a blank id into null, so callers can tell whether a lookup
 * key exists.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import java.util.Vector;

public class PsplText implements PsplConstants {

    private String textID;
    private String text;

    // Copyright
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind"
            + " (c) Copyright Northwind Ltd 1997, 2001."
            + "  All Rights Reserved.  "
            + " US Government Users Restricted Rights - "
            + "Use, duplication or  disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Ltd.";
    }

    public PsplText(Element element) {
        // The element's first child must be a Text node or absent. An empty element leaves text
        // null, while the textid attribute is still read.
        Text t = (Text)element.getFirstChild();
        if (t != null) {
            text = t.getData();
        }
        textID = element.getAttribute(PSPL_TEXTID);
    }
    
    public PsplText(String text) {
        this.text = text;
        textID = "";
    }
    
    public PsplText(Element element, String tagName) {
        text = Pspl.getElement(element, tagName);
        
        // Only the first matching child element supplies the text id. With no match, textID stays
        // null.
        Vector v = Pspl.getElements(element, tagName);
        if (v.size() != 0) {
            Element el = (Element)v.firstElement();
            textID = el.getAttribute(PSPL_TEXTID);
        }
    }

    public String toString() {
        return toString("");
    }
    
    public String toString(String indent) {
        String s = indent;
        // The id is printed whenever it is non-null, even if empty. The text appears only when
        // textID is null.
        if (textID!=null) {
            s += "textid = " + textID;
        } else {
            s += "textid(" + text + ")\n";
        }
        return s;
    }
    
    public String getTextID() {
        if (textID != null && textID.trim().equals("")) return null;
        return textID;
    }
    
    public String getText() {
        return text;
    }
}
