package com.ibm.etill.ui;

import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Wraps the HTTP session of one request. Every accessor calls getSession(true), so any read or
 * write creates a session if the request has none.
 */
public class UISession implements UIConstants {

   private static String Copyright() {
      return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001."+ 
      "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or "+          
      " disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";  
   }
   
   private HttpServletRequest request;
	private static final int MAX_HISTORY_SIZE = 20;

   /**
   *  Class constructor
   */ 
	public UISession(HttpServletRequest request) {
		this.request = request;
	}

   /**
   *  Invalidate session.
   */ 
	public void invalidate() {
		// If no session exists yet, one is created here only to be invalidated at once.
		HttpSession session = request.getSession(true);
      session.invalidate();
	}

   /**
   *  Set a temporary data value. 
   */ 
	public void saveData(Object data, Object owner) {
		// The key depends only on the owner's class name, so owners of the same class share one
		// slot and the latest save overwrites it. For example, an owner of class a.B is stored
		// under "TEMP.a.B".
		set ("TEMP." + owner.getClass().getName(), data);
	}

   /**
   *  Rid of temporary data
   */ 
	public void clearTempData() {
		HttpSession session = request.getSession(true);
		// Removes every attribute whose name starts with "TEMP.", which covers all values stored
		// by saveData.
		Enumeration names = session.getAttributeNames();
		while (names.hasMoreElements()) {
			String s = names.nextElement().toString();
			if (s != null &&
					s.startsWith("TEMP.")) {
				clear(s);
			}
		}

	}

   /**
   *  Get a value from the session
   */ 
	public Object get(String key) {

		HttpSession session = request.getSession(true);
		return session.getAttribute(key);
	}
   
   /**
   *  Set a value in the session 
   */ 
	public void set(String key, Object value) {

		HttpSession session = request.getSession(true);
		session.setAttribute(key, value);
	}

   /**
   *  Clear a value in the session 
   */ 
	public void clear(String key) {

		HttpSession session = request.getSession(true);
		session.removeAttribute(key);
	}
   
   /**
   *  Return the names of the session attributes
   */ 
	public Enumeration getKeys() {

		HttpSession session = request.getSession(true);
		return session.getAttributeNames();
	}
   
   //
   // 4.  other access routines
   //

   /**
   *  Set the user identification, if given 
   */ 
	public void setUserid(String userid) {
		if (userid != null) {
         set("userid", userid);
      }
	}

   /**
   *  Return the user id 
   */ 
	public String getUserid() {

		return (String) get("userid");
	}

   /**
   *  Set the user password, if given 
   */ 
	public void setPassword(String password) {
		if (password != null) {
			set("password", password);
 		}
	}

   /**
   *  Return the user password 
   */ 
	public String getPassword() {

		return (String) get("password");
	}

   /**
   *  Set the authorization object, if given 
   */ 
	public void setPMAuthObject(byte[] pmAuthObject) {
		if (pmAuthObject != null) {
			set("pmauthobject", pmAuthObject);
 		}
	}

   /**
   *  Return the authorize object
   */ 
	public byte[] getPMAuthObject() {

		return (byte[]) get("pmauthobject");
	}

   /**
   *  Set list of merchant numbers. 
   *  This is used for the selection criteria list.
   */ 
	public void setMerchantNumbers(Vector merchantNumbers) {

		set("merchantNumbers", merchantNumbers);
	}

   /**
   *  Get list of merchant numbers. 
   *  This is used for the selection criteria list.
   */ 
	public Vector getMerchantNumbers() {

		return (Vector) get("merchantNumbers");
	}

   /**
   *  Set the role name 
   */
	public void setRole(String role) {

		set("role", role);
	}

   /**
   *  Get the role name 
   */ 
	public String getRole() {

		return (String) get("role");
	}

   /**
   *  Set the flag to indicate the user has completed the logon request 
   */ 
	public void setLoggedOn(boolean isDone) {

		// The flag is kept as the string "1" or "0". A missing value reads as not logged on.
		if (isDone) {
			set("logon.isDone", "1");
		}
		else {
			set("logon.isDone", "0");
		}
	}

