/*
 * Covers the reports menu and two reports. The all-merchants report is run against a separate
 * payment server seeded with 600 extra merchants, so that it needs several pages. The test checks
 * paging, sorting and merchant links, then always returns the UI to the shared server and
 * refreshes the report. The daily batch totals report is searched by close date, and the tests
 * check per-currency totals, an unparsable date, and how each role's menu handles a misspelled or
 * forbidden report id.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import standin.StandInServer;

/** Jobs 34 and 35: the reports menu, the all-merchants report and the daily batch totals. */
public class ReportsTest {

	/**
	 * ALL is a whole path, with the screenID in its query. DAILY is only the id, because it is
	 * sent both in a query and as a form field.
	 */
	private static final String ALL = "ui/Reports?screenID=com.ibm.etill.ui.AllMerchantsHandler";
	private static final String DAILY = "com.ibm.etill.ui.DailyBatchTotalsHandler";

	@Test
	public void allMerchantsReportPagesSortsAndLinksToMerchants() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String menu = b.get("ui/Reports");
		// The dots in the screenID are percent-encoded as %2e in the menu link.
		assertTrue(menu, menu.contains("HREF=\"Reports?screenID=com%2eibm%2eetill%2eui%2eAllMerchantsHandler\"") && menu.contains(">Reports<"));
		StandInServer server = UITestSupport.paymentServerWithMerchants(600);
		try {
			UITestSupport.usePaymentServer(server);
			// refresh=1 makes the report read the merchants again from the server now in use.
			String page = b.get(ALL + "&refresh=1");
			assertTrue(page, page.contains("HREF=\"Merchants?merchantNumber=777\"") && page.contains(">Acme Books<"));
			// Splitting on the link start and subtracting one counts the merchant links; the first
			// page holds 500.
			assertEquals(500, page.split("HREF=\"Merchants\\?").length - 1);
			assertTrue(page, page.contains("pageNumber=1") && page.contains(">Next<"));
			page = b.get(ALL + "&pageNumber=1");
			// pageNumber=1 is the second page, and it reaches the last extra merchant, Extra599.
			assertTrue(page, page.contains(">Extra599<") && page.contains(">Previous<"));
			// Page 9 lies beyond the last merchant, so the empty-page message is shown.
			assertTrue(b.get(ALL + "&pageNumber=9").contains("There are no merchants on this page."));
			b.get(ALL + "&s_merchantName=1");
			page = b.get(ALL + "&s_merchantName=1");
			// After the same sort link is requested twice, names are expected in descending order.
			// So Extra99 comes before Extra98, and Acme Books no longer appears on the first page.
			assertTrue(page, !page.contains(">Acme Books<") && page.indexOf(">Extra99<") < page.indexOf(">Extra98<"));
		}
		finally {
			UITestSupport.usePaymentServer(null);
			// The refresh after switching back drops the 600 extra merchants, so later tests see
			// only the seed data.
			b.get(ALL + "&refresh=1");
			server.stop();
		}
	}

	@Test
	public void dailyBatchTotalsShowsTheBatchesClosedOnADay() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk1", "clerk1");
		assertTrue(b.get("ui/Reports?screenID=" + DAILY, "Accept-Language", "en-US").contains("NAME=\"f_closeDate\""));
		String page = b.post("ui/Reports", "screenID", DAILY, "showResults", "1", "sb_search", "1",
			"f_merchantNumber", "", "f_closeDate", daysAgo(3));
		// (?s) lets . cross line breaks. The regex checks that the merchant, currency, batch count
		// and total, and then the second count and total, appear in that order.
		assertTrue(page, page.matches("(?s).*Acme Books.*US dollar.*>1<.*>50\\.00<.*>0<.*>0\\.00<.*"));
		assertTrue(page, page.matches("(?s).*Acme Books.*Euro.*>1<.*>25\\.00<.*") && !page.contains("Blue Sky Travel"));
		page = b.post("ui/Reports", "screenID", DAILY, "showResults", "1", "sb_search", "1",
			"f_merchantNumber", "778", "f_closeDate", daysAgo(5));
		// The yen total appears as 120,000, with grouping and no decimals.
		assertTrue(page, page.matches("(?s).*Blue Sky Travel.*Japanese yen.*>1<.*>120,000<.*") && !page.contains("Acme Books"));
	}

	@Test
	public void unparsableCloseDateShowsTheFormWithAWarning() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("super1", "super1");
		String page = b.post("ui/Reports", "screenID", DAILY, "showResults", "1", "sb_search", "1", "f_closeDate", "99/99/9999");
		// The form is shown again with the entered text kept as it was typed.
		assertTrue(page, page.contains("The close date is not a valid date.") && page.contains("NAME=\"f_closeDate\" VALUE=\"99/99/9999\""));
	}

	@Test
	public void misspelledOrForbiddenScreenIDShowsTheMenuOfTheRole() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		// The first id is misspelled, and the second is a report that clerk3 may not open; both
		// must fall back to the menu.
		for (String id : new String[] { "com.ibm.etill.ui.AllMerchantHandler", "com.ibm.etill.ui.AllMerchantsHandler" }) {
			String page = b.get("ui/Reports?screenID=" + id, "Accept-Language", "de-DE,de;q=0.9");
			assertTrue(page, page.contains("HREF=\"Reports?screenID=com%2eibm%2eetill%2eui%2eDailyBatchTotalsHandler\" class=\"general\">Daily batch totals<"));
			assertFalse(page, page.contains(">All merchants<") || page.contains("Merchants?merchantNumber="));
		}
	}

	private static String daysAgo(int days) {
		// 24L * 60 * 60 * 1000 = 86,400,000 ms per day, computed as a long.
		return Handler.getDateInstance(Locale.US).format(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
	}
}
