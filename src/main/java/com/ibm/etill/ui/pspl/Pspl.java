package com.ibm.etill.ui.pspl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.apache.xerces.parsers.DOMParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Contains the compiled XML representation of the PMT Screen Presentation Language (PSPL).
 */
public class Pspl
	extends DOMParser
	implements PsplConstants
{
	public static final String ADMIN_PSPL = "admin";
	public static final String PAYMENT_PSPL = "payment";
	public static final String REPORTS_PSPL = "reports";

	public static final String DEFAULT_LOCALE = "en";

	// Used for testing
	public static void main(String args[]) {
		try {
			Hashtable locales = getAvailableLocales(ADMIN_PSPL);
			System.out.println(locales);
		}
		catch (PsplException pe) {
			System.out.println("PSPL error occurred: ");
			pe.printStackTrace(System.out);
		}
	} 

	private static String Copyright() { return " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Corp."; }

	// Constants for PSPL/PROPERTY BASED files and PROPERTIES
	public static String PSPL_DIR = null;
	/**
	 * PROPERTY_BASED means a single locale-free file such as admin.PSPL whose text comes from
	 * resource bundles. PSPL_BASED means one file per locale such as admin.en.PSPL.
	 */
	private final static int PROPERTY_BASED = 1;
	private final static int PSPL_BASED = 2;
	private int psplType;

    // Languages supported by V2 release
	private final static String FRAMEWORK_V2_LANGUAGES = "de,en,es,fr,it,ja,ko,nl,pt,zh,zh_TW";
	private final static String CYBERCASH_V2_LANGUAGES = "de,en,fr,ja";

	// Static constants
	private final static String CLASSPATH = System.getProperty("java.class.path");
	private final static String PATH_SEPARATOR = System.getProperty("path.separator");
	private final static String FILE_SEPARATOR = System.getProperty("file.separator");
	
	// Static variables
	private static Hashtable psplCache;

	// Instance variables
	private Hashtable screens, messages;

	private String filename, encoding, styleSheet, component, locale, helpFile;
	private PsplText name, vendorName;
	private String vendorURL, vendorBrandURL;
	private PsplText shortHelp, header, trailer;
	
	public static Vector ALL_ROLES;
	
	static{
		ALL_ROLES = new Vector();
		ALL_ROLES.addElement("psadmin");
		ALL_ROLES.addElement("madmin");
		ALL_ROLES.addElement("supervisor");
		ALL_ROLES.addElement("clerk");
	}	

	// Private constructor
	private Pspl(String filename, int typeOfPspl, String locale)
	{
		// save filename and locale
		this.filename = filename;
		// Kept as the raw string, e.g. "en_US". getLocale parses it again on every call.
		this.locale = locale;

		this.screens = new Hashtable();
		this.messages = new Hashtable();
		this.psplType = typeOfPspl;

		// Preload and initialize data from the parse.
		InputSource psplIS = new InputSource(filename);
		PsplParser psplParser = new PsplParser(psplIS);
	    Document document = psplParser.getDocument();

		Element psplXml = document.getDocumentElement();
		
		// Property-based files resolve encoding and help file per locale in their getters, so
		// nothing is read from the XML here.
		if (psplType == PROPERTY_BASED) {
			this.encoding = null;
			this.helpFile = null;
		}
		else
		{
			this.encoding = psplIS.getEncoding();
			// A non-empty encoding attribute on the root element overrides the encoding reported
			// by the input source.
			String charsetOverride = psplXml.getAttribute("encoding");
			if (charsetOverride != null && !charsetOverride.equals("")) {
				this.encoding = charsetOverride;
			}
			this.helpFile = psplXml.getAttribute("helpFile");
		}

		this.styleSheet = getPropertyStyleSheet(psplXml);
		this.component = psplXml.getAttribute("component");
	
		this.name = new PsplText(psplXml, "name");
		this.header = new PsplText(psplXml, "header");
		this.trailer = new PsplText(psplXml, "trailer");
		this.shortHelp = new PsplText(psplXml, "shortHelp");

		// Only the first vendor child is used. Without one, vendorName, vendorURL and
		// vendorBrandURL stay null.
		Vector list = getElements(psplXml, "vendor");
		if (!list.isEmpty())
		{
			Element el = (Element) list.firstElement();
			this.vendorName = new PsplText(el);
			this.vendorURL = el.getAttribute("URL");
		    this.vendorBrandURL = el.getAttribute("brandURL");
		}

		list = getElements(psplXml, "screen");
		Enumeration screenElements = list.elements();
		while (screenElements.hasMoreElements())
		{
			Element s = (Element) screenElements.nextElement();
			// Screens are keyed by screen ID, so a later screen with a duplicate ID replaces the
			// earlier one.
			Screen screen = new Screen(this, s);
			this.screens.put(screen.getScreenID(), screen);
		}

		// messages are usually responses, status elements, etc...
		list = getElements(psplXml, "message");
		Enumeration messageElements = list.elements();
		while (messageElements.hasMoreElements())
		{
			Element m = (Element) messageElements.nextElement();
			// Messages are keyed by message ID the same way, and null messages are skipped. With a
			// duplicate ID the last one is kept.
			Message msg = new Message(m, this);
			setMessage(msg);
		}
	}

	/**
	 * A styleSheet property in the English admin bundles takes precedence. The root element's
	 * styleSheet attribute is used only when no bundle defines one.
	 */
	private String getPropertyStyleSheet(Element xml) {
		// Lookup styleSheet for language
		String sSheet = lookupProperty("styleSheet", new Locale("en", ""), ADMIN_PSPL);
		if (sSheet == null) {
			// Lookup styleSheet from xml, for a default if one wasn't found in properties files
			sSheet = xml.getAttribute("styleSheet");			
		}

		return sSheet;
	}

	public String getComponent()
	{
		return this.component;
	}

	public String getEncoding() {
		// For property-based PSPLs this is null when no bundle defines an encoding property for
		// the locale.
		if(this.psplType == PROPERTY_BASED) {
			// Return the best guess at the encoding for this locale
			return lookupProperty("encoding", getLocale(), this.component);
		}
		else
			return this.encoding;
	}

	public String getFilename()
	{
		return this.filename;
	}

	public Locale getLocale() {
		Locale localeResult = null;
		// Splits on underscores: "en" gives Locale("en",""), "ja_JP" gives Locale("ja","JP"), and
		// "en_US_WIN" gives Locale("en","US","WIN"). Everything after the second underscore
		// becomes the variant.
		int pos1 = locale.indexOf("_");
		if (pos1 == -1) {
			localeResult = new Locale(locale, "");
		}
		else {
			String language = locale.substring(0, pos1);
			// see if the variant is present
			int pos2 = locale.indexOf("_", pos1 + 1);
			if (pos2 == -1) {
				String country = locale.substring(pos1 + 1);
				localeResult = new Locale(language, country);
			}
			else {
				String country = locale.substring(pos1 + 1, pos2);
				String variant = locale.substring(pos2 + 1);
				localeResult = new Locale(language, country, variant);
			}						
		} 

		return localeResult;
	}

	public String getHelpFile() {
		if (this.psplType == PROPERTY_BASED) {
			// The key is prefixed with the component, e.g. "admin.helpFile". Any {0} in the value
			// is replaced by the raw locale string, so "help/{0}/index.html" with "de" gives
			// "help/de/index.html".
			String s = lookupProperty(component + "." + "helpFile", getLocale(), this.component);
			if (s != null && !s.trim().equals("")) {
				// helpfile is supposed to be a file specification, but is being stored
				// in property file for substitution by locale
				Object o[] = new Object[1];
				o[0] = locale;
				s = MessageFormat.format(s, o);
			}
			return s;			
		}
		else 
			return this.helpFile;
	}

	public String getStyleSheet()
	{
		return this.styleSheet;
	}

	public String getName()
	{
		return lookupString(this.name, getLocale(), this.component);
	}

	public String getVendorName()
	{
		return (this.vendorName == null) ? null : lookupString(this.vendorName, getLocale(), this.component);
	}

	public String getVendorURL()
	{
		return this.vendorURL;
	}

	public String getVendorBrandURL()
	{
		return this.vendorBrandURL;
	}

	public String getShortHelp()
	{
		return lookupString(this.shortHelp, getLocale(), this.component);
	}

	public String getHeader()
	{
		return lookupString(this.header, getLocale(), this.component);
	}

	public String getTrailer()
	{
		return lookupString(this.trailer, getLocale(), this.component);
	}

	static Integer lookupInteger(PsplText text, Locale locale, String component) {
		// returns zero if value not set or not a number, otherwise the converted number
		Integer i = new Integer(0);

		String integerString = lookupString(text, locale, component);

		if (integerString != null) {
			try {
				i = Integer.valueOf(integerString);
			} 
			catch (NumberFormatException e) {
				i = new Integer(0);
			}
		}

		return i;
	}

	static String lookupString(PsplText text, Locale locale, String component) {
		if ((text.getTextID() == null) || text.getTextID().equals("")) {
			// if no textID (aka property name) in PSPL file, use text
			return text.getText();
		}
		else 
		{
			// Any {0} in non-blank bundle text is replaced by the locale, e.g. "{0}.gif" for ja_JP
			// gives "ja_JP.gif". Because such text passes through MessageFormat, a literal
			// apostrophe must be written as two.
			String s = lookupUnencodedString(text, locale, component);
			if (s != null && !s.trim().equals("")) {
				// See if locale info should be placed in s text string
				// This allows the same property to be used for multiple
				// language strings
				Object o[] = new Object[1];
				o[0] = locale.toString();
				s = MessageFormat.format(s, o);
			}
			return s;
		}
	}

	/**
	 * Unlike lookupString, this does no MessageFormat substitution. It falls back to the inline
	 * text when the ID is in neither bundle.
	 */
	static String lookupUnencodedString(PsplText text, Locale locale, String component) {
		if ((text.getTextID() == null) || text.getTextID().equals("")) {
			// if no textID (aka property name) in PSPL file, use text
			return text.getText();
		}
		else 
		{
			// look up text in property file for locale
			String s = lookupProperty(text.getTextID(), locale, component);
			// If not in properties files, use text
			if (s == null)
				return text.getText();
			else
				return s;
		}
	}

	/**
	 * PMCustomUI entries override component bundle entries with the same key. Null is returned
	 * only when neither bundle exists or neither contains the key.
	 */
	static String lookupProperty(String text, Locale locale, String component) {
		ResourceBundle bundle = null;
		String s = null;

		try {
			// get property from PM customizable resource bundle for framework
			bundle = ResourceBundle.getBundle("PMCustomUI",locale);
			s = bundle.getString(text);
		}
		catch (MissingResourceException mre) {
			// didn't find property in PM resource bundle, so look for it in other property file
			try {
				// look up text in property file for locale
				bundle = ResourceBundle.getBundle(getComponentFilename(component),locale);
				s = bundle.getString(text);
			}
			catch (MissingResourceException mre2) {
				// property not found in PM or component properties -- return null
				return null;
			}
		}
		return s;
	}

	public String getHtmlComment()
	{
		return "\n<!-- PMTID COMPONENT=" + getComponent() + " -->\n";
	}

	public Screen getScreen(String screenID, String role)
		throws PsplException
	{
		// An unknown ID raises PsplException. A known screen that the role cannot view raises
		// PsplAuthorizationException instead.
		Screen screen = (Screen) this.screens.get(screenID);

		if (screen == null) {
			throw new PsplException("Could not find screen with sid='" + screenID + "' in "
				+ getFilename());
		}

		if (screen.isViewableBy(role) == false) {
			throw new PsplAuthorizationException(screenID, role);
		}

		return screen;
	}

	void setMessage(Message msg)
	{
		if (msg == null)
		{
			return;
		}

		this.messages.put(msg.getMessageID(), msg);
	}

	public Message getMessage(String messageID)
	{
		return (Message) this.messages.get(messageID);
	}
	
	public String getMessageString (String messageID, Locale locale)
	{
	    return getMessageString (messageID, null, locale);
	}
	
	/**
	 * An unknown ID is reported through the ENOMSG message, with the missing ID as {0}. If ENOMSG
	 * is also absent, a fixed English text is returned.
	 */
	public String getMessageString (String messageID, Object[] arguments, 
	    Locale locale)
	{
	    Message msg = getMessage (messageID);
		
		if (msg == null)
		{
		    msg = getMessage ("ENOMSG");
		    if (msg == null)
		    {
		        return "Message code '" + messageID + "' not found.";
		    }
		    else 
		    {
		        // Only argument to substitute is the message code	        
		        Object [] args = {messageID};
		        return MessageFormat.format (msg.getMessage(), args);
		    }
		}
		
		return MessageFormat.format (msg.getMessage(), arguments);

	}


	/*
	 * Get Enumeration of all screens viewable by this role in this PSPL
	 */
	public Enumeration getScreens(String role)
	{
		Vector screensForRole = new Vector();
		// Hashtable order is unspecified, so the returned screens come in no fixed order.
		Enumeration e = this.screens.elements();
		while (e.hasMoreElements())
		{
			Screen screen = (Screen) e.nextElement();
			if (screen.isViewableBy(role))
			{
				screensForRole.addElement(screen);			
			}
		}
		return screensForRole.elements();
	}


	public String toString()
	{
		return toString("");
	}

	public String toString(String indent)
	{
		String s = indent + "PSPL" + "(" + getComponent() + ")\n";
		s += indent + " " + "name" + ": " + this.name + "\n";
		s += indent + " " + "shortHelp" + ": " + this.shortHelp + "\n";
		Enumeration e = this.screens.elements();
		while (e.hasMoreElements())
		{
			Screen screen = (Screen) e.nextElement();
			s += screen.toString(indent + "   ");
		}

		e = this.messages.elements();
		while (e.hasMoreElements())
		{
			Message msg = (Message) e.nextElement();
			s += msg.toString(indent + "   ") + "\n";
		}

		return s;
	}

	public Enumeration getMessages()
	{
		return this.messages.elements();
	}

	public static void clearCache()
	{
		// Replaces the table rather than emptying it, so every PSPL is parsed again on its next
		// request.
		psplCache = new Hashtable();
	}

	public static Pspl getAdminPspl(String locale)
		throws PsplException
	{
		return getPspl(ADMIN_PSPL, locale);
	}
	
	public static Pspl getPaymentPspl(String locale)
		throws PsplException
	{
		return getPspl(PAYMENT_PSPL, locale);
	}


	/**
	 * Get the PSPL with the specified name.  This method first checks the cache to see
	 * if the PSPL was previously loaded, and then attempts to load it from the PSPL
	 * directory.
	 */
	public static Pspl getPspl(String component, String locale)
		throws PsplException
	{		
		if (psplCache == null) {
			// need to initialize cache
			clearCache();
		}
		// look for PSPL in cache
		Pspl pspl = getFromCache(component, locale);
		if (pspl == null) {
			// didn't find in cache, so load from PSPL directory
			pspl = loadPspl(component, locale);
		}

		return pspl;
	}

	/**
	 * Cache keys differ by type. Property-based entries are stored as file name plus locale, e.g.
	 * "admin.PSPLen", and PSPL-based ones as "admin.en.PSPL". Both forms are tried.
	 */
	private static Pspl getFromCache(String component, String locale) 
	{
		// Need to look for V1 PSPL file first, then V2 PSPL file (which is new name)
		String key = getPsplFileName(component);
		Pspl pspl = (Pspl) psplCache.get(key + locale);
		if (pspl != null) {
			// found in cache
			return pspl;
		}
		else
		{
			key = getPsplFileName(component, locale);
			return (Pspl) psplCache.get(key);
		}
	}
	
	private static Pspl loadPspl(String component, String localeString)
		throws PsplException
	{		
		// The locale-free file wins when both exist. A property-based PSPL is still parsed and
		// cached separately for each locale string.
		int typeOfPspl = PROPERTY_BASED;
		String filename = getPsplFileName(component);
		String uri = getFileFromClasspath(filename);
		filename += localeString;

		if(uri == null) {
			// Property-based PSPLs don't contain the locale in their name; otherwise
			// look for the PSPL filename containing the locale
			typeOfPspl = PSPL_BASED;
			filename = getPsplFileName(component, localeString);
			uri = getFileFromClasspath(filename);
			if(uri == null) {
				throw new PsplException("Cannot find PSPL file '" + component + "' for locale '" + localeString + "'");
			}
		}
			
		try
		{			

			Pspl pspl = new Pspl(uri, typeOfPspl, localeString);

			if (psplCache == null)
			{
				clearCache();
			}

			// Stored under the key form that getFromCache builds for this type.
			psplCache.put(filename, pspl);

			return pspl;
		}
		catch (PsplException pe) {
			throw pe;
		}

	}
	
	/*
	 * Get V2 name of filename for this PSPL file
	 */
	private static String getPsplFileName(String component, String locale) {
		return component + "." + locale + "." + "PSPL";
	}
	private static String getPsplFileName(String component) {
		return component + "." + "PSPL";
	}	
	
	/*
	 * Get fully qualified path to file -- makes this one routine to get any file from PSPL files
	 * 
	 */ 
	public static String getFileFromClasspath(String fileName) {
		
		// PSPL_DIR must have been set through setPSPLDir. It may list several directories joined
		// by the path separator, and the first one holding the file wins.
		StringTokenizer st = new StringTokenizer(PSPL_DIR, PATH_SEPARATOR);
		File f = null;
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			f = new File(token + FILE_SEPARATOR + fileName);		
			if(f != null && f.exists()) { return f.getAbsolutePath();}
		}
		return null;
	}

	
	/*
	 * Find all report screens for the selected locale that are viewable by the given role
	 * (empty if role is null)
	 */
	public static Vector getReportScreens(String locale, String role) {
		Vector reportScreens = new Vector();
		// No role passed in, so no screens visible for this role
		if(role == null)
			return reportScreens;
		
		Vector cpDirectories = new Vector();
		// PSPL_DIR is added, so that PSPL files there are looked for as well
		StringTokenizer st = new StringTokenizer(CLASSPATH + PATH_SEPARATOR + PSPL_DIR, PATH_SEPARATOR);

		while (st.hasMoreTokens()) {
			File file = new File(st.nextToken());
			if (file.exists() && file.isDirectory() && file.canRead()) {
				String cpDir = file.getAbsolutePath();
				// The trailing separator is dropped so the same directory written with and without
				// it compares equal.
				if (cpDir.endsWith(FILE_SEPARATOR)) {
					cpDir = cpDir.substring(0, cpDir.length() - 1);
				}
				if (cpDirectories.contains(cpDir)) {
					// directory already checked for reports -- no need to add reports twice
					continue;
				}
				else {
					// add to check list in case this directory can be found more than once when searching
					// classpath
					cpDirectories.addElement(cpDir);
				}					
				String[] files = file.list(new PsplFileFilter(PsplFileFilter.REPORTS, REPORTS_PSPL));
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						// Need to separate the report component from the filename with locale attached.
						// This is done by chopping off the .PSPL portion of the filename
						int pos = files[i].lastIndexOf(".PSPL");
						String reportComp = files[i].substring(0, pos);
						try {
							Pspl reportPspl = Pspl.getPspl(reportComp, locale);
							if (reportPspl != null) {
								Enumeration e = reportPspl.getScreens(role);
								while (e.hasMoreElements()) {
									Screen screen = (Screen) e.nextElement();
									if (screen.isReport()) {
										// only add report screens
										reportScreens.addElement(screen);
									}
								}
							}
						}
						catch (PsplException pe) {
							throw new PsplException(
								"Could not load report PSPL file '" + files[i] + "'");
						}
					}
				}
			}
		}

		return reportScreens;
	}

	static String getComponentFilename(String component) {
		// The three framework components share the PMUI bundle. Any other component uses its own
		// name plus "UI", e.g. "SET" gives "SETUI".
		if (component.equals(ADMIN_PSPL) || component.equals(PAYMENT_PSPL)
			|| component.equals(REPORTS_PSPL)) {
			// previous naming convention for basic properties files
			return "PMUI";
		}
		else {
			// extension component properties files are named after the component, followed by UI
			return component + "UI";
		}
	}

	/*
	 * Static list of default locales for all views.  Most views get V2 locales, but 
	 * CyberCash gets the language subset supported by CyberCash.
	 */
	private static String getDefaultV2Locales(String component) {
		if(component.equals(ADMIN_PSPL)
			|| component.equals(PAYMENT_PSPL)
			|| component.equals(REPORTS_PSPL)
			|| component.equals("SET")
			|| component.equals("CustomOffline")
			|| component.equals("OfflineCard")) {
			// Most views got all V2 supported languages
			return FRAMEWORK_V2_LANGUAGES;	
		}
		else if (component.equals("CyberCash")) {
			return CYBERCASH_V2_LANGUAGES;
		}
		// default case: V2 languages
		else
			return FRAMEWORK_V2_LANGUAGES;
	}

	
	public static Hashtable getAvailableLocales(String component) {
		// Get locales from properties file for this component extension
		Hashtable availableLocales = new Hashtable();

		// Attempt to get a list of available locales for this component from 
		//   .properties files, then from PSPL or properties files found in the classpath.
		// If neither provides a list, use the default V2 locales.

		// Look for locale list entry in default bundle, which is always available
		Locale dummyLocale = new Locale("", "");
		String text = getComponentFilename(component) + ".Lang";
		// should default to same properties file Lang property entry as component uses
		String localeList = lookupProperty(text, dummyLocale, component);
		if(localeList == null || localeList.equals("")) {
			// If can't get list of locales from properties files, look at the files in the classpath
			availableLocales = getV2AvailableLocales(component);
			if(!availableLocales.isEmpty()) {
				// found some locales in file list, so return these locales
				return availableLocales;
			}
			else
				// no list of locales found -- just use default for V2
				localeList = getDefaultV2Locales(component);
		}

		// Parse comma-separated list of locales and put into HashTable.  
		// This makes lookup easer for invalid locales.
		StringTokenizer st = new StringTokenizer(localeList, ",");
		while(st.hasMoreTokens()) {
			availableLocales.put(st.nextToken(), "");
		}

		return availableLocales;
	}
	

	/*
	 * Collects available locales for a component from the names of the PSPL or properties
	 * files found in the classpath (directories, and jar or zip files for properties files)
	 */
	public static Hashtable getV2AvailableLocales(String component) {
		int type = PSPL_BASED;
		Hashtable availableLocales = new Hashtable();

		// Finding the locale-free component.PSPL under PSPL_DIR selects properties mode. Otherwise
		// locales come from PSPL file names.
		String filename = getPsplFileName(component);
		String uri = getFileFromClasspath(filename);
		FilenameFilter fileFilter = new PsplFileFilter(PsplFileFilter.COMPONENT, component);
		String separator = ".";
	
		if(uri != null) {
			// Found the property-based PSPL file, so look for component property files
			type = PROPERTY_BASED;
			fileFilter = new PropertiesFileFilter(component);
			separator = "_";
		}

		StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
		while (st.hasMoreTokens()) {
			File file = new File(st.nextToken());
			if (file.exists() && file.isDirectory() && file.canRead()) {
				String[] files = file.list(fileFilter);
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						// The locale is the text between the first separator and the last dot.
						// "admin.en.PSPL" gives "en" and "PMUI_ja_JP.properties" gives "ja_JP". In
						// PSPL mode a name with a single dot, such as "admin.PSPL", is skipped.
						int pos1 = files[i].indexOf(separator);
						int pos2 = files[i].lastIndexOf(".");
						if(pos1 != pos2) {
							String loc = files[i].substring(pos1+1, pos2);
							availableLocales.put(loc, "");
						}
					}
				}
			}
			else if(type == PROPERTY_BASED
				&& file.exists() && file.isFile() && file.canRead()) {

				// It may be in deployed form as a jar or zip
				try {
					ZipFile zf = new ZipFile(file);
					Enumeration e = zf.entries();
					while(e.hasMoreElements()) {
						String entry = ((ZipEntry)e.nextElement()).getName();

						if(entry.startsWith(getComponentFilename(component) + "_")
							&& entry.endsWith(".properties")) {
							int pos1 = entry.indexOf("_");
							int pos2 = entry.lastIndexOf(".");
							if(pos1 != -1 
								&& pos2 != -1) {
								String loc = entry.substring(pos1+1, pos2);
								availableLocales.put(loc, "");
							}
						}
					}
					zf.close();
				}
				catch (IOException d) {	}
			}
		}

		return availableLocales;
	} 

	/*
	 * Utility method to retrieve all children nodes of a specified element with the given tag name
	 */
	public static Vector getElements(Element element, String tagName) {
		// Only direct children are matched, by exact node name. Deeper descendants are ignored.
		Vector v = new Vector();
		
		NodeList nl = element.getChildNodes();
		if(nl != null) {
			for(int i = 0; i < nl.getLength(); i++) {		
				if(nl.item(i).getNodeName().equals(tagName)) {
					v.addElement(nl.item(i));
				}
			}
			return v;
		}
		else
			return v;
	}

	/*
	 * Return the Screen object associated to the specified framework screen name in the PSPL
	 * for the role requested.
	 */	
	public Screen getExtensionScreen(String role, String screenID) {
		// Only screens visible to the role are searched. If several share the framework screen ID,
		// which one is returned is unspecified.
		Enumeration screens = getScreens(role);
		Screen scr;
		while(screens.hasMoreElements()) {
			scr = (Screen)screens.nextElement();
			if(scr.getFrameworkScreenID() != null
				&& scr.getFrameworkScreenID().equals(screenID))
					return scr;
		}
		return null;
	}

	/*
	 * static public method to get psplDirectory
	 */
	public static String getPSPLDir() { return PSPL_DIR; }
	
	/*
	 * static public method to set psplDirectory
	 */
	public static void setPSPLDir(String psplDirName) { PSPL_DIR = psplDirName; }

	
	/*
		 * Utility method to retrieve concatenation of the text and CDATA children of the first
		 * element with the given tagName; null if that text is empty
		 */
		public static String getElement(Element element, String tagName) {
			// Only the first matching child is read, and text inside its nested elements is
			// ignored. Whitespace-only text gives null, while other text is returned untrimmed.
			StringBuffer str = new StringBuffer();
			Vector v = getElements(element, tagName);
			if(v.size() != 0) {
				Element el = (Element) v.firstElement();			
				NodeList children  = el.getChildNodes();
				for(int j = 0; j < children.getLength(); j++) {	
					int type = children.item(j).getNodeType();
					if(type == Node.CDATA_SECTION_NODE
					  	|| type == Node.TEXT_NODE) {
						str.append(children.item(j).getNodeValue());			
					}				
				}
			}
			if(str.toString().trim().equals("")) return null;
			else 
				return str.toString();
		}

}
