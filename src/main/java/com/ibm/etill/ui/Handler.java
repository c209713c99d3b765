/*
 * Serves one HTTP request per call. handle(request, response, address, session) fills the shared
 * fields, writes no-cache headers, loads the admin, payment and cassette PSPLs, and logs the user
 * on before anything else. For ordinary screens it then runs the refresh and restore hooks, keeps
 * the address history, and takes a per-address button guard in the session. It then calls the
 * subclass's handle() and releases the guard afterwards. Subclasses and widgets reach the payment
 * server through one static cache, find messages by searching the PSPLs in a fixed order, and turn
 * form fields into work-item parameters.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassette;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPaymentServer;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PSUserInfo;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.FieldGroup;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of every request handler. For each request it sets up the request, response, writer,
 * address, session and PSPLs, logs the user on, keeps the history and the button guard, and then
 * calls handle(). It also holds what the handlers and widgets share: access to the payment server
 * and its cache, messages, sorting, and reading form fields into work items.
 */
public abstract class Handler implements UIConstants {

	/**
	 * Static, so every handler instance in every session works on this one cache, and the
	 * invalidate methods below all act on this single instance.
	 */
	private static final UICache uiCache = new UICache();

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/**
	 * Set only in handle(...). Everything written for the request goes through it, including the
	 * logon screen and the debug output.
	 */
	protected PrintWriter out;
	protected Address currentAddress;
	protected Pspl adminPspl;
	protected Pspl paymentPspl;
	protected Pspl cassettePspl;
	protected Pspl reportPspl;
	/**
	 * Debug text collected during the request; it is printed after the page only when UI.isDebug()
	 * is on and something was appended.
	 */
	protected StringBuffer dBug;

	private UISession uiSession;
	/**
	 * True when another request already holds the button guard for this address; then
	 * isButtonPressed and isAnyButtonPressed report no press, so the action is not run a second
	 * time.
	 */
	private boolean buttonsSuppressed;
	/**
	 * True only when this request set the guard, so endButtonProcessing clears only a guard this
	 * request took.
	 */
	private boolean ownsButton;

	/**
	 * Handles one request: logs the user on if needed, then runs handle().
	 */
	public void handle(HttpServletRequest request, HttpServletResponse response, Address address, UISession uiSession)
		throws IOException, PaymentServerCommunicationException {

		this.request = request;
		this.response = response;
		this.currentAddress = address;
		this.uiSession = uiSession;
		this.dBug = new StringBuffer();

		// Headers are set before getWriter is called so that the UTF-8 charset applies to the
		// writer; the three no-cache headers ask browsers and proxies not to reuse old screens.
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Pragma", "No-Cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Cache-Control", "no-Cache");
		out = response.getWriter();

		// The PSPLs are loaded before logon because showLogon needs adminPspl for its screen and
		// messages; the cassette PSPL follows the cassette parameter and stays null without one.
		adminPspl = getPspl(Pspl.ADMIN_PSPL);
		paymentPspl = getPspl(Pspl.PAYMENT_PSPL);
		setCassettePspl(currentAddress.getParameter("cassette"));

		// When logon fails the logon screen has already been written to out, so nothing more may
		// be added to the page.
		if (!logon()) {
			return;
		}

		String name = currentAddress.getHandlerName();
		// Navigation and the start names skip the hooks, the history and the temp-data clearing,
		// so they are never pushed as an address here.
		boolean isFrame = name.equalsIgnoreCase("Navigation") || isStart(name);
		if (!isFrame) {
			// The parameter is removed first so the stored address does not trigger another
			// refresh, and temp data is cleared so neither refresh() nor restoreData() sees
			// objects saved earlier.
			if (currentAddress.getParameter("refresh") != null) {
				currentAddress.clearParameter("refresh");
				uiSession.clearTempData();
				refresh();
			}
			restoreData();
			// Saved data lives for one request only: it is cleared right after restoreData runs,
			// whether or not the handler read it.
			uiSession.clearTempData();

			// A back link drops the newest history entry before the current address is added; the
			// parameter is removed so the stored address does not repeat the step.
			if (currentAddress.getParameter("back") != null) {
				currentAddress.clearParameter("back");
				removeLastAddress();
			}
			putAddress(currentAddress);
		}

		// Only an explicit or safe button takes part in the guard; a default button alone does
		// not. If an earlier request on this address still holds the guard, this request's buttons
		// are ignored; otherwise this request sets the guard and owns it.
		if (currentAddress.getButton() != null || currentAddress.getSafeButton() != null) {
			if (uiSession.isButtonProcessingInProgress(currentAddress)) {
				buttonsSuppressed = true;
			} else {
				uiSession.setButtonProcessingInProgress(currentAddress, true);
				ownsButton = true;
			}
		}

		try {
			handle();
		}
		catch (PaymentServerAuthorizationException pae) {
			uiSession.setLoggedOn(false);
			showLogon(getMessageHtml("ELOGONFAILED"));
		}
		finally {
			// The finally block releases the guard even when handle() throws; without it the
			// address would stay blocked in the session.
			endButtonProcessing();
		}

		if (UI.isDebug() && dBug.length() > 0) {
			out.println(Html.getPreFormatted(dBug.toString()));
		}
	}

