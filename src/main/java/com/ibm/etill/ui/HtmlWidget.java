/*
 * Turns properties of a PSObject into display strings for PSPL-defined fields, and holds a buffer
 * of HTML text that subclasses append to and toHtml returns. getDisplayString first lets the
 * Handler supply a value, then picks a formatter by the field's numeric type code. Each formatter
 * reads the raw property through getValue and returns null when it is absent. Formatters draw
 * message text, the role, locales, merchants, accounts and PSPL definitions from the shared
 * Handler. Amount and currency formatting also depend on the "currency" screen of the "payment"
 * PSPL, whose options supply exponents, names and euro exchange rates.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the HTML widget that will be used to send the Web page back
 * to the client depending on the PSPL read in.
 */
public class HtmlWidget extends Html implements UIConstants {
	
	/** The 'started' payment agent status */
	private static final String STATUS_STARTED = "started";
	/** The 'pending' payment agent status */
	private static final String STATUS_PENDING = "pending";
	/** The 'stopping' payment agent status */
	private static final String STATUS_STOPPING = "stopping";
	/** The 'invalid' payment agent status */
	private static final String STATUS_INVALID = "invalid";
	/** The 'stopped' payment agent status */
	private static final String STATUS_STOPPED = "stopped";
	/** Buffer containing the HTML */
	protected StringBuffer html;
	/** The handler passed into the constructor */
	protected Handler handler;

	/**
	 * Copyright function
	 */
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	/**
	 * Constructor
	 * @param handler	the handler
	 */
	public HtmlWidget(Handler handler) {
		this(handler, "");
	}

	/**
	 * Constructor
	 * @param handler	the handler
	 * @param html		the HTML to set
	 */
	public HtmlWidget(Handler handler, String html) {
		// The handler is kept for every later lookup, so each formatter needs a non-null handler.
		this.handler = handler;
		this.html = new StringBuffer();
		// The buffer starts with the given text, so later appends follow it; the one-argument
		// constructor starts it empty.
		this.html.append(html);
	}

	/**
	 * Writes the HTML to the specified PrintWriter.
	 * @param out	the PrintWriter to write to
	 */
	public void toHtml(PrintWriter out) {
		// println adds a line separator after the markup returned by toHtml, which a subclass may
		// override to build the page.
		out.println(toHtml());
	}
	
	/**
	 * Returns the HTML as a string.
	 * @return	the HTML as a string
	 */
	public String toHtml() {
		return html.toString();
	}
	
