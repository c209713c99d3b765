/*
 * Tests the merchant pages. It covers listing and searching, both as the administrator and as a
 * merchant administrator with a narrower view, and the filter page shown when more than 500
 * merchants exist. It also covers creating with validation, updating with confirmation when a
 * cassette is removed, stopping and starting, not-found handling and confirmed deletion. The
 * static create helper is used by the other page tests to set up their own merchants.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.StandInServer;

/** Jobs 10 to 14: list, find, create, change, start and stop, and delete merchants. */
public class MerchantsTest {

	/** Creates the merchant with the cassettes as the administrator; returns the page. */
	static String create(UITestSupport.Browser b, String number, String... cassettes) throws Exception {
		// The merchant name is derived from the number, so create(b, "901") names it "Shop 901".
		String[] form = { "b_create", "1", "f_merchantNumber", number, "f_merchantName", "Shop " + number };
		// Each cassette adds one f_authcass pair; with none, the merchant gets no cassettes.
		for (String c : cassettes) form = CassettesTest.with(form, "f_authcass", c);
		return b.post("ui/Merchants", form);
	}

	@Test
	public void listAndFindMerchants() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page = b.get("ui/Merchants");
		// The administrator sees a checkbox per merchant and links to each merchant's cassettes.
		assertTrue(page, page.contains("NAME=\"cb_777\"") && page.contains(">Dormant Traders</TD>")
			&& page.contains("HREF=\"MerchantCassettes?cassette=OfflineCard&merchantNumber=780\""));
		// The search field takes a comma list, with spaces allowed.
		page = b.post("ui/Merchants", "b_search", "1", "showResults", "1", "f_merchantNumber", "778, 779");
		assertTrue(page, page.contains(">Blue Sky Travel</TD>") && page.contains(">Corner Cafe</TD>") && !page.contains("Acme Books"));
		page = b.post("ui/Merchants", "b_search", "1", "showResults", "1", "f_merchantNumber", "0123");
		// A number with a leading zero is rejected as invalid.
		assertTrue(page, page.contains("0123 is not a valid merchant number"));
		page = UITestSupport.Browser.as("madmin1", "madmin1").get("ui/Merchants");
		// The merchant administrator sees only its own merchants and gets no checkboxes or add
		// button.
		assertTrue(page, page.contains(">Acme Books</TD>") && page.contains(">Blue Sky Travel</TD>") && !page.contains("Corner Cafe")
			&& !page.contains("cb_777") && !page.contains("sb_add"));
	}

	@Test
	public void moreThan500MerchantsGiveTheFilterPage() throws Exception {
		StandInServer server = UITestSupport.paymentServerWithMerchants(501);
		try {
			UITestSupport.usePaymentServer(server);
			UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
			String page = b.get("ui/Merchants");
			// Instead of a list, the page offers a filter form whose showResults flag must be sent
			// back.
			assertTrue(page, page.contains("There are too many merchants") && page.contains("NAME=\"showResults\" VALUE=\"1\"")
				&& !page.contains("cb_777"));
			// A search from the filter page still returns the matching merchants.
			page = b.post("ui/Merchants", "sb_search", "1", "showResults", "1", "f_merchantNumber", "500007,779");
			assertTrue(page, page.contains(">Extra7</TD>") && page.contains(">Corner Cafe</TD>") && !page.contains("Acme Books"));
		}
		finally {
			// Switching back before stopping the server keeps later tests on the default server
			// even when an assertion fails.
			UITestSupport.usePaymentServer(null);
			server.stop();
		}
	}

	@Test
	public void createAMerchantWithItsCassettes() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page = b.post("ui/Merchants", "b_create", "1", "f_merchantName", "No number");
		// A missing number redisplays the create form and keeps the typed name.
		assertTrue(page, page.contains("Type a merchant number.") && page.contains("VALUE=\"No number\"") && page.contains("NAME=\"b_create\""));
		page = create(b, "901", "OfflineCard");
		assertTrue(page, page.contains("The merchant was created."));
		page = b.get("ui/Merchants?merchantNumber=901");
		// The saved merchant has its assigned cassette checked and the other one unchecked.
		assertTrue(page, page.contains("VALUE=\"Shop 901\"") && page.contains("VALUE=\"OfflineCard\" CHECKED")
			&& page.contains("VALUE=\"CustomOffline\">"));
	}

	@Test
	public void createAfterASearchSetsUpTheTypedMerchant() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		// The merchantNumber list from an earlier search is sent along; the page must show the new
		// merchant, not the search results.
		String page = b.post("ui/Merchants", "merchantNumber", "777,779", "b_create", "1", "f_merchantNumber", "907",
			"f_merchantName", "Shop 907", "f_authcass", "OfflineCard");
		assertTrue(page, page.contains("The merchant was created.") && page.contains("VALUE=\"Shop 907\"")
			&& page.contains("VALUE=\"OfflineCard\" CHECKED") && !page.contains("Acme Books"));
	}

	@Test
	public void changeAMerchantAndConfirmRemovingACassette() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		create(b, "902", "OfflineCard");
		String page = b.post("ui/Merchants", "merchantNumber", "902", "b_update", "1", "f_merchantName", "Renamed",
			"f_authcass", "CustomOffline");
		// Removing OfflineCard needs confirmation; until then nothing is saved, as the reload
		// below shows.
		assertTrue(page, page.contains("Press Update again to confirm.") && page.contains("NAME=\"_confirm_\""));
		page = b.get("ui/Merchants?merchantNumber=902");
		assertTrue(page, page.contains("VALUE=\"Shop 902\"") && page.contains("VALUE=\"OfflineCard\" CHECKED"));
		page = b.post("ui/Merchants", "merchantNumber", "902", "b_update", "1", "f_merchantName", "Renamed",
			"f_authcass", "CustomOffline", "_confirm_", "1");
		assertTrue(page, page.contains("The merchant was changed."));
		page = b.get("ui/Merchants?merchantNumber=902");
		assertTrue(page, page.contains("VALUE=\"Renamed\"") && page.contains("VALUE=\"CustomOffline\" CHECKED")
			&& page.contains("VALUE=\"OfflineCard\">"));
		// A number that was never created gives the not-found message.
		page = b.get("ui/Merchants?merchantNumber=999999999");
		assertTrue(page, page.contains("Merchant 999999999 does not exist."));
	}

	@Test
	public void stopAndStartAMerchant() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		create(b, "903");
		String page = b.post("ui/Merchants", "merchantNumber", "903", "b_stop", "1");
		assertTrue(page, page.contains("The merchant was stopped."));
		page = b.get("ui/Merchants?merchantNumber=903");
		assertTrue(page, page.contains(">Stopped</TD>") && page.contains("NAME=\"b_start\""));
		page = b.post("ui/Merchants", "merchantNumber", "903", "b_start", "1");
		assertTrue(page, page.contains("The merchant was started.") && page.contains(">Started</TD>"));
		page = UITestSupport.Browser.as("madmin1", "madmin1").get("ui/Merchants?merchantNumber=778");
		// A merchant administrator may stop its merchant but not update it.
		assertTrue(page, page.contains("NAME=\"b_stop\"") && !page.contains("NAME=\"b_update\""));
	}

	@Test
	public void changingOrStartingADeletedMerchantSaysItDoesNotExist() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		for (String button : new String[] { "b_update", "b_start" }) {
			// Merchant 951 is expected not to exist; both buttons must give the not-found message
			// rather than the generic error.
			String page = b.post("ui/Merchants", "merchantNumber", "951", button, "1", "f_merchantName", "Gone");
			assertTrue(page, page.contains("The object does not exist") && !page.contains("An unexpected error occurred."));
		}
	}

	@Test
	public void deleteAMerchant() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		create(b, "904", "OfflineCard");
		String page = b.post("ui/Merchants", "b_delete", "1");
		assertTrue(page, page.contains("Select at least one entry first."));
		page = b.post("ui/Merchants", "b_delete", "1", "cb_904", "1");
		// The confirmation keeps the box ticked, so the second press deletes the same merchant.
		assertTrue(page, page.contains("Press Delete again to confirm.") && page.contains("NAME=\"cb_904\" CHECKED"));
		page = b.post("ui/Merchants", "b_delete", "1", "cb_904", "1", "_confirm_", "1");
		assertTrue(page, page.contains("The selected entries were deleted."));
		page = b.get("ui/Merchants?merchantNumber=904");
		assertTrue(page, page.contains("Merchant 904 does not exist.") && !page.contains("cb_904"));
	}
}