   /**
   *  Return the flag that indicates the user has completed the logon request 
   */ 
	public boolean isLoggedOn() {

		String done = (String) get("logon.isDone");

		if (done != null &&
				done.equals("1")) {
			return true;
		}
		return false;
	}   
   
   //
   // 5.  Button processing
   //

   /**
   *  Set the status of "button processing in progress" 
   */
	public void setButtonProcessingInProgress(Address currentAddress, boolean isDone) {

		// The status is kept per handler name, not per full address, so two addresses with the
		// same handler share one flag.
		String key = "Button." + currentAddress.getHandlerName();

		if (isDone) {
			set(key, "1");
		}
		else {
			set(key, "0");
		}
	}

   /**
   *  Return the status of "button processing in progress" 
   */
	public boolean isButtonProcessingInProgress(Address currentAddress) {

		String key = "Button." + currentAddress.getHandlerName();

		String done = (String) get(key);

		if (done != null &&
				done.equals("1")) {
			return true;
		}
		return false;
	}

   /**
   *  Clear the status of "button processing in progress" 
   */
	public void endButtonProcessing(Address currentAddress) {

		String key = "Button." + currentAddress.getHandlerName();

		clear(key);
	}   
   
   //
   // 6.  Locales
   //   

   /**
   * For a given component, get the most suitable locale with 
   *  the documents that need to be generated.
   * @param component Component type
   * @return Locale
   */
   public Locale getLanguageLocale(String component) {

   	// The result is cached per component for the life of the session. A later lang parameter or
   	// Accept-Language change has no effect once a locale is stored.
   	String localeKey = "locale." + component;
   	
   	// See if we have already found the preferred locale. 
      Locale preferredLocale = (Locale) get(localeKey);
   	
   	if (preferredLocale != null) {
   		return preferredLocale;
   	}

      //Get available locales for the component
		Hashtable availableLocales = null;
		availableLocales = Pspl.getAvailableLocales(component);		
		String l = getPreferredLocale(availableLocales);
		preferredLocale = getLocale(l);   	
   
		// Save the preferred locale for future use
		set(localeKey, preferredLocale);		
   
      return preferredLocale;
   }
   
   /**
   *  Get Locale for NumberFormat.
   *
   *  @return  Locale
   */
	public Locale getNumberFormatLocale() {

		String localeKey = "locale.numberFormat";

   	// See if we have already found the preferred locale. 
      Locale preferredLocale = (Locale) get(localeKey);
   	
   	if (preferredLocale != null) {
   		return preferredLocale;
   	}

		//Get available locales for the component
		Locale[] locales = NumberFormat.getAvailableLocales();

		// Only the keys are used, in Locale.toString form such as "en_US". The empty values just
		// fill the table.
		Hashtable availableLocales = new Hashtable();
		
		for (int i=0; i<locales.length; i++) {
			availableLocales.put(locales[i].toString(), "");
		}

  		String l = getPreferredLocale(availableLocales);
		preferredLocale = getLocale(l);   	
   
		// Save the preferred locale for future use
		set(localeKey, preferredLocale);		
   
		return preferredLocale;
	}

   /**
   *  Get Locale for DateFormat.
   *
   *  @return  Locale
   */
	public Locale getDateFormatLocale() {

		String localeKey = "locale.dateFormat";

   	// See if we have already found the preferred locale. 
      Locale preferredLocale = (Locale) get(localeKey);
   	
   	if (preferredLocale != null) {
   		return preferredLocale;
   	}

		//Get available locales for the component
		Locale[] locales = DateFormat.getAvailableLocales();

		Hashtable availableLocales = new Hashtable();
		
		for (int i=0; i<locales.length; i++) {
			availableLocales.put(locales[i].toString(), "");
		}

  		String l = getPreferredLocale(availableLocales);
		preferredLocale = getLocale(l);   	
   
		// Save the preferred locale for future use
		set(localeKey, preferredLocale);		
   
		return preferredLocale;
	}

