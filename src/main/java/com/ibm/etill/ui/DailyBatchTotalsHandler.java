package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSBatchTotal;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Screen;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves two screens: the search form, and the daily batch totals for the chosen merchant and
 * close date, merged by total key.
 */
public class DailyBatchTotalsHandler extends Handler
{
	public DailyBatchTotalsHandler()
	{
	}

	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// Without showResults this is a first visit, so only the form is shown; the form posts
		// showResults=1 to reach the totals branch.
		if (currentAddress.getParameter("showResults") == null)
		{
			// Display the search screen.
			displaySearchView(null);
		}
		else
		{
			// Save the search parameters to the session so that we can display them
			// again on the search screen after displaying the totals screen.
			setInSession("search." + this.getClass().getName(), currentAddress);

			try
			{
				// Get the daily batches for the specified close date and merchant number.
				Vector batches = new Vector();
				// Fills batches as a side effect; the response carries the return codes and object
				// count.
				PaymentServerResponse result = getMatchingBatches(batches);
				int objectCount = result.getObjectCount();
				short prc = result.getPrimaryRC();
				short src = result.getSecondaryRC();

				if (prc == 0 && src == 0)
				{
					// Display the daily batch totals.
					Vector msgs = new Vector();
			
					// Make sure we are not over the limit.
					if (objectCount > 500)
					{
						// The query asks for at most 500 batches, so a larger count adds a notice
						// with the count and the limit. The totals are still shown for the batches
						// that came back.
						Object[] args = new Object[2];
						args[0] = new Integer(objectCount);
						args[1] = new Integer(500);
						String messageString = getMessageHtml("I_TOO_MANY_BATCHES_ON_TOTALS_SCREEN", args);
						msgs.addElement(messageString);
					}

					displayTotalsView(batches, msgs);
				}
				else
				{
					// Display the search screen.
					Vector msgs = new Vector();
					msgs.addElement(getMessageHtml(prc, src));
			
					// The current address no longer asks for results, since the search screen is
					// shown instead.
					currentAddress.clearParameter("showResults");
					displaySearchView(msgs);
				}
			}
			catch (ParseException pe)
			{
				// The parameters to the search were not in the correct format.
	
				// Put this address set in the history, since we are going to display
				// the search screen again.
				removeLastAddress();
				// Order matters here: the last history entry is dropped, showResults is cleared,
				// and the address is stored again, so history holds the search screen and not a
				// results request.
				currentAddress.clearParameter("showResults");
				putAddress(currentAddress);
		
				// Display the search screen.
				Vector msgs = new Vector();
				// The message is a key such as W_INVALID_DATE, set by getMatchingBatches.
				msgs.addElement(getMessageHtml(pe.getMessage()));
				displaySearchView(msgs);
			}
		}
	}

	/**
	 * Adds each returned PSBatch to batches and returns the raw response. Throws ParseException
	 * with a message key when the close date is unusable.
	 */
	private PaymentServerResponse getMatchingBatches(Vector batches)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException, ParseException
	{
		// Create a work item to get the batches based on the search criteria.
		CALWorkItem wi = new CALWorkItem
		(
			"QUERYBATCHES",
			getUserid(),
			getPassword(),
			getPMAuthObject()
		);

		// Check to see if they selected a merchant number.
		String merchantField = currentAddress.getField("merchantNumber");
		// A blank or whitespace-only merchant number means every merchant the user may view.
		if (merchantField == null || merchantField.trim().equals(""))
		{
			// If they didn't select a merchant number, add the merchant numbers
			// that the user is authorized to view.
			addAssociatedMerchantNumbersToWorkItem(wi);
		}
		else
		{
			// Add the merchant number.
			wi.addToParameters("MERCHANTNUMBER", merchantField);
		}
		
		// Get the begin and end time to search for.
		String closeDate = currentAddress.getField("closeDate");
		if (closeDate != null && !closeDate.trim().equals(""))
		{
			// 24*60*60*1000 - 1 = 86,399,999 ms, so the end time is 23:59:59.999 after the parsed
			// midnight.
			long millisecondsInADayMinusOne = 24 * 60 * 60 * 1000 - 1;

			try
			{
				// Parse the close date using the date format locale.
				DateFormat df = Handler.getDateInstance(getDateFormatLocale());
				// Strict parsing rejects out-of-range values such as day 32 instead of rolling
				// them over.
				df.setLenient(false);
				Date date = df.parse(closeDate);

				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					throw new ParseException("W_INVALID_DATE", 0);
				}
				wi.addToParameters("CLOSEBEGINTIME", Long.toString(date.getTime()));
				wi.addToParameters("CLOSEENDTIME", Long.toString(date.getTime() + millisecondsInADayMinusOne));
			}
			catch (ParseException pe)
			{
				// Any failure, including the range check above, is rethrown with the
				// W_INVALID_DATE key at offset 0.
				throw new ParseException("W_INVALID_DATE", 0);
			}
		}
		else
		{
			// The close date was blank, so use the current day, but 00:00:00 for time.
			Calendar today = Calendar.getInstance();
			// With no date given, only a begin time of today's local midnight is sent, with no end
			// time.
			today.setTime(new Date(System.currentTimeMillis()));
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int date = today.get(Calendar.DATE);
			// clear() zeroes the milliseconds, which set() does not touch.
			today.clear();
			today.set(year, month, date, 0, 0, 0);
			wi.addToParameters("CLOSEBEGINTIME", Long.toString(today.getTime().getTime()));
		}

		// Only return closed batches.
		wi.addToParameters("STATE", "batch_closed");

		// Return up to the maximum number of objects.
		wi.addToParameters("RETURNATMOST", Integer.toString(500));

		// Execute the work item.
		PaymentServerResponse result = getResult(wi, true);

		// Add the results to the vector.
		Enumeration batchEnum = result.getObjects();
		while (batchEnum.hasMoreElements())
		{
			PSBatch batch = (PSBatch)batchEnum.nextElement();
			batches.addElement(batch);
		}
		
		return result;
	}

	/**
	 * msgs may be null. Each message is followed by a paragraph break before the form.
	 */
	private void displaySearchView(Vector msgs)
	{
		Screen searchScreen = reportPspl.getScreen("search", getRole());

		Address address = new Address("Reports");
		address.addParameter("screenID", "com.ibm.etill.ui.DailyBatchTotalsHandler");
		HeadingWidget h = new HeadingWidget
		(
			this,
			searchScreen.getName(),
			address
		);

		HtmlView view = new HtmlView
		(
			this,
			searchScreen,
			h
		);

		if (msgs != null)
		{
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements())
			{
				String msg = (String)msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget
				(
					this,
					msg + Html.getParagraph()
				);
				view.addWidget(htmlWidget);
			}
		}

		HtmlWidget sfw = new HtmlWidget
		(
			this,
			Html.getStartForm(currentAddress.getHandlerName())
		);
		view.addWidget(sfw);

		HtmlWidget screenIDWidget = new HtmlWidget
		(
			this,
			Html.getHiddenField("screenID", "com.ibm.etill.ui.DailyBatchTotalsHandler")
		);
		view.addWidget(screenIDWidget);

		HtmlWidget showResultsWidget = new HtmlWidget
		(
			this,
			Html.getHiddenField("showResults", "1")
		);
		view.addWidget(showResultsWidget);

		// Holds the address saved in handle(), so the form shows the last search criteria again.
		Address detailsAddress = (Address)getFromSession("search." + this.getClass().getName());

		DetailsWidget detailsWidget = new DetailsWidget
		(
			this,
			searchScreen,
			detailsAddress
		);
		view.addWidget(detailsWidget);

		detailsWidget.addButton(searchScreen.getAction("search", getRole()));

		HtmlWidget efw = new HtmlWidget
		(
			this,
			Html.getEndForm()
		);
		view.addWidget(efw);

		view.toHtml(out);
	}

	/**
	 * Turns every total of every batch into a UIBatchTotal tagged with its batch's merchant
	 * number, then merges those with equal keys.
	 */
	private void displayTotalsView(Vector batches, Vector msgs)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Screen totalsScreen = reportPspl.getScreen("PSBatchTotal", getRole());

		Address address = new Address(currentAddress, true);
		HeadingWidget h = new HeadingWidget
		(
			this,
			totalsScreen.getName(),
			address
		);

		HtmlView view = new HtmlView
		(
			this,
			totalsScreen,
			h
		);

		if (msgs != null)
		{
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements())
			{
				String msg = (String)msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget
				(
					this,
					msg + Html.getParagraph()
				);
				view.addWidget(htmlWidget);
			}
		}

		Vector allTotals = new Vector();

		Enumeration batchEnum = batches.elements();
		while (batchEnum.hasMoreElements())
		{
			PSBatch batch = (PSBatch)batchEnum.nextElement();
			Enumeration totalsEnum = batch.enumerateBatchTotals();
			while (totalsEnum.hasMoreElements())
			{
				PSBatchTotal psBatchTotal = (PSBatchTotal)totalsEnum.nextElement();
				UIBatchTotal uiTotal = new UIBatchTotal
				(
					batch.getMerchantNumber(),
					psBatchTotal
				);
				allTotals.addElement(uiTotal);
			}
		}

		Vector combinedTotals = combineBatchTotals(allTotals);

		ListWidget totalsListWidget = new ListWidget
		(
			this,
			totalsScreen,
			combinedTotals
		);
		view.addWidget(totalsListWidget);

		view.toHtml(out);
	}

	/**
	 * The first total seen for a key absorbs later ones in place, so the input objects change. The
	 * output follows Hashtable order, not input order. Empty input gives an empty vector.
	 */
	private Vector combineBatchTotals(Vector allTotals)
	{
		Hashtable totalsTable = new Hashtable();

		Enumeration totalsEnum = allTotals.elements();
		while (totalsEnum.hasMoreElements())
		{
			UIBatchTotal uiTotal = (UIBatchTotal)totalsEnum.nextElement();
			if (totalsTable.containsKey(uiTotal.getKey()))
			{
				UIBatchTotal totalFromHashtable = (UIBatchTotal)totalsTable.get(uiTotal.getKey());
				totalFromHashtable.combine(uiTotal);
			}
			else
			{
				totalsTable.put(uiTotal.getKey(), uiTotal);
			}
		}

		Vector combinedTotals = new Vector();
		Enumeration enumeration = totalsTable.elements();
		while (enumeration.hasMoreElements())
		{
			UIBatchTotal uiTotal = (UIBatchTotal)enumeration.nextElement();
			combinedTotals.addElement(uiTotal);
		}

		return combinedTotals;
	}
}
