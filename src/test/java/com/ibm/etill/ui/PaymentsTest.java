/*
 * Exercises the single-payment screen. The tests deposit a payment for a chosen amount, reverse an
 * approval and a deposit, and ask for a payment without a number. Each action is a form post, and
 * a following GET of the details page confirms the new state through PaymentTestSupport.field. The
 * reversal tests use a merchant-administrator session, while the others use a clerk.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 29 and 30: deposit a payment, reverse a payment's approval or deposit. */
public class PaymentsTest {

	@Test
	public void depositingAPayment() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		String page = b.post("ui/Payments", "merchantNumber", "777", "orderNumber", "7", "paymentNumber", "1", "sb_showDepositScreen", "1");
		// The deposit form proposes 19.99 in its f_approveAmount field.
		assertTrue(page, page.contains("NAME=\"f_approveAmount\"") && page.contains("VALUE=\"19.99\""));
		page = b.post("ui/Payments", "merchantNumber", "777", "orderNumber", "7", "paymentNumber", "1", "b_depositPayment", "1",
			"f_approveAmount", "15.00");
		assertTrue(page, page.contains("The payment was deposited."));
		page = b.get("ui/Payments?merchantNumber=777&orderNumber=7&paymentNumber=1");
		assertEquals("Deposited", PaymentTestSupport.field(page, "State"));
		// Depositing less than proposed is allowed: 15.00 of the 19.99 is deposited.
		assertEquals("15.00", PaymentTestSupport.field(page, "Deposited"));
	}

	@Test
	public void reversingAnApprovalAndADeposit() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("madmin1", "madmin1");
		String page = b.post("ui/Payments", "merchantNumber", "778", "orderNumber", "6", "paymentNumber", "1", "b_approveReversePayment", "1");
		assertTrue(page, page.contains("The approval was reversed."));
		// Reversing the approval leaves the payment Void.
		assertEquals("Void", PaymentTestSupport.field(b.get("ui/Payments?merchantNumber=778&orderNumber=6&paymentNumber=1"), "State"));
		page = b.get("ui/Payments?merchantNumber=777&orderNumber=11&paymentNumber=1");
		// A deposited payment offers a deposit reversal and no longer offers an approval reversal.
		assertTrue(page, page.contains("NAME=\"b_depositReversePayment\"") && !page.contains("NAME=\"b_approveReversePayment\""));
		page = b.post("ui/Payments", "merchantNumber", "777", "orderNumber", "11", "paymentNumber", "1", "b_depositReversePayment", "1");
		assertTrue(page, page.contains("The deposit was reversed."));
		// Reversing the deposit returns the payment to Approved.
		assertEquals("Approved", PaymentTestSupport.field(b.get("ui/Payments?merchantNumber=777&orderNumber=11&paymentNumber=1"), "State"));
	}

	@Test
	public void aPaymentWithoutNumberIsUnknown() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		// The missing paymentNumber is shown as a dash in the not-found message.
		assertTrue(b.get("ui/Payments?merchantNumber=777&orderNumber=7").contains("Payment - of order 7 was not found."));
	}
}