	/**
	 * Gets the display string for the specified field for display on the
	 * screen. If the query property value is not defined as null to be
	 * displayed on the screen, then null is returned.
	 * If the field type is in the list of types below, and the query property
	 * value is null, then there is no need making the call to the message
	 * catalog. A null value is still put on the screen.
	 * Handles the following types:
	 * String
	 * Integer
	 * Boolean
	 * MessageID
	 * Selection
	 * Status
	 * Date
	 * DateTime
	 * Amount
	 * Currency
	 * Merchant
	 * Account
	 * @param field		the <code>Field</code> that has the value in it
	 * @param object	the <code>PSObject</code> to which the query property 
	 *                      is applied
	 * @return			the display string
	 */
	public String getDisplayString(Field field, PSObject object) {
		// A non-null string from the handler overrides all built-in formatting; only a null falls
		// through to the type dispatch below.
		String displayString = handler.getDisplayString(field, object);
		if(displayString != null) {
			return displayString;
		}
		//-- dispatch on the PSPL field type code
		if(field.getType() == 4) {
			displayString = getBooleanDisplayString(field, object);
		} 
		else if(field.getType() == 8) {
			displayString = getMessageIDDisplayString(field, object);
		} 
		else if(field.getType() == 2) {
			displayString = getSelectionDisplayString(field, object);
		} 
		else if(field.getType() == 3) {
			displayString = getSelectionDisplayString(field, object);
		} 
		else if(field.getType() == 15) {
			displayString = getSelectionDisplayString(field, object);		
		} else if(field.getType() == 13) {
			displayString = getStatusDisplayString(field, object);
		} else if(field.getType() == 6) {
			displayString = getDateDisplayString(field, object);
		} else if(field.getType() == 7) {
			displayString = getDateTimeDisplayString(field, object);
		} else if(field.getType() == 9) {
			displayString = getAmountDisplayString(field, object);
		} else if(field.getType() == 10) {
			displayString = getCurrencyDisplayString(field, object);
		} else if(field.getType() == 11) {
			displayString = getMerchantDisplayString(field, object);
		} else if(field.getType() == 14) {
			displayString = getAccountDisplayString(field, object);
		} else if(field.getType() == 12) {
			displayString = getCassetteDisplayString(field, object);
		} else if(field.getType() == 0) {
			displayString = getTextDisplayString(field, object);		
		} else if(field.getType() == 17) {
			displayString = getTextDisplayString(field, object);		
		} else if(field.getType() == 5) {
			displayString = getTextDisplayString(field, object);		
		} else if(field.getType() == 16) {
			displayString = getURLDisplayString(field, object);
		}	
	    // The trace also records null results, which show up as 'null' in the message.
	    if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPFUI", "HtmlWidget.getDisplayString: field '" + field.getFieldID() + "' of type " + field.getType() + " is '" + displayString + "'.");
		}
		return displayString;
	}
	
	/**
	 * Gets the property with field ID associated with the
	 * required <code>Field</code> from the <code>PSObject</code>.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the property
	 */
	protected Object getValue(Field field, PSObject object)
	{
		// A null object or a property missing from it both give null, so callers treat "absent"
		// and "null value" the same.
		PSProperty prop = object != null ? object.getProperty(field.getFieldID()) : null;
		return prop != null ? prop.getValue() : null;
	}

	/**
	 * Returns an HTML encoded string.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getTextDisplayString(Field field, PSObject object) {

		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		
		// Only the text path HTML-encodes the raw value; the other formatters return message or
		// option text as they get it.
		return Html.encodeString(value.toString());
	}

	/**
	 * Returns an HTML link containing field value.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getURLDisplayString(Field field, PSObject object) {

		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}

		//-- get the icon that displays on the link
		String linkValue = field.getIcon();
		// An icon set on the field wins; an empty icon is treated as unset and falls back to the
		// IURLICON message.
		if (linkValue == null || linkValue.equals("")) {
			//-- the icon was not defined in the PSPL, so look for it in the message file
			Message msg = handler.getMessage("IURLICON");
			linkValue = (msg == null ? null : msg.getMessage());
		}

		// If neither the field nor the message catalog gives an icon, the link text is "-". The
		// property value becomes the link target, opened in the frame named "orderURLFrame".
		return Html.getLink(((linkValue == null) ? "-" : linkValue), value.toString(), "orderURLFrame", null);
	}

	/**
	 * Returns the display string for a boolean field, either image check
	 * or unchecked box (default is an X and -, respectively), if one is not defined 
	 * in the message file.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getBooleanDisplayString(Field field, PSObject object) {

		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		
		//-- the query results have a String representing the boolean
		boolean b = (value instanceof Boolean ? ((Boolean)value).booleanValue() : value.toString().equals("1"));
		
		//-- get the icons that display for checked boxes
		String displayString = null;
		// A Boolean value is used directly; any other value counts as true only if its text is
		// exactly "1", so the string "true" shows as unchecked. Without the ICHKIMAGE or
		// IUNCHKIMAGE messages the result is "X" or "-".
		if(b) {
			Message msg = handler.getMessage("ICHKIMAGE");
			displayString = msg != null ? msg.getMessage() : "X";
		} else {
			Message msg = handler.getMessage("IUNCHKIMAGE");
			displayString = msg != null ? msg.getMessage() : "-";
		}
		return displayString;
	}

	/**
	 * Returns a display string of a defined message.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getMessageIDDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		// The message key combines field ID and value, e.g. field "state" with value 3 looks up
		// "state=3".
		return handler.getMessageString(field.getFieldID() + "=" + value.toString());
	}
	
	/**
	 * Returns a display string or comma delimited string of display strings 
	 * for selections.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getSelectionDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}

		String displayString = null;
		// A Vector holds multiple selections; each element is matched against the field's options
		// for the current role.
		if (value instanceof Vector) {
			// For multiple selections
			Vector v = (Vector)value;
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < v.size();i++) {
				Option o = field.getOption(v.elementAt(i).toString(), handler.getRole());
				if (o != null && o.getName() != null) {
					// The separator depends on the element's index, not on what was appended.
					// Elements with no matching option or no option name add nothing, e.g.
					// ["a","b"] with names "A","B" gives "A, B".
					sb.append(o.getName() + (i == v.size()-1 ? "" : ", "));
				}
			}
			displayString = sb.toString();
			return displayString;
		}
		else {
			// For single selections
			displayString = value.toString();
			// For a single selection the raw value is shown unless an option with a non-null name
			// matches it.
			Option o = field.getOption(value.toString(), handler.getRole());
			if(o != null && o.getName() != null) {
				displayString = o.getName();
			}
			return displayString;
		}
	}
	
	/**
	 * Returns a payment agent status display string.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getStatusDisplayString(Field field, PSObject object) {
		// The status is derived from four properties, not from the field's own property; if any of
		// them is missing the result is null.
		Boolean active = (Boolean)(object.getPropertyValue("active"));
		Boolean enabled = (Boolean)(object.getPropertyValue("enabled"));
		Boolean valid = (Boolean)(object.getPropertyValue("valid"));
		Boolean pending = (Boolean)(object.getPropertyValue("changesPending"));
		if( active == null || enabled == null || 
			valid == null || pending == null) {
			return null;
		}
		String displayString = null;
		// The checks run in priority order: invalid, then stopped, stopping, pending, started. For
		// example valid=true, active=true, enabled=false gives "stopping" whatever changesPending
		// holds.
		if(!valid.booleanValue()) {
			displayString = STATUS_INVALID;
		} else if(!active.booleanValue()) {
			displayString = STATUS_STOPPED;
		} else if(!enabled.booleanValue()) {
			displayString = STATUS_STOPPING;
		} else if(pending.booleanValue()) {
			displayString = STATUS_PENDING;
		} else {
			displayString = STATUS_STARTED;
		}
		// The status word is then localized through a key such as "status=started", built from the
		// field ID and the word.
		displayString = handler.getMessageString(field.getFieldID() + "=" 
			+ displayString);
		return displayString;
	}
	
	/**
	 * Returns a display string of the formatted date.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getDateDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		Date date = null;
		// A Date is used as is; anything else must be a millisecond count in text form, e.g. "0"
		// gives the epoch. Text such as "abc" raises UIException.
		if(value instanceof Date)
		{
			date = (Date)value;
		}
		else
		{
			//-- could be returned as a string or a long
			try
			{
				long milliTime = Long.parseLong(value.toString());
				date = new Date(milliTime);
			}
			catch (NumberFormatException nfe)
			{
				throw new UIException("Property "+field.getFieldID()+" is not of type Date.");
			}
		}

		// Only the date part is formatted, in the handler's date-format locale.
		return Handler.getDateInstance(handler.getDateFormatLocale()).format(date);
	}

	/**
	 * Returns a display string of the formatted date time.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getDateTimeDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		
		Date date = null;
		if(value instanceof Date)
		{
			date = (Date)value;
		}
		else
		{
			//-- could be returned as a string or a long
			try
			{
				long milliTime = Long.parseLong(value.toString());
				date = new Date(milliTime);
			}
			catch (NumberFormatException nfe)
			{
				throw new UIException("Property "+field.getFieldID()+" is not of type date.");
			}
		}
		
		// Date and time are formatted separately in the same locale and joined with one space.
		String dateString = Handler.getDateInstance(handler.getDateFormatLocale()).format(date);	
		String timeString = Handler.getTimeInstance(handler.getDateFormatLocale()).format(date);
		return dateString + " " + timeString;
	}

	/**
	 * Returns a string value in euros.
	 * @param currencyAmount	the amount to convert
	 * @param currencyID		the currency code of the amount
	 * @return			string value in euros, or null if the currency is not in the euro zone
	 */
	private String getEuroAmount(CurrencyAmount currencyAmount, String currencyID)
	{
		if(Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("MPFUI", "HtmlWidget.getEuroAmount");
		}

		String euroAmountString = null;

		// The euro-zone list comes from the "euroZone" field on the "currency" screen of the
		// "payment" PSPL. Each option is keyed by currency code and has its exchange rate as its
		// attribute.
		Pspl paymentPspl = handler.getPspl("payment");

		Field euroField = paymentPspl.getScreen("currency", handler.getRole()).getField("euroZone", handler.getRole());
		Hashtable euroZoneCurrencies = euroField.getOptionsTable();
		if(Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPFUI", "----- currencyID = '" + currencyID + "' euroZoneCurrencies ='" + euroZoneCurrencies + "'");
		}
		// A currency not in the euro-zone options gives null, which getAmountDisplayString uses to
		// skip the euro format.
		if(euroZoneCurrencies.containsKey(currencyID))
		{
			Option euroZoneCurrency = (Option)euroZoneCurrencies.get(currencyID);

			String exchangeRate = euroZoneCurrency.getAttribute();
			Double exchangeRateAsDouble = null;
			try
			{
				// A missing or non-numeric rate attribute is a PSPL definition error and raises
				// PsplException.
				exchangeRateAsDouble = Double.valueOf(exchangeRate);
			}
			catch (NumberFormatException nfe)
			{
				throw new PsplException("Invalid euro exchange rate '"+exchangeRate+"' for currency "+currencyID);
			}

			double amountAsDouble = currencyAmount.getAmountAsDouble();
			
			// Round to two decimal places; for small Lira amounts
			// keep three to five decimal places depending on value.

			int factor=100;
			// The default is two decimal places (factor 100, exponent "-2"). For currency 380,
			// amounts under 10, 100 and 1000 keep five, four and three places instead. For example
			// 5.0 gives factor 100000 and exponent "-5".
			String euroExponent="-2";

			if (currencyID.equals("380")) { // Italian Lira
				if (amountAsDouble < 10.0) {
					factor = 100000;
					euroExponent = "-5";
				} else if (amountAsDouble < 100.0) {
					factor = 10000;
					euroExponent = "-4";
				} else if (amountAsDouble < 1000.0) {
					factor = 1000;
					euroExponent = "-3";
				} 
			}
	
			// The amount is divided by the rate. For example 12.34 at rate 2.0 gives 6.17, rounded
			// to 617 units and rebuilt with exponent "-2". For currency 380, 5.0 at rate 2.0 gives
			// 250000 units with exponent "-5".
			double euroAmount = amountAsDouble/exchangeRateAsDouble;
			int euroCents = (int)Math.round(euroAmount * factor);
			CurrencyAmount euroCurAmt = new CurrencyAmount(euroCents, euroExponent, handler.getNumberFormatLocale());
			euroAmountString = euroCurAmt.toString();
		}

		if(Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPFUI", "HtmlWidget.getEuroAmount");
		}
		return euroAmountString;
	}
	
	/**
	 * Returns a display string of the formatted amount and if possible in Euros.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getAmountDisplayString(Field field, PSObject object) {

		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}

		String displayString = null;

		// The currency comes from a sibling field named by fieldRef on the same screen; if that
		// field is not defined, PsplException is raised.
		String currencyFieldString = field.getFieldRef();
		Field currencyField = field.getScreen().getField(currencyFieldString, handler.getRole());
		if (currencyField == null) {
			throw new PsplException("fieldRef must be specified for fields of type 'amount'");
		}
		// The currency property must be a String or Integer, e.g. "840" or 840; anything else, or
		// a missing value, raises UIException.
		Object currencyObj = object.getPropertyValue(currencyField.getFieldID());
		if (currencyObj == null || (!(currencyObj instanceof String) && !(currencyObj instanceof Integer))) {
			throw new UIException("Currency property "+currencyField.getFieldID()+" of screen '"+field.getScreen().getName()+"' not found in XDM query results.");
		}
	
		String currency = currencyObj.toString();
		
		Pspl paymentPspl = handler.getPspl("payment");
		Screen currencyScreen = paymentPspl.getScreen("currency", handler.getRole());
		Option curOption = currencyScreen.getField("currency", handler.getRole()).getOption(currency, handler.getRole());

		// The currency option's attribute gives the power-of-ten exponent of the stored amount;
		// unknown currencies default to "-2".
		String exp10 = (curOption == null) ? "-2" : curOption.getAttribute();
		String amt = value.toString();
		// The stored amount must be an integer in text form; parseInt throws NumberFormatException
		// otherwise, and nothing here catches it.
		int amountAsInt = Integer.parseInt(amt);
		CurrencyAmount curAmt = new CurrencyAmount(amountAsInt, exp10, handler.getNumberFormatLocale());
		// Null unless the currency is in the euro zone.
		String euro = getEuroAmount(curAmt, currency);

		Object euroArgs[] = new Object[]{euro, curAmt.toString(), (curOption == null) ? currency : curOption.getName()};

		// The combined I_EURO_FORMAT message is used only for a euro-zone currency, a non-zero
		// amount and a display type other than 0. Its arguments are the euro amount, the native
		// amount and the currency name, or the raw code if there is no option.
		if (euro != null && amountAsInt != 0 && field.getDisplayType() != 0) {
			displayString = handler.getMessageString("I_EURO_FORMAT", euroArgs);
		}
		else {
			displayString = curAmt.toString();
		}

		return displayString;
	}

	/**
	 * Returns a display string value of the currency.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getCurrencyDisplayString(Field field, PSObject object) {

		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		// Only String or Integer codes are accepted; other types raise UIException.
		if(!(value instanceof String) && !(value instanceof Integer)) {
			throw new UIException("Currency "+value.toString()+" is not of the correct type.");
		}
	
		String currency = value.toString();
		
		Pspl  paymentPspl = handler.getPspl("payment");
		Screen currencyScreen = paymentPspl.getScreen("currency", handler.getRole());

		//-- euro zone currencies are displayed as the euro (978)
		Option curOption = currencyScreen.getField("euroZone", handler.getRole()).getOption(currency, handler.getRole());

		// A euro-zone currency is shown with the name of option "978" of the "currency" field; any
		// other code uses its own option. If no option matches, the raw code is returned.
		if (curOption == null) {
			curOption = currencyScreen.getField("currency", handler.getRole()).getOption(currency, handler.getRole());
		}
		else {
			curOption = currencyScreen.getField("currency", handler.getRole()).getOption("978", handler.getRole());		}

		return (curOption == null) ? currency : curOption.getName();
	}
	
	/**
	 * Returns a display string of the merchant title.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getMerchantDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		if(!(value instanceof String)) {
			throw new UIException("Field is not of the correct type.");
		}
		String mNum = value.toString();
		String displayString = null;
		String encodedDisplayString = "";
		// The value may hold several merchant numbers separated by commas, e.g. "101, 102". Each
		// one is trimmed and shown on its own line.
		StringTokenizer st = new StringTokenizer(mNum, ",",false);
		while(st.hasMoreTokens()) {
			String merchantNumber = st.nextToken().trim();
			displayString = null;
			// Any lookup failure is swallowed, so one bad merchant number never aborts rendering
			// the row.
			try {
				PSMerchant merchant = handler.getMerchant(merchantNumber);
				if(merchant != null) {
					displayString = merchant.getMerchantTitle();
				}
			} catch (Exception e) {
				// Just return default values instead of failing
			}
			// A missing or blank title falls back to the I_MERCH_MSG message with the merchant
			// number as its argument.
			if(displayString == null || displayString.trim().equals("")) {
				Object mArgs[] = {merchantNumber};
				displayString = handler.getMessageString("I_MERCH_MSG", mArgs);
			}	
			// Every entry, the last included, is HTML-encoded and followed by a line break. A
			// value with no tokens gives an empty string, not null.
			encodedDisplayString += (Html.encodeString(displayString) + Html.getLineBreak());
		}
		return encodedDisplayString;
	}
	
	/**
	 * Returns a display string of the merchant account title.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getAccountDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		if(!(value instanceof String)) {
			throw new UIException("Field is not of the correct type.");
		}
		String aNum = value.toString();
		// An account is identified by cassette, merchant number and account number. The merchant
		// number must be another property of the same object, or UIException is raised.
		Object mNumObj = object.getPropertyValue("merchantNumber");
		if (mNumObj == null) {
			throw new UIException("Account field specified but field with ID 'merchantNumber' is not present.");
		}
		String mNum = mNumObj.toString();
		// The cassette name is read from "cassette" or, if that is absent, from "paymentType";
		// with neither, UIException is raised.
		Object cNameObj = object.getPropertyValue("cassette");
		if (cNameObj == null) {
			cNameObj = object.getPropertyValue("paymentType");
			if (cNameObj == null) {
				throw new UIException("Account field specified but field with ID 'cassette' is not present.");
			}
		}
		String cName = cNameObj.toString();
		String displayString = null;
		// Exceptions from the account lookup are logged with their stack trace when tracing is on,
		// and then ignored.
		try {
			UIMerchantAccount account = handler.getAccount(cName, mNum, aNum);
			if(account != null) {
				displayString = account.getMerchantAccountTitle();
			}
		} 
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			if(Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("MPFUI", "Exception occurred while getting account name: " + sw.toString());
			}
			// Just return default values instead of failing
		}
		// A missing or blank account title falls back to I_ACCOUNT_MSG with merchant and account
		// numbers as arguments.
		if(displayString == null || displayString.trim().equals("")) {
			Object aArgs[] = {mNum,aNum};
			displayString = handler.getMessageString("I_ACCOUNT_MSG", aArgs);
		}
		return displayString;
	}
	
	/**
	 * Returns a display string of the cassette description.
	 * @param field		the required <code>Field</code>
	 * @param object	the <code>PSObject</code>
	 * @return			the display string
	 */
	protected String getCassetteDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if(value == null) {
			//-- value was not found in the query results or was null
			return null;
		}
		if(!(value instanceof String)) {
			throw new UIException("Field is not of the correct type.");
		}
		String cName = value.toString();
		Object cArgs[] = {cName}; 
		// The I_CASS_MSG text is computed first as the fallback, then replaced below if the
		// cassette has a PSPL.
		String displayString = 
			handler.getMessageString("I_CASS_MSG", cArgs);
		try {
			// Only PsplException is caught; if getPspl returns a PSPL, its name replaces the
			// fallback text.
			Pspl cassettePspl = handler.getPspl(cName);
			displayString = cassettePspl.getName();
		} catch (PsplException e) {
			// Just return default values instead of failing
		}		
		return displayString;
	}
}
