/*
 * Exercises the user screen, first searching by name and role as different administrators, then
 * changing a user's role and merchants. It checks that clerks cannot open the screen and that a
 * supervisor needs at least one merchant. The changed rights are read back from the user's page.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 17 and 18: find users and change their access rights. */
public class UsersTest {

	@Test
	public void findUsers() throws Exception {
		// The expected results show that the fuzzy search ignores case and matches inside names:
		// ADM finds admin, madmin1 and madmin2.
		String page = UITestSupport.Browser.as("admin", "admin").post("ui/Users", "showResults", "1", "f_userName", "ADM", "f_fuzzy", "1");
		assertTrue(page, page.contains(">admin</A>") && page.contains(">madmin1</A>") && page.contains(">madmin2</A>")
			&& !page.contains(">clerk1</A>"));
		UITestSupport.Browser b = UITestSupport.Browser.as("madmin1", "madmin1");
		page = b.post("ui/Users", "showResults", "1", "f_role", "clerk");
		// clerk1 and clerk3 must be listed for madmin1, and clerk2 must not.
		assertTrue(page, page.contains("HREF=\"Users?userName=clerk1\"") && page.contains(">clerk3</A>") && !page.contains("clerk2"));
		page = b.post("ui/Users", "showResults", "1", "f_userName", "nobody");
		// When nothing matches, the form is shown again with the entered name kept.
		assertTrue(page, page.contains("No user matches the search.") && page.contains("NAME=\"f_userName\" SIZE=\"50\" MAXLENGTH=\"64\" VALUE=\"nobody\""));
		// A clerk opening the screen gets the error page.
		assertTrue(UITestSupport.Browser.as("clerk1", "clerk1").get("ui/Users").contains("An unexpected error occurred."));
	}

	@Test
	public void changeAUsersRoleAndMerchants() throws Exception {
		UITestSupport.Browser b = UITestSupport.Browser.as("admin", "admin");
		String page = b.post("ui/Users", "userName", "trainee", "b_update", "1", "f_role", "supervisor");
		// Giving the supervisor role without any merchant is refused.
		assertTrue(page, page.contains("Select at least one merchant"));
		// f_merchant is repeated to select two merchants.
		page = b.post("ui/Users", "userName", "trainee", "b_update", "1", "f_role", "supervisor", "f_merchant", "778", "f_merchant", "779");
		assertTrue(page, page.contains("The access rights were changed."));
		page = b.get("ui/Users?userName=trainee");
		// Only the chosen merchants are selected; 777 is not.
		assertTrue(page, page.contains("VALUE=\"supervisor\" CHECKED") && page.contains("VALUE=\"778\" SELECTED")
			&& page.contains("VALUE=\"779\" SELECTED") && !page.contains("VALUE=\"777\" SELECTED"));
	}
}
