/*
 * Tests the cassette pages as the server administrator. It covers listing and updating a
 * cassette's settings, refusing a merchant administrator, stopping and starting a cassette, and
 * the create, update and confirmed delete cycle of a configuration object. Its with helper is
 * shared by the other page tests to append name and value pairs to a base form.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7 to 9: cassettes, their settings, starting and stopping them, and their configuration objects. */
public class CassettesTest {

	/**
	 * The settings screen URL for OfflineCard, reloaded to read back stored values.
	 */
	private static final String SETTINGS = "ui/Cassettes?cassette=OfflineCard&screenID=PSCassette";

	@Test
	public void listAndChangeACassettesSettings() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page = b.get("ui/Cassettes");
		assertTrue(page, page.contains("OfflineCard</A>") && page.contains("Card payments authorized and settled")
			&& page.contains(">Payment server</A>"));
		page = b.post("ui/Cassettes", "cassette", "OfflineCard", "screenID", "PSCassette", "b_update", "1", "f_maxRetries", "6");
		assertTrue(page, page.contains("The cassette settings were saved."));
		page = b.get(SETTINGS);
		assertTrue(page, page.contains("NAME=\"f_maxRetries\" SIZE=\"3\" MAXLENGTH=\"3\" VALUE=\"6\""));
		page = b.get("ui/Cassettes?cassette=NoSuch");
		// An unknown cassette gives a message and falls back to the list.
		assertTrue(page, page.contains("The object no longer exists.") && page.contains("OfflineCard</A>"));
	}

	@Test
	public void onlyThePaymentServerAdministratorMayOpenCassettes() throws Exception {
		String page = UITestSupport.Browser.as("madmin1", "madmin1").get("ui/Cassettes");
		// The refused user gets the generic error page with no cassette listed.
		assertTrue(page, page.contains("An unexpected error occurred.") && !page.contains("Offline Card"));
	}

	@Test
	public void stopAndStartACassette() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page;
		try {
			page = b.post("ui/Cassettes", "cassette", "CustomOffline", "screenID", "PSCassette", "b_stop", "1");
			assertTrue(page, page.contains("The cassette was stopped."));
			page = b.get("ui/Cassettes?cassette=CustomOffline&screenID=PSCassette");
			assertTrue(page, page.contains(">Stopped</TD>") && page.contains("NAME=\"b_start\""));
		}
		finally {
			page = b.post("ui/Cassettes", "cassette", "CustomOffline", "screenID", "PSCassette", "b_start", "1");
		}
		assertTrue(page, page.contains("The cassette was started.") && page.contains(">Started</TD>"));
	}

	@Test
	public void addChangeAndDeleteAConfigurationObject() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String[] list = { "cassette", "CustomOffline", "screenID", "CustomOfflineMethod" };
		String page = b.post("ui/Cassettes", with(list, "b_create", "1", "f_methodID", "CASH", "f_methodName", "Cash"));
		assertTrue(page, page.contains("The cassette settings were saved.") && page.contains("NAME=\"cb_CASH\""));
		page = b.post("ui/Cassettes", with(list, "methodID", "CASH", "b_update", "1", "f_methodName", "Cash on delivery"));
		assertTrue(page, page.contains("The cassette settings were saved."));
		page = b.get("ui/Cassettes?cassette=CustomOffline&screenID=CustomOfflineMethod");
		assertTrue(page, page.contains(">Cash on delivery</TD>"));

		// Delete needs a ticked box and then a second press with the confirm flag; each earlier
		// step only warns or asks.
		page = b.post("ui/Cassettes", with(list, "b_delete", "1"));
		assertTrue(page, page.contains("Select at least one entry first."));
		page = b.post("ui/Cassettes", with(list, "b_delete", "1", "cb_CASH", "1"));
		assertTrue(page, page.contains("Press Delete again to confirm.") && page.contains("NAME=\"cb_CASH\""));
		page = b.post("ui/Cassettes", with(list, "b_delete", "1", "cb_CASH", "1", "_confirm_", "1"));
		assertTrue(page, page.contains("The selected entries were deleted."));
		page = b.get("ui/Cassettes?cassette=CustomOffline&screenID=CustomOfflineMethod");
		// Only the CASH method is gone; the BANK method stays listed.
		assertTrue(page, !page.contains("cb_CASH") && page.contains("NAME=\"cb_BANK\""));
	}

	/**
	 * Plain concatenation of two flat name-value arrays: with({"a","1"}, "b","2") gives
	 * {"a","1","b","2"}. Both parts must have even length for the pairs to line up.
	 */
	static String[] with(String[] first, String... more) {
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
