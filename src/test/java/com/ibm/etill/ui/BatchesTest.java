/*
 * Exercises batch search and the batch page. It covers a date-bounded search by state, a second
 * search that replaces the first, rejection of a non-numeric batch number, and the purge, settle,
 * delete and force-close actions. Purge, delete and force close each need a second press with the
 * confirm flag. The local with helper turns button names into form pairs valued 1.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 32 and 33: search batches and open one; settle, force-close, delete or purge one. */
public class BatchesTest {

	@Test
	public void searchingBatchesAndOpeningOneInBasicAndFullDetail() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		b.get("ui/BatchSearch");
		String page = b.post("ui/BatchSearch", "showResults", "1", "sb_search", "1", "f_state", "batch_closed",
			"f_closeBeginDate", PaymentTestSupport.date(11), "f_closeEndDate", PaymentTestSupport.date(9));
		assertTrue(page, page.contains("HREF=\"Batches?batchNumber=1&merchantNumber=777\"") && page.contains("batchNumber=2&merchantNumber=777"));
		assertFalse(page, page.contains("batchNumber=3&"));
		page = b.get("ui/Batches?batchNumber=1&merchantNumber=777");
		// The basic view shows totals but no payment links; showFullDetails adds links to each
		// payment and credit.
		assertTrue(page, page.contains(">155.00<") && page.contains(">10.00<") && !page.contains("Payments?"));
		page = b.get("ui/Batches?batchNumber=1&merchantNumber=777&showFullDetails=1");
		assertTrue(page, page.contains("HREF=\"Payments?orderNumber=1&paymentNumber=1&merchantNumber=777\"")
			&& page.contains("HREF=\"Credits?orderNumber=3&creditNumber=1&merchantNumber=777\""));
	}

	@Test
	public void aNewSearchDoesNotShowTheEarlierResults() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		b.post("ui/BatchSearch", "showResults", "1", "sb_search", "1", "f_merchantNumber", "777");
		String page = b.post("ui/BatchSearch", "showResults", "1", "sb_search", "1", "f_merchantNumber", "778");
		// Only merchant 778's batches may appear, so nothing from the first search carries over.
		assertTrue(page, page.contains("HREF=\"Batches?batchNumber=1&merchantNumber=778\"") && !page.contains("merchantNumber=777\""));
	}

	@Test
	public void anInvalidBatchNumberIsRefused() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		// One bad entry in the comma list fails the whole search and redisplays the field.
		String page = b.post("ui/BatchSearch", "showResults", "1", "sb_search", "1", "f_batchNumber", "1,abc");
		assertTrue(page, page.contains("A batch number is not a number.") && page.contains("NAME=\"f_batchNumber\""));
	}

	@Test
	public void purgingSettlingDeletingAndForceClosingBatches() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		String[] b4 = { "merchantNumber", "777", "batchNumber", "4" };
		// The first press only asks for confirmation; the second, with the confirm flag, acts.
		assertTrue(b.post("ui/Batches", with(b4, "b_purge")).contains("Press Purge again"));
		assertTrue(b.post("ui/Batches", with(b4, "b_purge", "_confirm_")).contains("The batch was purged."));
		assertTrue(b.post("ui/Batches", with(b4, "sb_showSettleScreen")).contains("NAME=\"b_settle\""));
		String page = b.post("ui/Batches", with(b4, "b_settle"));
		assertTrue(page, page.contains("The batch was closed.") && page.contains("NAME=\"b_delete\""));
		// The batch closed by settling shows a payment count of 0.
		assertEquals("0", PaymentTestSupport.field(page, "Payments"));
		b.post("ui/Batches", with(b4, "b_delete"));
		assertTrue(b.post("ui/Batches", with(b4, "b_delete", "_confirm_")).contains("Batch 4 was deleted."));
		assertTrue(b.get("ui/Batches?merchantNumber=777&batchNumber=4").contains("Batch 4 was not found."));
		String[] b3 = { "merchantNumber", "778", "batchNumber", "3" };
		assertTrue(b.post("ui/Batches", with(b3, "b_force")).contains("Press Force close again"));
		b.post("ui/Batches", with(b3, "b_force", "_confirm_"));
		// A force-closed batch reports Forced as its balance.
		assertEquals("Forced", PaymentTestSupport.field(b.get("ui/Batches?merchantNumber=778&batchNumber=3"), "Balance"));
	}

	/** The form with these names set to 1. */
	private static String[] with(String[] form, String... names) {
		// copyOf pads with nulls, which the loop then fills; for form {"a","b"} and names "x","y"
		// the result is {"a","b","x","1","y","1"}.
		String[] all = java.util.Arrays.copyOf(form, form.length + 2 * names.length);
		for (int i = 0; i < names.length; i++) {
			all[form.length + 2 * i] = names[i];
			all[form.length + 2 * i + 1] = "1";
		}
		return all;
	}
}
