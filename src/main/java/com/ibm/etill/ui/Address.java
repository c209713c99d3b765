package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A class for holding the addressing information for a UI page.
 */
public class Address implements UIConstants { 
	
	private static String Copyright() 
    { return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; }

	/** Delimiter used in select key strings */
	private static final String DELIM = "\\";
	
	/** Identifier prefix for a sort field  */
	public static final String SORT_PREFIX = "s_";
	/** Identifier prefix for a button  */
	public static final String BUTTON_PREFIX = "b_";
	/** Identifier prefix for a safe button  */
	public static final String SAFEBUTTON_PREFIX = "sb_";
	/** Identifier for the deault button  */
	public static final String DEFAULTBUTTON = "_defaultButton";
	/** Identifier prefix for a field  */
	public static final String FIELD_PREFIX = "f_";
	/** Identifier prefix for a verify password field  */
	public static final String VERIFYPASSWORD_PREFIX = "vp_";
	/** Identifier prefix for a select  */
	public static final String SELECT_PREFIX = "cb_";
	/** Identifier for a confirm field  */
	public static final String CONFIRM_TEXT = "_confirm_";
	public static final String ASCENDING = "A";
	public static final String DESCENDING = "D";
	public static final String urlFieldNameToEncode="listenerURL";
	
	private String handlerName;
	private String button;
	private String defaultButton;
	private String safeButton;
	private String sortField;
	private Hashtable parms;
	private Hashtable fields;
	private Hashtable verifyPasswords;
	private Hashtable selects;
	private boolean confirm = false;
	private boolean requestConfirmation = false;
	
	/**
	 * Constructs a new addressing object using the information in
	 * the servlet request.
	 */
	public Address(HttpServletRequest request) {
		// Request values are re-decoded as UTF8.
		this(request, "UTF8");
	}
	
