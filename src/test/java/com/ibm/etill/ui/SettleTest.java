/*
 * Logged on as clerk2, the test settles every open batch with one bulk post and waits for the
 * operation to finish. It then checks the results link and that batch 1 of merchant 779 is closed
 * and balanced.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 23: close open batches in bulk (clerk2 sees merchant 779 only). */
public class SettleTest {

	@Test
	public void closingAllClosesTheOpenBatches() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk2", "clerk2");
		// The list must offer batch 1 of merchant 779 before settling; otherwise the later checks
		// would prove nothing.
		assertTrue(b.get("ui/Settle").contains("NAME=\"cb_779\\1\""));
		b.post("ui/Settle", "b_settleAll", "1");
		String page = PaymentTestSupport.finished(b, "ui/Settle");
		assertTrue(page, page.contains("HREF=\"Batches?batchNumber=1&merchantNumber=779\"") && page.contains("Return to the settle list"));
		page = b.get("ui/Batches?merchantNumber=779&batchNumber=1");
		assertEquals("Closed", PaymentTestSupport.field(page, "State"));
		assertEquals("Balanced", PaymentTestSupport.field(page, "Balance"));
	}
}
