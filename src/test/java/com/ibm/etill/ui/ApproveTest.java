/*
 * Checks the bulk approval page. A clerk approves and deposits one selected order, reads the
 * results once the run is finished, clears them, and sees the order's new state. An empty
 * selection only warns and starts no run.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 21: approve, or approve and deposit, pending orders in bulk. */
public class ApproveTest {

	@Test
	public void approvingSelectedOrdersWithDepositShowsProgressAndResults() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		assertTrue(b.get("ui/Approve").contains("NAME=\"cb_778\\3\""));
		// The checkbox name is the merchant and order number joined by a backslash.
		String page = b.post("ui/Approve", "b_saleSelected", "1", "cb_778\\3", "1");
		assertTrue(page, page.contains("Approve Results"));
		// The page is read again through the helper before the order link and the Done marker are
		// checked.
		page = PaymentTestSupport.finished(b, "ui/Approve");
		assertTrue(page, page.contains("HREF=\"Orders?orderNumber=3&merchantNumber=778\"") && page.contains(">Done.<"));
		page = b.get("ui/Approve?b_clearResults=1");
		// After clearing, the approve-all button is back and the order is no longer listed as
		// pending.
		assertTrue(page, page.contains("NAME=\"b_approveAll\"") && !page.contains("cb_778\\3"));
		page = b.get("ui/Orders?merchantNumber=778&orderNumber=3");
		assertEquals("Refundable", PaymentTestSupport.field(page, "State"));
		assertEquals("99.00", PaymentTestSupport.field(page, "Deposited"));
	}

	@Test
	public void approvingWithoutSelectionWarns() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		b.get("ui/Approve");
		String page = b.post("ui/Approve", "b_approveSelected", "1");
		assertTrue(page, page.contains("Select at least one entry first.") && page.contains("NAME=\"b_approveSelected\""));
		assertFalse(page, page.contains("Approve Results"));
	}
}
