/*
 * Covers the event listener page. The administrator views listeners, opens one, registers a
 * throwaway listener and deletes it with confirmation. A merchant administrator registers a
 * merchant listener and sees only its own, while a clerk is refused.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 19 and 20: view, remove and register event listeners. */
public class EventsTest {

	@Test
	public void viewAndRemoveAListener() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page = b.get("ui/Events");
		assertTrue(page, page.contains(">http://localhost:9090/events/system</A>") && page.contains(">http://localhost:9090/events/cafe</A>"));
		page = b.get("ui/Events?eventType=1&listenerURL=http%3A%2F%2Flocalhost%3A9090%2Fevents%2Facme&merchantNumber=777");
		assertTrue(page, page.contains("Merchant events") && page.contains("Acme Books"));

		b.post("ui/Events", "b_create", "1", "f_eventType", "3", "f_listenerURL", "http://test/gone");
		// The checkbox joins event type, merchant, cassette and URL-encoded listener with
		// backslashes; the empty merchant and cassette leave three backslashes in a row, each
		// doubled in the literal.
		String box = "cb_3\\\\\\http%3A%2F%2Ftest%2Fgone";
		page = b.post("ui/Events", "b_delete", "1");
		assertTrue(page, page.contains("Select at least one entry first."));
		page = b.post("ui/Events", "b_delete", "1", box, "1");
		// The confirmation page keeps the box ticked, so the second press deletes the same entry.
		assertTrue(page, page.contains("Press Delete again to confirm.") && page.contains(box + "\" CHECKED"));
		page = b.post("ui/Events", "b_delete", "1", box, "1", "_confirm_", "1");
		assertTrue(page, page.contains("The selected entries were deleted."));
		page = b.get("ui/Events?eventType=3&listenerURL=http%3A%2F%2Ftest%2Fgone");
		assertTrue(page, page.contains("The event listener http://test/gone no longer exists.") && !page.contains(box));
	}

	@Test
	public void aMerchantAdministratorRegistersAListenerForItsMerchant() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("madmin1", "madmin1");
		String page = b.post("ui/Events", "sb_add", "1");
		// Payment server events are not offered to a merchant administrator.
		assertTrue(page, page.contains("NAME=\"f_listenerURL\"") && !page.contains("Payment server events"));
		page = b.post("ui/Events", "b_create", "1", "f_eventType", "2", "f_listenerURL", "http://test/card",
			"f_merchantNumber", "777", "f_cassette", "OfflineCard");
		assertTrue(page, page.contains("The event listener was registered."));
		page = b.get("ui/Events");
		// Only the merchant listener shows; the server-wide listeners are hidden from this user.
		assertTrue(page, page.contains("NAME=\"cb_2\\777\\OfflineCard\\http%3A%2F%2Ftest%2Fcard\"")
			&& !page.contains("events/system") && !page.contains("events/cafe"));
		assertTrue(UITestSupport.Browser.as("clerk1", "clerk1").get("ui/Events").contains("An unexpected error occurred."));
	}
}