   /**
   *  Get Locale for Collator.
   *
   *  @return Locale
   */
	public Locale getCollatorLocale() {

		String localeKey = "locale.collator";

   	// See if we have already found the preferred locale. 
      Locale preferredLocale = (Locale) get(localeKey);
   	
   	if (preferredLocale != null) {
   		return preferredLocale;
   	}

		//Get available locales for the component
		Locale[] locales = Collator.getAvailableLocales();

		Hashtable availableLocales = new Hashtable();

		for (int i=0; i<locales.length; i++) {
			availableLocales.put(locales[i].toString(), "");
		}

  		String l = getPreferredLocale(availableLocales);
		preferredLocale = getLocale(l);   	
   
		// Save the preferred locale for future use
		set(localeKey, preferredLocale);		

		return preferredLocale;
	}

   /**
   *  Given a locale string, return a locale object.
   *
   * @return java.util.Locale
   */
	private Locale getLocale(String localeString) {

 		Locale locale = null;

		// Form locale object
		int pos1 = localeString.indexOf("_");
		// Splits on underscores. For example, "en" gives ("en",""), "en_US" gives ("en","US"), and
		// "de_DE_EURO" gives ("de","DE","EURO").
		if (pos1 == -1) {
			locale = new Locale(localeString, "");
		}
		else {
			String language = localeString.substring(0, pos1);
			int pos2 = localeString.indexOf("_", pos1+1);
			if (pos2 == -1) {
				String country = localeString.substring(pos1+1);
				locale = new Locale(language, country);
			}
			else {
				String country = localeString.substring(pos1+1, pos2);
				String variant = localeString.substring(pos2+1);
				locale = new Locale(language, country, variant);
			}
		}
		
		return locale;
	}

   /**
   *  Get the most suitable locale
   *  from the preferred list and the list of available locales
   *  @return Preferred locale
   */
   private String getPreferredLocale(Hashtable availableLocales) {
   
      String preferredLocale = null;
      
		// User selected preferred locale(s) in priorty order.
      String preferredLocales = request.getHeader( "Accept-Language" );
   
   	// URL lang=xx
   	String urlLocale = (String) get("lang");
		if (urlLocale == null) {
	      Address addr = new Address (request);
   	   urlLocale = addr.getParameter("lang");
			if (urlLocale != null) {
				set("lang", urlLocale);
			}
		}
   	if (urlLocale != null) {
   		// The URL language is placed ahead of the header list, so it is tried first.
   		preferredLocales = urlLocale + "," + preferredLocales;
   	}
   
		if (preferredLocales != null) {
	      // Parse the list of preferred locales to find first matching available locale   
	      StringTokenizer st = new StringTokenizer(preferredLocales, ",");
			// For each token, in order: an exact match; then, for a bare language, its default
			// country from the table; otherwise the language alone. The first hit wins. For
			// example, "fr-CA" becomes "fr_CA", and if that is not available "fr" is tried.
			while (st.hasMoreTokens()) {
	      	String formattedLocale = formatLocale(st.nextToken().trim());
				// See if we find this language region in the available array.
				if (availableLocales.containsKey(formattedLocale)) {
					preferredLocale = formattedLocale;
		      	break;
				}
				// This is language only (no country)
				boolean isLanguage = (formattedLocale.indexOf("_") == -1);
				if (isLanguage) {
					// See if we have a default country 
					formattedLocale = getDefaultLocale(formattedLocale);
					if (formattedLocale != null) {
						// See if the default country is available
						if (availableLocales.containsKey(formattedLocale)) {
							preferredLocale = formattedLocale;
				      	break;						
						}
   				}
				}
				// This is language and country
				else {
					String formattedLanguage = getLanguage(formattedLocale);
	     	 		// See if we find just this language in the available array.
					if (availableLocales.containsKey(formattedLanguage)) {
						preferredLocale = formattedLanguage;
			      	break;
					}
				}			
			}
		}
   
   	// If no match, default to default locale
      if (preferredLocale == null) {
			// Because the language check runs second, it overrides an exact match. For example,
			// with default "en_US" and both "en_US" and "en" available, the result is "en".
			String defaultLocale = Locale.getDefault().toString();
			if (availableLocales.containsKey(defaultLocale)) {
				preferredLocale = defaultLocale;
         }			
			// Prefer the language of the default locale when it is available
			defaultLocale = getLanguage(defaultLocale);
			if (availableLocales.containsKey(defaultLocale)) {
				preferredLocale = defaultLocale;
         }
      }
   
   	// Last resort, default to en
   	if (preferredLocale == null) {
   		// "en" is returned even when it is not in the available table.
   		preferredLocale = "en";
   	}
      
      return preferredLocale;
   }   

