package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates an HTML list of merchants, adding cassette icons
 * to the appropriate places.
 */
public class MerchantListWidget
	extends ListWidget
	implements UIConstants
	{

	/** Merchant Number PSL field */
	private Field mNumField;

	/** Merchant Name PSL field */
	private Field mNameField;

	/** Cassette names. */
	private Vector cassettes;

	/** Cassettes table. */
	private Hashtable cassettesTable;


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
	 * Creates the merchant list widget.
	 * @param handler A Handler reference.
     */
	public MerchantListWidget(
		Handler handler,
		Screen screen,
		Vector merchants,
		Vector cassettes,
		Hashtable cassettesTable)
		{

		// Embedded links in list rows are turned on only for the psadmin role.
		super(	handler, screen, merchants, handler.getAddress(),

				// Should embedded links be included - for PSA
				handler.getRole().equals("psadmin"));

		this.cassettes = cassettes;
		this.cassettesTable = cassettesTable;

		mNameField = screen.getField("merchantName", handler.getRole());
		mNumField = screen.getField("merchantNumber", handler.getRole());

		} // end Constructor

	/**
	 * Adds one header column per cassette name, in vector order, with ids m0, m1 and so on.
	 * doMoreListRow walks the same vector with the same ids, so each icon cell lines up under its
	 * cassette header.
	 */
	protected void doMoreListHeadings(Vector columns) {

		int iteration = 0;

		for (Enumeration e = cassettes.elements(); e.hasMoreElements(); ) {

            html.append( Html.getTableHeader( "m"+Integer.toString(iteration),
											  (String)e.nextElement(),
                                              "center", "top", null, 1, "list_header" ) );

			iteration++;
		}

	} // end method doMoreListHeadings

	protected void doMoreListRow( Vector columns, PSObject object ) {

		Field mNumField = screen.getField("merchantNumber", handler.getRole());
		// The merchant number is the inner key of the cassettes table.
		String merchantNumber = (String)object.getPropertyValue(mNumField.getFieldID());

		// Add columns for the cassettes
		int iteration = 0;
		for (Enumeration e = cassettes.elements(); e.hasMoreElements(); ) {

			String cassetteName = (String)e.nextElement();
			// A cassette missing from the table, or a merchant missing from that cassette, leaves
			// mc null.
			Hashtable mcs = (Hashtable)cassettesTable.get(cassetteName);
//
// Hashtable is indexed by cassette name, then merchant number
//
			PSMerchantCassetteSettings mc = (mcs == null) ? null : ((PSMerchantCassetteSettings)mcs.get(merchantNumber));

			// Get the merchant cassettes icon for this merchant/cassette
			String icon = "";
			// A non-breaking space fills cells with no merchant cassette, so every row keeps the
			// same column count as the headings.
			if (mc != null) {

				icon = handler.getCassetteIcon(mc);

				// Create the link to the merchant cassette object
				Address linkAddress = new Address("MerchantCassettes");
				linkAddress.addParameter( "cassette", mc.getCassetteName() );
				linkAddress.addParameter( "merchantNumber", mc.getMerchantNumber() );

				// Create a link table data element
				icon = Html.getLink(icon, linkAddress.getURI(), null, null);

			} else {

				// Create the table data element with some dummy data
                icon = "&nbsp;";

			} // end if

            // The cell id matches the header id for the same iteration, for example m2 under the
            // third cassette.
            html.append(Html.getTableData("m"+Integer.toString(iteration), icon, "center", "top"));

			iteration++;

		} // end for loop

		} // end method doMoreListRow()

	} // end class MerchantListWidget
