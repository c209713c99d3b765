package com.ibm.etill.ui;

import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds the complete navigation page, head and body, for the current role. The role flags are
 * fixed when the widget is constructed.
 */
public class NavWidget
    extends HtmlWidget
    implements UIConstants
	{

	/** PSPL containing admin navigation menus */
	private Pspl adminPspl;

	/** PSPL containing payment navigation menus */
	private Pspl paymentPspl;

	/** PSPL screen containing titlebar and header */
	private Screen screen;
	
	/**
	 * Each flag compares the role to a different name, so at most one of them is true.
	 */
	private boolean psa;
	private boolean ma;
	private boolean sup;
	private boolean clerk;

	/**
	 * Controls whether the logoff row is rendered.
	 */
	private boolean canLogoff;

	/**
	 * @return Copyright information
	 */
	private static String Copyright()
		{

		return " " +
			"Licensed Materials - Property of Sample Vendor " +
			"(c) Copyright Sample Vendor Ltd 1997, 2001.  All Rights Reserved.   " +
			"US Government Users Restricted Rights - Use, duplication or  " +
			"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";
		}

/**
 * Constructor for NavWidget.
 */
	public NavWidget(
		Handler handler,
		Pspl adminPspl,
		Pspl paymentPspl,
		Screen screen,
		boolean canLogoff)
		{

		super(handler);

		this.screen = screen;
		this.adminPspl = adminPspl;
		this.paymentPspl = paymentPspl;

		this.canLogoff = canLogoff;

		psa = handler.getRole().equals("psadmin");
		ma = handler.getRole().equals("madmin");
		sup = handler.getRole().equals("supervisor");
		clerk = handler.getRole().equals("clerk");

		} // end constructor
	
	/**
	 * Constructs HTML content that may be used later with subsequent
	 * Handler objects when composing information to send to the user's
	 * browser for display.  This is the primary output method of this
	 * class.
	 * 
	 * @return	Composed information.
	 */
	public String toHtml() {

		html.append(Html.getStartPage());
		html.append(Html.getStartHead());

		// Display page titles
		String title = screen.getPspl().getName();
		// The title and stylesheet are optional in the PSPL. A null value leaves that element out
		// of the head.
		if (title != null)
			html.append(Html.getTitle(title));
			
		// Add a stylesheet if so configured
		String styleSheet = screen.getPspl().getStyleSheet();
		if (styleSheet != null)
			html.append(Html.getStyleSheet(styleSheet));
			
		html.append(Html.getEndHead());

		html.append(Html.getStartBody());

		// Display a screen header if so configured
		String header = screen.getHeader();
		// The header row goes through doRow with a null uri, so it is plain text, not a link.
		if (header != null) {
		
			html.append(Html.getStartTable("100%"));
			doRow(null, header);
			html.append(Html.getEndTable());
		}

		// Anything thrown while building the menus is caught. HTML already appended stays,
		// followed by a message and the stack trace, and the body and page are still closed below.
		try {

			// The instance line appears only when UI.instanceName is set.
			if (UI.instanceName != null)
			{
//
// Display the current instance name, if there is one.
//
				Object args[] = new Object[1];
				args[0] = UI.instanceName;
				html.append(handler.getMessageString("I_INSTANCE_NAME", args));
				html.append(Html.getLineBreak());
				html.append(Html.getLineBreak());
			}

			// Begin nav menus
			html.append(Html.getStartTable("100%"));
			
			// First - the payment processing options
			doRow(null, handler.getMessageString("IPAYPROC"));
			// The first argument is the link URI (a handler name). The label is the screen name as
			// resolved for the current role.
			doRow("Approve",  paymentPspl.getScreen("approve", handler.getRole()).getName());
			doRow("Deposit",  paymentPspl.getScreen("deposit", handler.getRole()).getName());
			doRow("Settle",   paymentPspl.getScreen("settle", handler.getRole()).getName());
			doRow("OrderSearch",  paymentPspl.getScreen("orderSearch", handler.getRole()).getName());
			doRow("BatchSearch",  paymentPspl.getScreen("batchSearch", handler.getRole()).getName());
			doRow("Reports",  paymentPspl.getScreen("reports", handler.getRole()).getName());
			html.append(Html.getEndTable());

			// Next - the admin options
			if (psa) {
			
				// psadmin gets the full admin menu, including PaymentServer and Cassettes. madmin
				// gets only Users, Merchants and Events, with the section title as a heading
				// rather than a table row. Other roles get no admin section.
				html.append(Html.getLineBreak());
				html.append(Html.getStartTable("100%"));
				doRow(null, handler.getMessageString("IADMIN"));
				doRow("Users", adminPspl.getScreen("PSUserInfo", handler.getRole()).getName());
				doRow("Merchants", adminPspl.getScreen("PSMerchant", handler.getRole()).getName());
				doRow("PaymentServer", adminPspl.getScreen("PSPaymentServer", handler.getRole()).getName());
				doRow("Cassettes", adminPspl.getScreen("PSCassette", handler.getRole()).getName());
				doRow("Events", adminPspl.getScreen("PSEventListener", handler.getRole()).getName());
				html.append(Html.getEndTable());
			}
			else if (ma) {
			
				html.append(Html.getLineBreak());
				html.append(Html.getHeading(handler.getMessageString("IADMIN"), 2));
				html.append(Html.getStartTable("100%"));
				doRow("Users", adminPspl.getScreen("PSUserInfo", handler.getRole()).getName());
				doRow("Merchants", adminPspl.getScreen("PSMerchant", handler.getRole()).getName());
				doRow("Events", adminPspl.getScreen("PSEventListener", handler.getRole()).getName());
				html.append(Html.getEndTable());
			}

			// Next - logoff option
			if (canLogoff) {

				// An empty heading serves as vertical spacing before the logoff row.
				html.append(Html.getHeading("", 2));
				html.append(Html.getStartTable("100%"));
				Object args[] = new Object[1];
				args[0] = handler.getUserid();
				// The logoff link targets _top, so it replaces the whole window rather than only
				// mainFrame. The user id is the message argument.
				doRow("Logon", handler.getMessageString("ILOGOFF", args), "_top");
				html.append(Html.getEndTable());
			}
		}

		catch (Exception e) {
			
			html.append(Html.getParagraph("Problem reading PSPL file"));
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			html.append(Html.getPreFormatted(sw.toString()));
		}

		html.append(Html.getEndBody());
		html.append(Html.getEndPage());

		// Return the HTML
		return html.toString();

	} // end method toHtml


	private void doRow(String uri, String label) {

		doRow(uri, label, null);
	}

	/**
	 * A null uri gives a plain text cell. Links default to the mainFrame target unless another
	 * target is given.
	 */
	private void doRow(String uri, String label, String target) {

		html.append(Html.getStartTableRow());
		if (uri == null) {
			html.append(Html.getTableData(null, label, null, null, null, 0, true));
		}
		else {
			html.append(Html.getTableData(null, Html.getLink(label, uri, ((target != null) ? target : "mainFrame"), null), null, null, null, 0, true));
		}
		html.append(Html.getEndTableRow());
	}

} // end class NavWidget
