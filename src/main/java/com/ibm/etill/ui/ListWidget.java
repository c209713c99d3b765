/*
 * Renders a screen's list of PSObject rows as an HTML table and appends it to the buffer inherited
 * from HtmlWidget, then adds any buttons. toHtml drives the steps in fixed order: header, table
 * start, headings, one row per object with alternating styles, table end, optional select-all
 * script, trailer, buttons. Cell text comes from getDisplayString, and the screen's column and
 * sort fields are filtered by the handler's role. Subclasses can add columns through
 * doMoreListHeadings and doMoreListRow, which must add matching cells.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Action;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is the HTML widget for list objects.
 */
public class ListWidget extends HtmlWidget {

	/** The <code>Screen</code> containing the list */
	protected Screen screen;
	/** The <code>Vector</code> of <code>PSObject</code> instances to be placed on the screen */
	protected Vector objects;
	/** The <code>Address</code> object of the screen */
	protected Address address;
	/** To determine if the list is selectable */
	protected boolean isSelectable;
	/** The buttons to be placed on the screen */
	protected Vector buttons;

	/**
	 * Copyright function
	 */
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	/**
	 * Constructor
	 * @param handler		the handler
	 * @param screen		the <code>Screen</code>
	 * @param objects		the <code>PSObject</code> instances
	 */
	public ListWidget(Handler handler, Screen screen, Vector objects) {
		// A widget built this way has no address and no check-box column.
		this(handler, screen, objects, null, false);
	}
	
	/**
	 * Constructor
	 * @param handler		the handler
	 * @param screen		the <code>Screen</code>
	 * @param objects		the <code>PSObject</code> instances
	 * @param isSelectable 	to show if the screen is selectable                                               
	 */
	public ListWidget(Handler handler, Screen screen, Vector objects, boolean isSelectable) {
		this(handler, screen, objects, null, isSelectable);
	}
	
	/**
	 * Constructor
	 * @param handler		the handler
	 * @param screen		the <code>Screen</code>
	 * @param objects		the <code>PSObject</code> instances
	 * @param address		the <code>Address</code> of the screen
	 * @param isSelectable 	to show if the screen is selectable                                               
	 */
	public ListWidget(Handler handler, Screen screen, Vector objects, Address address, boolean isSelectable) {
		super(handler);
		this.screen = screen;
		this.objects = objects;
		this.address = address;
		this.isSelectable = isSelectable;
		// Buttons start empty and are filled by addButton before toHtml is called.
		buttons = new Vector();
	}
	
	/**
	 * Adds buttons to the screen.
	 * @param button		the <code>Action</code> 
	 */
	public void addButton(Action button) {
		buttons.addElement(button);
	}
	
	/**
	 * Returns the HTML as a String.
	 * @return			the HTML as a String
	 */
	public String toHtml() {
		// With a null or empty list only the screen's emptyList text, if any, is written, but the
		// buttons are still added below.
		if(objects == null || objects.size() == 0) {
			String emptyList = screen.getEmptyList();
			if(emptyList != null) {
				html.append(Html.getParagraph(emptyList));
			}
		} else {
			
			doListHeader();
			
			// List opening tag
			Vector columns = screen.getColumnFields(handler.getRole());
			// Columns are fetched once and shared by the headings and every row, so each row has
			// the same cells in the same order as the heading.
			html.append(Html.getStartTable(null, 0, 1, 2, "list"));
		
			// Headings
			doListHeadings(columns);
		
			// The rows of info
			boolean alternateRow = false;
			// Rows follow the order of the Vector, and the style flag flips after each one: first
			// row "list_row1", second "list_row2", and so on.
			Enumeration e = objects.elements();
			while(e.hasMoreElements()) {
				PSObject object = (PSObject)e.nextElement();
				doListRow(columns, object, alternateRow);
				alternateRow = !alternateRow; // Reverse for next time
			}
		
			// List ending tag
			html.append(Html.getEndTable());
			
			// JavaScript to select all check boxes
			if(isSelectable) {
					// The select-all script is added only when the table has a check-box column to
					// act on.
					html.append(Html.getJavaScriptToSelectAll());
			}
			doListTrailer();
		}
		// toHtml appends to the inherited buffer instead of clearing it, so it should be called
		// once per widget or the output is repeated.
		doButtons(buttons);
		return html.toString();
	}

	/**
	 * Creates the list header.
	 */
	protected void doListHeader() {
		String header = screen.getHeader();
		if(header != null) {
			html.append(Html.getParagraph(header));
		}
	}
	
