package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A widget that contains a table of a menu screen.
 */
public class MenuWidget
    extends HtmlWidget
    implements UIConstants
	{

	/** Vector of Screens */
	protected Vector screens;

	/** PSObject containing property values to use */
	protected PSObject object;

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
 * Constructor for MenuWidget.
 */
	public MenuWidget(
		Handler handler,
		Vector screens,
		PSObject object)
		{

		super(handler);

		this.screens = screens;
		this.object = object;

	} // end constructor

	/**
	 * Constructs the HTML content of this widget.
	 */
	public String toHtml()
		{

		// The two header widths, 30% and 70%, fill the table, and every item row below adds
		// exactly two cells to match them.
		html.append(Html.getStartTable("", 0, 1, 2));

		// Headings
		html.append(Html.getStartTableRow());
		html.append(Html.getTableHeader(null, handler.getMessageString("ISETTINGS"), "left", "top", "30%", 1));
		html.append(Html.getTableHeader(null, handler.getMessageString("IDESCRIPTION"), "left", "top", "70%", 1));
		html.append(Html.getEndTableRow());

		// Items
		for (Enumeration e = screens.elements(); e.hasMoreElements(); )
			{
			Screen screen = (Screen) e.nextElement();

			// A screen with a null name gets no row and no link. An empty screens vector gives a
			// table with only the heading row.
			if (screen.getName() != null)
				{
				html.append(Html.getStartTableRow());

				// Create a subsets screen embedded link
				Address menuItemAddress = handler.createMenuItemAddress(screen, object);
				// The handler chooses the link target, so a subclass such as
				// MerchantCassettesHandler can send particular screens to another handler.
				html.append(Html.getTableData(null, Html.getLink(screen.getName(), menuItemAddress.getURI(), null, null), "left", "top"));

				html.append(Html.getTableData(null, screen.getShortHelp(), "left", "top"));
				
				html.append(Html.getEndTableRow());
				} // end if
			} // end for loop

		html.append(Html.getEndTable());

		// Return the HTML
		return html.toString();

	} // end method toHtml

} // end class MenuWidget
