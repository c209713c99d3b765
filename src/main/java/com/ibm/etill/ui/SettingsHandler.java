/*
 * Drives the settings pages for framework objects and their cassette configuration objects. For
 * each request, handle() reads the address parameters, picks a view type (framework list, menu,
 * framework details, cassette list, cassette details or a new-object form), runs the pressed
 * button's create, update, delete, start or stop operation against the payment server, and queries
 * the objects again. It then renders an HtmlView made of a heading, the collected messages, a form
 * and a list, details or menu widget. Subclasses supply the operation names, the framework screen
 * ID, the heading widget, the disabled-object messages and the start/stop button. The fields type,
 * screen, fwScreen, csScreen, the object fields, keyValues and messages are shared state: handle()
 * must set them before the button handlers and build methods read them.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassetteConfigObject;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Action;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*******************************************************************************
	SettingsHandler.java
	
	The common base class for framework settings and cassette settings handlers
*******************************************************************************/
public abstract class SettingsHandler extends Handler implements UIConstants {
	
	/****************************************************************************
	 * MEMBER VARIABLES
	 ****************************************************************************/
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved. " + "  US Government Users Restricted Rights - Use, duplication or "
		+ " disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/** The view type has not been determined yet */
	private static final int UNSPECIFIED = -1;
	
	/** List of framework objects */
	private static final int FWLIST = 0;
	
	/** Menu of the configuration screens */
	private static final int MENU = 1;
	
	/** Details of a framework object */
	private static final int FWDETAILS = 2;
	
	/** List of cassette configuration objects */
	private static final int CSLIST = 3;
	
	/** Details of a cassette configuration object */
	private static final int CSDETAILS = 4;
	
	/** Creation of a new framework object */
	private static final int FWNEW = 5;
	
	/** Creation of a new cassette configuration object */
	private static final int CSNEW = 6;
	
	/**
	 * Outcome codes of doOperation and of the create and update methods. Success means both return
	 * codes are zero, and partial success means only the secondary code is non-zero. Failure
	 * covers a non-zero primary code, a failed password check, or a field error from
	 * addParametersFromAddress.
	 */
	private static final int OPERATION_SUCCESS = 0;
	private static final int OPERATION_PARTIAL_SUCCESS = 1;
	private static final int OPERATION_FAILURE = 2;
	
	/**
	 * HTML message strings collected while the request is handled. addMessagesToView renders them,
	 * in insertion order, above the form.
	 */
	protected Vector messages = new Vector();
	
	/**
	 * Filled by getScreens. Element 0 is the framework screen combined with any extensions, and
	 * the remaining elements are the non-extension configuration screens bound to it.
	 */
	protected Vector configScreens = new Vector();
	
	/**
	 * Screen the view is built from. It stays null only when handle() selects the MENU view, and
	 * createViewWithHeading checks for that case.
	 */
	protected Screen screen;
	
	/**
	 * Framework screen for the current role, found through getFrameworkScreenID(). Its key fields
	 * identify framework objects in queries, updates and deletes.
	 */
	protected Screen fwScreen;
	
	/**
	 * Set only when a cassette screen is chosen (CSLIST or CSDETAILS). It is used for the
	 * ENOOBJECT fallback, for detail addresses and for the screenID added after a partial-success
	 * create.
	 */
	protected Screen csScreen;
	
	/**
	 * One of the view-type constants. handle() picks it, the button handlers may change it (for
	 * example add turns a list into a new-object form), and the final dispatch in handle() builds
	 * the matching view.
	 */
	protected int type = UNSPECIFIED;
	
	/**
	 * Framework objects returned by getObjects for the current type. For every type other than
	 * FWLIST and FWNEW, the first element becomes fwObj.
	 */
	protected Vector fwObjs;
	
	/**
	 * Cassette configuration objects of fwObj whose name equals the chosen screen ID. They are
	 * filled only for the CSLIST view.
	 */
	protected Vector csObjs;
	
	/**
	 * Framework object being viewed. It is set to the first queried object unless the view is
	 * FWLIST or FWNEW.
	 */
	protected PSObject fwObj;
	
	/**
	 * Cassette configuration object whose key properties match keyValues. It is set only for the
	 * CSDETAILS view.
	 */
	protected PSObject csObj;
	
	/**
	 * When true, the details widgets receive currentAddress so the values the user entered are
	 * shown again. Only a failing create or update sets it; handle() resets it before the buttons
	 * are processed.
	 */
	protected boolean displayUserOverrides;
	
	/**
	 * True only when the "advanced" parameter equals "1". It decides which detail fields and which
	 * cassette action buttons, by their display mode, are shown.
	 */
	protected boolean displayAdvanced;
	
	/** Key field to key value of the cassette object being displayed */
	private Hashtable keyValues;
	
	/**
	 * Return the operation id for performing a "query"
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getQueryOperation();
	
	/**
	 * Return the operation id for performing a "framework" update
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getFrameworkUpdateOperation();
	
	/**
	 * Return the operation id for performing a "cassette" update
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getCassetteUpdateOperation();
	
	/**
	 * Return the operation id for performing a "framework" delete
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getFrameworkDeleteOperation();
	
	/**
	 * Return the operation id for performing a "cassette" delete
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getCassetteDeleteOperation();
	
	/**
	 * Return the operation id for performing a "framework" create
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getFrameworkCreateOperation();
	
	/**
	 * Return the operation id for performing a "cassette" create
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getCassetteCreateOperation();
	
	/**
	 * Return the screen id for the "framework" screen (used internally)
	 * 
	 * @return java.lang.String
	 */
	protected abstract String getFrameworkScreenID();
	