	/**
	 * Constructs a new addressing object using the information
	 * in the servlet request.  The 'encoding' paramater is used
	 * to convert ascii input to utf-8.
	 */
	// Note - Servlet runners read request data as 8859_1, which
	// is single-byte.  The UI pages pass the data as UTF8 which is
	// multi-byte.  UTF8 encoding gets passed in to this constructor
	// and used to decode the request fields.
	public Address(HttpServletRequest request, String encoding) {
		// Path info "/Accounts" gives the handler name "Accounts". A request with no path info
		// gets "".
		handlerName = request.getPathInfo();
		if (handlerName == null) 
			handlerName = "";
		if (handlerName.startsWith("/")) 
			handlerName = handlerName.substring(1);

		parms = new Hashtable();
		fields = new Hashtable();
		verifyPasswords = new Hashtable();
		selects = new Hashtable();

		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String[] parmvalues = request.getParameterValues(key);
			String[] values = new String[parmvalues.length];
			// Each value's ISO8859_1 bytes are reinterpreted in the given encoding. For example,
			// the two characters read from the UTF-8 bytes C3 A9 become one character.
			try {
				// Convert from single-byte to multi-byte
				for (int i=0; i<parmvalues.length; i++) { 
					// Get the bytes of a String in single-byte format
					byte valbytes[]=parmvalues[i].getBytes("ISO8859_1");
					// Construct a String using those bytes in the specified encoding
					// (e.g. UTF8)
					values[i] = new String(valbytes, encoding);
				} 
			} catch(java.io.UnsupportedEncodingException uee) {
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("MPFUI", "Address.Address - " + uee.toString());
			}
			// A b_logon key never sets the button.
			if (key.startsWith(BUTTON_PREFIX)) {
				// Don't handle logon button as a regular button
				String buttonName = key.substring(BUTTON_PREFIX.length());
				if (!buttonName.equals("logon"))
					button = buttonName;				
			} else if (key.startsWith(SAFEBUTTON_PREFIX)) {
				// Don't handle logon button as a regular button
				if (button == null) {
					// A safe button is recorded only if no regular button was seen earlier in the
					// parameter enumeration. A b_ key seen later does not clear it.
					String buttonName = key.substring(SAFEBUTTON_PREFIX.length());
					if (!buttonName.equals("logon")) {
						safeButton = buttonName;
					} 
				}
			} else if (key.startsWith(SORT_PREFIX)) {
				sortField = key.substring(SORT_PREFIX.length());
			} else if (key.equals(CONFIRM_TEXT)) {
				confirm = true;
			} else if (key.equals(DEFAULTBUTTON)) {
				// Only the first value of _defaultButton is kept.
				defaultButton = values[0];
			} else if (key.startsWith(FIELD_PREFIX)) {
				// Fields may have more than one value
				Vector v = new Vector();
				for (int i=0; i<values.length; i++) {
					v.addElement(values[i]);
				}
				// Field and plain parameter names lose their prefix. All their values are kept in
				// request order.
				fields.put(key.substring(FIELD_PREFIX.length()),v);
			} else if (key.startsWith(VERIFYPASSWORD_PREFIX)) {
				verifyPasswords.put(key.substring(VERIFYPASSWORD_PREFIX.length()), values[0]);
			} else if (key.startsWith(SELECT_PREFIX)) {
				addSelect(key.substring(SELECT_PREFIX.length()));
			} else  {
				Vector v = new Vector();
				for (int i=0; i<values.length; i++) {
					v.addElement(values[i]);
				}
				parms.put(key,v);
			}
		}
	}

	/**
	 * Clones the object
	 */
	public Address(Address other) {
		this(other, false);
	}

	/**
	 * Confirmation, the default button and the verify passwords are not copied. The button and
	 * sort field are cleared, and fields are kept only when copyFields is true.
	 */
	public Address(Address other, boolean copyFields) {
		handlerName = other.handlerName;
		// Hashtable.clone is shallow, so the value Vectors are shared with other. addParameter
		// replaces a Vector, and addMultipleParameter and addField append to a copy.
		parms = (Hashtable)other.parms.clone();
		selects = (Hashtable)other.selects.clone();
		sortField = null;
		if (copyFields)
			fields = (Hashtable)other.fields.clone();
		else
			fields = new Hashtable();
		verifyPasswords = new Hashtable();
		safeButton = other.safeButton;
		button = null;
	}
	
	/**
	 * Constructs a new address object and assigns the handler name
	 */
	public Address(String handlerName) { 
		this.handlerName = handlerName;
		parms = new Hashtable();
		fields = new Hashtable();
		verifyPasswords = new Hashtable();
		selects = new Hashtable();
		sortField = null;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so hash-based collections do not use it.
	 * Fields, selects, the button and the sort field are ignored.
	 */
	public boolean equals(Address a) {
		if (a == null)
			return false;
		if (!handlerName.equals(a.handlerName))
			return false;
		if ((safeButton == null && a.safeButton != null) ||
		    (safeButton != null && a.safeButton == null))
			return false;
		if (safeButton != null && !safeButton.equals(a.safeButton))
			return false;
		if (parms.size() != a.parms.size())
			return false;
		Enumeration e = parms.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			// Values are compared through Vector.toString, so the same values in a different order
			// do not match.
			String value1 = parms.get(key).toString();
			Object value2 = a.parms.get(key);
			if (value2 == null)
				return false;
			if (!value1.equals(value2.toString()))
				return false;
		}
		return true;
	}
	
	/**
	 * Sets the button name and clears the safe button name.
	 */
	public void setButton(String button) {
		this.button = button;
		this.safeButton = null;
	}
	
	/**
	 * Returns the buttion name.
	 */
	public String getButton() {
		return button;
	}

	/**
	 * Sets the safe button name and clears the button name.
	 */
	public void setSafeButton(String button) {
		this.safeButton = button;
		this.button = null;
	}

	/**
	 * Returns the safe buttion name.
	 */
	public String getSafeButton() {
		return safeButton;
	}
	
	/**
	 * Returns the default button name.
	 */
	public String getDefaultButton() {
		return defaultButton;
	}

	/** 
	 * Returns true if the operation has already been confirmed by the user.
	 */
	public boolean hasConfirmation() {
		return confirm;
	}

	/** 
	 * Called to request that the user confirm this operation.
	 */
	public void requestConfirmation() {
		this.requestConfirmation = true;
	}
	
	/** 
	 * Sets the name of the field to sort by.
	 */
	public void setSortField(String fieldID) {
		sortField = fieldID;
	}

	/** 
	 * Gets the name of the field to sort by.
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * Returns the handler name.
	 */
	public String getHandlerName() {
		return handlerName;
	}
	
	/**
	 * Sets a parameter, replacing any previous values with that name.
	 */
	public void addParameter(String keyword, String value) {
		Vector v = new Vector();
		v.addElement(value);
		parms.put(keyword, v);
	}

	/**
	 * Adds a value to the parameter with the specified name.
	 */
	public void addMultipleParameter(String keyword, String value) {
		Vector v = (Vector)parms.get(keyword);
		if (v == null) {
			v = new Vector();
		} else {
			v = (Vector)v.clone();
		}
		v.addElement(value);
		parms.put(keyword,v);
	}

	/**
	 * Clears a parameter from the list for the next page.
	 */
	public void clearParameter(String keyword) {
		parms.remove(keyword);
	}

	/**
	 * Returns the value of the first parameter with the specified name.
	 */
	public String getParameter(String keyword) {
		Vector v = (Vector)parms.get(keyword);
		if (v == null || v.size() == 0) {
			return null;
		} else {
			return (String)v.elementAt(0);
		}
	}

	/**
	 * Returns a vector containing all the parameters matching the
	 * specified name.
	 */
	public Vector getParameters(String keyword) {
		// Returns null, not an empty Vector, for an unknown name.
		return (Vector)parms.get(keyword);
	}

	/**
	 * Returns an enumeration of all the parameter names in
	 * the address.
	 */
	public Enumeration getParameterKeys() {
		return parms.keys();
	}

	/**
	 * Adds a field name and value to the address.
	 */
	public void addField(String field, String value) {
		Vector v = (Vector)fields.get(field);
		if (v == null) {
			v = new Vector();
		} else {
			v = (Vector)v.clone();
		}
		v.addElement(value);
		fields.put(field, v);
	}

	/**
	 * Returns the field with the specific name, or null if there is none
	 */
	public String getField(String keyword) {
		Vector v = (Vector)fields.get(keyword);
		if (v == null || v.size() == 0) {
			return null;
		} else {
			return (String)v.elementAt(0);
		}
	}

	public Vector getFields(String keyword) {
		Vector v = (Vector)fields.get(keyword);
		return v == null?new Vector():v;
	}
	
	/**
	 * Returns an enumeration of all the field names in
	 * the address.
	 */
	public Enumeration getFieldKeys() {
		return fields.keys();
	}
	
	/**
	 * Every vp_ value must equal the first value of the f_ field with the same name. Returns true
	 * when there are none.
	 */
	public boolean areAllPasswordsVerified() {
        boolean verified = true;
        Enumeration e = verifyPasswords.keys();
        while (e.hasMoreElements()) {
            String verifyPasswordKey = (String)e.nextElement();
            String verifyPassword = (String)verifyPasswords.get(verifyPasswordKey);
            if (!verifyPassword.equals(getField(verifyPasswordKey))) {
                verified = false;
                break;
            }
        }
        return verified;
    }
    
	public String getVerifyPassword(String keyword) {
		return (String)verifyPasswords.get(keyword);
	}
	
	/**
	 * Splits a select key on backslashes, keeping empty fields between two delimiters. For
	 * example, "a\b" gives [a, b], "a\\b" gives [a, "", b], and "\b" gives ["", b]. A trailing
	 * delimiter adds no empty field, so "a\" gives [a].
	 */
	public void addSelect(String key) {
		// Parse string into fields
		StringTokenizer st = new StringTokenizer(key, DELIM, true);
		Vector v = new Vector();

		// Extract fields from the key string
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (!s.equals(DELIM)) {
				v.addElement(s);
				// Remove the delimiter token
				if (st.hasMoreTokens())
					st.nextToken();
			} else {
				// Put an empty field in between to delimiters
				v.addElement("");
			}
		}	
			
		selects.put(key,v);
	}
	
	public Enumeration getSelects() {
		return selects.elements();
	}

	public Enumeration getSelectKeys() {
		return selects.keys();
	}
	
	/**
	 * Returns the URI for this address.
	 */
	public String getURI() {
		// Order is parameters, fields, selects, button, safe button, confirmation, sort field.
		// Names are written unencoded; only parameter and field values are encoded.
		if (handlerName == null) 
			return null;
			
		StringBuffer s = new StringBuffer(handlerName);
		char sep = '?';
		Enumeration e = getParameterKeys();
		while (e.hasMoreElements()) {
			String k = (String)e.nextElement();
			Enumeration f = getParameters(k).elements();
			while (f.hasMoreElements()) {
				String val = (String)f.nextElement();
				s.append(sep + k + "=" + getURLEncoding(val, "UTF8"));
				sep = '&';
			}
		}
		// Don't encode field if it is the userid or password field
		Enumeration e1 = getFieldKeys();
		while (e1.hasMoreElements()) {
			String k = (String)e1.nextElement();
			// The userid and password fields never appear in the URI.
			if (!k.equals("userid") && !k.equals("password")) {
				Enumeration f = getFields(k).elements();
				while (f.hasMoreElements()) {
					String val = (String)f.nextElement();
					s.append(sep + FIELD_PREFIX + k + "=" + getURLEncoding(val, "UTF8"));
					sep = '&';
				}
			}
		}
		Enumeration e2 = getSelectKeys();
		while (e2.hasMoreElements()) {
			String k = (String)e2.nextElement();
			s.append(sep + SELECT_PREFIX + k + "=1");
			sep = '&';
		}
		if (getButton() != null) {
			s.append(sep + BUTTON_PREFIX + getButton() + "=1");
			sep = '&';
		}
		
		if (getSafeButton() != null) {
			s.append(sep + SAFEBUTTON_PREFIX + getSafeButton() + "=1");
			sep = '&';
		}
				
		if (requestConfirmation) {
			s.append(sep + CONFIRM_TEXT + "=1");
			sep = '&';
		}

		if (getSortField() != null) 
			s.append(sep + SORT_PREFIX + getSortField() + "=1");
			
		return s.toString();
	}

	/**
	 * Writes every value of a parameter, while getFormFields writes only the first.
	 */
	public String getParameterFields() {
		StringBuffer s = new StringBuffer();
		Enumeration e = getParameterKeys();
		while (e.hasMoreElements()) {
			String k = (String)e.nextElement();
			Enumeration f = getParameters(k).elements();
			while (f.hasMoreElements()) {
				String v = (String)f.nextElement();
				s.append(Html.getHiddenField(k, v));
			}
		}
		if (requestConfirmation) 
			s.append(Html.getHiddenField(CONFIRM_TEXT, "1"));
		return s.toString();
	}
	
	public String getFormFields() {
		StringBuffer s = new StringBuffer();

		Enumeration e = getParameterKeys();
		while (e.hasMoreElements()) {
			String k = (String)e.nextElement();
			String val = getParameter(k);
			s.append(Html.getHiddenField(k,val));
		}
		
		// Don't encode field if it is the userid or password field
		Enumeration e1 = getFieldKeys();
		while (e1.hasMoreElements()) {
			String k = (String)e1.nextElement();
			if (!k.equals("userid") && !k.equals("password")) {
				Enumeration f = getFields(k).elements();
				while (f.hasMoreElements()) {
					String val = (String)f.nextElement();
					s.append(Html.getHiddenField(FIELD_PREFIX+k, val));
				}
			}
		}

		Enumeration e2 = getSelectKeys();
		while (e2.hasMoreElements()) {
			String k = (String)e2.nextElement();
			s.append(Html.getHiddenField(SELECT_PREFIX + k, "1"));
		}
				
		String buttonStr = getButton();
		// Don't add logon button
		if (buttonStr != null && !buttonStr.equals("logon")) 
			s.append(Html.getHiddenField(BUTTON_PREFIX + buttonStr, "1")); 
		
		// The safe button and sort field are not written as form fields.
		String defaultButtonStr = getDefaultButton();
		if (defaultButtonStr != null ) 
			s.append(Html.getHiddenField(DEFAULTBUTTON, defaultButtonStr)); 
		
		return s.toString();
	}
	
	/**
	 * Constructs an address containing the information required
	 * to invoke the UI for the specified object or select a anction
	 * with the specified object.
	 */
	public static Address createDetailsAddress(Address relativeAddress,
	                       Screen screen, PSObject object) {
		// Create new address
		Address linkAddress = new Address(relativeAddress);

		// If no object, then create operation
		if (object == null)
			return linkAddress;

		// Add key fields to the address
		addToAddress(linkAddress, screen.getPartialKeyFields(), object);
		// The full key fields are added after the partial ones. A field in both lists is replaced
		// with the same value, and null properties are skipped.
		addToAddress(linkAddress, screen.getFullKeyFields(), object);			
			
		return linkAddress;
	}

	/**
	 * Adds key fields to an address.
	 */
	private static void addToAddress(Address address, Vector keys, 
		PSObject object) {
		Enumeration e = keys.elements();
		while (e.hasMoreElements()) {
			Field keyField = (Field)e.nextElement();
			PSProperty kp = object.getProperty(keyField.getFieldID());
			if (kp != null && kp.getValue() != null){
				address.addParameter(keyField.getFieldID(), kp.getValue().toString());
			}
		}
	}
	

	public boolean isSelected(Screen screen, PSObject object) {
		return selects.containsKey(getKeyName(screen,object));
	}
	
	public static String getFieldName(String name) {
		return Address.FIELD_PREFIX + name;
	}
	
	public static String getCheckBoxName(Screen screen, PSObject object) {
		return SELECT_PREFIX + getKeyName(screen,object);
	}
	/**
	 * Returns a unique label for the object based on the key fields.
	 */
	public static String getKeyName(Screen screen, PSObject object) {
		// Fields are joined by a backslash, and the delimiter is written even for a null value so
		// positions stay aligned. For example, values 12, null and 7 give 12, two backslashes,
		// then 7.
		StringBuffer name = new StringBuffer();
		Vector keyFields = screen.getKeyFields();
		for (int i=0; i<keyFields.size(); i++) {
			Field keyField = (Field)keyFields.elementAt(i);
			Object o = object.getPropertyValue(keyField.getFieldID());
			if (o != null) 
			{
				String oString = o.toString();
				// URLEncoder turns a backslash in the URL into %5C, so addSelect cannot split on
				// it.
				if (keyField.getFieldID().equals(urlFieldNameToEncode))
					oString = URLEncoder.encode(oString);
				name.append(oString);
			} 
			name.append(i<keyFields.size()-1?DELIM:"");
		}
		
		return name.toString();
	}
	
	public String toString() {
		return getURI();
	}
	
	/**
	 * getURLEncoding returns a representation of the String s
	 * that only uses letters, digits, and the '%' character.  Any
	 * other byte is converted to %<hex digit 1><hex digit2>
	 * @return encoded String, or null if the encoding is unsupported
	 */
	public static String getURLEncoding(String s, String encoding) 
	{
		// Unlike URLEncoder, this escapes space as %20 rather than +, and also escapes '-', '.',
		// '_' and '*'.
		String result = null;
		try 
		{
			byte[] bytes = s.getBytes(encoding);
			StringBuffer sb = new StringBuffer(bytes.length * 3);
			for(int i = 0; i < bytes.length; i++) 
			{
				// Bytes are signed, so every byte of 0x80 or above is negative, fails the letter
				// and digit tests, and is escaped.
				int letter = bytes[i];
				if ((letter >= 'a' && letter <= 'z') ||
					(letter >= 'A' && letter <= 'Z') ||
					(letter >= '0' && letter <= '9')) 
				{
					sb.append((char)letter);
				} 
				else 
				{
					// Masking gives the unsigned value. 0xC3 becomes "%c3" in lowercase hex, and
					// 0x0A is padded to "%0a".
					String hex = Integer.toHexString(bytes[i] & 0xff);
					sb.append("%" + (hex.length() < 2 ? "0" : "") + hex);
				}
			}
			
			result = sb.toString();
		} 
		catch(UnsupportedEncodingException uee) 
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("MPFUI", "Address.getURLEncoding - " + uee.toString());
		}
		return result;
	}
}
