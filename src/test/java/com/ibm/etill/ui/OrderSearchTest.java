/*
 * Drives the order-search screen through logged-on browser sessions and checks the HTML that comes
 * back. A search post returns result links, and later posts in the same session act on orders
 * through checkboxes named after those results, so each action test searches before it acts. The
 * tests also check how an account name with markup is shown, how invalid criteria are refused, and
 * that an order which cannot be approved stops the action. Orders are checked by their exact link
 * markup, and detail values are read with PaymentTestSupport.field.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 24 and 25: search orders, open one, and act on orders picked from the results. */
public class OrderSearchTest {

	@Test
	public void searchFindsTheMatchingOrdersAndOpensOne() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		b.get("ui/OrderSearch");
		// The search combines a merchant, a currency, an amount range from 40.00 to 100, dates
		// from 11 days ago to today, and two states. The repeated f_state name sends both state
		// values.
		String page = b.post("ui/OrderSearch", "showResults", "1", "sb_search", "1", "f_merchantNumber", "777",
			"f_currency", "978", "f_minAmount", "40.00", "f_maxAmount", "100", "f_beginDate", PaymentTestSupport.date(11),
			"f_endDate", PaymentTestSupport.date(0), "f_state", "order_refundable", "f_state", "order_closed");
		assertTrue(page, page.contains("HREF=\"Orders?orderNumber=2&merchantNumber=777\""));
		// The trailing & stops a shorter number from matching a longer one; for example,
		// orderNumber=6& cannot match orderNumber=60.
		assertFalse(page, page.contains("orderNumber=6&") || page.contains("orderNumber=9&") || page.contains("orderNumber=10&"));
		page = b.get("ui/Orders?orderNumber=2&merchantNumber=777");
		assertTrue(page, page.contains("Order 2") && page.contains("HREF=\"Batches?batchNumber=2&merchantNumber=777\""));
		// The amount 49.99 lies inside the searched range of 40.00 to 100, which is why order 2
		// was found.
		assertEquals("49.99", PaymentTestSupport.field(page, "Amount"));
	}

	@Test
	public void theAccountChoiceShowsAMarkedUpAccountNameAsText() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		MerchantsTest.create(b, "909", "OfflineCard");
		b.post("ui/Accounts", "merchantNumber", "909", "cassette", "OfflineCard", "b_create", "1", "f_merchantAccount", "1",
			"f_merchantAccountName", "<i>Nine</i>", "f_approvalExpiration", "5");
		String page = b.get("ui/OrderSearch");
		// The tags in the account name must come back escaped, so the option shows them as text
		// and the browser does not render them as italics.
		assertTrue(page, page.contains("Shop 909 - &lt;i&gt;Nine&lt;/i&gt;</OPTION>"));
	}

	@Test
	public void approvingAnOrderFromTheResults() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		// This search has to come first in the session, because the approve post names the order
		// only through its result checkbox.
		b.post("ui/OrderSearch", "showResults", "1", "sb_search", "1", "f_merchantNumber", "777", "f_orderNumber", "12");
		// The checkbox name joins the merchant and the order with a backslash. In Java source the
		// backslash is written twice, so the name sent is cb_777\12.
		b.post("ui/OrderSearch", "b_approveSelected", "1", "cb_777\\12", "1");
		// The approval runs as a bulk operation, so the results page is polled until it reports
		// that it finished and no longer refreshes.
		String page = PaymentTestSupport.finished(b, "ui/OrderSearch");
		assertTrue(page, page.contains(">Done.<") && page.contains("OrderSearch?b_clearResults=1"));
		page = b.get("ui/Orders?merchantNumber=777&orderNumber=12");
		// Zero left unapproved, together with a link to payment 1, shows that the whole order was
		// approved.
		assertEquals("0", PaymentTestSupport.field(page, "Not yet approved"));
		assertTrue(page, page.contains("HREF=\"Payments?orderNumber=12&paymentNumber=1&merchantNumber=777\""));
	}

	@Test
	public void amountsWithoutCurrencyAndABadBeginDateAreRefused() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		// Both faults, an amount without a currency and an invalid begin date, are sent together
		// so that both messages must appear on one page.
		String page = b.post("ui/OrderSearch", "showResults", "1", "sb_search", "1", "f_minAmount", "5", "f_beginDate", "2/30/2026");
		assertTrue(page, page.contains("Choose a currency to search by amount.") && page.contains("The start date is not valid."));
		// The form is shown again with the entered amount still in it.
		assertTrue(page, page.contains("NAME=\"f_minAmount\"") && page.contains("VALUE=\"5\""));
	}

	@Test
	public void anOrderThatCannotBeApprovedStopsTheAction() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		b.post("ui/OrderSearch", "showResults", "1", "sb_search", "1", "f_orderNumber", "13");
		String page = b.post("ui/OrderSearch", "b_approveSelected", "1", "cb_777\\13", "1");
		assertTrue(page, page.contains("Order 13 cannot be approved."));
		page = b.get("ui/Orders?merchantNumber=777&orderNumber=13");
		// No Payments link means the refused approval created no payment.
		assertFalse(page, page.contains("Payments?"));
	}
}