	/**
	 * Perform handling of whatever action was being performed and display the
	 * update views.
	 * 
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// Entry and exit tracing is written only while some trace is active, and every exit path
		// of this method writes its own exit record.
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("MPFUI", "SettingsHandler.handle");
		}
		
		// screenID selects one configuration screen when the framework screen has more than one
		// attached.
		String screenID = currentAddress.getParameter("screenID");
		String advancedString = currentAddress.getParameter("advanced");
		// Recreated for each request and filled with the key values of the chosen screen that
		// appear in the address.
		keyValues = new Hashtable();
		
		displayAdvanced = advancedString != null && advancedString.equals("1");
		
		// If no merchant number was given, add all the merchant numbers
		// available to this user.
		if (currentAddress.getParameter("merchantNumber") == null && getMerchantNumbers() != null) {
			// Each merchant number available to the user is added as a repeated "merchantNumber"
			// parameter, so the later queries and links cover all of those merchants.
			Vector merchantNumbers = getMerchantNumbers();
			Enumeration enumeration = merchantNumbers.elements();
			while (enumeration.hasMoreElements()) {
				currentAddress.addMultipleParameter("merchantNumber", (String) enumeration.nextElement());
			}
		}
		
		// The framework screen is looked up first, because both the required-parameter check and
		// getScreens depend on it.
		fwScreen = adminPspl.getScreen(getFrameworkScreenID(), getRole());
		
		// Every partial key field of the framework screen must be present in the address.
		// Otherwise the request is rejected with a UIException, after the trace exit has been
		// written.
		if (!hasRequiredParameters(fwScreen)) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
			}
			throw new UIException("A required parameter was not specified.");
		}
		
		// getScreens always inserts the combined framework screen at index 0, so this vector has
		// at least one element.
		configScreens = getScreens(fwScreen);
		
		// When all full key fields are present, one framework object is addressed, and the view
		// depends on the configuration screens. With only the partial keys, the else branch shows
		// the framework list.
		if (allParametersSpecified(fwScreen)) {
			int count = configScreens.size();
			
			if (count == 0) {
				this.screen = fwScreen;
				this.type = FWLIST;
			} else if (count == 1) {
				// A single element can only be the combined framework screen, so this case leads
				// to FWDETAILS below.
				this.screen = (Screen) configScreens.firstElement();
			} else if (screenID != null) {
				// Search screens for the specified screenID
				// if found, set this.screen to that screen
				// otherwise, throw exception
				boolean found = false;
				// Local variable that shadows the field; only a match is copied into this.screen.
				Screen screen;
				Enumeration e = configScreens.elements();
				
				while (e.hasMoreElements()) {
					screen = (Screen) e.nextElement();
					
					// Screen IDs are compared exactly. If no configuration screen matches the
					// requested ID, a UIException is raised.
					if (screen.getScreenID().equals(screenID)) {
						this.screen = screen;
						found = true;
						break;
					}
				}
				
				if (!found) {
					throw new UIException("Invalid screen ID " + screenID + " specified");
				}
			}
			
			if (this.screen != null) {
				// Each key field of the chosen screen whose parameter is present goes into
				// keyValues. A single missing key field clears allKeysSpecified.
				Vector v = this.screen.getKeyFields();
				boolean allKeysSpecified = true;
				Enumeration e = v.elements();
				
				while (e.hasMoreElements()) {
					Field keyField = (Field) e.nextElement();
					String keyValue = currentAddress.getParameter(keyField.getFieldID());
					
					if (keyValue != null) {
						keyValues.put(keyField, keyValue);
					} else {
						allKeysSpecified = false;
					}
				}
				
				String sid = this.screen.getScreenID();
				
				// The combined framework screen gives FWDETAILS. A cassette screen with every key
				// present gives CSDETAILS, and one with some keys missing gives CSLIST. Example: a
				// cassette screen with key fields a and b, where only a is in the address, gives
				// CSLIST with keyValues holding only a.
				if (sid.equals(getFrameworkScreenID())) {
					this.type = FWDETAILS;
				} else if (allKeysSpecified) {
					this.type = CSDETAILS;
					csScreen = this.screen;
				} else {
					this.type = CSLIST;
					csScreen = this.screen;
				}
			} else {
				// Several configuration screens and no screenID leave this.screen null, which
				// produces the menu of screens.
				this.type = MENU;
			}
		} else {
			// Only the partial keys were given, so the combined framework screen lists all objects
			// under them.
			this.screen = (Screen) configScreens.firstElement();
			this.type = FWLIST;
		}
		
		// The first pressed button that matches wins, and the handlers run before any object query
		// so a changed type drives the query below. Cassette action buttons are routed to
		// handleUpdate.
		try {
			displayUserOverrides = false;
			if (isButtonPressed("add")) {
				handleAdd();
			} else if (isButtonPressed("create")) {
				handleCreate();
			} else if (isButtonPressed("update") || isCassetteButtonPressed()) {
				handleUpdate();
			} else if (isButtonPressed("delete")) {
				handleDelete();
			} else if ( isButtonPressed("stop")){
				handleStop();
			} else if( isButtonPressed("start")) {
				handleStart();
			}
		} finally {
			// endButtonProcessing runs even when a handler throws, so button processing is always
			// closed for the request.
			endButtonProcessing();
		}

		// The objects are cleared and queried again after the handlers, so the view reflects any
		// change that was just made.
		fwObjs = null;
		csObjs = null;
		fwObj = null;
		csObj = null;

		// getObjects uses the possibly changed type to choose between partial keys (FWLIST) and
		// full keys.
		fwObjs = getObjects(this.type);

		// Sorting is skipped for the menu view, which has no screen.
		if (this.screen != null) {
			sort(fwObjs, this.screen, currentAddress, getCollatorLocale());
		}

		// The views that address one framework object need it to exist. If the query returns
		// nothing, the framework key parameters and screenID are dropped, the view falls back to
		// the framework list with an ENOOBJECT message, and that list is queried and sorted.
		if (this.type != FWNEW && this.type != FWLIST) {
			if (fwObjs == null || fwObjs.size() == 0) {
				Enumeration e = this.fwScreen.getFullKeyFields().elements();
				while (e.hasMoreElements()) {
					Field keyField = (Field) e.nextElement();
					if (currentAddress.getParameter(keyField.getFieldID()) != null) {
						keyValues.remove(keyField);
						currentAddress.clearParameter(keyField.getFieldID());
					}
				}
				
				currentAddress.clearParameter("screenID");
				removeLastAddress();
				putAddress(currentAddress);
				this.type = FWLIST;
				messages.addElement(this.getMessageHtml("ENOOBJECT"));
				this.fwObj = null;

				this.fwObjs = getObjects(this.type);
				this.screen = fwScreen;
				sort(fwObjs, this.screen, currentAddress, getCollatorLocale());
			} else {
				// The full framework keys narrow the query, so the first object is the addressed
				// one.
				this.fwObj = (PSObject) fwObjs.elementAt(0);
			}

			// After the fallback above, the type is FWLIST, so neither cassette branch below runs.
			if (this.screen != null) {
				if(this.type == CSDETAILS) {
					// The matching cassette object is looked up by name and keyValues. If none
					// matches, the cassette key parameters are cleared and the view falls back to
					// the cassette list of fwObj with an ENOOBJECT message.
					csObj = getConfigObject(fwObj, this.screen.getScreenID(), keyValues);
					if (csObj == null) {
						if (Trace.isAnyoneTracing()) {
							Trace.traceErrorOccurred("MPFUI", "No object was found of type " + this.screen.getScreenID());
							Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
						}
						
						Enumeration e = this.csScreen.getFullKeyFields().elements();
						
						while (e.hasMoreElements()) {
							Field keyField = (Field) e.nextElement();
							if (currentAddress.getParameter(keyField.getFieldID()) != null) {
								keyValues.remove(keyField);
								currentAddress.clearParameter(keyField.getFieldID());
							}
						}

						removeLastAddress();
						putAddress(currentAddress);
						this.type = CSLIST;
						messages.addElement(this.getMessageHtml("ENOOBJECT"));
						this.csObj = null;
						// this.screen still equals csScreen in this branch, so the list uses the
						// same screen ID that failed the lookup.
						this.csObjs = getConfigObjects(this.fwObj, this.screen.getScreenID());
						this.screen = this.csScreen;
						sort(csObjs, this.csScreen, currentAddress, getCollatorLocale());
					}
				} else if(this.type == CSLIST) {
					// The cassette list holds every configuration object of fwObj named after this
					// screen's ID.
					this.csObjs = getConfigObjects(this.fwObj, this.screen.getScreenID());
				}
			}
		}

		// Each build method ends with endFormInView, which writes the view to out. Any other type
		// value raises a UIException.
		if (this.type == FWLIST) {
			buildFrameworkList();
		} else if (this.type == MENU) {
			buildMenu();
		} else if (this.type == FWDETAILS) {
			buildFrameworkDetails();
		} else if (this.type == CSLIST) {
			buildCassetteList();
		} else if (this.type == CSDETAILS) {
			buildCassetteDetails();
		} else if (this.type == FWNEW || this.type == CSNEW) {
			buildNew();
		} else {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("MPFUI", "A terrible thing happened");
				Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
			}
			
				throw new UIException("A terrible thing happened.");
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
		}
	}

	/****************************************************************************/
	private HtmlView createViewWithHeading() {
		// The subclass builds the heading from the current screens and objects, so all of them
		// must already be set.
		HeadingWidget heading = getHeadingWidget(this.configScreens, this.screen, this.fwObjs, this.fwObj, this.csObjs, this.csObj);
		HtmlView view;
		if (this.screen != null) {
			view = new HtmlView(this, this.screen, heading);	
		} else {
			// In the menu view there is no screen, so the view is built from the cassette Pspl
			// when one exists, otherwise from the admin Pspl, under the framework screen ID.
			view = new HtmlView(this, (this.cassettePspl != null ? this.cassettePspl : this.adminPspl), fwScreen.getScreenID(), heading);
		}
		return view;
	}
	
