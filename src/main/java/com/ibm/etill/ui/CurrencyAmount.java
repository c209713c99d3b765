package com.ibm.etill.ui;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.PsplException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This CurrencyAmount class is the UI's rep of CurrencyAmount.
 */
public class CurrencyAmount {

	private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	private static final String DEFAULT_LOCALE = "en_US";
	private static Hashtable supportedLocales = new Hashtable();
	
	/**
	 * Every locale NumberFormat offers is recorded as a key. The empty-string value is only a
	 * placeholder.
	 */
	static
	{
		Locale[] locales = NumberFormat.getAvailableLocales();
		for (int i = 0; i < locales.length; i++)
		{
			supportedLocales.put(locales[i], "");
		}
	}
	
	private Locale locale;
	private short exp10;
	private double amountAsDouble;

	public CurrencyAmount(double amountAsDouble, short exp10, Locale preferredLocale) {
		this.amountAsDouble = amountAsDouble;
		this.exp10 = exp10;
		this.locale = preferredLocale;
	}

	/**
	 * Stores the amount as amountAsInt times 10^exp10. For example, 12345 with "-2" gives 123.45,
	 * and 123 with "3" gives 123000.0. A non-numeric exponent raises PsplException.
	 */
	public CurrencyAmount(int amountAsInt, String exponent, Locale preferredLocale) {
		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry("MPFUI", "CurrencyAmount.CurrencyAmount(int, String, String)");
		
		//parse exponent first
		try {
			this.exp10 = Short.parseShort(exponent);
		} catch (NumberFormatException nfe) {
			throw new PsplException("Invalid currency exponent '" + exponent + "' specified");
		}
		//convert the amount to a decimal string
		StringBuffer amountAsStringBuffer = new StringBuffer(Integer.toString(amountAsInt));
		// For 5 with exponent -2, the digits are padded to "005", which is absExp10 + 1
		// characters, and then split into "0.05".
		if (exp10 <= 0) {
			int absExp10 = Math.abs(exp10);
			//pad the string with zeroes to the left
			for (int i = amountAsStringBuffer.length(); i < absExp10 + 1; i++)
				amountAsStringBuffer.insert(0, '0');
			//place the decimal point absExp10 places from the right end
			amountAsStringBuffer.insert(amountAsStringBuffer.length() - absExp10, '.');
		} else {
			//pad the string with exp10 zeroes to the right
			for (int i = 0; i < exp10; i++)
				amountAsStringBuffer.append('0');
		}
		try {
			this.amountAsDouble = new Double(amountAsStringBuffer.toString()).doubleValue();
		} catch (NumberFormatException nfe) {
			throw new UIException("The amount specified is not parsable as a double.");
		}
		this.locale = preferredLocale;
		if (Trace.isAnyoneTracing()){
				Trace.traceDebug("MPFUI", "locale: " + locale);
				Trace.traceDebug("MPFUI", "exp10: " + exp10);
				Trace.traceDebug("MPFUI", "amountAsDouble: " + amountAsDouble);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPFUI", "CurrencyAmount.CurrencyAmount(int, String, String)");
	}

	/**
	 * Throws ParseException for an empty amount, one starting with the locale's minus sign or
	 * grouping separator, trailing unparsed characters, or a value above Integer.MAX_VALUE when
	 * exp10 is not positive.
	 */
	public CurrencyAmount(String inputString, String exponent, Locale preferredLocale) throws ParseException {
		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry("MPFUI", "CurrencyAmount.CurrencyAmount(String, String, String)");
			
		//parse exponent first
		try {
			this.exp10 = Short.parseShort(exponent);
		} catch (NumberFormatException nfe) {
			throw new PsplException("Invalid currency exponent '" + exponent + "' specified");
		}
		
		this.locale = preferredLocale;

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(locale);
		if (exp10 <= 0) {
			df.setMaximumFractionDigits(Math.abs(exp10));			
		} else {
			df.setMaximumFractionDigits(0);
		}

		ParsePosition parsePosition = new ParsePosition(0);
		// strip leading and trailing whitespaces
		String strippedInputString = new String(inputString.trim());

		// disallow any input string that is empty or starts with the
		// group separator or the localized minus sign
		if (strippedInputString.length() == 0
				|| strippedInputString.charAt(0) == df.getDecimalFormatSymbols().getMinusSign()) 
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", 0);

		if (strippedInputString.charAt(0) == df.getDecimalFormatSymbols().getGroupingSeparator()) 
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", 0);

		// Locale.equals matches only the bare French locale. For it, spaces become the grouping
		// separator, so "1 234,50" parses.
		if (locale.equals(java.util.Locale.FRENCH)) {
			strippedInputString = strippedInputString.replace(' ', df.getDecimalFormatSymbols().getGroupingSeparator());
		}
		
		Number number = df.parse(strippedInputString, parsePosition);
		// Requires the whole input to be consumed. For example, "12abc" stops at index 2 and is
		// rejected with that offset.
		if ((parsePosition.getIndex() < strippedInputString.length()) || (number == null))
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", parsePosition.getIndex());
		// With a positive exponent, the parsed value is rounded to a whole number of units. For
		// example, 12345 with exponent 3 becomes 12000, which is 12 units of 1000.
		amountAsDouble = number.doubleValue();
		if (Trace.isAnyoneTracing()){
			Trace.traceDebug("MPFUI", "locale: " + locale);
			Trace.traceDebug("MPFUI", "exp10: " + exp10);
			Trace.traceDebug("MPFUI", "amountAsDouble: " + amountAsDouble);
		}
		// amounts with a non-positive exponent above Integer.MAX_VALUE
		// are rejected with a parse exception
		if (exp10 > 0)
			amountAsDouble = Math.round(amountAsDouble / Math.pow(10D, exp10)) * Math.pow(10D, exp10);
		else
			if (amountAsDouble > Integer.MAX_VALUE)
				throw new ParseException("", -1);
		
		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit("MPFUI", "CurrencyAmount.CurrencyAmount(int, String, String)");
	}

	/**
	 * This scales back to an integer string: 123.45 with exponent -2 gives "12345", and 12000 with
	 * exponent 3 gives "12". Rounding absorbs binary error such as 114.9999.
	 */
	public String getAmount() {
		double d = amountAsDouble;
		if (exp10 <= 0) {
			for (int i = 0; i > exp10; i--)
				d *= 10;
			return Long.toString(Math.round(d));
		} else {
			return Long.toString(Math.round(d / Math.pow(10D, exp10)));
		}
	}

	public double getAmountAsDouble() {
		return amountAsDouble;
	}

	public String toString() {
		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry("MPFUI", "CurrencyAmount.toString");
			
		String format;
		// Only exponents 0, 3 and -1 through -5 are formatted. Any other exponent throws.
		switch(exp10) {
		case 0:
			format = "#,##0";
			break;
		case 3:
			format = "#,##0";
			break;
		case -1:
			format = "#,##0.0";
			break;
		case -2:
			format = "#,##0.00";
			break;
		case -3:
			format = "#,##0.000";
			break;
		case -4:
			format = "#,##0.0000";
			break;
		case -5:
			format = "#,##0.00000";
			break;
		default:
			throw new PsplException("Currency exponent of " + exp10 + " is not supported");
		}
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(locale);
		// The pattern is applied to the locale's own instance, so separators stay localized. For
		// example, 1234.5 with exponent -2 gives "1,234.50" in en_US and "1.234,50" in German.
		df.applyPattern(format);

		String result = df.format(amountAsDouble);
		if (Trace.isAnyoneTracing()){
			Trace.traceDebug("MPFUI", "locale: " + locale);
			Trace.traceDebug("MPFUI", "exp10: " + exp10);
			Trace.traceDebug("MPFUI", "amountAsDouble: " + amountAsDouble);			
			Trace.traceDebug("MPFUI", "format: " + format);
			Trace.traceDebug("MPFUI", "result: " + result);
		}
		
		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit("MPFUI", "CurrencyAmount.toString");
			
		return result;
	}

}
