package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.StandInServer;

/** Job 34: the reports menu and the all-merchants report. */
public class ReportsTest {

	private static final String ALL = "ui/Reports?screenID=com.ibm.etill.ui.AllMerchantsHandler";
	private static final String DAILY = "com.ibm.etill.ui.DailyBatchTotalsHandler";

	@Test
	public void allMerchantsReportPagesSortsAndLinksToMerchants() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		assertTrue(b.get("ui/Reports").contains("HREF=\"Reports?screenID=com%2eibm%2eetill%2eui%2eAllMerchantsHandler\""));
		StandInServer server = UITestSupport.paymentServerWithMerchants(600);
		try {
			UITestSupport.usePaymentServer(server);
			String page = b.get(ALL + "&refresh=1");
			assertTrue(page, page.contains("HREF=\"Merchants?merchantNumber=777\"") && page.contains(">Acme Books<"));
			assertEquals(500, page.split("HREF=\"Merchants\\?").length - 1);
			assertTrue(page, page.contains("pageNumber=1") && page.contains(">Next<"));
			page = b.get(ALL + "&pageNumber=1");
			assertTrue(page, page.contains(">Extra599<") && page.contains(">Previous<"));
			assertTrue(b.get(ALL + "&pageNumber=9").contains("There are no merchants on this page."));
			b.get(ALL + "&s_merchantName=1");
			page = b.get(ALL + "&s_merchantName=1");
			assertTrue(page, !page.contains(">Acme Books<") && page.indexOf(">Extra99<") < page.indexOf(">Extra98<"));
		}
		finally {
			UITestSupport.usePaymentServer(null);
			b.get(ALL + "&refresh=1");
			server.stop();
		}
	}

	@Test
	public void misspelledOrForbiddenScreenIDShowsTheMenuOfTheRole() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("clerk3", "clerk3");
		for (String id : new String[] { "com.ibm.etill.ui.AllMerchantHandler", "com.ibm.etill.ui.AllMerchantsHandler" }) {
			String page = b.get("ui/Reports?screenID=" + id, "Accept-Language", "de-DE,de;q=0.9");
			assertTrue(page, page.contains("HREF=\"Reports?screenID=com%2eibm%2eetill%2eui%2eDailyBatchTotalsHandler\" class=\"general\">Daily batch totals<"));
			assertFalse(page, page.contains(">All merchants<") || page.contains("Merchants?merchantNumber="));
		}
	}
}