	/****************************************************************************/
	private void addMessagesToView(HtmlView view, Vector messages) {
		// A null vector adds nothing. Each string becomes its own HtmlWidget, in order.
		if (messages == null) return;
		for (Enumeration e = messages.elements(); e.hasMoreElements(); ) {
			HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
			view.addWidget(w);
		}
	}
	
	/****************************************************************************/
	private void startFormInView(HtmlView view) {
		// The form posts to the current handler and carries the current parameters as fields, so
		// the next request keeps the same context.
		String startForm = Html.getStartForm(currentAddress.getHandlerName()) + currentAddress.getParameterFields();
		HtmlWidget sfw = new HtmlWidget(this, startForm);
		view.addWidget(sfw);
	}
	
	/****************************************************************************/
	private void endFormInView(HtmlView view) {
		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);
		// The whole view is written to out here, so this must be the last step of every build
		// method.
		view.toHtml(out);
	}
	
	/****************************************************************************/
	private void buildFrameworkList() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		HtmlView view = createViewWithHeading();
		
		// In the list view fwObj is null, so the disabled-object messages use the first listed
		// object, or null when the list is empty.
		PSObject frameworkObject = this.fwObj;
		if (this.fwObj == null && this.fwObjs != null && this.fwObjs.size() != 0){
			frameworkObject = (PSObject) this.fwObjs.firstElement();
		}

		addDisabledMessages(messages, frameworkObject);

		addMessagesToView(view, messages);
		
		startFormInView(view);
		
		ListWidget listWidget = getListWidget(this.screen, this.fwObjs);
		view.addWidget(listWidget);
		
		// Add is always offered. Delete appears only when at least one object is listed.
		listWidget.addButton(this.screen.getAction("add",  getRole()));
		if (this.fwObjs.size() > 0) {
			listWidget.addButton(this.screen.getAction("delete", getRole()));
		}
		
		endFormInView(view);
	}
	
	/****************************************************************************/
	private void buildFrameworkDetails() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		HtmlView view = createViewWithHeading();
	
		addDisabledMessages(messages, this.fwObj);
		
		addMessagesToView(view, messages);
		
		startFormInView(view);
		
		// A null address makes the widget show the object's stored values, while currentAddress
		// redisplays the user's input after a failure.
		DetailsWidget detailsWidget = new DetailsWidget(this, this.screen, this.fwObj, displayAdvanced, (displayUserOverrides ? currentAddress : null));
		view.addWidget(detailsWidget);

		detailsWidget.addButton(this.screen.getAction("update", getRole()));

		// The subclass decides between the start and stop buttons from the state of fwObj.
		addStartStopButton(this.screen, detailsWidget, this.fwObj);

		for (Enumeration e = this.screen.getCassetteActions(getRole()); e.hasMoreElements(); ) {
			Action action = (Action) e.nextElement();
			PSProperty buttonProp = this.fwObj.getProperty(action.getActionID());
		
			// An action button appears only when fwObj has a property named after the action ID
			// and its display mode fits: ADVANCED in advanced mode, BASIC in basic mode, and BOTH
			// in either mode.
			if (buttonProp !=null && ((buttonProp.getDisplayMode() == PSProperty.ADVANCED && displayAdvanced) || (buttonProp.getDisplayMode() == PSProperty.BASIC && !displayAdvanced) || (buttonProp.getDisplayMode() == PSProperty.BOTH))) {
				detailsWidget.addButton(action);
			}
		}
		
		endFormInView(view);
	}
	
	/****************************************************************************/
	private void buildMenu() {
		HtmlView view = createViewWithHeading();
		
		addMessagesToView(view, messages);
		
		startFormInView(view);
		
		MenuWidget widget = new MenuWidget(this, this.configScreens, this.fwObj);
		view.addWidget(widget);
		
		endFormInView(view);
	}
	
	/****************************************************************************/
	private void buildCassetteList() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		HtmlView view = createViewWithHeading();
		
		addMessagesToView(view, messages);
		
		startFormInView(view);
		
		boolean showCheckBoxes = true;
		
		// Selection check boxes appear only when the screen offers a delete action to the current
		// role.
		if(this.screen.getAction("delete", this.getRole()) == null){
			showCheckBoxes = false;
		} else {
			showCheckBoxes = true;
		}
		
		// The ListWidget is built directly here, so a subclass override of getListWidget does not
		// affect cassette lists.
		ListWidget listWidget = new ListWidget(this, this.screen, this.csObjs, currentAddress, showCheckBoxes);
		view.addWidget(listWidget);
		
		listWidget.addButton(this.screen.getAction("add",  getRole()));
		if (this.csObjs.size() > 0) {
			listWidget.addButton(this.screen.getAction("delete", getRole()));
		}
				
		endFormInView(view);
	}
	
	/****************************************************************************/
	private void buildCassetteDetails() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		HtmlView view = createViewWithHeading();
		
		addMessagesToView(view, messages);
		
		startFormInView(view);
		
		DetailsWidget detailsWidget = new DetailsWidget(this, this.screen, this.csObj, displayAdvanced, (displayUserOverrides ? currentAddress : null));
		view.addWidget(detailsWidget);
		
		detailsWidget.addButton(this.screen.getAction("update", getRole()));
		
		for (Enumeration e = this.screen.getCassetteActions(getRole()); e.hasMoreElements(); ) {
			Action action = (Action) e.nextElement();
			dBug.append("<p>Action: " + action);
			// The same display-mode rule as in buildFrameworkDetails is applied, here to the
			// properties of csObj.
			PSProperty buttonProp = this.csObj.getProperty(action.getActionID());
			if (buttonProp !=null && ((buttonProp.getDisplayMode() == PSProperty.ADVANCED && displayAdvanced) || (buttonProp.getDisplayMode() == PSProperty.BASIC && !displayAdvanced) || (buttonProp.getDisplayMode() == PSProperty.BOTH))) {
				dBug.append("<p>ButtonProp: "+buttonProp);
				detailsWidget.addButton(action);
			}
		}
		
		endFormInView(view);
	}
	
	/****************************************************************************/
	private void buildNew() {
		HtmlView view = createViewWithHeading();
		
		addMessagesToView(view, messages);
		
		startFormInView(view);
		
		// A null object gives an empty form for a new object, unless displayUserOverrides brings
		// back the earlier input.
		DetailsWidget detailsWidget = new DetailsWidget(this, this.screen, null, displayAdvanced, (displayUserOverrides ? currentAddress : null));
		view.addWidget(detailsWidget);
		
		detailsWidget.addButton(this.screen.getAction("create",  getRole()));
		
		endFormInView(view);
	}
	
	/**
	 * Add only switches a list view to its new-object form. Any other type is left unchanged.
	 */
	private void handleAdd() {
		if (this.type == CSLIST) {
			this.type = CSNEW;
		} else if (this.type == FWLIST) {
			this.type = FWNEW;
		}
		
	}

	/**
	 * Creating from a cassette list makes a cassette object. Every other type creates a framework
	 * object.
	 */
	private void handleCreate() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		int success;
		
		if( this.type == CSLIST ) {
			success = createCassetteObject();
		} else {
			success = createFrameworkObject();
		}
		
		// On failure the new-object form is shown again with the entered values, and "add" is set
		// as the safe button on the address.
		if(success == OPERATION_FAILURE) {
			displayUserOverrides = true;
			this.type = (this.type == CSLIST ? CSNEW : FWNEW);
			currentAddress.setSafeButton("add");
			
		} else if(success == OPERATION_SUCCESS){
			String msgCode = null;
			// The message code depends on the subclass query operation. Any other operation leaves
			// msgCode null.
			if(getQueryOperation() == "QUERYCASSETTES")
			{
				msgCode = "ICASSOK";
			} 
			else if(getQueryOperation() == "QUERYPAYSYSTEMS")
			{
				msgCode = "IMCASSOK";
			}
			else if(getQueryOperation() == "QUERYACCOUNTS")
			{
				msgCode = "IACCOK";
			}
			messages.addElement(getMessageHtml(msgCode));
		} else if(success == OPERATION_PARTIAL_SUCCESS) {
			// Since the operation was successful, we will obtain all the key fields out of the
			// original address, and recreate the address for display in view mode.
			this.type = (this.type == CSLIST ? CSDETAILS : FWDETAILS);
			// On partial success the details view of the new object is shown. Key field values
			// submitted as form fields are copied into keyValues and the address parameters.
			// Example: a cassette key field x submitted as 7 adds parameter x=7, and keyValues
			// maps x to "7".
			Vector addressFieldIDs = new Vector();
			
			Enumeration e = currentAddress.getFieldKeys();
			while(e.hasMoreElements()) {
				addressFieldIDs.addElement(e.nextElement());
			}
			
			e = screen.getKeyFields().elements();
			while(e.hasMoreElements()){
				Field keyField = (Field) e.nextElement();
				if(addressFieldIDs.contains(keyField.getFieldID())) {
					String keyValue = currentAddress.getField(keyField.getFieldID());
					keyValues.put(keyField, keyValue);
					currentAddress.addParameter(keyField.getFieldID(),keyValue);
				}
			}

			// csScreen is set only for cassette views, so a framework create sets screenID to the
			// framework screen ID.
			if(csScreen != null) {
				currentAddress.addParameter("screenID", csScreen.getScreenID());
			} else {
				currentAddress.addParameter("screenID", fwScreen.getScreenID());
			}
		}
	}
	/****************************************************************************/
	/**
	 * Update the framework or cassette object shown and report the outcome.
	 * 
	 * @exception PaymentServerCommunicationException
	 * @exception PaymentServerAuthorizationException
	 */
	private void handleUpdate() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		int success;
		
		// The CSDETAILS view updates the cassette object on the current screen. Every other type
		// updates the framework object.
		if(this.type == CSDETAILS) {
			success = updateCassetteObject(this.screen);
		} else {
			success = updateFrameworkObject();
		}
		
		if(success == OPERATION_SUCCESS){
			String msgCode = null;
			if(getQueryOperation() == "QUERYCASSETTES")
			{
				msgCode = "ICASSOK";
			} 
			else if(getQueryOperation() == "QUERYPAYSYSTEMS")
			{
				msgCode = "IMCASSOK";
			}
			else if(getQueryOperation() == "QUERYACCOUNTS")
			{
				msgCode = "IACCOK";
			}
			messages.addElement(getMessageHtml(msgCode));
		} else if(success == OPERATION_FAILURE) {
			// A failed update keeps the user's input on the redisplayed details form. A partial
			// success keeps only the message added by doOperation.
			displayUserOverrides = true;
		}
	}
	
	private void handleStop() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		int success;
		
		// Sends ENABLED=0 through the framework update operation. Failures already carry their
		// message from doOperation.
		success = setObjectEnabled(false);
		
		if(success == OPERATION_SUCCESS){
			String msgCode = null;
			if(getQueryOperation() == "QUERYCASSETTES")
			{
				msgCode = "I_CASSETTE_STOPPED";
			} 
			else if(getQueryOperation() == "QUERYPAYSYSTEMS")
			{
				msgCode = "I_MCASSETTE_STOPPED";
			}
			else if(getQueryOperation() == "QUERYACCOUNTS")
			{
				msgCode = "I_ACCOUNT_STOPPED";
			}
			messages.addElement(getMessageHtml(msgCode));
		} 
	}

	private void handleStart() throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		int success;
		
		// Sends ENABLED=1 and adds a started message only on full success.
		success = setObjectEnabled(true);
		
		if(success == OPERATION_SUCCESS){
			String msgCode = null;
			if(getQueryOperation() == "QUERYCASSETTES")
			{
				msgCode = "I_CASSETTE_STARTED";
			} 
			else if(getQueryOperation() == "QUERYPAYSYSTEMS")
			{
				msgCode = "I_MCASSETTE_STARTED";
			}
			else if(getQueryOperation() == "QUERYACCOUNTS")
			{
				msgCode = "I_ACCOUNT_STARTED";
			}
			messages.addElement(getMessageHtml(msgCode));
		} 
	}
	
	/**
	 * Create the address of the details view for the given object.
	 * 
	 * @param newHandlerName
	 * @param screen
	 * @param object
	 * @return Address
	 */
	public Address createDetailsAddress(String newHandlerName, Screen screen, PSObject object) {
		Address newAddress = null;
		
		// For cassette views the address chains the framework screen keys of fwObj, then the
		// cassette screen keys of the given object, plus the screenID. It relies on fwObj and
		// csScreen having been set by handle(). Other types use the superclass address.
		if(this.type == CSLIST || this.type == CSDETAILS){
			newAddress = Address.createDetailsAddress(new Address(currentAddress.getHandlerName()),fwScreen, fwObj);
			newAddress = Address.createDetailsAddress(newAddress, csScreen, object);
			newAddress.addParameter("screenID", screen.getScreenID());
		} else {
			newAddress = super.createDetailsAddress(newHandlerName, screen,object);
		}
		
		return newAddress;
	}
	
	/**
	 * Collect the configuration screens belonging to the framework screen.
	 * The first element is the framework screen combined with its extensions.
	 * 
	 * @param fwScreen
	 * @return Vector
	 */
	private Vector getScreens(Screen fwScreen) {
		// The cassette Pspl is scanned before the admin Pspl, and the combined screen is passed
		// along so extensions from both accumulate. Example: an extension E and a screen S bound
		// to framework screen F give [F combined with E, S].
		Vector screens = new Vector();
		Screen comboScreen = fwScreen;
		if (this.cassettePspl != null) {
			comboScreen = addScreens(screens, this.cassettePspl, comboScreen);
		}
		comboScreen = addScreens(screens, this.adminPspl, comboScreen);
		screens.insertElementAt(comboScreen, 0);
		return screens;
	}

	private Screen addScreens(Vector v, Pspl pspl, Screen comboScreen) {
		Enumeration e = pspl.getScreens(getRole());
		while (e.hasMoreElements()) {
			Screen screen = (Screen) e.nextElement();
			String fwScreenID = screen.getFrameworkScreenID();
			// Only screens bound to the current combined screen's ID are considered. Extensions
			// are merged into it, and other screens are appended in enumeration order.
			if (fwScreenID == null || !fwScreenID.equals(comboScreen.getScreenID())) {
				continue;
			}
			if (screen.isExtension()) {
				comboScreen = Screen.combine(screen, comboScreen);
			} else {
				v.addElement(screen);
			}
		}
		return comboScreen;
	}
	
	/****************************************************************************/
	/**
	 * Return the heading widget for the current view.
	 * 
	 * @param configScreens
	 * @param screen
	 * @param fwObjs
	 * @param fwObj
	 * @param csObjs
	 * @param csObj
	 * @return HeadingWidget
	 */
	protected abstract HeadingWidget getHeadingWidget(Vector configScreens, Screen screen, Vector fwObjs, PSObject fwObj, Vector csObjs, PSObject csObj);
	
	/****************************************************************************/
	/**
	 * Return the list widget for the given objects.
	 * 
	 * @param screen
	 * @param objects
	 * @return ListWidget
	 */
	protected ListWidget getListWidget(Screen screen, Vector objects) {
		// Check boxes are always shown for the framework list.
		return new ListWidget(this, screen, objects, currentAddress, true);
	}
	
	/****************************************************************************/
	/**
	 * Return the display name of the cassette in the address.
	 * 
	 * @return String
	 */
	protected String getFormattedCassetteName() {
		// Uses the name of the Pspl for the "cassette" parameter. A blank name or any exception,
		// such as a missing Pspl, falls back to the I_CASS_MSG text formatted with the raw
		// parameter.
		try {
			String cassetteName = currentAddress.getParameter("cassette");
			Pspl cassPspl = getPspl(cassetteName);
			String fullName = cassPspl.getName();
			if (fullName == null || fullName.trim().equals("")) {
				throw new Exception();
			}
			return fullName;
		} catch (Exception e) {
			Object[] cassArgs = { currentAddress.getParameter("cassette") };
			return getMessageString("I_CASS_MSG", cassArgs);
		}
	}
	
	/**
	 * 
	 * @return java.lang.String
	 */
	protected String getFormattedMerchantName() {
		// Starts from the I_MERCH_MSG text with the merchant number and replaces it with the
		// merchant title only when the title is non-blank. Any exception during the lookup is
		// ignored and the default is kept.
		Object[] merchArgs = { currentAddress.getParameter("merchantNumber") };
		String result = getMessageString("I_MERCH_MSG", merchArgs);
		try {
			PSMerchant merch = getMerchant(currentAddress.getParameter("merchantNumber"));
			String mName = merch.getMerchantTitle();
			if (mName != null && !mName.trim().equals("")) {
				result = mName;
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param screen
	 * @param object
	 * @param defaultString
	 * @return java.lang.String
	 */
	public String getFormattedField(Screen screen, PSObject object, String defaultString) {
		// Returns the value of the first link field on the screen for the current role, if it is a
		// non-blank String. A null object, a screen without a link field, or a non-String or blank
		// value gives defaultString.
		String result = defaultString;
		if (object == null) {
			return result;
		}
		
		Field f = null;
		Field field;
		boolean found = false;
		
		for (Enumeration en = screen.getFields(getRole()); en.hasMoreElements();) {
			field = (Field) en.nextElement();
			if (field.isLinkField()) {
				f = field;
				found = true;
				break;
			}
		}
		if (found) {
			Object o = object.getPropertyValue(f.getFieldID());
			if (o instanceof String) {
				String s = (String) o;
				if (s != null && !s.trim().equals("")) {
					result = s;
				}
			}
		}
		return result;
	}

		/****************************************************************************/
	/**
	 * Find the cassette object of the framework object whose key properties
	 * match all the given key values.
	 * 
	 * @param fwObj
	 * @param screenID
	 * @param keyValues
	 * @return PSCassetteConfigObject
	 */
	private PSCassetteConfigObject getConfigObject(PSObject fwObj, String screenID, Hashtable keyValues) {
		for (Enumeration cassetteObjects = fwObj.getCassetteObjects(); cassetteObjects.hasMoreElements();) {
			PSCassetteConfigObject cassObj = (PSCassetteConfigObject) cassetteObjects.nextElement();
			// The object name must equal the screen ID, and every key value must equal the string
			// form of the object's property. With no key values the first such object matches.
			boolean found = screenID.equals(cassObj.getName());
			Enumeration f = keyValues.keys();
			
			while (f.hasMoreElements()) {
				Field field = (Field) f.nextElement();
				String keyValue = (String) keyValues.get(field);
				
				PSProperty cassValue = cassObj.getProperty(field.getFieldID());
				// Values are compared through the property value's string form. A missing property
				// fails the match, and the loop still checks the remaining keys.
				if (cassValue == null || !keyValue.equals(cassValue.getValue().toString())) {
					found = false;
				}
			}
			
			if (found) {
				return cassObj;
			}
		}
		
		return null;
	}

	/**
	 * Collects every cassette object of fwObj named screenID, in enumeration order. The vector is
	 * empty when none match.
	 */
	private Vector getConfigObjects(PSObject fwObj, String screenID) {
		Vector v = new Vector();
		Enumeration cassetteObjects = fwObj.getCassetteObjects();
		
		while (cassetteObjects.hasMoreElements()) {
			PSCassetteConfigObject cassObj = (PSCassetteConfigObject) cassetteObjects.nextElement();
			if (screenID.equals(cassObj.getName())) {
				v.addElement(cassObj);
			}
		}
		
		return v;
	}

	/****************************************************************************/
	/**
	 * Query the framework objects for the given view type.
	 * 
	 * @param type
	 * @return Vector
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected Vector getObjects(int type) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// The three known query operations use their dedicated getters. Any other operation
		// queries the server directly.
		if (getQueryOperation() == "QUERYCASSETTES") {
			return getCassetteObjects(type);
		} else if (getQueryOperation() == "QUERYPAYSYSTEMS") {
			return getMerchantCassetteObjects(type);
		} else if (getQueryOperation() == "QUERYACCOUNTS") {
			return getAccountObjects(type);
		} else {
			CALWorkItem wi = new CALWorkItem(getQueryOperation(), getUserid(), getPassword(), getPMAuthObject());
			// The framework list uses the partial key fields so it gets every object under them.
			// The other views use the full keys to address one object. Only keys present in the
			// address are sent, under their update IDs.
			Vector fwKeyFields = (type == FWLIST ? fwScreen.getPartialKeyFields() : fwScreen.getKeyFields());

			for (Enumeration e = fwKeyFields.elements(); e.hasMoreElements();) {
				Field keyField = (Field) e.nextElement();
				String keyValue = currentAddress.getParameter(keyField.getFieldID());
				if (keyValue != null) {
					wi.addToParameters(keyField.getUpdateID(), keyValue);
				}
			}

			PaymentServerResponse result = getResult(wi, true);
			short prc = result.getPrimaryRC();
			short src = result.getSecondaryRC();
			// A non-zero primary return code raises a UIException. The secondary code is not
			// checked here.
			if (prc != 0) {
				throw new UIException(prc, src);
			}

			Vector objects = new Vector();
			for (Enumeration objectEnum = result.getObjects(); objectEnum.hasMoreElements();) {
				objects.addElement(objectEnum.nextElement());
			}

			return objects;
		}
	}

	/****************************************************************************/
	/**
	 * 
	 * @param type
	 * @return Vector
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */

	private Vector getCassetteObjects( int type ) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		String cassetteName = null;

		// For the framework list the cassette name stays null. Other views pass the "cassette"
		// parameter.
		if (type != FWLIST) {
			cassetteName = currentAddress.getParameter("cassette");
		}

		return getCassettes(cassetteName);
	}

	/****************************************************************************/
	/**
	 * 
	 * @param type
	 * @return Vector
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */

	private Vector getMerchantCassetteObjects(int type) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// The merchant number is always passed, and the cassette name only outside the framework
		// list.
		String merchantNumber = currentAddress.getParameter("merchantNumber");
		String cassetteName = null;

		if (type != FWLIST) {
			cassetteName = currentAddress.getParameter("cassette");
		}

		return getMerchantCassettes(cassetteName, merchantNumber);
	}

	/****************************************************************************/
	/**
	 * 
	 * @param type
	 * @return Vector
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private Vector getAccountObjects(int type) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		String merchantNumber = currentAddress.getParameter("merchantNumber");
		String cassetteName = currentAddress.getParameter("cassette");
		String accountNumber = null;

		// The account number, from "merchantAccount", is passed only outside the framework list.
		// The merchant and cassette parameters are always passed.
		if (type != FWLIST) {
			accountNumber = currentAddress.getParameter("merchantAccount");
		}

		return getAccounts(cassetteName, merchantNumber, accountNumber);
	}

	/****************************************************************************/
	/**
	 * Create a framework object from the values in the address.
	 * 
	 * @return int
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected int createFrameworkObject() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// Unverified passwords stop the create with EPASSWORD before any work item is built.
		if (!currentAddress.areAllPasswordsVerified()) {
			messages.addElement(getMessageHtml("EPASSWORD"));
			return OPERATION_FAILURE;
		}
		
		CALWorkItem wi = new CALWorkItem(getFrameworkCreateOperation(), getUserid(), getPassword(), getPMAuthObject());

		// The partial framework keys from the address come first. addParametersFromAddress then
		// adds the screen's field values with no existing object, and any error string it returns
		// is shown and ends the create as a failure.
		for (Enumeration e = fwScreen.getPartialKeyFields().elements(); e.hasMoreElements();) {
			Field keyField = (Field) e.nextElement();
			wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
		}

		String errMsg = addParametersFromAddress(wi, screen, null);

		if (errMsg != null) {
			messages.addElement(errMsg);
			return OPERATION_FAILURE;
		}

		return doOperation(wi);
	}
	
	/**
	 * Create a cassette object from the values in the address.
	 * 
	 * @return int
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected int createCassetteObject() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		if (!currentAddress.areAllPasswordsVerified()) {
			messages.addElement(getMessageHtml("EPASSWORD"));
			return OPERATION_FAILURE;
		}
		
		CALWorkItem wi = new CALWorkItem(getCassetteCreateOperation(), getUserid(), getPassword(), getPMAuthObject());
	
		// OBJECTNAME is the update ID of the chosen cassette screen. The full framework keys that
		// follow identify the parent object.
		wi.addToParameters("OBJECTNAME", this.screen.getUpdateID());

		for (Enumeration e = fwScreen.getKeyFields().elements(); e.hasMoreElements();) {
			Field keyField = (Field) e.nextElement();
			wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
		}

		String errMsg = addParametersFromAddress(wi, screen, null);

		if (errMsg != null) {
			messages.addElement(errMsg);
			return OPERATION_FAILURE;
		}

		return doOperation(wi);
	}
	
	/** 
	 * Enable or disable the framework object.
	 * 
	 * @param enable
	 * @return int
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected int setObjectEnabled(boolean enable) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		
		// Uses the framework update operation with the full framework keys from the address plus
		// ENABLED set to "1" or "0". No password check or field validation takes place here.
		CALWorkItem wi = new CALWorkItem(getFrameworkUpdateOperation(), getUserid(), getPassword(), getPMAuthObject());

		for (Enumeration e = fwScreen.getKeyFields().elements(); e.hasMoreElements();) {
			Field keyField = (Field) e.nextElement();
			wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
		}

		wi.addToParameters("ENABLED", enable ? "1" : "0");

		return this.doOperation(wi);
	}
	
	private boolean isCassetteButtonPressed(){
		// Returns true when the pressed button matches any cassette action of the current screen
		// for the role. A missing screen or no pressed button gives false.
		if(this.screen != null && currentAddress.getButton() != null) {
			for(Enumeration e = this.screen.getCassetteActions(getRole()); e.hasMoreElements();){
				Action cassButt = (Action) e.nextElement();
				if(isButtonPressed(cassButt.getActionID())) {
					return true;
				}
			}
		}
		return false;
	}

	/****************************************************************************/
	/**
	 * Update the framework object from the values in the address.
	 * 
	 * @return int
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected int updateFrameworkObject() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		if (!currentAddress.areAllPasswordsVerified()) {
			messages.addElement(getMessageHtml("EPASSWORD"));
			return OPERATION_FAILURE;
		}

		// The current object is queried again so addParametersFromAddress can work against its
		// stored values. An empty result passes null.
		Vector fwObjs = getObjects(type);
		PSObject fwObj = fwObjs.isEmpty() ? null : (PSObject) fwObjs.elementAt(0);

		CALWorkItem wi = new CALWorkItem(getFrameworkUpdateOperation(), getUserid(), getPassword(), getPMAuthObject());
		for (Enumeration e = fwScreen.getKeyFields().elements(); e.hasMoreElements();) {
			Field keyField = (Field) e.nextElement();
			wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
		}
		// A pressed cassette action with an update ID adds that ID with the value "1" to the
		// update.
		Action action = this.screen.getCassetteAction(currentAddress.getButton(), getRole());
		if (action != null && action.getUpdateID() != null) {
			wi.addToParameters(action.getUpdateID(), "1");
		}

		String errMsg = addParametersFromAddress(wi, screen, fwObj);

		if (errMsg != null) {
			messages.addElement(errMsg);
			return OPERATION_FAILURE;
		}

		return doOperation(wi);
	}

	/****************************************************************************/
	/**
	 * Update the cassette object from the values in the address.
	 * 
	 * @param screen
	 * @return int
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected int updateCassetteObject(Screen screen) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		if (!currentAddress.areAllPasswordsVerified()) {
			messages.addElement(getMessageHtml("EPASSWORD"));
			return OPERATION_FAILURE;
		}

		Vector fwObjs = getObjects(this.type);
		PSObject fwObj = fwObjs.isEmpty() ? null : (PSObject) fwObjs.elementAt(0);
		// The cassette object is found through the keyValues that handle() filled from the
		// address. It is null when there is no framework object.
		PSObject csObj = (fwObj == null) ? null : getConfigObject(fwObj, screen.getScreenID(), keyValues);

		CALWorkItem wi = new CALWorkItem(getCassetteUpdateOperation(), getUserid(), getPassword(), getPMAuthObject());
		for (Enumeration e = fwScreen.getKeyFields().elements(); e.hasMoreElements();) {
			Field keyField = (Field) e.nextElement();
			wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
		}

		// The framework keys, then OBJECTNAME, then the cassette keys are sent, all taken from the
		// address parameters.
		wi.addToParameters("OBJECTNAME", screen.getUpdateID());

		for (Enumeration e = screen.getKeyFields().elements(); e.hasMoreElements();) {
			Field keyField = (Field) e.nextElement();
			wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
		}

		Action action = screen.getCassetteAction(currentAddress.getButton(), getRole());

		if (action != null && action.getUpdateID() != null) {
			wi.addToParameters(action.getUpdateID(), "1");
		}

		// Actions marked send-no-data skip the form values and the error check, so only the keys
		// and the action flag are sent.
		if (action == null || !action.isSendNoData()) {
			String errMsg = addParametersFromAddress(wi, screen, csObj);
			if (errMsg != null) {
				messages.addElement(errMsg);
				return OPERATION_FAILURE;
			}
		}

		return doOperation(wi);
	}

	/**
	 * Run the work item and add a message for any non-zero return code.
	 * 
	 * @param wi
	 * @return int
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	protected int doOperation(CALWorkItem wi) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		int success = OPERATION_FAILURE;

		PaymentServerResponse result = getResult(wi, true);
		short prc = result.getPrimaryRC();
		short src = result.getSecondaryRC();

		// Example: primary 0 and secondary 4 give partial success plus a message, while primary 8
		// gives failure plus a message.
		if (prc == 0 && src == 0) {
			success = OPERATION_SUCCESS;
		} else if (prc == 0 && src != 0) {
			messages.addElement(getMessageHtml(prc, src));
			success = OPERATION_PARTIAL_SUCCESS;
		} else {
			messages.addElement(getMessageHtml(prc, src));
			success = OPERATION_FAILURE;
		}
		dBug.append("<p>"+wi.getCommand()+" - "+success);
		// Success and partial success both invalidate the caches touched by the command, so the
		// following query reads fresh data.
		if (success != OPERATION_FAILURE) {
			invalidate(wi.getCommand());
		}
		return success;
	}

	/**
	 * Invalidate the cached objects affected by the given operation.
	 * 
	 * @param operation
	 */
	private void invalidate(String operation) {
		// Cassette-level operations clear the whole cassette cache. Operations on pay systems,
		// accounts and merchant cassette objects clear only one merchant's entries when a
		// merchantNumber parameter is present, otherwise the wider caches.
		if (operation.equals("MODIFYCASSETTE") || operation.equals("MODIFYSYSTEMCASSETTEOBJECT") || operation.equals("CREATESYSTEMCASSETTEOBJECT")
			|| operation.equals("DELETESYSTEMCASSETTEOBJECT")) {

			invalidateCassetteCache();
		} else if (operation.equals("MODIFYPAYSYSTEM") || operation.equals("CREATEPAYSYSTEM") || operation.equals("DELETEPAYSYSTEM")) {

			String merchantNumber = currentAddress.getParameter("merchantNumber");
			if (merchantNumber != null) {
				invalidateMerchantCassettesInCache(merchantNumber);
				invalidateAccountsInCache(merchantNumber);

			} else {
				invalidateMerchantCassetteCache();
			}
		} else if (operation.equals("MODIFYACCOUNT") || operation.equals("CREATEACCOUNT") || operation.equals("DELETEACCOUNT")) {

			String merchantNumber = currentAddress.getParameter("merchantNumber");
			if (merchantNumber != null) {
				invalidateAccountsInCache(merchantNumber);
			} else {
				invalidateAccountCache();
			}
		} else if (operation.equals("MODIFYMERCHANTCASSETTEOBJECT") || operation.equals("DELETEMERCHANTCASSETTEOBJECT") || operation.equals("CREATEMERCHANTCASSETTEOBJECT")) {

			String merchantNumber = currentAddress.getParameter("merchantNumber");
			if (merchantNumber != null) {
				invalidateMerchantCassettesInCache(merchantNumber);
				invalidateAccountsInCache(merchantNumber);
			} else {
				invalidateMerchantCassetteCache();
				invalidateAccountCache();
			}
		}
	}

	/**
	 * Check that every partial key field of the screen is in the address.
	 * 
	 * @param fwScreen
	 * @return boolean
	 */
	protected boolean hasRequiredParameters(Screen fwScreen) {
		boolean hasReqParms = true;

		// Stops at the first missing partial key field. A screen with no partial key fields always
		// passes.
		for (Enumeration e = fwScreen.getPartialKeyFields().elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();

			if (currentAddress.getParameter(field.getFieldID()) == null) {
				hasReqParms = false;
				break;
			}
		}

		return hasReqParms;
	}
	
	/**
	 * Add messages for the framework object being disabled.
	 * 
	 * @param messages
	 * @param fwObj
	 * @exception PaymentServerCommunicationException
	 * @exception PaymentServerAuthorizationException
	 */
	protected abstract void addDisabledMessages(Vector messages, PSObject fwObj) throws PaymentServerCommunicationException, PaymentServerAuthorizationException;

	
	/**
	 * Add the start or stop button for the framework object.
	 * 
	 * @param screen
	 * @param detailsWidget
	 * @param fwObj
	 * @exception PaymentServerCommunicationException
	 * @exception PaymentServerAuthorizationException
	 */
	protected abstract void addStartStopButton(Screen screen, DetailsWidget detailsWidget, PSObject fwObj) throws PaymentServerCommunicationException, PaymentServerAuthorizationException;

	
	/****************************************************************************/
	/**
	 * Check that every key field of the screen is in the address.
	 * 
	 * @param screen
	 * @return boolean
	 */
	protected boolean allParametersSpecified(Screen screen) {
		boolean hasAllParms = true;

		// Same check over the full key fields. It decides in handle() whether one framework object
		// is addressed.
		for (Enumeration e = screen.getKeyFields().elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();

			if (currentAddress.getParameter(field.getFieldID()) == null) {
				hasAllParms = false;
				break;
			}
		}

		return hasAllParms;
	}

	/**
	 * Delete the selected objects once the deletion has been confirmed.
	 * 
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
	private void handleDelete() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		Enumeration selEnum = currentAddress.getSelects();

		// With no selection nothing is deleted, and an ENOSELECTION message is shown.
		if (!selEnum.hasMoreElements()) {
			messages.addElement(getMessageHtml("ENOSELECTION"));
			return;
		} else if (currentAddress.hasConfirmation()) {
			// The first delete request only asks for confirmation (else branch). The confirmed
			// request deletes every selected row, with one work item per selection.
			Vector workItems = new Vector();
			String deleteOp = (type == FWLIST ? getFrameworkDeleteOperation() : getCassetteDeleteOperation());
			// The caches are invalidated once, before the work items are sent.
			invalidate(deleteOp);

			while (selEnum.hasMoreElements()) {
				CALWorkItem wi = new CALWorkItem(deleteOp, getUserid(), getPassword(), getPMAuthObject());
				// Each selection is a vector of key values in the screen's key field order, so
				// element i pairs with key field i.
				Vector keyValues = (Vector) selEnum.nextElement();

				if (type == FWLIST) {
					Vector fwKeyFields = fwScreen.getKeyFields();
					for (int i = 0; i < fwKeyFields.size(); i++) {
						Field keyField = (Field) fwKeyFields.elementAt(i);
						wi.addToParameters(keyField.getUpdateID(), keyValues.elementAt(i));
					}
				} else if (type == CSLIST) {
					// For cassette rows the framework keys come from the address, and the cassette
					// keys come from the selected row.
					wi.addToParameters("OBJECTNAME", screen.getUpdateID());

					Vector fwKeyFields = fwScreen.getKeyFields();
					for (int i = 0; i < fwKeyFields.size(); i++) {
						Field keyField = (Field) fwKeyFields.elementAt(i);
						wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
					}

					Vector keyFields = screen.getKeyFields();
					for (int i = 0; i < keyFields.size(); i++) {
						Field cassKeyField = (Field) keyFields.elementAt(i);
						wi.addToParameters(cassKeyField.getUpdateID(), keyValues.elementAt(i));
					}
				}

				workItems.addElement(wi);
			}

			// All work items are sent in one batch. Only completed items are inspected below.
			CALWorkHandlerResults result = getResults(workItems, true);
			int errors = 0;

			for (Enumeration e = result.getCompletedWorkItems(); e.hasMoreElements();) {
				CALWorkItem wi = (CALWorkItem) e.nextElement();
				PaymentServerResponse resp = result.getResult(wi);
				short prc = resp.getPrimaryRC();
				short src = resp.getSecondaryRC();

				// Primary codes 0 and 2 are not counted as errors. The first other code adds its
				// message and stops the scan, and IDELOK is shown only when no error was counted.
				if (prc != 0 && prc != 2 ) {
					errors++;
					messages.addElement(getMessageHtml(prc, src));
					break;
				}
			}

			if (errors == 0) {
				messages.addElement(getMessageHtml("IDELOK"));
			}
		} else {
			// Asks for confirmation and shows the WDELCONF warning; the next submission with
			// confirmation performs the delete.
			currentAddress.requestConfirmation();
			messages.addElement(getMessageHtml("WDELCONF"));
		}
	}
}
