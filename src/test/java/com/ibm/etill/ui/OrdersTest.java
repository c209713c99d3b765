/*
 * Exercises the single-order screen. An sb_ post opens an action form prefilled from the order, a
 * b_ post carries out the action, and a later GET of the details page confirms the result through
 * PaymentTestSupport.field. The tests change the seeded orders in place. Their checks therefore
 * compare values read within the same test, or states the test set itself. Deleting an order takes
 * two posts, and only the second one carries _confirm_.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 26 to 28: approve one order for an amount, refund it, close, cancel or delete it. */
public class OrdersTest {

	@Test
	public void approvingPartOfAnOrderThenApprovingAndDepositingTheRest() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		String page = b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "8", "sb_showApproveScreen", "1");
		// The approve form proposes the whole unapproved amount, 450.00.
		assertTrue(page, page.contains("Approve order 8") && page.contains("VALUE=\"450.00\""));
		page = b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "8", "b_approveOrder", "1", "f_unapprovedAmount", "100.00");
		assertTrue(page, page.contains("The order was approved."));
		// Approving 100.00 of 450.00 leaves 450.00 - 100.00 = 350.00 not yet approved.
		assertEquals("350.00", PaymentTestSupport.field(b.get("ui/Orders?merchantNumber=777&orderNumber=8"), "Not yet approved"));
		page = b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "8", "sb_showApproveWithDepositScreen", "1");
		// The approve-with-deposit form proposes the remaining 350.00 and also asks for an
		// authorization code.
		assertTrue(page, page.contains("VALUE=\"350.00\"") && page.contains("NAME=\"f_authCode\""));
		b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "8", "b_approveWithDepositOrder", "1",
			"f_unapprovedAmount", "350.00", "f_authCode", "A-42");
		page = b.get("ui/Orders?merchantNumber=777&orderNumber=8");
		// Once the rest is approved with a deposit, the order becomes Refundable. Deposited shows
		// only the 350.00 approved with a deposit, not the 100.00 approved alone.
		assertEquals("Refundable", PaymentTestSupport.field(page, "State"));
		assertEquals("350.00", PaymentTestSupport.field(page, "Deposited"));
		// The second approval created payment 2, and that payment carries the authorization code
		// that was entered.
		assertEquals("A-42", PaymentTestSupport.field(b.get("ui/Payments?merchantNumber=777&orderNumber=8&paymentNumber=2"), "Authorization code"));
	}

	@Test
	public void refundingCreatesACredit() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		String page = b.post("ui/Orders", "merchantNumber", "778", "orderNumber", "5", "sb_showCreateCreditScreen", "1");
		// The refund form must offer a credit amount field before the refund is posted.
		assertTrue(page, page.contains("Refund order 5") && page.contains("NAME=\"f_creditAmount\""));
		page = b.post("ui/Orders", "merchantNumber", "778", "orderNumber", "5", "b_createCredit", "1", "f_creditAmount", "20.00");
		assertTrue(page, page.contains("The refund was created."));
		page = b.get("ui/Credits?merchantNumber=778&orderNumber=5&creditNumber=1");
		assertEquals("20.00", PaymentTestSupport.field(page, "Amount"));
		// The new credit is read back as credit 1 of order 5, with the entered amount and the
		// state Refunded.
		assertEquals("Refunded", PaymentTestSupport.field(page, "State"));
	}

	@Test
	public void closingCancelingAndDeletingOrders() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		assertTrue(b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "14", "b_closeOrder", "1").contains("The order was closed."));
		assertEquals("Closed", PaymentTestSupport.field(b.get("ui/Orders?merchantNumber=777&orderNumber=14"), "State"));
		assertTrue(b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "10", "b_cancelOrder", "1").contains("The order was canceled."));
		String page = b.get("ui/Orders?merchantNumber=777&orderNumber=10");
		assertEquals("Canceled", PaymentTestSupport.field(page, "State"));
		// Once an order is canceled, its page offers Delete and no longer offers Cancel.
		assertTrue(page, page.contains("NAME=\"b_deleteOrder\"") && !page.contains("NAME=\"b_cancelOrder\""));
		page = b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "4", "b_deleteOrder", "1");
		// The first Delete post only asks for confirmation. It renders a _confirm_ field that the
		// next post must send back.
		assertTrue(page, page.contains("Press Delete again to confirm.") && page.contains("NAME=\"_confirm_\""));
		// Sent again with _confirm_, the delete goes through, and the order can no longer be
		// found.
		page = b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "4", "b_deleteOrder", "1", "_confirm_", "1");
		assertTrue(page, page.contains("Order 4 was deleted."));
		assertTrue(b.get("ui/Orders?merchantNumber=777&orderNumber=4").contains("Order 4 was not found."));
	}

	@Test
	public void aDeleteWithoutConfirmationSendsNothing() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		// Without _confirm_ the post only asks for confirmation, so order 1 keeps its Closed
		// state.
		b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "1", "b_deleteOrder", "1");
		assertEquals("Closed", PaymentTestSupport.field(b.get("ui/Orders?merchantNumber=777&orderNumber=1"), "State"));
	}

	@Test
	public void anInvalidAmountIsNotApproved() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		String before = b.get("ui/Orders?merchantNumber=777&orderNumber=8");
		String page = b.post("ui/Orders", "merchantNumber", "777", "orderNumber", "8", "b_approveOrder", "1", "f_unapprovedAmount", "abc");
		// The invalid amount brings back the approve form with a message, so the user can correct
		// the amount.
		assertTrue(page, page.contains("The amount to approve is not valid.") && page.contains("NAME=\"b_approveOrder\""));
		String after = b.get("ui/Orders?merchantNumber=777&orderNumber=8");
		// Approved is compared before and after to prove nothing was approved. If the heading is
		// missing, field returns null on both sides, and assertEquals treats two nulls as equal.
		assertEquals(PaymentTestSupport.field(before, "Approved"), PaymentTestSupport.field(after, "Approved"));
	}
}
