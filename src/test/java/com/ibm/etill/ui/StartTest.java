/*
 * Checks what each role sees after logon: the frameset, the Navigation menu and its role-specific
 * links. It also covers log off, refused logons, a logon page that keeps the interrupted request,
 * and HTTP Basic credentials. The checks read markup such as frame sources and links rather than
 * translated text.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 2: the welcome frames and menu of each role, log off; and logon itself. */
public class StartTest {

	/**
	 * Each row holds a user, who also serves as the password, the page the welcome frameset opens
	 * next to Navigation, and a menu link only that role has. Null means no role-specific link is
	 * checked.
	 */
	private static final String[][] ROLES = {
		{ "admin", "PaymentServer", "Cassettes" },
		{ "madmin1", "Merchants", "Users" },
		{ "super1", "OrderSearch", null },
		{ "clerk1", "Approve", null } };

	@Test
	public void eachRoleSeesItsWelcomeFramesAndMenu() throws Exception {
		for (String[] role : ROLES) {
			UITestSupport.Browser b = UITestSupport.Browser.as(role[0], role[0]);
			String frames = b.get("ui/Start", "Accept-Language", "de-DE,de;q=0.9");
			assertTrue(frames, frames.contains("SRC=\"Navigation\"") && frames.contains("SRC=\"" + role[1] + "\""));
			String menu = b.get("ui/Navigation");
			assertTrue(menu, menu.contains("HREF=\"OrderSearch\"") && menu.contains("Log off " + role[0]));
			// The link must appear exactly when the row names one.
			assertEquals(role[0], role[2] != null, menu.contains("HREF=\"" + role[2] + "\""));
			// Only admin gets the PaymentServer link.
			assertEquals(role[0], role[0].equals("admin"), menu.contains("HREF=\"PaymentServer\""));
		}
		// A browser that has not logged on, and does not follow redirects, gets status 302 for ui.
		assertEquals(302, new UITestSupport.Browser().statusOf("ui"));
	}

	@Test
	public void logoffEndsTheSession() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		assertTrue(b.get("ui/Navigation").contains("Log off clerk1"));
		// Log off answers with the logon form.
		assertTrue(b.get("ui/Logoff").contains("NAME=\"f_userid\""));
		String page = b.get("ui/Navigation");
		assertTrue(page, page.contains("NAME=\"f_password\"") && !page.contains("Log off"));
	}

	@Test
	public void wrongPasswordStaysOnTheLogonPage() throws Exception {
		// as() with a wrong password leaves this session logged off.
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "nope");
		String page = b.get("ui/Navigation");
		assertTrue(page, page.contains("NAME=\"f_userid\""));
		// An unknown user is refused with the same message, and the logon form is shown again.
		page = b.post("ui/Navigation", "f_userid", "newhire", "f_password", "newhire", "b_logon", "1");
		assertTrue(page, page.contains("The user ID or password is not valid.") && page.contains("NAME=\"f_userid\""));
	}

	@Test
	public void logonReplaysTheInterruptedRequestAndAcceptsBasicCredentials() throws Exception {
		UITestSupport.Browser b = new UITestSupport.Browser();
		String page = b.get("ui/Navigation?lang=en");
		// The logon page posts back to the requested path and carries the query parameter lang as
		// a field, so the interrupted request can be replayed after logon.
		assertTrue(page, page.contains("ACTION=\"Navigation\"") && page.contains("NAME=\"lang\" VALUE=\"en\""));
		// The HTTP Basic value is the Base64 of user:password.
		String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("super1:super1".getBytes("UTF-8"));
		page = new UITestSupport.Browser().get("ui/Navigation", "Authorization", basic);
		// The Basic session shows the supervisor menu but has no Log off link.
		assertTrue(page, page.contains("HREF=\"OrderSearch\"") && !page.contains("Log off"));
		basic = "Basic " + java.util.Base64.getEncoder().encodeToString("super1:bad".getBytes("UTF-8"));
		UITestSupport.Browser refused = new UITestSupport.Browser();
		page = refused.get("ui/Navigation", "Authorization", basic);
		// Wrong Basic credentials are answered with 401. The status is read from the browser's
		// last response.
		assertEquals(401, refused.status);
	}
}
