/*
 * Checks the payment server's administration screen as the admin user. The tests cover changing
 * settings, including how an unchecked box is read, and switching between the basic and advanced
 * views with the advanced parameter. They also check that other roles are refused and that the
 * server can be stopped and started. The stop test always starts the server again, because later
 * tests share it.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5 and 6: the payment server's settings, and starting and stopping it. */
public class PaymentServerTest {

	@Test
	public void settingsAreChangedAndAnUncheckedBoxIsSentAsOff() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		// f_sslRequired=1 is what a browser sends for a checked box.
		String page = b.post("ui/PaymentServer", "advanced", "1", "b_update", "1", "f_traceLevel", "4", "f_sslRequired", "1");
		assertTrue(page, page.contains("The payment server settings were changed."));
		page = b.get("ui/PaymentServer?advanced=1");
		assertTrue(page, page.contains("NAME=\"f_traceLevel\" SIZE=\"2\" MAXLENGTH=\"2\" VALUE=\"4\"")
			&& page.contains("NAME=\"f_sslRequired\" VALUE=\"1\" CHECKED"));
		// A browser sends no value at all for an unchecked box, so leaving f_sslRequired out must
		// be read as off.
		b.post("ui/PaymentServer", "advanced", "1", "b_update", "1", "f_traceLevel", "0");
		page = b.get("ui/PaymentServer?advanced=1");
		// The tag now ends right after VALUE, with no CHECKED attribute.
		assertTrue(page, page.contains("NAME=\"f_sslRequired\" VALUE=\"1\">"));
	}

	@Test
	public void theBasicLinkShowsTheBasicView() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page = b.get("ui/PaymentServer?advanced=1");
		// The advanced page links back with advanced=0 and shows the advanced-only SSL field.
		assertTrue(page, page.contains("&advanced=0\"") && page.contains("f_sslRequired"));
		page = b.get("ui/PaymentServer?advanced=0&screenID=PSPaymentServer");
		assertTrue(page, page.contains("NAME=\"f_instanceName\"") && !page.contains("f_sslRequired"));
	}

	@Test
	public void onlyThePaymentServerAdministratorMayOpenIt() throws Exception {
		String page = UITestSupport.Browser.as("madmin1", "madmin1").get("ui/PaymentServer");
		// madmin1 gets the error page and no settings form.
		assertTrue(page, page.contains("An unexpected error occurred.") && !page.contains("f_instanceName"));
	}

	@Test
	public void stopAndStart() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page;
		try {
			page = b.post("ui/PaymentServer", "b_stop", "1");
			assertTrue(page, page.contains("The payment server was stopped."));
			page = b.get("ui/PaymentServer");
			assertTrue(page, page.contains(">Stopped</TD>") && page.contains("NAME=\"b_start\""));
		}
		finally {
			// The start is done in finally, so a failed assertion still leaves the server running
			// for the other tests. The page it returns is checked after the block.
			page = b.post("ui/PaymentServer", "b_start", "1");
		}
		assertTrue(page, page.contains("The payment server was started.") && page.contains(">Started</TD>"));
	}
}
