/*
 * Opens a refund credit as a supervisor and checks its amount and reverse button. It then reverses
 * the credit and confirms that the button is gone and the state reads Void.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 31: view a credit and reverse it. */
public class CreditsTest {

	@Test
	public void reversingARefund() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		String page = b.get("ui/Credits?merchantNumber=777&orderNumber=5&creditNumber=1");
		assertTrue(page, page.contains("Credit 1") && page.contains("NAME=\"b_reverseCredit\""));
		assertEquals("15.00", PaymentTestSupport.field(page, "Amount"));
		page = b.post("ui/Credits", "merchantNumber", "777", "orderNumber", "5", "creditNumber", "1", "b_reverseCredit", "1");
		// A reversed credit no longer offers the reverse button.
		assertTrue(page, page.contains("The refund was reversed.") && !page.contains("NAME=\"b_reverseCredit\""));
		assertEquals("Void", PaymentTestSupport.field(b.get("ui/Credits?merchantNumber=777&orderNumber=5&creditNumber=1"), "State"));
	}
}
