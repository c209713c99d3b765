/*
 * Points the UI first at a closed port and then at a non-numeric port through a system property,
 * checking each error page. It restores the setting before checking that init shows the logon form
 * again.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** Job 3: re-initialisation, and its error pages. */
public class InitTest {

	@Test
	public void initReportsAnUnreachableServerAndABadPort() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String port = System.getProperty("wpmui.PaymentServerPort");
		int closed;
		// Binding port 0 picks a free port; closing the socket leaves it unused, so connecting to
		// it fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			System.setProperty("wpmui.PaymentServerPort", String.valueOf(closed));
			String page = b.get("ui/Init");
			assertTrue(page, page.contains("The payment server at host localhost, port " + closed + " cannot be reached."));
			System.setProperty("wpmui.PaymentServerPort", "abc");
			page = b.get("ui/Navigation");
			assertTrue(page, page.contains("The port abc is not a number."));
		}
		finally {
			System.setProperty("wpmui.PaymentServerPort", port);
		}
		String page = b.get("ui/Init");
		assertTrue(page, page.contains("NAME=\"f_userid\""));
	}
}
