package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Displays the Batch Search screen and handles its events.
 */
public class BatchSearchHandler extends Handler 
{
    private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }

	/** the number of milliseconds in a full day, minus one. */
	final static long millisecondsInADayMinusOne = 1000*60*60*24 - 1;

	/** holds the result of search */
	private Vector batches;

	/**
	 * Cause objects stored in the session by this handler to be restored.
	 * Typically, it is an orderd vector of ui java objects.
 	 *
	 * If no objects have been stored, the current results are left unchanged.
  	 */
	protected void restoreData()
	{
		// The key is per handler class, so each search handler keeps its own results. They are
		// restored only when showResults is absent, so a submitted search form does not pick up
		// batches from an earlier request.
		Object o = getFromSession("TEMP." + this.getClass().getName());
		if (o != null && currentAddress.getParameter("showResults") == null)
			batches = (Vector)o;
	}

	/**
	 * Performs the function of this handler.
	 */
	public void handle()
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		try {
			if (isButtonPressed("reset"))
			{
				handleReset();
			}
			else if (currentAddress.getParameter("showResults") != null)
			{
				handleSearch();	
			}
			else
			{
				displaySearchView(null, false);
			}
		}
		finally
		{
			// Runs even when a payment server exception leaves handle().
			endButtonProcessing();
		}
	}
	
	/**
	 * Processes the "reset" button, by redisplaying the search screen but
	 * deleting any entered values from the session
	 */
	private void handleReset()
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		currentAddress.clearParameter("showResults");
		
		displaySearchView(null, true);
	}

	/**
	 * Primary function of this handler. Performs the search and displays
	 * the results, or redisplays the search form with any error messages.
	 */
	private void handleSearch() 
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// Stored before validation on purpose. displaySearchView refills the form from this
		// address after an error, and displayListView builds its sub-heading link from it. Both
		// read it back from the session.
		setInSession("search." + this.getClass().getName(), currentAddress);
		
		Vector msgs = checkParameters();
		
		if (msgs.isEmpty())
		{
			// A non-empty result set already held is only re-sorted, and the server is not
			// queried again. Only a missing or empty set triggers a new query.
			if ((batches == null) || (batches.isEmpty()))
			{
				batches = new Vector();
				PaymentServerResponse result = getMatchingBatches(batches);
			
				int objectCount = result.getObjectCount();
				short prc = result.getPrimaryRC();
				short src = result.getSecondaryRC();
				if ((prc == 0) && (src == 0))
				{
					// The query asks for at most getMaxObjects() rows, but the reported count can
					// be higher. The rows that came back are still listed, with a warning above
					// them.
					if (objectCount > UI.getMaxObjects())
					{
						// Too many batches were found.
						Object [] i18nMsgArgs = {new Integer(objectCount), new Integer(UI.getMaxObjects())};
						String messageString = getMessageHtml("I_TOO_MANY_BATCHES_ON_SEARCH_SCREEN", i18nMsgArgs);

						msgs.addElement(messageString);
					}
					
					//
					// sort the results
					//
					sort(
						batches, 
						paymentPspl.getScreen("batchSearchResults", getRole()),  
						currentAddress,
						getCollatorLocale());
					saveData(batches);
					displayListView(batches, msgs);	
				}
				else
				{
					msgs.addElement(getMessageHtml(prc, src));
					// Dropping showResults means the address no longer asks for results once the
					// form is shown again with the error.
					currentAddress.clearParameter("showResults");
					
					displaySearchView(msgs, false);
				}
			}
			else
			{
				//
				// sort the previous results
				//
				sort(
					batches, 
					paymentPspl.getScreen("batchSearchResults", getRole()),  
					currentAddress,
					getCollatorLocale());
				saveData(batches);
				displayListView(batches, msgs);											
			}
		}
		else
		{
			// Validation failed, so no query is sent. The form is redisplayed with the entered
			// values and the messages.
			currentAddress.clearParameter("showResults");
			displaySearchView(msgs, false);
		}
	}

	/**
	 * Validates data entered on the search screen
	 */	
	 private Vector checkParameters() 
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Vector msgs = new Vector();
		String openBeginDate = currentAddress.getField("openBeginDate");
		String openEndDate = currentAddress.getField("openEndDate");
		
		Date date = null;
		if ((openBeginDate != null) && !(openBeginDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			// Strict parsing rejects out-of-range parts, for example a day of 32, rather than
			// rolling them into the next month.
			df.setLenient(false);
				
			try 
			{
				date = df.parse(openBeginDate);
				// Dates that parse but fall before MIN_SEARCHABLE_DATE get the same message as
				// unparseable ones.
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					msgs.addElement(getMessageHtml("W_INVALID_OPEN_BEGIN_DATE"));
				}
			} 
			catch (ParseException pe) 
			{
				msgs.addElement(getMessageHtml("W_INVALID_OPEN_BEGIN_DATE"));
			}
		}
		
		if ((openEndDate != null) && !(openEndDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				date = df.parse(openEndDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					msgs.addElement(getMessageHtml("W_INVALID_OPEN_END_DATE"));
				}
			} 
			catch (ParseException pe) 
			{
				msgs.addElement(getMessageHtml("W_INVALID_OPEN_END_DATE"));
			}
		}
		
		String closeBeginDate = currentAddress.getField("closeBeginDate");
		String closeEndDate = currentAddress.getField("closeEndDate");

		if ((closeBeginDate != null) && !(closeBeginDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				date = df.parse(closeBeginDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					msgs.addElement(getMessageHtml("W_INVALID_CLOSE_BEGIN_DATE"));
				}
			} 
			catch (ParseException pe) 
			{
				msgs.addElement(getMessageHtml("W_INVALID_CLOSE_BEGIN_DATE"));
			}
		}
		
		if ((closeEndDate != null) && !(closeEndDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				date = df.parse(closeEndDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					msgs.addElement(getMessageHtml("W_INVALID_CLOSE_END_DATE"));
				}
			} 
			catch (ParseException pe) 
			{
				msgs.addElement(getMessageHtml("W_INVALID_CLOSE_END_DATE"));
			}
		}

		String batchNumber = currentAddress.getField("batchNumber");
		
		if ((batchNumber != null) && !(batchNumber.trim().equals("")))
		{
			// Make sure each batch number is a number and is shorter than 9 characters
			StringTokenizer st = new StringTokenizer(batchNumber, ",", false);
			
			while (st.hasMoreTokens())
			{
				String batchToken = st.nextToken().trim();
				
				// the length of the batchNumber must be less than 9 characters.
				if (batchToken.length() >= 9)
				{
					msgs.addElement(getMessageHtml("W_BATCH_NUMBER_TOO_LONG"));
					// Stops at the first bad token, so at most one batch-number message is
					// reported.
					return msgs;
				}
				
				try
				{
					Integer.parseInt(batchToken);	
				}
				catch (NumberFormatException nfe)
				{
					msgs.addElement(getMessageHtml("W_INVALID_BATCH_NUMBER"));
					return msgs;
				}
			}
		}
				
		return msgs;
	}
		
	/**
	 * Uses the entered search parameters to retrieve a Vector of Batch results
	 * based on the entered criteria, places these results into a UIBatch Vector
	 * and returns the PaymentServerResponse object in case the caller desires
	 * any information from the server response.
	 */
	private PaymentServerResponse getMatchingBatches(Vector batches)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		CALWorkItem wi = new CALWorkItem(
			"QUERYBATCHES", getUserid(), getPassword(), getPMAuthObject());

		wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));

		// get parameters
		String accountString = currentAddress.getField("merchantAccount");
		// The paymentType and merchantNumber fields are read only when no merchant account is
		// chosen.
		if ((accountString == null) || (accountString.trim().equals("")))
		{			
			String paymentType = currentAddress.getField("paymentType");
			if ((paymentType != null) && !(paymentType.trim().equals("")))
			{
				wi.addToParameters("PAYMENTTYPE", paymentType);
			}
			
			String merchantNumber = currentAddress.getField("merchantNumber");
			if ((merchantNumber != null) && !(merchantNumber.trim().equals("")))
			{
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
			}
			else
			{
				// With no merchant number entered, the query is limited to the merchants
				// associated with this user.
				addAssociatedMerchantNumbersToWorkItem(wi);
			}
		}
		else
		{
			// Expects "paymentType\merchantNumber\accountNumber". Empty parts are skipped by the
			// tokenizer, so "a\\b" counts as two tokens and is sent whole as the account number.
			StringTokenizer st = new StringTokenizer(accountString,"\\");
			
			if (st.countTokens() == 3)
			{
				String paymentType = st.nextToken();  
				String merchantNumber = st.nextToken();  
				String accountNumber = st.nextToken();  

				wi.addToParameters("PAYMENTTYPE", paymentType);
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
				wi.addToParameters("ACCOUNTNUMBER", accountNumber);
			}
			else
			{
				// accountString was not in correct PT\MerchantNumber\Account format
				wi.addToParameters("ACCOUNTNUMBER", accountString);
			}
		}

		String openBeginDate = currentAddress.getField("openBeginDate");
		if ((openBeginDate != null) && !(openBeginDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				Date date = df.parse(openBeginDate);
				wi.addToParameters("OPENBEGINTIME", Long.toString(date.getTime()));
			} 
			catch (ParseException pe) 
			{
				// checkParameters accepted this value with the same locale format and strict
				// parsing. Reaching here means the two parses disagreed.
				throw new UIException("Violated internal assertion: openBeginDate could not be parsed");
			}
		}

		String openEndDate = currentAddress.getField("openEndDate");
		if ((openEndDate != null) && !(openEndDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				Date date = df.parse(openEndDate);
				// Extend openEndDate to the end of that day to make the date inclusive
				long longOpenEndDate = date.getTime() + millisecondsInADayMinusOne;
				wi.addToParameters("OPENENDTIME", Long.toString(longOpenEndDate));
			} 
			catch (ParseException pe) 
			{
				throw new UIException("Violated internal assertion: openEndDate could not be parsed");
			}
		}

		String closeBeginDate = currentAddress.getField("closeBeginDate");
		if ((closeBeginDate != null) && !(closeBeginDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				Date date = df.parse(closeBeginDate);
				wi.addToParameters("CLOSEBEGINTIME", Long.toString(date.getTime()));
			} 
			catch (ParseException pe) 
			{
				throw new UIException("Violated internal assertion: closeBeginDate could not be parsed");
			}
		}

		String closeEndDate = currentAddress.getField("closeEndDate");
		if ((closeEndDate != null) && !(closeEndDate.trim().equals("")))
		{
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
				
			try 
			{
				Date date = df.parse(closeEndDate);
				// Extend closeEndDate to the end of that day to make the date inclusive
				long longCloseEndDate = date.getTime() + millisecondsInADayMinusOne;
				wi.addToParameters("CLOSEENDTIME", Long.toString(longCloseEndDate));
			} 
			catch (ParseException pe) 
			{
				throw new UIException("Violated internal assertion: closeEndDate could not be parsed");
			}
		}

		String batchNumber = currentAddress.getField("batchNumber");
		if ((batchNumber != null) && !(batchNumber.trim().equals("")))
		{
			// parse out the comma separated batches
			StringTokenizer st = new StringTokenizer(batchNumber, ",", false);
			
			while (st.hasMoreTokens())
			{
				// Called once per comma-separated batch number, so the work item carries several
				// BATCHNUMBER values.
				wi.addToParameters("BATCHNUMBER", st.nextToken().trim());			
			}
		}
				
		Vector states = currentAddress.getFields("state");		
		Enumeration statesEnum = states.elements();
		while (statesEnum.hasMoreElements())
		{
			// Each selected state becomes its own STATE parameter. If nothing is selected, none is
			// added.
			wi.addToParameters("STATE", statesEnum.nextElement());			
		}

		Vector statuses = currentAddress.getFields("batchStatus");		
		Enumeration statusEnum = statuses.elements();
		while (statusEnum.hasMoreElements())
		{
			// The batchStatus fields are sent under the BALANCESTATUS name.
			wi.addToParameters("BALANCESTATUS", statusEnum.nextElement());			
		}
		
		PaymentServerResponse result = getResult(wi, true);
		
		if (Trace.isAnyoneTracing())
			Trace.traceDebug("MPFUI", "BatchSearchHandler: has all results");
			
		Enumeration batchEnum = result.getObjects();
		while (batchEnum.hasMoreElements())			
		{
			PSBatch psBatch = (PSBatch) batchEnum.nextElement();
			// Results are wrapped as UIBatch objects and appended to the caller's vector in server
			// order. Sorting happens later in handleSearch.
			UIBatch uiBatch = new UIBatch(psBatch);
			batches.addElement(uiBatch);
		}

		return result;
	}

	/**
	 * Displays the Batch Search screen.
	 */
	private void displaySearchView(
		Vector msgs, boolean resetFields)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Screen screen = paymentPspl.getScreen("batchSearch", getRole());
		HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("BatchSearch"));
		HtmlView view = new HtmlView(this, screen, h);

		if (msgs != null)
		{
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements())
			{
				String msg = (String) msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget(this, msg);		
				view.addWidget(htmlWidget);			
			}
			HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());		
			view.addWidget(paragraphWidget);
		}

		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		// add the 'showResults' hidden field, which will be used 
		// on the next submission of this screen from the browser
		HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
		view.addWidget(showResultsWidget);
		
		Address detailsAddress = null;
		// After a reset, detailsAddress stays null and the fields render empty. The saved search
		// address is left in the session, but it is not used here.
		if (resetFields == false)
		{
			// Fill in the fields on the screen using the Address that was
			// originally used to make the search (this is needed if an error 
			// message was displayed to the user).
			detailsAddress = (Address)getFromSession("search." + this.getClass().getName());
		}
			
		DetailsWidget detailsWidget = new DetailsWidget(this, screen, null, false, detailsAddress);
		
		view.addWidget(detailsWidget);

		detailsWidget.addButton(
			screen.getAction("search", getRole()));	

		detailsWidget.addButton(		
			screen.getAction("reset", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);	
	}

	/**
	 * Displays the Batch Search Results screen.
	 */
	private void displayListView(
		Vector batches, Vector msgs)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{	
		Screen searchScreen = paymentPspl.getScreen("batchSearch", getRole());
		Screen resultsScreen = paymentPspl.getScreen("batchSearchResults", getRole());
		HeadingWidget h = new HeadingWidget(this, searchScreen.getName(), new Address("BatchSearch"));
		// Relies on handleSearch having stored this address first.
		Address searchAddress = (Address)getFromSession("search." + this.getClass().getName());
		h.addSubHeading(resultsScreen.getName(), new Address(searchAddress, true));
		HtmlView view = new HtmlView(this, resultsScreen, h);

		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		if (msgs != null)
		{
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements())
			{
				String msg = (String) msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget(this, Html.getParagraph(msg));		
				view.addWidget(htmlWidget);
			}
		}

		ListWidget widget = new ListWidget(this, resultsScreen, batches, false);
		view.addWidget(widget);

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
	}
	
	/**
	 * Allows the PSOT in a form to customlize the display of a particular
	 * field in a particular role. The PSOT is given a field definition from the
	 * PSPL and the current PSObject being displayed. The PSOT can then 
	 * get use the PSObject to get any values needed to customize that field's view.
	 * Returns null if there is no special display string.
	 */
	public String getDisplayString(Field field, PSObject object)
	{
		// Null is returned when there is no object or it has no value for this field. The default
		// display is then used.
		PSProperty prop = (object != null? object.getProperty(field.getFieldID()) : null);
		
		String displayString = null; 
		if (prop != null)
		{
			if ( (field.getFieldID() != null) && (field.getFieldID().equals("batchNumber")) )
			{
				// Links a batch number to the Batches handler. The object must also carry a
				// merchantNumber property, because it is dereferenced without a check.
				Address addr = new Address("Batches");
				addr.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
				addr.addParameter("batchNumber", prop.getValue().toString());
				displayString = Html.getLink(prop.getValue().toString(), addr.getURI(), null, null);
			}
			else
			{
					displayString = null;
			}
		}
		
		return displayString;
	}
}
