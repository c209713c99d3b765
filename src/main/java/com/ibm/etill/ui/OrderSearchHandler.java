package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Screen;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements business logic for the Order Search function.
 *
 */
public class OrderSearchHandler extends Handler implements UIConstants
{
	/**
	 * 24*3600*1000 is 86,400,000, which fits in an int. Minus one it is 86,399,999, the offset
	 * from the start of a day to its last millisecond.
	 */
	static final long millisecondsInADayMinusOne = (24*3600*1000) - 1;

	private Vector orders;     /* Vector of UIOrder objects */

	private static String Copyright() {
		return " Licensed Materials - Property of Vendor Co (c) Copyright Vendor Co 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Vendor Co."; //$NON-NLS-1$
	}

	/**
	 * Restores data for the handler.
	 */
	protected void restoreData()
	{
		// Saved orders are restored only when showResults is absent. A submitted search form
		// therefore does not pick up orders from an earlier request.
		if (super.currentAddress.getParameter("showResults") == null)
		{
			// The session slot is keyed by the class name, so each handler class keeps its own
			// saved orders.
			Object savedSessionData = getFromSession("TEMP." + getClass().getName());
			if (savedSessionData != null)
			{
				this.orders = (Vector)savedSessionData;
			}
		}
	}


	/**
	 * Handles the Order Search functions, dispatching on the pressed button
	 * or on whether work is still in progress.
	 * 
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	public void handle()
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// Pending CAL results take priority over every button. Until they are cleared, any request
		// except clearResults only redisplays the progress view.
		CALWorkHandlerResults results = getInProgressResults();
		try {
	        // Reset must be tested before showResults. The search form always posts the hidden
	        // showResults=1 field, so a reset press would otherwise run a search.
	        if ( results == null )
			{
				if (isButtonPressed("reset"))
				{
					handleReset();
				}
				else if ( super.currentAddress.getParameter("showResults") != null )
				{
					handleSearch();
				}
				else if (isButtonPressed("approveSelected"))
				{
					handleApprove(false);  // Don't deposit set.
				}
	 			else if (isButtonPressed("saleSelected"))
	 			{
	 				handleApprove(true);   // Yes, deposit set.
	 			}
				else if (isButtonPressed("depositSelected"))
				{
					handleDeposit(); 
				}
				else
				{
					displaySearchView(null, false);  // clean new search screen.
				}
			}
			else
			{
				if (isButtonPressed("clearResults"))
				{
					handleClearResults();
				}
				else
				{
					displayProgressView(results);
				}
			}
		}
		finally
		{
			// Button processing is ended even when a handler throws.
			endButtonProcessing();
		}
	}


	/**
	 * Handles the reset action.  Clears the search request and
	 * re-displays the search screen with empty fields.
	 *
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void handleReset()
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		this.currentAddress.clearParameter("showResults");
		displaySearchView( null, true );
	}

	/**
	 * Handles the search order functions.  Checks the parameters and
	 * performs the search order query
	 * 
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void handleSearch()
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// Save the address in the session object so that it may be recalled
		// next time the user comes to the order search page.

		setInSession(
			"search." + getClass().getName(),
			this.currentAddress);

		// The address is saved to the session before validation. That way, when errors send the
		// user back to the search form, displaySearchView can refill the fields with what was
		// typed.
		Vector msgs = checkParameters();

		if (msgs.isEmpty())
		{
			// Orders already held are only re-sorted using the current address, not queried again.
			// Clearing the results or starting a fresh search is what forces a new query.
			if (this.orders != null && !this.orders.isEmpty())
			{
				// Orders have already been obtained
				Screen orderSearchResultsScreen =
					super.paymentPspl.getScreen("orderSearchResults", getRole());
				
				sort(this.orders, orderSearchResultsScreen,
				     this.currentAddress, getCollatorLocale());
				
				saveData(this.orders);

				// Messages are shown above the list. An empty Vector adds nothing.
				displayListView(this.orders, msgs);
			}
			else
			{
				// A new Vector is created here because getMatchingOrders fills the caller's
				// Vector.
				this.orders = new Vector();
				
				PaymentServerResponse result = getMatchingOrders(this.orders);
				
				int objectCount = result.getObjectCount();
				short prc = result.getPrimaryRC();
				short src = result.getSecondaryRC();
				
				if (prc == 0 &&
					src == 0)
				{
					// The query asks for at most UI.getMaxObjects() orders, but objectCount can be
					// larger. For example, with 250 found and a limit of 100, the message shows
					// both numbers and the list shows only what was returned.
					if (objectCount > UI.getMaxObjects())
					{
						Object[] args = new Object[2];
						args[0] = new Integer(objectCount);
						args[1] = new Integer(UI.getMaxObjects());
						String messageString =
							getMessageHtml("I_TOO_MANY_ORDERS_ON_SEARCH_SCREEN", args);
						msgs.addElement(messageString);
					}
					
					Screen orderSearchResultsScreen =
						super.paymentPspl.getScreen("orderSearchResults", getRole());
					
					
					sort(this.orders, orderSearchResultsScreen,
					     this.currentAddress, getCollatorLocale());
					
					saveData(this.orders);
					
					displayListView(this.orders, msgs);
				}
				else
				{
					// The query failed
				    msgs.addElement(getMessageHtml(prc, src));
					// showResults is cleared so the failed search redisplays the form, not a
					// results list.
					this.currentAddress.clearParameter("showResults");
					displaySearchView( msgs, false );
				}
			}
		}
		else
		{
			this.currentAddress.clearParameter("showResults");
			displaySearchView( msgs, false );
		}
	}

	/**
	 * handleApprove for Sale orders if withDeposit true.
	 * @param withDeposit
	 */
	private void handleApprove(boolean withDeposit)
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// With no orders held, for example when nothing was restored from the session, there is
		// nothing to act on, so the user is sent back to the search form.
		if( this.orders == null || this.orders.isEmpty())
		{
			// Return error to user that no orders were showing.
			Vector msgs = new Vector();
			msgs.addElement(getMessageHtml("I_PLEASE_RETRY"));
			displaySearchView(msgs,false); 
			return;
		}
		