   // Table of locale mappings language to default country
   private static Hashtable defaultLocales = new Hashtable(11);

   static {
      defaultLocales.put("en", "en_US");
      defaultLocales.put("fr", "fr_FR");
      defaultLocales.put("de", "de_DE");
      defaultLocales.put("it", "it_IT");
      defaultLocales.put("es", "es_ES");
      defaultLocales.put("pt", "pt_PT");
      defaultLocales.put("nl", "nl_NL");
      defaultLocales.put("ja", "ja_JP");
      defaultLocales.put("ko", "ko_KR");
      defaultLocales.put("zh", "zh_CN");
   }

   /**
   *  Given a language identifier, find the default locale for that language.
   *
   *  @return Locale string, or null if none is known
   */
   private static String getDefaultLocale(String languageTag) {

   	// Returns null for languages not in the table, in which case the caller goes on to the next
   	// token.
   	return (String) defaultLocales.get(languageTag);
   }

   /**
   *  Format the locale.
   *  This takes the form of "language-country".  We convert this to "language_country".
   *  
   *  @return Locale string
   */
   private static String formatLocale(String languageTag) {

      String l = null;

      // Remove optional "q=" at end
      int pos = languageTag.indexOf(';');
      // Drops the quality suffix. For example, "en-gb;q=0.8" becomes "en-gb".
      if (pos != -1) {
      	languageTag = languageTag.substring(0, pos);
      } 
   
      String language = null;
      String country = null;
      String variant = null;
   
      int pos1 = languageTag.indexOf('-');
      if (pos1 == -1) {
			language = languageTag;
			l = language;
      }
      else {
			language = languageTag.substring (0, pos1);
			int pos2 = languageTag.indexOf('-', pos1+1);
			if (pos2 == -1) {
	     		// Only the country of a two-part tag is uppercased, and the language keeps its
	     		// case. For example, "en-gb" becomes "en_GB".
	     		country = languageTag.substring(pos1+1).toUpperCase();
		  		l = language + "_" + country;
			}
			else {
	      	// With three parts, the country and the variant are uppercased, and underscores
	      	// separate them. For example, "de-de-1996" becomes "de_DE_1996".
	      	country = languageTag.substring(pos1+1, pos2).toUpperCase();
				variant = languageTag.substring(pos2+1).toUpperCase();
				l = language + "_" + country + "_" + variant;
			}
      }
			
   	return l;
   }
   

   /**
   *  Get the language from the locale.
   *
   *  @return java.lang.String
   */
   public static String getLanguage(String locale) {

      String language = null;

      // A bare language is lowercased, while the prefix before an underscore is returned as is.
      // For example, "EN" gives "en" and "en_US" gives "en".
      int pos1 = locale.indexOf('_');
      if (pos1 == -1) {
			language = locale.toLowerCase();
      }
      else {
			language = locale.substring (0, pos1);
      }

   	return language;
   }