	/**
	 * Does the work of the handler for the current request.
	 */
	public abstract void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException;

	/**
	 * The empty name counts as a start name, so a bare request is treated like Start; the other
	 * names are compared without regard to case.
	 */
	private static boolean isStart(String handlerName) {
		return handlerName.equals("") || handlerName.equalsIgnoreCase("Start") || handlerName.equalsIgnoreCase("Logon")
			|| handlerName.equalsIgnoreCase("Logoff") || handlerName.equalsIgnoreCase("Init");
	}

	//
	// Logon
	//

	/**
	 * Returns true when the user is logged on. Otherwise the logon screen has been written, and
	 * the request must not be handled further.
	 */
	private boolean logon() {
		String userid = null;
		String password = null;
		String authorization = request.getHeader("Authorization");
		// Basic credentials are checked on every request. A logged-on session is accepted only
		// when the header carries the same userid and password as the session; any other pair is
		// authenticated anew.
		boolean basic = authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6);

		if (basic) {
			// The text after "Basic " is base64 of userid:password. Only the first colon splits
			// it, so "u:a:b" gives userid "u" and password "a:b"; without a colon the whole text
			// is the userid and the password is empty.
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			userid = colon < 0 ? decoded : decoded.substring(0, colon);
			password = colon < 0 ? "" : decoded.substring(colon + 1);
			if (uiSession.isLoggedOn() && userid.equals(getUserid()) && password.equals(getPassword())) {
				return true;
			}
		}
		else if (request.getParameter("b_logon") != null || request.getParameter("sb_logon") != null) {
			userid = currentAddress.getField("userid");
			password = currentAddress.getField("password");
		}
		else if (uiSession.isLoggedOn()) {
			return true;
		}

		// With no userid at all, as on a first visit, the logon screen shows no error; a blank
		// userid shows the logon-failed message.
		if (userid == null || userid.trim().equals("")) {
			showLogon(userid == null ? null : getMessageHtml("ELOGONFAILED"));
			return false;
		}

