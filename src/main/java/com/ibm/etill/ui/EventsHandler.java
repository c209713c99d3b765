/*
 * Serves an administration page for payment server event listeners. Each request reads the
 * listener key (eventType, listenerURL, merchantNumber, cassette) from the address to choose a
 * list, details or new-entry screen, then runs any pressed button (add, create or delete). When
 * the screen stays LIST or DETAILS it queries the server before rendering HTML. The fields hold
 * per-request state: handle resets screenType and msgCodes, the helpers change screenType and the
 * key fields, and showScreen reads them all last. Creates and deletes use the SNM server operation
 * when the event type is "3" and the MER operation otherwise.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSEventListener;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;

public class EventsHandler extends Handler implements UIConstants
{
	private static String Copyright()
	{
		return " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
	}

	/**
	 * Screen definition for the current role, fetched at the start of handle; it supplies the
	 * fields, key fields and actions used by every helper.
	 */
	private Screen screen;
	private java.util.Vector eventListeners;
	/**
	 * HTML message fragments gathered during the request; showScreen prints them in order above
	 * the main widget and skips null entries.
	 */
	private java.util.Vector msgCodes;
	private String merchantNumber;
	private String eventType;
	private String cassetteName;
	private String listenerURL;

	// The type of screen being displayed.
	private final static int LIST = 0;
	private final static int DETAILS = 1;
	private final static int NEW = 2;
	/**
	 * Holds LIST, DETAILS or NEW once handle has classified the request; showScreen throws
	 * UIException for any other value.
	 */
	private int screenType;

	@Override
	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	{
		screen = super.adminPspl.getScreen("PSEventListener", this.getRole());
		screenType = -1;

		msgCodes = new java.util.Vector();
		eventType = super.currentAddress.getParameter("eventType");
		cassetteName = super.currentAddress.getParameter("cassette");
		listenerURL = super.currentAddress.getParameter("listenerURL");
		merchantNumber = super.currentAddress.getParameter("merchantNumber");
		// DETAILS needs a complete key for the type: type 3 needs only the URL, type 1 adds the
		// merchant number, and type 2 adds both the merchant number and the cassette. For example,
		// eventType=2 with no cassette falls back to LIST.
		if ((eventType != null && eventType.equals("3")
			&& listenerURL != null)
			|| (eventType != null && eventType.equals("1")
				&& listenerURL != null
				&& merchantNumber != null)
			|| (eventType != null && eventType.equals("2")
				&& listenerURL != null
				&& merchantNumber != null
				&& cassetteName != null))
		{
			screenType = DETAILS;
		}
		else
		{
			screenType = LIST;
		}

		// The finally block makes sure endButtonProcessing runs even when create or delete throws
		// a payment server exception.
		try
		{
			// Only the first pressed button is handled. Add just switches to NEW without a server
			// call; a failed create also sets NEW, so the query below is skipped.
			if (this.isButtonPressed("add"))
			{
				screenType = NEW;
			}
			else if (this.isButtonPressed("create"))
			{
				this.handleCreate();
			}
			else if (this.isButtonPressed("delete"))
			{
				this.handleDelete();
			}
		}
		finally
		{
			super.endButtonProcessing();
		}

		if (screenType == LIST || screenType == DETAILS)
		{
			// After a successful create or delete, screenType is still LIST or DETAILS, so the
			// refreshed query shows the change.
			boolean success = queryEventListeners();
			// The requested listener no longer exists. The code reports this, clears the key and
			// queries again as LIST. merchantNumber is kept, but the LIST query and list screen do
			// not use it.
			if (success
				&& screenType == DETAILS
				&& eventListeners.size() == 0)
			{
				Object[] args = { listenerURL };
				msgCodes.addElement(
					this.getMessageHtml("ENOLONGEREL", args));
				screenType = LIST;
				eventType = null;
				listenerURL = null;
				cassetteName = null;
				queryEventListeners();
			}
		}
		showScreen();
	}

	/**
	 * Returns true only when the primary return code is 0. Even on failure, eventListeners is
	 * rebuilt from whatever objects the response carries and then sorted, so showScreen always
	 * gets a fresh list.
	 */
	private boolean queryEventListeners()
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
		CALWorkItem wi =
			new CALWorkItem("QUERYEVENTLISTENERS",
				this.getUserid(),
				this.getPassword(),
				this.getPMAuthObject());
		// DETAILS filters on the exact key, using the same per-type conditions as handle. LIST
		// asks for the listeners of all associated merchants.
		if (screenType == DETAILS)
		{
			if (eventType != null
				&& eventType.equals("3")
				&& listenerURL != null)
			{
				wi.addToParameters("EVENTTYPE", eventType);
				wi.addToParameters("LISTENERURL", listenerURL);
			}
			else if (
				eventType != null
					&& eventType.equals("1")
					&& listenerURL != null
					&& merchantNumber != null)
			{
				wi.addToParameters("EVENTTYPE", eventType);
				wi.addToParameters("LISTENERURL", listenerURL);
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
			}
			else if (
				eventType != null
					&& eventType.equals("2")
					&& listenerURL != null
					&& merchantNumber != null
					&& cassetteName != null)
			{
				wi.addToParameters("EVENTTYPE", eventType);
				wi.addToParameters("LISTENERURL", listenerURL);
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
				wi.addToParameters("CASSETTENAME", cassetteName);
			}
		}
		else
		{
			this.addAssociatedMerchantNumbersToWorkItem(wi);
		}
		PaymentServerResponse result = getResult(wi, true);

		short prc = result.getPrimaryRC();
		if (prc != 0)
		{
			short src = result.getSecondaryRC();
			// A nonzero primary code records its message but does not stop the list from being
			// built.
			msgCodes.addElement(this.getMessageHtml(prc, src));
		}
		eventListeners = new java.util.Vector();
		for (Enumeration e = result.getObjects(); e.hasMoreElements();)
		{
			eventListeners.addElement(e.nextElement());
		}

		//sort the event listeners
		this.sort(
			eventListeners,
			screen,
			super.currentAddress,
			this.getCollatorLocale());

		if (prc == 0)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Builds the page as a view of widgets in this order: a start form that carries the current
	 * parameters, the messages, one main widget and the end form. It then writes the page to
	 * super.out.
	 */
	private void showScreen()
	{
		HeadingWidget h =
			new HeadingWidget(this, screen.getName(), new Address("Events"));

		HtmlView v = new HtmlView(this, screen, h);
		String s =
			Html.getStartForm(super.currentAddress.getHandlerName())
				+ super.currentAddress.getParameterFields();
		HtmlWidget sfw = new HtmlWidget(this, s);
		v.addWidget(sfw);

		for (Enumeration e = msgCodes.elements(); e.hasMoreElements();)
		{
			String msg = (String) e.nextElement();
			if (msg != null)
			{
				v.addWidget(new HtmlWidget(this, msg));
			}
		}

		DetailsWidget widget;
		ListWidget listWidget;
		if (screenType == DETAILS)
		{
			// If the query failed and returned no objects, the screen stays DETAILS and evl
			// remains null.
			PSEventListener evl = null;
			if (eventListeners != null && eventListeners.size() != 0)
			{
				evl = (PSEventListener) eventListeners.firstElement();
			}
			// The address is rebuilt from the key so the subheading link and the update button
			// target the same listener. Optional parameters are added only when set.
			Address detailsAddress = new Address("Events");
			detailsAddress.addParameter("eventType", eventType);
			detailsAddress.addParameter("listenerURL", listenerURL);
			if (merchantNumber != null)
			{
				detailsAddress.addParameter("merchantNumber", merchantNumber);
			}
			if (cassetteName != null)
			{
				detailsAddress.addParameter("cassette", cassetteName);
			}
			h.addSubHeading(
				screen.getField("eventType", this.getRole()),
				evl,
				detailsAddress);
			widget =
				new DetailsWidget(
					this,
					screen,
					evl,
					false,
					detailsAddress);
			v.addWidget(widget);
			widget.addButton(
				screen.getAction("update", this.getRole()));

		}
		else if (screenType == NEW)
		{
			// No existing listener is passed; the form is built against the current address.
			widget =
				new DetailsWidget(
					this,
					screen,
					null,
					false,
					super.currentAddress);
			v.addWidget(widget);
			widget.addButton(
				screen.getAction("create", this.getRole()));
		}
		else if (screenType == LIST)
		{
			listWidget =
				new ListWidget(
					this,
					screen,
					eventListeners,
					super.currentAddress,
					true);
			v.addWidget(listWidget);
			listWidget.addButton(
				screen.getAction("add", this.getRole()));
			// Delete is offered only when there are rows to select.
			if (eventListeners.size() > 0)
			{
				listWidget.addButton(
					screen.getAction("delete", this.getRole()));
			}
		}
		else
		{
			throw new UIException("Error in EventsHandler logic");
		}

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		v.addWidget(efw);
		v.toHtml(super.out);
	}

	/**
	 * Reads the submitted form, sends a create request for the chosen type, and records a success
	 * or error message.
	 */
	private void handleCreate()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
		eventType = super.currentAddress.getField("eventType");
		listenerURL = super.currentAddress.getField("listenerURL");
		// Blank inputs become null. These values replace the ones read from the address
		// parameters, so a later DETAILS query uses the submitted key.
		if (listenerURL != null && listenerURL.trim().equals(""))
		{
			listenerURL = null;
		}
		cassetteName = super.currentAddress.getField("cassette");
		if (cassetteName != null && cassetteName.trim().equals(""))
		{
			cassetteName = null;
		}
		merchantNumber = super.currentAddress.getField("merchantNumber");
		if (merchantNumber != null && merchantNumber.trim().equals(""))
		{
			merchantNumber = null;
		}

		String op;
		// Type "3" uses the SNM operation; any other value, including null, uses MER.
		if (eventType != null && eventType.equals("3"))
		{
			op = "CREATESNMEVENTLISTENER";
		}
		else
		{
			op = "CREATEMEREVENTLISTENER";
		}

		CALWorkItem wi = new CALWorkItem(
			op,
			this.getUserid(),
			this.getPassword(),
			this.getPMAuthObject());

		// Each submitted field that the screen defines for this role is copied under its update
		// ID, one parameter per value. Keys with no screen field are dropped, and "NONE" or blank
		// values are skipped.
		for (Enumeration e = super.currentAddress.getFieldKeys();
			e.hasMoreElements();
			)
		{
			final String key = (String) e.nextElement();
			Field field = screen.getField(key, this.getRole());
			if (field != null)
			{
				for (Enumeration f =
					super.currentAddress.getFields(key).elements();
					f.hasMoreElements();
					)
				{
					String value = (String) f.nextElement();
					if (!value.equals("NONE")
						&& !value.trim().equals(""))
					{
						wi.addToParameters(field.getUpdateID(), value);
					}
				}
			}
		}

		PaymentServerResponse result = getResult(wi, true);

		// get the payment server responses
		short prc = result.getPrimaryRC();
		short src = result.getSecondaryRC();
		// On success, a nonzero secondary code is shown as its own message instead of the generic
		// ICEVOK.
		if (prc == 0)
		{
			if (src > 0)
			{
				msgCodes.addElement(this.getMessageHtml(prc, src));
			}
			else
			{
				msgCodes.addElement(this.getMessageHtml("ICEVOK"));
			}
		}
		else
		{
			//errors occurred in the creation => repaint screen
			msgCodes.addElement(this.getMessageHtml(prc, src));
			// On failure the user returns to the NEW form, which also means handle skips the
			// listing query.
			screenType = NEW;
			super.currentAddress.setSafeButton("add");
		}
	}

	/**
	 * Works in two steps: a first press without confirmation only asks for it, and a confirmed
	 * press deletes every selected listener in one batch of work items.
	 */
	private void handleDelete()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
		java.util.Enumeration selEnum = super.currentAddress.getSelects();
		if (!selEnum.hasMoreElements())
		{
			msgCodes.addElement(this.getMessageHtml("ENOSELECTION"));
		}
		else if (super.currentAddress.hasConfirmation())
		{
			java.util.Vector workItems = new java.util.Vector();
			while (selEnum.hasMoreElements())
			{
				// process each selected event listener
				java.util.Vector v = (java.util.Vector)selEnum.nextElement();
				// Each selection is a vector of key values in the same order as the screen's key
				// fields; element 0 is read as the event type to choose the operation.
				java.util.Vector keyFields = screen.getKeyFields();

				//create work item to delete the event listener
				String et = v.elementAt(0).toString();
				String op;
				if (et != null && et.equals("3"))
				{
					op = "DELETESNMEVENTLISTENER";
				}
				else
				{
					op = "DELETEMEREVENTLISTENER";
				}
				CALWorkItem wi =
					new CALWorkItem(
						op,
						this.getUserid(),
						this.getPassword(),
						this.getPMAuthObject());
				for (int i = 0; i < keyFields.size(); i++)
				{
					Field keyField = (Field) keyFields.elementAt(i);
					String keyValue = v.elementAt(i).toString();
					// The check box name carries the listener URL URL-encoded (Address.getKeyName).
					if (keyField.getFieldID().equals(Address.urlFieldNameToEncode))
						keyValue = java.net.URLDecoder.decode(keyValue);
					// Blank key values are left out unless the key field requires sending empty
					// values.
					if (keyField.isSendEmptyValue() || !keyValue.trim().equals(""))
					{
						wi.addToParameters(keyField.getUpdateID(), keyValue);
					}
				}
				workItems.addElement(wi);
			}

			//execute the workitems
			CALWorkHandlerResults result = getResults(workItems, true);

			// A primary code of 2 is not counted as an error. The loop stops at the first other
			// failure, so only one error message is shown and IDELOK is not added.
			int errors = 0;
			final Enumeration f = result.getCompletedWorkItems();
			while (f.hasMoreElements())
			{
				final CALWorkItem wi = (CALWorkItem) f.nextElement();

				PaymentServerResponse resp = result.getResult(wi);

				short prc = resp.getPrimaryRC();
				short src = resp.getSecondaryRC();

				if (prc != 0
					&& prc != 2)
				{
					errors++;
					msgCodes.addElement(this.getMessageHtml(prc, src));
					break;
				}
			}
			if (errors == 0)
			{
				msgCodes.addElement(this.getMessageHtml("IDELOK"));
			}

		}
		else
		{
			// Without confirmation, nothing is deleted; the address asks for confirmation and a
			// warning is shown.
			super.currentAddress.requestConfirmation();
			msgCodes.addElement(this.getMessageHtml("WDELCONF"));
		}
	}

}
