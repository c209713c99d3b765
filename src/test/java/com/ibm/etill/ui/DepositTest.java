/*
 * Deposits every approved payment as a clerk limited to one merchant. Once the run is finished, it
 * checks that the payment reads Deposited for its full amount.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 22: deposit approved payments in bulk (clerk2 sees merchant 779 only). */
public class DepositTest {

	@Test
	public void depositingAllDepositsTheApprovedPayments() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk2", "clerk2");
		// The checkbox joins merchant, order and payment numbers with backslashes.
		assertTrue(b.get("ui/Deposit").contains("NAME=\"cb_779\\3\\1\""));
		b.post("ui/Deposit", "b_depositAll", "1");
		String page = PaymentTestSupport.finished(b, "ui/Deposit");
		assertTrue(page, page.contains("HREF=\"Payments?orderNumber=3&paymentNumber=1&merchantNumber=779\"") && page.contains(">Done.<"));
		page = b.get("ui/Payments?merchantNumber=779&orderNumber=3&paymentNumber=1");
		assertEquals("Deposited", PaymentTestSupport.field(page, "State"));
		assertEquals("800", PaymentTestSupport.field(page, "Deposited"));
	}
}