		// The userid is trimmed before the check but the password is not; a missing password is
		// sent as empty.
		String error = authenticate(userid.trim(), password == null ? "" : password);
		if (error != null) {
			// Only Basic logon gets the 401 status and the challenge header; a form logon gets
			// just the screen.
			if (basic) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setHeader("WWW-Authenticate", "Basic realm=\"Payment server\"");
			}
			showLogon(error);
			return false;
		}
		return true;
	}

	/**
	 * Asks the payment server for the user's role and merchants with the given credentials, and
	 * stores them in the session. Returns an error message, or null on success.
	 */
	private String authenticate(String userid, String password) {
		try {
			// The work item carries the user's own credentials, so the query itself tests them; a
			// rejection arrives as the authorization exception caught below.
			CALWorkItem wi = new CALWorkItem("QUERYUSERS", userid, password, null);
			wi.addToParameters("USER", userid);
			// The call blocks, so the result is complete before it is read.
			PaymentServerResponse result = getResult(wi, true);
			// A nonzero primary return code is shown with the text chosen for the code pair.
			if (result.getPrimaryRC() != 0) {
				return getMessageHtml(result.getPrimaryRC(), result.getSecondaryRC());
			}
			PSUserInfo user = null;
			Enumeration e = result.getObjects();
			while (e.hasMoreElements()) {
				PSUserInfo u = (PSUserInfo) e.nextElement();
				// The first entry is kept unless a later one matches the userid exactly; e.g. for
				// entries x, admin, y and userid admin, admin is chosen, and with no match x is
				// chosen.
				if (user == null || userid.equals(u.getUserName())) {
					user = u;
				}
			}
			// A missing user or the role "ghost" is refused with the logon-failed message before
			// any session state is written.
			String role = (user == null) ? "ghost" : (String) new UIUser(this, user).getPropertyValue("role");
			if (role.equals("ghost")) {
				return getMessageHtml("ELOGONFAILED");
			}
			Vector merchants = null;
			// psadmin keeps merchants null, which addAssociatedMerchantNumbersToWorkItem reads as
			// no filter. Other roles get a list split from the comma-separated merchant number: "
			// 12, ,34" gives 12 and 34. A user without a merchant number gets an empty list.
			if (!role.equals("psadmin")) {
				merchants = new Vector();
				if (user.getMerchantNumber() != null) {
					StringTokenizer st = new StringTokenizer(user.getMerchantNumber(), ",");
					while (st.hasMoreTokens()) {
						String n = st.nextToken().trim();
						if (!n.equals("")) merchants.addElement(n);
					}
				}
			}
			// Session state is written only after every check has passed, and logged-on is set
			// last.
			uiSession.setUserid(userid);
			uiSession.setPassword(password);
			uiSession.setRole(role);
			uiSession.setMerchantNumbers(merchants);
			uiSession.setLoggedOn(true);
			return null;
		}
		catch (PaymentServerAuthorizationException pae) {
			return getMessageHtml("ELOGONFAILED");
		}
		catch (PaymentServerCommunicationException pce) {
			// The connection message gets the exception text as its first argument and an empty
			// second argument.
			return getMessageHtml("ENOCONNECTION", new Object[] { pce.getMessage(), "" });
		}
	}

	/**
	 * Writes the logon screen. Its form replays the interrupted request.
	 */
	private void showLogon(String error) {
		// Built from the admin PSPL's logon screen, with the error text above the form.
		Screen screen = adminPspl.getScreen(SCREEN_LOGON, null);
		HtmlView view = new HtmlView(this, screen, new HeadingWidget(this, screen.getName(), null));
		if (error != null) {
			view.addWidget(new HtmlWidget(this, error));
		}
		// Start names are replaced by the welcome handler so a logon lands on a content page. Any
		// other target is kept, and its form fields are copied into the logon form, so submitting
		// it replays the interrupted request.
		String target = currentAddress.getHandlerName();
		if (isStart(target)) {
			target = HANDLER_WELCOME;
		}
		view.addWidget(new HtmlWidget(this, Html.getStartForm(target) + currentAddress.getFormFields()));
		DetailsWidget details = new DetailsWidget(this, screen, null, false, null);
		details.setVerify(false);
		details.addButton(screen.getAction(BUTTON_LOGON, null));
		view.addWidget(details);
		view.addWidget(new HtmlWidget(this, Html.getEndForm()));
		view.toHtml(out);
	}

	//
	// Hooks for the handlers
	//

	public void setReportPspl(Pspl pspl) {
		reportPspl = pspl;
	}

	/**
	 * Restores objects this handler stored in the session for the next request. Called before
	 * handle(); the stored data is removed afterwards.
	 */
	protected void restoreData() {
	}

	/**
	 * Forces a refresh of cached data. Called when the refresh link was followed.
	 */
	protected void refresh() {
	}

	/**
	 * Returns null if there is no special display string.
	 */
	public String getDisplayString(Field field, PSObject object) {
		return null;
	}

	/**
	 * All three overloads build a new address for the handler name, so the current request's
	 * parameters do not carry over into the details link.
	 */
	public Address createDetailsAddress(Field field, PSObject object) {
		return createDetailsAddress(currentAddress.getHandlerName(), field.getScreen(), object);
	}

	public Address createDetailsAddress(Screen screen, PSObject object) {
		return createDetailsAddress(currentAddress.getHandlerName(), screen, object);
	}

	public Address createDetailsAddress(String handlerName, Screen screen, PSObject object) {
		return Address.createDetailsAddress(new Address(handlerName), screen, object);
	}

	public Address createMenuItemAddress(Screen screen, PSObject object) {
		// Unlike the details addresses, this one copies the current address with its parameters
		// and adds the screen ID to it.
		Address a = new Address(currentAddress);
		a.addParameter("screenID", screen.getScreenID());
		return a;
	}

	//
	// Session and user
	//

	public UISession getUISession() { return uiSession; }
	public String getRole() { return uiSession.getRole(); }
	public String getUserid() { return uiSession.getUserid(); }
	public String getPassword() { return uiSession.getPassword(); }
	public byte[] getPMAuthObject() { return uiSession.getPMAuthObject(); }
	public Vector getMerchantNumbers() { return uiSession.getMerchantNumbers(); }
	public Locale getCollatorLocale() { return uiSession.getCollatorLocale(); }
	public Locale getDateFormatLocale() { return uiSession.getDateFormatLocale(); }
	public Locale getNumberFormatLocale() { return uiSession.getNumberFormatLocale(); }
	public Address getAddress() { return currentAddress; }
	public Address getThisAddress() { return uiSession.getThisAddress(); }
	public Address getLastAddress() { return uiSession.getLastAddress(); }

	/**
	 * These helpers all use the session given to handle(...), so they must not be called before
	 * it.
	 */
	protected Object getFromSession(String key) { return uiSession.get(key); }
	protected void setInSession(String key, Object value) { uiSession.set(key, value); }
	protected void saveData(Object data) { uiSession.saveData(data, this); }
	protected void putAddress(Address address) { uiSession.putAddress(address); }
	protected void removeLastAddress() { uiSession.removeLastAddress(); }
	/**
	 * In-progress results and their clearing are keyed by the current address, so each screen
	 * address has its own non-blocking work.
	 */
	protected CALWorkHandlerResults getInProgressResults() { return uiSession.getInProgressResults(currentAddress); }
	protected void clearResults() { uiSession.clearResults(currentAddress); }

	//
	// Buttons
	//

	public boolean isButtonPressed(String name) {
		// A suppressed request reports no press at all. The default button counts only when
		// neither an explicit nor a safe button arrived; e.g. with button "save" and default
		// "find", isButtonPressed("find") is false.
		if (buttonsSuppressed || name == null) {
			return false;
		}
		Address a = currentAddress;
		return name.equals(a.getButton()) || name.equals(a.getSafeButton())
			|| (a.getButton() == null && a.getSafeButton() == null && name.equals(a.getDefaultButton()));
	}

	public boolean isAnyButtonPressed() {
		if (buttonsSuppressed) {
			return false;
		}
		Address a = currentAddress;
		// Unlike isButtonPressed, a default button alone counts as a press here.
		return a.getButton() != null || a.getSafeButton() != null || a.getDefaultButton() != null;
	}

	/**
	 * Ends the button guard this request holds, so later button presses on this handler are
	 * processed again.
	 */
	protected void endButtonProcessing() {
		// Only the request that set the guard clears it; a second call does nothing because
		// ownsButton is reset.
		if (ownsButton) {
			uiSession.endButtonProcessing(currentAddress);
			ownsButton = false;
		}
	}

	//
	// Payment server
	//

	public PaymentServerResponse getResult(CALWorkItem wi, boolean isBlocking)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// The single item is wrapped in a one-element vector for the work handler and its own
		// result is returned. Unlike getResults, nothing is kept in the session even when the call
		// does not block.
		Vector v = new Vector();
		v.addElement(wi);
		return UI.getCALWorkHandler(v).getResults(isBlocking).getResult(wi);
	}

	/**
	 * Issues the work items. Results that are not waited for are kept in the session, so later
	 * requests to this handler show their progress.
	 */
	public CALWorkHandlerResults getResults(Vector workItems, boolean isBlocking) {
		CALWorkHandlerResults results = UI.getCALWorkHandler(workItems).getResults(isBlocking);
		// Results that do not block are stored under the current address, where
		// getInProgressResults reads them back on later requests.
		if (!isBlocking) {
			uiSession.setInProgressResults(currentAddress, results);
		}
		return results;
	}

	/**
	 * Adds the merchant numbers that the user is authorized to view; none for a user who may see
	 * every merchant.
	 */
	protected void addAssociatedMerchantNumbersToWorkItem(CALWorkItem wi) {
		Vector merchants = getMerchantNumbers();
		// A null list, as stored for psadmin, adds no merchant parameter; an empty list adds none
		// either.
		if (merchants != null) {
			for (Enumeration e = merchants.elements(); e.hasMoreElements();) {
				wi.addToParameters("MERCHANTNUMBER", e.nextElement());
			}
		}
	}

	public PSPaymentServer getPaymentServer() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getPaymentServer(this);
	}

	public Vector getCassettes(String cassetteName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getCassettes(this, cassetteName);
	}

	public PSCassette getCassette(String cassetteName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getCassette(this, cassetteName);
	}

	public Vector getMerchantCassettes(String cassetteName, String merchantNumber)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getMerchantCassettes(this, cassetteName, merchantNumber);
	}

	public PSMerchantCassetteSettings getMerchantCassette(String cassetteName, String merchantNumber)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getMerchantCassette(this, cassetteName, merchantNumber);
	}

	public int getMerchantCount() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getMerchantCount(this);
	}

	public Vector getMerchants(String merchantNumber) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getMerchants(this, merchantNumber);
	}

	public PSMerchant getMerchant(String merchantNumber) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getMerchant(this, merchantNumber);
	}

	public Vector getAccounts(String cassetteName, String merchantNumber, String accountNumber)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getAccounts(this, cassetteName, merchantNumber, accountNumber);
	}

	public UIMerchantAccount getAccount(String cassetteName, String merchantNumber, String accountNumber)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		return uiCache.getAccount(this, cassetteName, merchantNumber, accountNumber);
	}

	protected void invalidatePaymentServerCache() { uiCache.invalidatePaymentServerCache(); }
	protected void invalidateCassetteCache() { uiCache.invalidateCassetteCache(); }
	protected void invalidateMerchantCache() { uiCache.invalidateMerchantCache(); }
	protected void invalidateMerchantCassetteCache() { uiCache.invalidateMerchantCassetteCache(); }
	protected void invalidateAccountCache() { uiCache.invalidateAccountCache(); }
	protected void invalidateMerchantCount() { uiCache.invalidateMerchantCount(); }
	protected void invalidateMerchantInCache(String merchantNumber) { uiCache.invalidateMerchantInCache(merchantNumber); }
	protected void invalidateMerchantCassettesInCache(String merchantNumber) { uiCache.invalidateMerchantCassettesInCache(merchantNumber); }
	protected void invalidateAccountsInCache(String merchantNumber) { uiCache.invalidateAccountsInCache(merchantNumber); }

	/**
	 * Only the payment server administrator may read the payment server; for every other role the
	 * server counts as active.
	 */
	public boolean isPaymentServerActive() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// The role is checked first, so other roles never cause a payment server query; a missing
		// active property counts as inactive.
		if (!"psadmin".equals(getRole())) {
			return true;
		}
		Boolean active = (Boolean) getPaymentServer().getPropertyValue("active");
		return active != null && active.booleanValue();
	}

	public boolean isCassetteActive(String cassetteName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		if (!"psadmin".equals(getRole())) {
			return true;
		}
		PSCassette cassette = getCassette(cassetteName);
		// An unknown cassette, or an active value that is not Boolean TRUE, counts as inactive.
		return cassette != null && Boolean.TRUE.equals(cassette.getPropertyValue("active"));
	}

	/**
	 * The icon for the status of a cassette or merchant cassette: the message "icon" plus the
	 * status, or the status word when there is no such message.
	 */
	public String getCassetteIcon(PSObject object) {
		if (object == null) {
			return "";
		}
		String status;
		// The checks run from most to least severe, and the first one that fails names the status.
		// E.g. valid and active but not enabled gives "stopping" even with changes pending. A
		// missing property counts as false.
		if (!Boolean.TRUE.equals(object.getPropertyValue("valid"))) {
			status = "invalid";
		} else if (!Boolean.TRUE.equals(object.getPropertyValue("active"))) {
			status = "stopped";
		} else if (!Boolean.TRUE.equals(object.getPropertyValue("enabled"))) {
			status = "stopping";
		} else if (Boolean.TRUE.equals(object.getPropertyValue("changesPending"))) {
			status = "pending";
		} else {
			status = "started";
		}
		// The message ID is "icon" followed by the status, e.g. "iconstopped".
		Message m = getMessage("icon" + status);
		return (m == null) ? status : m.getMessage();
	}

	//
	// PSPLs and messages
	//

	public Pspl getPspl(String component) {
		// Each component is loaded in the language the session chose for that component.
		return Pspl.getPspl(component, uiSession.getLanguageLocale(component).toString());
	}

	protected void setCassettePspl(String cassetteName) {
		try {
			// A cassette name without a PSPL leaves cassettePspl null instead of failing the
			// request.
			cassettePspl = (cassetteName == null) ? null : getPspl(cassetteName);
		}
		catch (PsplException pe) {
			cassettePspl = null;
		}
	}

	/**
	 * Finds the PSPL that holds a message, looking in the cassette, report, payment and admin PSPLs
	 * in that order.
	 */
	private Pspl findPspl(String messageID) {
		// The order decides which PSPL wins when several define an ID: cassette before report,
		// then payment, then admin; null PSPLs are skipped.
		Pspl[] pspls = { cassettePspl, reportPspl, paymentPspl, adminPspl };
		for (int i = 0; i < pspls.length; i++) {
			if (pspls[i] != null && pspls[i].getMessage(messageID) != null) {
				return pspls[i];
			}
		}
		return null;
	}

	public Message getMessage(String messageID) {
		Pspl p = findPspl(messageID);
		return (p == null) ? null : p.getMessage(messageID);
	}

	public String getMessageString(String messageID) {
		return getMessageString(messageID, null);
	}

	public String getMessageString(String messageID, Object[] args) {
		Pspl p = findPspl(messageID);
		// An ID found in no PSPL falls back to the admin PSPL, which formats it in its own locale.
		if (p == null) {
			p = adminPspl;
		}
		return p.getMessageString(messageID, args, p.getLocale());
	}

	/**
	 * The text for a pair of return codes: the message "PRC=p-SRC=s", else "PRC=p", else the
	 * generic "PRC"; each gets the two codes as arguments.
	 */
	public String getMessageString(short prc, short src) {
		return getMessageString(getReturnCodeMessageID(prc, src), new Object[] { String.valueOf(prc), String.valueOf(src) });
	}

	private String getReturnCodeMessageID(short prc, short src) {
		// E.g. prc 8 and src 12 try "PRC=8-SRC=12", then "PRC=8", and finally the generic "PRC".
		String id = "PRC=" + prc + "-SRC=" + src;
		if (findPspl(id) == null) {
			id = "PRC=" + prc;
			if (findPspl(id) == null) {
				id = "PRC";
			}
		}
		return id;
	}

	public String getMessageHtml(String messageID) {
		return getMessageHtml(messageID, null);
	}

	public String getMessageHtml(String messageID, Object[] args) {
		Message m = getMessage(messageID);
		int type;
		if (m != null) {
			type = m.getType();
		} else if (messageID.startsWith("W")) {
			type = Message.WARNING;
		} else if (messageID.startsWith("I")) {
			type = Message.INFO;
		} else {
			type = Message.ERROR;
		}
		return getHtml(getMessageString(messageID, args), type);
	}

	public String getMessageHtml(short prc, short src) {
		// A code pair is shown as an error only when the primary code is nonzero; a zero primary
		// code is shown as a warning.
		return getHtml(getMessageString(prc, src), (prc != 0) ? Message.ERROR : Message.WARNING);
	}

	private static String getHtml(String text, int type) {
		// Info is green, warning has its own color, and everything else is red; each message ends
		// with a line break so that several messages stack.
		String color = (type == Message.INFO) ? "green" : (type == Message.WARNING) ? "#CC6600" : "red";
		return Html.getText(text, color) + Html.getLineBreak();
	}

	//
	// Formats and sorting
	//

	/**
	 * A short date format of the locale, with a four-digit year.
	 */
	public static DateFormat getDateInstance(Locale locale) {
		// Widens the year field to four digits, e.g. M/d/yy becomes M/d/yyyy. Patterns that
		// already contain yyyy stay as they are, and formats that are not SimpleDateFormat come
		// back unchanged.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		if (df instanceof SimpleDateFormat) {
			SimpleDateFormat sdf = (SimpleDateFormat) df;
			String pattern = sdf.toPattern();
			if (pattern.indexOf("yyyy") < 0) {
				sdf.applyPattern(pattern.replaceAll("y+", "yyyy"));
			}
		}
		return df;
	}

	public static DateFormat getTimeInstance(Locale locale) {
		return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
	}

	protected void sort(Vector objects, Screen screen, Address address, Locale collatorLocale) {
		// A null vector or screen leaves the objects in their current order.
		if (objects == null || screen == null) {
			return;
		}
		SortFields sortFields = uiSession.getSortFields(screen);
		// A sort field chosen on the address is added to the screen's sort fields from the session
		// before sorting.
		if (address != null && address.getSortField() != null) {
			sortFields.addSortField(address.getSortField());
		}
		sortFields.sort(objects);
	}

	//
	// Form input
	//

	/**
	 * Adds the values entered on the form of the screen to the work item, each under its field's
	 * update ID. Read-only and hidden fields are left out, and so are create-only fields when an
	 * object is updated. Returns null, or the error message when a value cannot be read.
	 */
	protected String addParametersFromAddress(CALWorkItem wi, Screen screen, PSObject object) {
		// The clone keeps the screen's own basic list unchanged when the advanced groups are added
		// to it.
		Vector groups = (Vector) screen.getBasicGroups().clone();
		groups.addAll(screen.getAdvancedGroups());
		// The groups the form showed decide whether an unchecked boolean is sent as 0.
		Vector shown = getShownGroups(groups, object);
		for (Enumeration g = groups.elements(); g.hasMoreElements();) {
			FieldGroup group = (FieldGroup) g.nextElement();
			// Only the fields that the role may view are considered.
			for (Enumeration e = group.getFields(getRole()); e.hasMoreElements();) {
				Field field = (Field) e.nextElement();
				if (!isEditable(field, object)) {
					continue;
				}
				String id = field.getFieldID();
				Vector values = currentAddress.getFields(id);
				// Type 4 is boolean. A checked box sends 1. With no value it sends 0, but only
				// when its group was shown, because a field of a group that was not shown had no
				// checkbox to clear.
				if (field.getType() == 4) {
					if (!values.isEmpty()) {
						wi.addToParameters(field.getUpdateID(), "1");
					} else if (shown.contains(group)) {
						wi.addToParameters(field.getUpdateID(), "0");
					}
					continue;
				}
				// A field that is missing from the form adds no parameter.
				if (values == null) {
					continue;
				}
				for (Enumeration v = values.elements(); v.hasMoreElements();) {
					String value = (String) v.nextElement();
					// Each value of a multi-valued field is handled on its own; blank values are
					// dropped unless the field asks for an empty value to be sent.
					if (value == null || value.trim().equals("")) {
						if (field.isSendEmptyValue()) {
							wi.addToParameters(field.getUpdateID(), "");
						}
						continue;
					}
					try {
						// Type 9, amount, is converted with the currency exponent and the number
						// locale. Type 6, date, is parsed in the date locale and sent as epoch
						// milliseconds in text.
						if (field.getType() == 9) {
							value = new CurrencyAmount(value, getExponent(screen, field, object), getNumberFormatLocale()).getAmount();
						} else if (field.getType() == 6) {
							DateFormat df = getDateInstance(getDateFormatLocale());
							// Strict parsing makes a date such as 13/45/2020 fail instead of
							// rolling over into a later date.
							df.setLenient(false);
							value = Long.toString(df.parse(value.trim()).getTime());
						}
					}
					catch (ParseException pe) {
						// The first bad value stops the walk and returns a message naming the
						// field and the value; parameters already added for earlier fields stay in
						// the work item.
						return getMessageHtml(field.getType() == 9 ? "EBADAMOUNT" : "EBADDATE", new Object[] { field.getName(), value });
					}
					// The third argument is true only for type 17, untrimmed text.
					wi.addToParameters(field.getUpdateID(), value, field.getType() == 17);
				}
			}
		}
		return null;
	}

	/**
	 * The display type of the field, overridden by the object's property as the form shows it,
	 * decides whether the form had an input for it.
	 */
	private boolean isEditable(Field field, PSObject object) {
		// The codes are Field's display types: 0 read-write, 1 create-only, 2 read-only, 3 hidden.
		int displayType = field.getDisplayType();
		// The object's property display type overrides the field's, e.g. a read-write field whose
		// property is READONLY is not editable.
		if (object != null) {
			PSProperty prop = object.getProperty(field.getFieldID());
			Integer dt = (prop == null) ? null : prop.getDisplayType();
			if (dt != null && dt.equals(PSProperty.READWRITE)) {
				displayType = 0;
			} else if (dt != null && dt.equals(PSProperty.READONLY)) {
				displayType = 2;
			} else if (dt != null && dt.equals(PSProperty.HIDDEN)) {
				displayType = 3;
			}
		}
		// A create-only field counts only when there is no object, that is, when an object is
		// being created.
		return displayType == 0 || (displayType == 1 && object == null);
	}

	/**
	 * The groups the form showed: basic or advanced as the request asked, regrouped by the
	 * object's properties, falling back to the other set when one is empty.
	 */
	private Vector getShownGroups(Vector groups, PSObject object) {
		Vector basic = new Vector();
		Vector advanced = new Vector();
		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			FieldGroup group = (FieldGroup) e.nextElement();
			boolean isAdvanced = group.isAdvanced();
			// The group's display mode comes from the object property named by the group ID and
			// overrides the group's own advanced flag.
			PSProperty mode = (object == null) ? null : object.getProperty(group.getGroupID());
			if (mode != null && mode.getDisplayMode() == PSProperty.ADVANCED) {
				isAdvanced = true;
			} else if (mode != null && mode.getDisplayMode() == PSProperty.BASIC) {
				isAdvanced = false;
			}
			(isAdvanced ? advanced : basic).addElement(group);
		}
		// The advanced set is chosen only when the parameter is exactly "1". If the chosen set is
		// empty the other set is used, e.g. advanced=1 with no advanced groups returns the basic
		// groups.
		String a = currentAddress.getParameter("advanced");
		boolean displayAdvanced = a != null && a.equals("1");
		if (displayAdvanced ? advanced.isEmpty() : basic.isEmpty()) {
			displayAdvanced = !displayAdvanced;
		}
		return displayAdvanced ? advanced : basic;
	}

	/**
	 * The exponent of the currency named by the amount field's fieldRef, taken from the form or the
	 * object, as given by the payment PSPL's currency screen.
	 */
	private String getExponent(Screen screen, Field amountField, PSObject object) {
		String currency = null;
		// The amount field's fieldRef names the currency field on the same screen.
		Field currencyField = screen.getField(amountField.getFieldRef(), getRole());
		if (currencyField != null) {
			String id = currencyField.getFieldID();
			// The currency is looked for in the form fields first, then in the request parameters,
			// then in the object's property.
			currency = currentAddress.getField(id);
			if (currency == null) {
				currency = currentAddress.getParameter(id);
			}
			if (currency == null && object != null && object.getPropertyValue(id) != null) {
				currency = object.getPropertyValue(id).toString();
			}
		}
		// The exponent is the attribute of the matching option on the payment PSPL's currency
		// field; with no currency or no matching option the method returns "-2".
		Option option = (currency == null) ? null
			: paymentPspl.getScreen("currency", getRole()).getField("currency", getRole()).getOption(currency, getRole());
		return (option == null) ? "-2" : option.getAttribute();
	}
}
