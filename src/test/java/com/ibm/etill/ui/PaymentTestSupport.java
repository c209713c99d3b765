/*
 * Helpers shared by the payment UI tests. They poll a page until a bulk operation reports that it
 * finished, pull one value out of a rendered details table, and format a past date the way the UI
 * expects it to be entered.
 */
package com.ibm.etill.ui;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the payment tests share: waiting for a bulk operation, reading a details field, dates. */
class PaymentTestSupport {

	/**
	 * The handler's results page, once its bulk operation has finished. A page that still refreshes
	 * was built while the operation ran, even when it finished before the page was written.
	 */
	static String finished(UITestSupport.Browser b, String path) throws Exception {
		// 200 tries, 50 ms apart, give the operation about 10 seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			String page = b.get(path);
			if (page.contains("The request finished") && !page.contains("HTTP-EQUIV=\"Refresh\"")) return page;
			Thread.sleep(50);
		}
		throw new AssertionError("The operation of " + path + " did not finish.");
	}

	/** The value a details page shows for the field with this name. */
	static String field(String page, String name) {
		// The pattern skips the first TD cell after the field's heading and captures the second.
		// The non-greedy group stops at the first closing TD, DOTALL lets the value span line
		// breaks, and Pattern.quote makes the name match literally.
		Matcher m = Pattern.compile("CLASS=\"fieldname\">" + Pattern.quote(name) + "</TH>\\s*<TD[^>]*>[^<]*</TD>\\s*<TD[^>]*>(.*?)</TD>",
			Pattern.DOTALL).matcher(page);
		// Returns null when the page has no field with this name.
		return m.find() ? m.group(1) : null;
	}

	/** The date some days ago, as a user of the default locale enters it. */
	static String date(int daysAgo) {
		// Only the language of the default locale is kept, so en_GB, for example, is formatted as
		// plain en. Days times 86,400,000 ms per day is computed as a long; for 11 days this is
		// 950,400,000 ms.
		return Handler.getDateInstance(new Locale(Locale.getDefault().getLanguage()))
			.format(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
	}
}
