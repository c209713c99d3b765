/*
 * Drives the account pages through the test browser. One test, as the server administrator,
 * creates a merchant and an account, updates, stops, starts and deletes it, and checks each
 * message and the stored form values. The other, as a merchant administrator, adds, changes and
 * deletes a terminal configuration object under an existing account.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: a merchant's accounts and their configuration objects. */
public class AccountsTest {

	@Test
	public void createChangeStopStartAndDeleteAnAccount() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		MerchantsTest.create(b, "907", "OfflineCard");
		// The list form names the merchant and cassette; the account form below adds the account
		// number and the settings screen to it.
		String[] list = { "merchantNumber", "907", "cassette", "OfflineCard" };
		String page = b.post("ui/Accounts", CassettesTest.with(list, "b_create", "1", "f_merchantAccount", "3",
			"f_merchantAccountName", "Shop card", "f_merchantControl", "1", "f_approvalExpiration", "5"));
		// The new account name must appear as a link in the returned list.
		assertTrue(page, page.contains("The account settings were saved.") && page.contains(">Shop card</A>"));
		String[] account = CassettesTest.with(list, "merchantAccount", "3", "screenID", "PSMerchantAccount");
		page = b.post("ui/Accounts", CassettesTest.with(account, "b_update", "1", "f_merchantAccountName", "Shop cards",
			"f_approvalExpiration", "9"));
		assertTrue(page, page.contains("The account settings were saved."));
		page = b.post("ui/Accounts", CassettesTest.with(account, "b_stop", "1"));
		assertTrue(page, page.contains("The account was stopped."));
		page = b.get("ui/Accounts?merchantNumber=907&cassette=OfflineCard&merchantAccount=3&screenID=PSMerchantAccount");
		// Reloading after the stop shows that the name and expiration from the update were stored,
		// that the earlier control value was kept, and that the state reads Stopped.
		assertTrue(page, page.contains("VALUE=\"Shop cards\"") && page.contains("NAME=\"f_approvalExpiration\" SIZE=\"3\" MAXLENGTH=\"3\" VALUE=\"9\"")
			&& page.contains("NAME=\"f_merchantControl\" VALUE=\"1\">") && page.contains(">Stopped</TD>"));
		page = b.post("ui/Accounts", CassettesTest.with(account, "b_start", "1"));
		assertTrue(page, page.contains("The account was started.") && page.contains(">Started</TD>"));

		// Deleting with no checkbox ticked must only warn.
		page = b.post("ui/Accounts", CassettesTest.with(list, "b_delete", "1"));
		assertTrue(page, page.contains("Select at least one entry first."));
		// The checkbox name joins merchant, cassette and account with backslashes; the Java
		// literal doubles each one.
		page = b.post("ui/Accounts", CassettesTest.with(list, "b_delete", "1", "cb_907\\OfflineCard\\3", "1", "_confirm_", "1"));
		assertTrue(page, page.contains("The selected entries were deleted."));
		page = b.get("ui/Accounts?merchantNumber=907&cassette=OfflineCard");
		assertTrue(page, page.contains("There are no accounts."));
	}

	@Test
	public void addAndDeleteAnAccountsTerminal() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("madmin1", "madmin1");
		String[] list = { "merchantNumber", "778", "cassette", "OfflineCard", "merchantAccount", "1", "screenID", "OfflineCardTerminal" };
		String page = b.post("ui/Accounts", CassettesTest.with(list, "b_create", "1", "f_terminalID", "T78", "f_location", "Lobby"));
		assertTrue(page, page.contains("The account settings were saved.") && page.contains(">T78</A>"));
		page = b.post("ui/Accounts", CassettesTest.with(list, "terminalID", "T78", "b_update", "1", "f_location", "Kiosk"));
		assertTrue(page, page.contains("The account settings were saved."));
		page = b.get("ui/Accounts?merchantNumber=778&cassette=OfflineCard&merchantAccount=1&screenID=OfflineCardTerminal");
		assertTrue(page, page.contains(">Kiosk</TD>"));
		// The deleted terminal's checkbox must be gone from the returned list.
		page = b.post("ui/Accounts", CassettesTest.with(list, "b_delete", "1", "cb_T78", "1", "_confirm_", "1"));
		assertTrue(page, page.contains("The selected entries were deleted.") && !page.contains("cb_T78"));
	}
}