   /**
   *  Get the sorting fields
   *
   * @param screen Screen definition
   * @return com.ibm.etill.ui.SortFields
   */
   public SortFields getSortFields(Screen screen) {

   	SortFields sortFields;
      String key = "sort." + screen.getScreenID();

      // See if we have the sort fields already defined.
      sortFields = (SortFields) get(key);

      // If sort fields not found, create them.
      if (sortFields==null) {   
     		// Built once per screen ID with the role and collator locale current at first use. A
     		// later role change does not rebuild it.
     		sortFields = new SortFields(screen, getRole(), getCollatorLocale());
      	set (key, sortFields);
      }

      return sortFields;
   }
  
   //
   // 6.  Handler results
   //  

   /**
   *  Get the in progress results
   *
   *  @return com.ibm.etill.ui.CALWorkHandlerResults
   */
   public CALWorkHandlerResults getInProgressResults(Address currentAddress) {

		CALWorkHandlerResults res = 
			(CALWorkHandlerResults) get("CALWorkHandlerResults." + currentAddress.getHandlerName());

		if (res == null) {
			return null;
		}
		
     	return res;
   }

   /**
   *  Set the in progress results
   *
   */
   public void setInProgressResults(Address currentAddress, CALWorkHandlerResults results) {
		
		set("CALWorkHandlerResults." + currentAddress.getHandlerName(), results);
   }

   /**
   *  Clear the results
   *
   */
   public void clearResults(Address currentAddress) {

		clear("CALWorkHandlerResults." + currentAddress.getHandlerName());
   }

   //
   // 7.  Session history
   //

   /**
   *  Get current address from session history
   *
   * @return Address or null
   */
	public Address getThisAddress() {

	 	// The history is oldest first, so the last element is the current address.
	 	Vector prevAddresses = (Vector) get("history");
      if (prevAddresses==null || prevAddresses.size()<1) {
      	return null;
      }
   	return new Address((Address) prevAddresses.elementAt(prevAddresses.size() - 1), true);	
	}

   /**
   *  Get the last address from session history
   *
   * @return Address or null
   */
	public Address getLastAddress() {

	 	Vector prevAddresses = (Vector) get("history");
      if (prevAddresses==null || prevAddresses.size()<2) {
      	return null;
      }

   	// The second-to-last entry is the address before the current one. This returns null with fewer
   	// than two entries.
   	return new Address((Address) prevAddresses.elementAt(prevAddresses.size() - 2), true);
	}

   /**
   *  Remove the last address from session history
   */
	public void removeLastAddress() {

	 	Vector prevAddresses = (Vector) get("history");
      if (prevAddresses!=null && prevAddresses.size()>0) {
			// Modifies the vector held in the session directly; no set is needed.
			prevAddresses.removeElementAt(prevAddresses.size() - 1);
      }
	}

   /**
   *  Put this address into the session history
   */
	public void putAddress(Address address) {

	 	Vector prevAddresses = (Vector) get("history");
		if (prevAddresses == null) {
	 		// Stored once. Later calls add to this same vector.
	 		prevAddresses = new Vector(MAX_HISTORY_SIZE);
    		set ("history", prevAddresses);
		}

		// With 20 entries already present the oldest is dropped first, so the history never holds
		// more than MAX_HISTORY_SIZE entries.
		if (prevAddresses.size() > MAX_HISTORY_SIZE - 1) {
			prevAddresses.removeElementAt(0);
		}

		prevAddresses.addElement(address);

		// If the new address equals the one before it, the new entry is removed again, so
		// repeating a request does not grow the history.
		tidyHistory();

	}  

   /**
   *  Take out possible duplicate entry in history
   */
	private void tidyHistory() {

		// Compare the previous two addresses for the same request
		if (compareAddresses(getThisAddress(), getLastAddress())) {

			// We have the same address !
			// Remove last one
			removeLastAddress();
		}
   }  	

   /**
   *  Compare two addresses
   *
   * @return true if both addresses are the same
   */
	private boolean compareAddresses(Address a1, Address a2) {

		// Compare the addresses to check for duplicates
		if (a1 != null &&
			 a1.equals(a2)) {

			// Equality is decided by Address.equals. A null first address never matches.
			return true;
		}
		return false;
   }  
	
}