		// Selected keys are resolved against this.orders only. A posted key that matches no listed
		// order is dropped.
		Vector selectedOrders = buildVectorOfSelectedOrders();
						
		if (selectedOrders == null || selectedOrders.isEmpty())
		{
			Vector msgs = new Vector();
			String message = getMessageHtml("W_NO_ORDERS_SELECTED");
			msgs.addElement(message);
			displayListView(this.orders, msgs);
		}
		else
		{
			Vector msgs;
			if (withDeposit)
			{
				// Sale and approve both require isApprovable(). Only the message key differs.
				msgs = checkOrders( selectedOrders, "saleSelected");
			}
			else
			{
				msgs = checkOrders( selectedOrders, "approveSelected");
			}
			// Every failing order is reported, and nothing is submitted if any one fails.
			if (msgs.size() != 0)
			{
				// Errors in the selection.
				displayListView(this.orders, msgs);
			}
			else
			{
				// OK, we can approve the selected orders.
				CALWorkHandlerResults results;
				if (withDeposit)
				{
					results =
					    actionOrders(selectedOrders, "saleSelected");
				}
				else
				{
				    results =
					    actionOrders(selectedOrders, "approveSelected");
				}
				displayProgressView(results);
			}
		}
		// The order list is saved on every path through this method, so the next request can
		// restore it.
		saveData(this.orders);
	}

	/**
	 * Deposit executes the Deposit command for the selected orders.
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void handleDeposit()
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		if( this.orders == null || this.orders.isEmpty())
		{
			// Return error to user that no orders were showing.
			Vector   msgs = new Vector();
			msgs.addElement( getMessageHtml("I_PLEASE_RETRY"));
			displaySearchView(msgs,false); 
			return;
		}
			
		Vector selectedOrders = buildVectorOfSelectedOrders();

		if( selectedOrders == null || selectedOrders.isEmpty() )
		{
			Vector msgs = new Vector();
			String message = getMessageHtml("W_NO_ORDERS_SELECTED");
			msgs.addElement(message);
			displayListView( this.orders, msgs );
		}
		else
		{
			Vector msgs = checkOrders( selectedOrders, "depositSelected" );
			if ( msgs.size() != 0 )
			{
				// Errors in the selection.
				displayListView( this.orders, msgs );
			}
			else
			{
				// OK, we can deposit the selected orders.
				CALWorkHandlerResults results = 
						actionOrders(selectedOrders, "depositSelected" );
				displayProgressView( results );
			}
		}
		saveData(this.orders);
	}	
 
	/**
	 * handleClearResults Clears the results and 
	 * redisplays the search screen.
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void handleClearResults()
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		clearResults();
		displaySearchView(null,false);
	}

	/**
	 * Validates the search parameters entered by the user.
	 *
	 * @return Vector zero length if no errors or vector of error messages
	 * suitable for display.
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private Vector checkParameters()
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Vector msgs = new Vector();
		Date sDate = null;
		Date eDate = null;

		String beginDate = super.currentAddress.getField("beginDate");
		if (beginDate != null && !beginDate.trim().equals(""))
		{
			DateFormat df = Handler.getDateInstance(getDateFormatLocale());
			// Non-lenient parsing rejects out-of-range parts, such as a 13th month, instead of
			// rolling them into a later date.
			df.setLenient(false);
			try
			{
				sDate = df.parse(beginDate);
				// Dates before MIN_SEARCHABLE_DATE are reported with the same message as
				// unparsable ones.
				if (sDate.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					msgs.addElement(getMessageHtml("W_INVALID_BEGIN_DATE"));
				}
			}
			catch (ParseException pe)
			{
				msgs.addElement(getMessageHtml("W_INVALID_BEGIN_DATE"));
			}
		}

		String endDate = super.currentAddress.getField("endDate");
		if (endDate != null && !endDate.trim().equals(""))
		{
			DateFormat df = Handler.getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try
			{
				eDate = df.parse(endDate);
				if (eDate.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
				{
					msgs.addElement(getMessageHtml("W_INVALID_END_DATE"));
				}
			}
			catch (ParseException pe)
			{
				msgs.addElement(getMessageHtml("W_INVALID_END_DATE"));
			}
		}

		// This is checked only when both dates parsed. Equal dates pass, giving a one-day range.
		if (sDate != null && eDate != null && sDate.after(eDate))
		{
			msgs.addElement(getMessageHtml("W_SDATE_AFTER_EDATE"));
		}

		Double maxAmountAsDouble = null;
		Double minAmountAsDouble = null;

		String currency = super.currentAddress.getField("currency");
		String maxAmount = super.currentAddress.getField("maxAmount");
		String minAmount = super.currentAddress.getField("minAmount");

		boolean currencyIsPresent = currency != null && !currency.trim().equals("");
		boolean maxAmountIsPresent = maxAmount != null && !maxAmount.trim().equals("");
		boolean minAmountIsPresent = minAmount != null && !minAmount.trim().equals("");

		// Amounts may only be given together with a currency.
		if ((!maxAmountIsPresent && !minAmountIsPresent) || currencyIsPresent)
		{
			if (maxAmountIsPresent)
			{
				Screen screen = super.paymentPspl.getScreen("currency", getRole());
				Field currencyField = screen.getField("currency", getRole());

				Option option = currencyField.getOption(currency, getRole());
				if (option == null)
				{
					// A currency missing from the PSPL options aborts the request with an
					// exception instead of adding a user message.
					throw new UIException("Option '" + currency + "' not found in PSPL");
				}

				try
				{
					CurrencyAmount currencyAmount =
						new CurrencyAmount(
							maxAmount,
							option.getAttribute(),
							getNumberFormatLocale());

					maxAmountAsDouble = new Double(currencyAmount.getAmountAsDouble());
				}
				catch (ParseException pe)
				{
					msgs.addElement(getMessageHtml("W_INVALID_MAXAMOUNT"));
				}
			}

			if (minAmountIsPresent)
			{
				Screen screen = super.paymentPspl.getScreen("currency", getRole());
				Field currencyField = screen.getField("currency", getRole());

				Option option = currencyField.getOption(currency, getRole());
				if (option == null)
				{
					throw new UIException("Option '" + currency + "' not found in PSPL");
				}

				try
				{
					CurrencyAmount currencyAmount =
						new CurrencyAmount(
							minAmount,
							option.getAttribute(),
							getNumberFormatLocale());

					minAmountAsDouble = new Double(currencyAmount.getAmountAsDouble());
				}
				catch (ParseException pe)
				{
					msgs.addElement(getMessageHtml("W_INVALID_MINAMOUNT"));
				}
			}

			// This is compared only when both amounts parsed. An equal minimum and maximum is
			// allowed.
			if (maxAmountAsDouble != null && minAmountAsDouble != null
				&& minAmountAsDouble.doubleValue() > maxAmountAsDouble.doubleValue())
			{
				msgs.addElement(getMessageHtml("W_MINAMT_GT_MAXAMT"));
			}
		}
		else
		{
			msgs.addElement(getMessageHtml("W_AMOUNTS_WITH_NO_CURRENCY"));
		}

		return msgs;
	}

	/**
	 * Checks whether the selected orders allow the operation of the given
	 * button. A buttonName is passed so that the handler can decide what to
	 * check and how to construct the error messages it returns.
	 * @param orders Vector of UIOrder selected for an operation.
	 * @param buttonName String Button selected.
	 * @return Vector zero length if no errors or vector of error messages
	 * suitable for display.
	 */
	private Vector checkOrders(Vector orders, String buttonName)
	{
		Vector msgs = new Vector();
		Enumeration enumeration = orders.elements();
		while (enumeration.hasMoreElements())
		{
			// A button name other than the three handled ones produces no messages.
			UIOrder order = (UIOrder) enumeration.nextElement();
			if (buttonName.equals("approveSelected"))
			{
				if (!order.isApprovable())
				{
					Object[] args = new Object[1];
					args[0] = order.getOrderNumber();
					msgs.addElement(getMessageHtml("E_CANNOT_BE_APPROVED", args));
				}
			}
			else if (buttonName.equals("saleSelected"))
			{
				if (!order.isApprovable())
				{
					Object[] args = new Object[1];
					args[0] = order.getOrderNumber();
					msgs.addElement( getMessageHtml("E_CANNOT_BE_SALED", args));
				}
			}
			else if (buttonName.equals("depositSelected"))
			{
				if (!order.isDepositable())
				{
					Object[] args = new Object[1];
					args[0] = order.getOrderNumber();
					msgs.addElement( getMessageHtml("E_CANNOT_BE_DEPOSITED", args));
				}
			}
		}
		return msgs;
	}

	/**
	 * buildVectorOfSelectedOrders steps through the orders in this.orders
	 * for every order it finds  adds to a vector of orders to process.
	 * @return Vector of all orders in this.order that were selected.
	 * (and are thus legal selections.)
	 */
	private Vector buildVectorOfSelectedOrders()
	{
		Hashtable orderTable = new Hashtable();
		Vector orderVector = new Vector();

		// Add all orders to the hash table so that they are 
		// fast and easy to retrieve.
		Enumeration orderEnum = this.orders.elements();
		while (orderEnum.hasMoreElements())
		{
			UIOrder order = (UIOrder) orderEnum.nextElement();
			// The keys are built from the approve screen. A selection is found only if
			// getSelectKeys returns exactly these keys.
			Screen screen = super.paymentPspl.getScreen("approve", getRole());
			orderTable.put(Address.getKeyName(screen, order), order); 
		}
        
		// Add all selected orders to vector.
		Enumeration selects = getAddress().getSelectKeys();

		while( selects.hasMoreElements() )
		{
			String key = (String) selects.nextElement();
			UIOrder order = (UIOrder) orderTable.get(key);
			// Skip keys that match no listed order.
			if (order != null)
			{
				orderVector.addElement( order );
			}
		}
		return orderVector;
	}

	/**
	 * Maps a vector of orders to tasks in CAL.  Returns the results of
	 * actions as CALWorkHandlerResults.  Enumerate through the selected orders
	 * using the buttonName parameter to determine which action to perform, then
	 * submit it as a work item request.
	 * @param orders
	 * @param buttonName
	 */
	private CALWorkHandlerResults actionOrders(Vector orders, String buttonName)
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Vector workItems = new Vector();
		Enumeration e = orders.elements();
		while( e.hasMoreElements() )
		{
			UIOrder order = (UIOrder) e.nextElement();
			if ( buttonName.equals("approveSelected")
				|| buttonName.equals("saleSelected") )
			{
				CALWorkItem wi =
					new CALWorkItem("APPROVE", 
									getUserid(),
									getPassword(),
									getPMAuthObject()); 

				wi.setCassetteName( order.getPaymentType());
				wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
				wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
				// Each approval goes into the lowest payment number the order has not used yet.
				wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());

				// Approval covers only what is not yet approved. For example, an amount of 1000
				// with 400 already approved sends 600.
				int amountToApprove =
					order.getAmount() - order.getTotalApprovedAmount();

				wi.addToParameters("AMOUNT", Integer.toString(amountToApprove));
				if ( buttonName.equals("saleSelected") )
				{
					// Only a sale sets DEPOSITFLAG. Otherwise the work item is the same as an
					// approve.
					wi.addToParameters("DEPOSITFLAG", "1");
				}
				workItems.addElement( wi );
			}
			else if (  buttonName.equals("depositSelected") )
			{
				// Deposit creates one work item per depositable payment. One order can yield
				// several items, or none.
				Vector payments = order.getUIPayments();

				Enumeration enumeration = payments.elements();

				while (enumeration.hasMoreElements())
				{
					UIPayment payment = (UIPayment) enumeration.nextElement();

					if( payment.isDepositable() )
					{
						CALWorkItem wi =
							new CALWorkItem("DEPOSIT", 
								getUserid(),
								getPassword(),
								getPMAuthObject()); 
						
						wi.setCassetteName( payment.getPaymentType());
						wi.addToParameters("MERCHANTNUMBER", payment.getMerchantNumber());
						wi.addToParameters("ORDERNUMBER", payment.getOrderNumber());
						wi.addToParameters("PAYMENTNUMBER", payment.getPaymentNumber());
						wi.addToParameters("AMOUNT", payment.getApproveAmount() );
						
						workItems.addElement( wi );
					}
				}	
			}
		} //endWhile
		return getResults(workItems, false);
	}

	/**
	 * Displays the progress view in the current locale. The current progress is
	 * obtained from the CAL work handler results.
	 * 
	 * @param results CALWorkHandlerResults
	 *
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void displayProgressView(CALWorkHandlerResults results)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		// A missing result set is treated as a failure, not as an empty progress view.
		if (results == null)
		{
			throw new UIException("The attempted operation failed. No results were produced in " + getClass().getName() + ".");
		}
		
		Vector allOperationResults = new Vector();
		Screen resScreen = super.paymentPspl.getScreen("orderSearchActionResults", getRole());

		HeadingWidget h =
			new HeadingWidget(this, resScreen.getName(), new Address("OrderSearch"));
		HtmlView view = new HtmlView(this, resScreen, h);

		Enumeration e = results.getCompletedWorkItems();
		while( e.hasMoreElements() )
		{
			CALWorkItem wi = (CALWorkItem) e.nextElement();
			Hashtable parms = wi.getParameters();
			// Parameter values are stored as Vectors, because a key can be added more than once.
			// Only the first merchant and order number are shown.
			Vector merchantNumberVector = (Vector)parms.get("MERCHANTNUMBER");
			String merchantNumber = (String) merchantNumberVector.elementAt(0);
			Vector primaryKeyVector = (Vector)parms.get("ORDERNUMBER");
			String primaryKey = (String) primaryKeyVector.elementAt(0);
			String secondaryKey = null;
			
			// This is set for each work item before its message is looked up, since the items in
			// one batch may belong to different cassettes.
			setCassettePspl(wi.getCassetteName());
			PaymentServerResponse res = results.getResult( wi );

			OperationResult result = 
				new OperationResult(merchantNumber,primaryKey,secondaryKey,
				getMessageString( res.getPrimaryRC(), res.getSecondaryRC()));

		 	allOperationResults.addElement(result);
		}
		
		ProgressWidget pw = new ProgressWidget(this, view, results);
		
		view.addWidget(pw);
		
		boolean isFinished = results.isOperationFinished();
		
		// The refresh link appears only while work is running. The return link appears only once
		// it has finished; it posts clearResults, which handle() honours only while results exist.
		if (!isFinished)
		{
			 Address address = new Address("OrderSearch");
			 HtmlWidget clearWidget =
			 	new HtmlWidget(this,
					Html.getParagraph()+
					Html.getTextLink(
						getMessageString("I_REFRESH_RESULTS"),
						address.getURI()));
			 view.addWidget(clearWidget);
		}

		if (results.getNumberOfResults() != 0 && allOperationResults.size() != 0 )
		{
				ListWidget lw = new ListWidget( this, resScreen, allOperationResults, false );
				view.addWidget(lw);
		}

		if (isFinished)
		{
			 Address address2 = new Address("OrderSearch");
			 address2.setButton("clearResults");

			 String messageString =
			 	getMessageString("I_RETURN_TO_SEARCH_SCREEN");
			 HtmlWidget clearWidget =
			 	new HtmlWidget(this,
			 		Html.getParagraph()+
					Html.getTextLink(
					messageString,
					address2.getURI()));
			 view.addWidget(clearWidget);
		}

		view.toHtml(out);
	}

	/**
	 * Displays the search view, optionally filled with the values of the
	 * previous search saved in the session.
	 *
	 * @param msgs Vector
	 * @param resetFields boolean
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void displaySearchView(Vector msgs, boolean resetFields)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Screen screen = super.paymentPspl.getScreen("orderSearch", getRole());

		HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("OrderSearch"));

		HtmlView view = new HtmlView(this, screen, h);

		if (msgs != null)
		{
			// Add a message display widget.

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

		// Add the <form> and <field> tags

		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		// This hidden field is what marks a submitted form as a search request in handle().
		HtmlWidget showResultsWidget =
			new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
		view.addWidget(showResultsWidget);

		// Add a details widget

		Address detailsAddress = null;
		// With resetFields true, no saved address is passed, so the details widget shows empty
		// fields.
		if (!resetFields) // use values previously saved in session
		{
			detailsAddress =
			(Address) getFromSession(
				"search." + getClass().getName());
		}
		DetailsWidget detailsWidget = new DetailsWidget(this, screen, null, false, detailsAddress);
		view.addWidget(detailsWidget);

		// Add a button to the details widget

		detailsWidget.addButton(screen.getAction("search", getRole()));
		detailsWidget.addButton(screen.getAction("reset", getRole()));

		// Add a closing form tag

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
	}

	/**
	 * Displays the list view of the found orders, with buttons for the
	 * operations that are allowed on at least one of them.
	 *
	 * @param orders Vector of UIOrder records.
	 * @param msgs Vector
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void displayListView(Vector orders, Vector msgs)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		Screen searchScreen = super.paymentPspl.getScreen("orderSearch", getRole());
		Screen resultsScreen = super.paymentPspl.getScreen("orderSearchResults", getRole());

		Address address = new Address("OrderSearch");
		HeadingWidget h =
			new HeadingWidget(this, searchScreen.getName(), address);

		Address searchAddress =			
			(Address) getFromSession("search." + getClass().getName());

		// The subheading links back to the search address saved in the session.
		h.addSubHeading(resultsScreen.getName(), new Address(searchAddress, true));

		HtmlView view = new HtmlView(this, resultsScreen, h);

		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm("OrderSearch"));
		view.addWidget(sfw);

		if (msgs != null)
		{
			// Add a message display widget.
			
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements())
			{
				String msg = (String) msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget(this, Html.getParagraph(msg));
				view.addWidget(htmlWidget);
			}
		}

		// Create the ListWidget with selectable check boxes and buttons

		ListWidget listWidget = null;

		if (orders != null && orders.size() != 0)
		{
			// Buttons are offered only for operations that at least one listed order allows. The
			// loop stops as soon as both kinds have been found.
			boolean areAnyApprovesOrSalesAllowed = false;
			boolean areAnyDepositsAllowed = false;
			
			Enumeration enumeration = orders.elements();
			while (enumeration.hasMoreElements())
			{
				UIOrder order = (UIOrder) enumeration.nextElement();
				if (order.isApprovable())
				{
					areAnyApprovesOrSalesAllowed = true;
				}
				if (order.isDepositable())
				{
					areAnyDepositsAllowed = true;
				}
				if (areAnyApprovesOrSalesAllowed &&
					areAnyDepositsAllowed)
				{
					break;
				}
			}
			if (areAnyApprovesOrSalesAllowed || areAnyDepositsAllowed)
			{
				listWidget = new ListWidget(this, resultsScreen, orders, true);

				if (areAnyApprovesOrSalesAllowed)
				{
					listWidget.addButton(
							resultsScreen.getAction("approveSelected", getRole()));
					listWidget.addButton(
							resultsScreen.getAction("saleSelected", getRole()));
				}
				if (areAnyDepositsAllowed)
				{
					listWidget.addButton(
							resultsScreen.getAction("depositSelected", getRole()));
				}
			}
		}
		// If the list is empty or no order allows any action, a list without buttons is shown.
		if (listWidget == null)
		{
			listWidget = new ListWidget(this, resultsScreen, orders, false);
		}
        
		view.addWidget(listWidget);

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
	}


	/**
	 * Executes the get matching orders work item and returns the payment server
	 * response from the work item. All parameters are assumed to have now been
	 * checked for validity; an unparsable amount or date raises a UIException.
	 * All of the orders in the results are stored in the given vector.
	 *
	 * @param orders Vector that receives the found UIOrder records
	 * @return PaymentServerResponse
	 *
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private PaymentServerResponse getMatchingOrders(Vector orders) 
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		CALWorkItem wi =
			new CALWorkItem("QUERYORDERS", 
							getUserid(),
							getPassword(),
							getPMAuthObject());

		wi.addToParameters("WITHPAYMENTS", "1");
		// This caps the number of orders returned. The total count still comes back in the
		// response.
		wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));

		String accountString =
			super.currentAddress.getField("merchantAccount");
		if (accountString != null  &&  !(accountString.trim().equals("")))
		{
			// The merchantAccount value is split on backslashes into payment type, merchant number
			// and account number. Any other token count sends the whole string as ACCOUNTNUMBER.
			// Either way, the separate paymentType and merchantNumber fields are then ignored.
			StringTokenizer st = new StringTokenizer(accountString, "\\");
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
				wi.addToParameters("ACCOUNTNUMBER", accountString);
			}
		}
		else
		{
			String paymentType =
				super.currentAddress.getField("paymentType");

			// Several payment types may be entered separated by commas. Each trimmed token becomes
			// its own PAYMENTTYPE value.
			if (paymentType != null && !paymentType.equals(""))
			{
				StringTokenizer st = new StringTokenizer(paymentType, ",", false);
				while (st.hasMoreTokens())
				{
					wi.addToParameters("PAYMENTTYPE", st.nextToken().trim());
				}
			}
			
			String merchantNumber =
				super.currentAddress.getField("merchantNumber");

			// With no merchant number entered, the search covers every merchant number associated
			// with the user.
			if (merchantNumber == null  ||  merchantNumber.trim().equals(""))
			{
				// no merchant number entered
				addAssociatedMerchantNumbersToWorkItem(wi);
			}
			else
			{
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
			}
		}

		// Amounts are sent only together with a currency, matching the rule in checkParameters.
		// Because that method already rejected unparsable amounts and dates, a ParseException
		// below is treated as a broken assertion, not a user error.
		String currency = super.currentAddress.getField("currency");
		if (currency != null && !(currency.trim().equals("")))
		{
			String maxAmount = super.currentAddress.getField("maxAmount");
			if (maxAmount != null && !maxAmount.trim().equals(""))
			{
				Screen screen = super.paymentPspl.getScreen("currency", getRole());
				Field currencyField = screen.getField("currency", getRole());
				
				Option option = currencyField.getOption(currency, getRole());
				if (option == null)
				{
					throw new UIException("Option '" + currency + "' not found in PSPL");
				}

				try
				{
					CurrencyAmount currencyAmount =
						new CurrencyAmount(
							maxAmount,
							option.getAttribute(),
							getNumberFormatLocale());
					
					wi.addToParameters("MAXAMOUNT", currencyAmount.getAmount());
				}
				catch (ParseException pe)
				{
					throw new UIException("Violated internal assertion: maxAmount could not be parsed");
				}
			}

			String minAmount = super.currentAddress.getField("minAmount");
			if (minAmount != null && !minAmount.trim().equals(""))
			{
				Screen screen = super.paymentPspl.getScreen("currency", getRole());
				Field currencyField = screen.getField("currency", getRole());
				
				Option option = currencyField.getOption(currency, getRole());
				if (option == null)
				{
					throw new UIException("Option '" + currency + "' not found in PSPL");
				}
				
				try
				{
					CurrencyAmount currencyAmount =
						new CurrencyAmount(
							minAmount,
							option.getAttribute(),
							getNumberFormatLocale());
					
					wi.addToParameters("MINAMOUNT", currencyAmount.getAmount());
				}
				catch (ParseException pe)
				{
					throw new UIException("Violated internal assertion: minAmount could not be parsed");
				}
			}
			
			wi.addToParameters("CURRENCY", currency);
		}
		
		String beginDate = super.currentAddress.getField("beginDate");
		if (beginDate != null && !beginDate.trim().equals(""))
		{
			DateFormat df = Handler.getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try
			{
				Date date = df.parse(beginDate);
				// Times are sent as epoch milliseconds in decimal text.
				wi.addToParameters("CREATEBEGINTIME", Long.toString(date.getTime()));
			}
			catch (ParseException pe)
			{
				throw new UIException("Violated internal assertion: beginDate could not be parsed");
			}
		}

		String endDate = super.currentAddress.getField("endDate");
		if (endDate != null && !endDate.trim().equals(""))
		{
			DateFormat df = Handler.getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try
			{
				Date date = df.parse(endDate);
				// The parsed end date is the first millisecond of that day, so adding 86,399,999
				// moves it to 23:59:59.999 of the same day. An order created at any time on the
				// end day then still matches.
				long longEndDate = date.getTime() + millisecondsInADayMinusOne;
				wi.addToParameters("CREATEENDTIME", Long.toString(longEndDate));
			}
			catch (ParseException pe)
			{
				throw new UIException("Violated internal assertion: endDate could not be parsed");
			}
		}

		String orderNumber = super.currentAddress.getField("orderNumber");
		if (orderNumber != null && !orderNumber.equals(""))
		{
			// Order numbers may be comma-separated. Each one is trimmed and sent as a separate
			// ORDERNUMBER value.
			StringTokenizer st = new StringTokenizer(orderNumber, ",", false);
			while (st.hasMoreTokens())
			{
				wi.addToParameters(
					"ORDERNUMBER",
					st.nextToken().trim());
			}
		}

		Vector states = super.currentAddress.getFields("state");
		Enumeration statesEnum = states.elements();
		while (statesEnum.hasMoreElements())
		{
			wi.addToParameters("STATE", statesEnum.nextElement());
		}

		String transactionIDField =	super.currentAddress.getField("transactionID");
		if (transactionIDField != null && !transactionIDField.equals(""))
		{
			wi.addToParameters("TRANSACTIONID", transactionIDField);
		}
		
		String orderData1Field = super.currentAddress.getField("orderData1");
		if (orderData1Field != null && !orderData1Field.equals(""))
		{
			wi.addToParameters("ORDERDATA1", orderData1Field);
		}

		PaymentServerResponse result = getResult(wi, true);
		
		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug("MPFUI", "OrderSearchHandler: has all results");
		}
		
		// The list is emptied before filling, so it holds exactly the orders from this response.
		orders.removeAllElements();

		Enumeration orderEnum = result.getObjects();
		while (orderEnum.hasMoreElements())
		{
			PSOrder psOrder = (PSOrder) orderEnum.nextElement();
			UIOrder uiOrder = new UIOrder(psOrder);
			orders.addElement(uiOrder);
		}
		return result;
	}
	
	/**
	 * Only orderNumber and primaryKey fields become links to the Orders handler, and both need the
	 * object's merchantNumber property. A null object, a missing property or any other field gives
	 * null.
	 */
	public String getDisplayString(Field field, PSObject object)
	{
		PSProperty prop =
			(object != null) ? object.getProperty(field.getFieldID()) : null;
		String displayString = null;
		if (prop != null)
		{
			if (
				field.getFieldID() != null
					&& field.getFieldID().equals("orderNumber"))
			{
				Address addr = new Address("Orders");
				addr.addParameter(
					"orderNumber",
					prop.getValue().toString());
				addr.addParameter(
					"merchantNumber",
					object.getProperty("merchantNumber").getValue().toString());

				displayString =
					Html.getLink(
						prop.getValue().toString(),
						addr.getURI(),
						null,
						null);
			}
			else if (
				field.getFieldID() != null
					&& field.getFieldID().equals("primaryKey"))
			{
				Address address = new Address("Orders");
				address.addParameter(
					"merchantNumber",
					object.getProperty("merchantNumber").getValue().toString());
				address.addParameter(
					"orderNumber",
					prop.getValue().toString());

				displayString =
					Html.getTextLink(
						prop.getValue().toString(),
						address.getURI());
			}
			else
			{
				displayString = null;
			}
		}
		return displayString;
	}
}
