/*
 * Tests one merchant's cassette pages as the administrator. It covers reading, updating, stopping
 * and starting the settings screen, and the errors for an unassigned cassette, a foreign merchant
 * and a deleted merchant. It also sets instructions on a new merchant's cassette and runs the
 * create, update and delete cycle of a card brand object. Each test creates its own merchant
 * through MerchantsTest.create so it does not depend on the others.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: a merchant's cassette: its settings, starting and stopping it, and its configuration objects. */
public class MerchantCassettesTest {

	@Test
	public void changeStopAndStartAMerchantCassette() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		MerchantsTest.create(b, "905", "OfflineCard");
		String page = b.get("ui/MerchantCassettes?merchantNumber=905&cassette=OfflineCard");
		// The cassette page links to its card brands and to the account list for the same merchant
		// and cassette.
		assertTrue(page, page.contains(">Card brands</A>") && page.contains("HREF=\"Accounts?cassette=OfflineCard&merchantNumber=905\""));
		String[] settings = { "merchantNumber", "905", "cassette", "OfflineCard", "screenID", "PSMerchantCassetteSettings" };
		page = b.post("ui/MerchantCassettes", CassettesTest.with(settings, "b_update", "1", "f_floorLimit", "2500"));
		assertTrue(page, page.contains("The merchant cassette settings were saved."));
		page = b.post("ui/MerchantCassettes", CassettesTest.with(settings, "b_stop", "1"));
		assertTrue(page, page.contains("The merchant cassette was stopped."));
		page = b.get("ui/MerchantCassettes?merchantNumber=905&cassette=OfflineCard&screenID=PSMerchantCassetteSettings");
		// The stored floor limit and the stopped state are read back from a fresh load.
		assertTrue(page, page.contains("NAME=\"f_floorLimit\" SIZE=\"9\" MAXLENGTH=\"9\" VALUE=\"2500\"") && page.contains(">Stopped</TD>"));
		page = b.post("ui/MerchantCassettes", CassettesTest.with(settings, "b_start", "1"));
		assertTrue(page, page.contains("The merchant cassette was started.") && page.contains(">Started</TD>"));

		// Merchant 905 was created with OfflineCard only, so CustomOffline is not found and the
		// page falls back to the cassette list.
		page = b.get("ui/MerchantCassettes?merchantNumber=905&cassette=CustomOffline");
		assertTrue(page, page.contains("The object no longer exists.") && page.contains(">Offline Card</A>"));
		// The merchant administrator is refused merchant 779 and gets the generic error page.
		page = UITestSupport.Browser.as("madmin1", "madmin1").get("ui/MerchantCassettes?merchantNumber=779&cassette=OfflineCard");
		assertTrue(page, page.contains("An unexpected error occurred."));
	}

	@Test
	public void updatingTheCassetteOfADeletedMerchantSaysItNoLongerExists() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		// Merchant 951 is expected not to exist; the update must give the not-found message rather
		// than the generic error.
		String page = b.post("ui/MerchantCassettes", "merchantNumber", "951", "cassette", "OfflineCard", "screenID",
			"PSMerchantCassetteSettings", "b_update", "1", "f_floorLimit", "10");
		assertTrue(page, page.contains("The object no longer exists.") && !page.contains("An unexpected error occurred."));
	}

	@Test
	public void aNewMerchantCassetteHasInstructionsToSet() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		MerchantsTest.create(b, "908", "CustomOffline");
		String[] instructions = { "merchantNumber", "908", "cassette", "CustomOffline", "screenID", "CustomOfflineInstructions" };
		String page = b.post("ui/MerchantCassettes", CassettesTest.with(instructions, "b_update", "1", "f_text", "Pay by cheque"));
		assertTrue(page, page.contains("The merchant cassette settings were saved.") && page.contains("VALUE=\"Pay by cheque\""));
	}

	@Test
	public void addChangeAndDeleteAMerchantCassetteObject() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		MerchantsTest.create(b, "906", "OfflineCard");
		String[] list = { "merchantNumber", "906", "cassette", "OfflineCard", "screenID", "OfflineCardBrand" };
		String page = b.post("ui/MerchantCassettes", CassettesTest.with(list, "b_create", "1", "f_brand", "DELTA", "f_accepted", "1"));
		assertTrue(page, page.contains("The merchant cassette settings were saved.") && page.contains("NAME=\"cb_DELTA\""));
		// Only the floor limit is sent on update; the list then shows 20 in column t2 and a dash
		// in column t1.
		page = b.post("ui/MerchantCassettes", CassettesTest.with(list, "brand", "DELTA", "b_update", "1", "f_floorLimit", "20"));
		assertTrue(page, page.contains("The merchant cassette settings were saved."));
		page = b.get("ui/MerchantCassettes?merchantNumber=906&cassette=OfflineCard&screenID=OfflineCardBrand");
		assertTrue(page, page.contains("headers=\"t2\">20</TD>") && page.contains("headers=\"t1\">-</TD>"));
		// Delete without a ticked box only warns; with the box and the confirm flag it removes the
		// brand.
		page = b.post("ui/MerchantCassettes", CassettesTest.with(list, "b_delete", "1"));
		assertTrue(page, page.contains("Select at least one entry first."));
		page = b.post("ui/MerchantCassettes", CassettesTest.with(list, "b_delete", "1", "cb_DELTA", "1", "_confirm_", "1"));
		assertTrue(page, page.contains("The selected entries were deleted.") && !page.contains("cb_DELTA"));
	}
}