	/**
	 * Creates the list headings.
	 * @param columns		the <code>Vector</code> of column <code>Field</code> instances
	 */
	protected void doListHeadings(Vector columns) {
		html.append(Html.getStartTableRow(null, null, "list_roles"));
		
		//-- the header check box
		if(isSelectable) {
			// The heading check box starts checked only when an address was given and it carries a
			// "checkAllBox" parameter.
			boolean allboxSelected = ((address != null) && (address.getParameter("checkAllBox") != null));
			html.append(Html.getTableHeader(null, 
				Html.getHeaderCheckBox(allboxSelected), "left", "top", null, 1, "list_check"));
		}
			
		// Headings
		Vector psplSortFields = screen.getSortFields(handler.getRole());
		// Heading cell IDs run "t0", "t1", ... and match the IDs doListRow gives the cells of each
		// column.
		int iteration = 0;
		Enumeration e = columns.elements();
		while(e.hasMoreElements()) {
			// Cycle through properties and output headings
			Field field = (Field)e.nextElement();
			String fieldName = null;
			if(psplSortFields.contains(field)) {
				// A sortable column links to a copy of the handler's current address with only the
				// sort field changed, so the other parameters are kept.
				Address sortAddress = new Address(handler.getAddress(), true);
				sortAddress.setSortField(field.getFieldID());
				fieldName = Html.getLink(field.getName(),sortAddress.getURI(), null, null, "list_header");
			} else {
				fieldName = field.getName();
			}
			html.append(Html.getTableHeader("t" + Integer.toString(iteration),
				fieldName, field.getColumnJustification(), "top",
				field.getColumnWidth(), 1, "list_header"));
			iteration++;
		}
		// Add any more heading columns
		doMoreListHeadings(columns);
		// The heading row is closed only after subclass columns, so they fall inside it.
		html.append(Html.getEndTableRow());
	}

	/**
	 * Allows subclasses to add more list headings.
	 * @param columns		the <code>Vector</code> of column fields
	 */
	protected void doMoreListHeadings(Vector columns) {
	}
	
	/**
	 * Creates each list row.
	 * @param columns		the <code>Vector</code> of column fields
	 * @param object		the <code>PSObject</code>
	 * @param alternateRow	a boolean to show if the row is an alternate row
	 */
	protected void doListRow(Vector columns, PSObject object, boolean alternateRow) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("MPFUI", "ListWidget.doListRow");
		}
		
		// Now start the row
		html.append(Html.getStartTableRow(null, null, alternateRow ? 
			"list_row2" : "list_row1"));
		
		// When selectable, each row starts with a check box named from the screen and object. It
		// is checked if the handler's address marks that object as selected, which keeps the
		// heading and data column counts equal.
		if(isSelectable) {
			// A column to hold the check boxes
			html.append(Html.getTableData(null,
				Html.getCheckBox(Address.getCheckBoxName(screen, object), 
				handler.getAddress().isSelected(screen, object), true), 
				null, null, null, 1, false, "list_check"));
		}
		
		// Generate the cells
		int iteration = 0;
		Enumeration f = columns.elements();
		while(f.hasMoreElements()) {
			Field field = (Field)f.nextElement();
			// Null display strings are kept until the cell is written, so the link and space steps
			// below see null too.
			String value = getDisplayString(field, object);
			// Type 17 values have their spaces converted after getDisplayString, so text supplied
			// by a handler override is converted as well.
			if(field.getType() == 17) {
				// Convert spaces to non-breaking spaces
				// have to do it here because value could have been 
				// calculated in getDisplayString()
				value = Html.convertSpaces(value);
			}
			// A link is added only if the handler returns a details address; a null value shows as
			// "-" inside the link.
			if(field.isLinkField()) {
				// Link field
				Address linkAddress = handler.createDetailsAddress(field, object);
				if(linkAddress != null) {
					// Create a link
					value = Html.getLink((value != null ? value : "-"),
						linkAddress.getURI(), null, null, null);
				}
			}
			// Any cell value still null is shown as "-".
			html.append(Html.getTableData("t" + Integer.toString(iteration), 
				((value != null) ? value : "-"), 
				field.getColumnJustification(), "top", null, 1, false, "list_info1"));
			iteration++;				
		}
		// Handle more columns
		doMoreListRow(columns, object);
		// Extra subclass cells come before the row is closed, in the same order as
		// doMoreListHeadings adds their headings.
		html.append(Html.getEndTableRow());
		
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPFUI", "ListWidget.doListRow");
		}
	}

	/**
	 * Allows subclasses to add more list row columns.
	 * @param columns	the <code>Vector</code> of column fields
	 * @param object	the <code>PSObject</code>
	 */
	protected void doMoreListRow(Vector columns, PSObject object) {
	}
	
	/**
	 * Closes the list.
	 */
	protected void doListTrailer() {
		String trailer = screen.getTrailer();
		if(trailer != null) {
			html.append(Html.getParagraph(trailer));
		}
	}
	
	/**
	 * Adds buttons to the bottom of the list.
	 * @param buttons		the <code>Vector</code> of buttons to 
	 * be displayed across the bottom of the screen
	 */
	protected void doButtons(Vector buttons) {
		// No button bar is written when no buttons were added.
		if(buttons.size() > 0) {
			ButtonWidget buttonWidget = new ButtonWidget(handler, buttons);
			html.append(buttonWidget.toHtml());
		}
	}
}
