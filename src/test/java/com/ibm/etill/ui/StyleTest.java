/*
 * Fetches the style sheet without logging on, once with an old Internet Explorer user agent and
 * once from the bare style path. It checks both the CSS content and the content type.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the style sheet. */
public class StyleTest {

	@Test
	public void servesTheStyleSheetOfTheBrowser() throws Exception {
		UITestSupport.Browser b = new UITestSupport.Browser();
		String css = b.get("style/init", "User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0)");
		assertTrue(css, css.contains(".list_header"));
		assertTrue(b.contentType, b.contentType.startsWith("text/css"));
		assertTrue(b.get("style/").contains(".list_header"));
	}
}
