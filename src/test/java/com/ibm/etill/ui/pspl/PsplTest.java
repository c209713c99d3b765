/*
 * Tests that Pspl loads a component description from the directory set with setPSPLDir, and that
 * screens, fields, options and actions come out per role. Each test sets the directory, then calls
 * clearCache, then getPspl, in that order. The directory is static state of Pspl, so the @After
 * method puts back the value saved at construction and clears the cache again. That way later
 * tests start from the setting they had before.
 */
package com.ibm.etill.ui.pspl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class PsplTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so this holds the directory in effect
	 * before that test changed it.
	 */
	private final String psplDir = Pspl.getPSPLDir();

	@After
	public void restorePsplDir() {
		Pspl.setPSPLDir(psplDir);
		Pspl.clearCache();
	}

	/**
	 * Turns a classpath resource into an absolute file path. A missing resource makes getResource
	 * return null and fails with a NullPointerException.
	 */
	private static String dir(String resource) throws Exception {
		return new File(PsplTest.class.getResource(resource).toURI()).getAbsolutePath();
	}

	@Test
	public void screensComeOutAsTheXmlSaysAndAreFilteredByRole() throws Exception {
		Pspl.setPSPLDir(dir("/pspltest"));
		Pspl.clearCache();
		Pspl pspl = Pspl.getPspl("sample", "en");
		assertEquals("Sample", pspl.getName());

		Screen s = pspl.getScreen("list", "psadmin");
		assertEquals("Things", s.getName());
		assertEquals(1, s.getBasicGroups().size());
		assertEquals(1, s.getAdvancedGroups().size());
		FieldGroup main = (FieldGroup) s.getBasicGroups().firstElement();
		assertEquals("main", main.getGroupID());
		assertEquals("Main", main.getName());

		Field number = s.getField("number", "psadmin");
		assertEquals(5, number.getType());
		assertEquals("NUMBER", number.getUpdateID());
		assertTrue(number.isFullKeyField() && number.isRequired());
		assertEquals(1, number.getSortDirection());
		Field kind = s.getField("kind", "psadmin");
		assertEquals(2, kind.getType());
		assertEquals(2, kind.getDisplayType());
		assertEquals("kind", kind.getUpdateID());
		// Option lookup takes a role, like field and screen lookup.
		assertEquals("-2", kind.getOption("a", "psadmin").getAttribute());
		assertTrue(kind.getOption("a", "psadmin").isDefault());
		assertEquals("Alpha", kind.getOption("a", "madmin").getName());
		// psadmin sees both options and madmin only "a", so asking madmin for "b" gives null
		// rather than an exception.
		assertEquals(2, kind.getOptions("psadmin").size());
		assertEquals(1, kind.getOptions("madmin").size());
		assertNull(kind.getOption("b", "madmin"));

		Vector columns = s.getColumnFields("psadmin");
		assertEquals("kind", ((Field) columns.elementAt(0)).getFieldID());
		assertEquals("number", ((Field) columns.elementAt(1)).getFieldID());
		assertEquals(1, s.getFullKeyFields().size());
		assertEquals("note", ((Field) s.getPartialKeyFields().firstElement()).getFieldID());

		// A field the role may not see comes back as null. A screen the role may not see throws
		// instead, as the clerk case below shows.
		assertNotNull(s.getField("secret", "psadmin"));
		assertNull(s.getField("secret", "madmin"));

		Action update = s.getAction("update", "madmin");
		assertTrue(update.isDefault());
		assertFalse(update.isSafe());
		assertEquals("Update", update.getName());
		assertNull(update.getUpdateID());
		assertTrue(s.getAction("add", "psadmin").isSafe());
		assertNull(s.getAction("add", "madmin"));
		// "reset" is not found among the ordinary actions, only through getCassetteAction.
		assertNull(s.getAction("reset", "psadmin"));
		assertEquals("RESET", s.getCassetteAction("reset", "psadmin").getUpdateID());

		// The "7" argument fills the message text, giving "Done 7".
		assertEquals("Done 7", pspl.getMessageString("IDONE", new Object[] {"7"}, pspl.getLocale()));
		try {
			pspl.getScreen("list", "clerk");
			fail("clerk may not view the screen");
		}
		catch (PsplAuthorizationException expected) {
		}
	}

	@Test
	public void malformedFileGivesPsplExceptionNamingTheFile() throws Exception {
		File d = Files.createTempDirectory("pspl").toFile();
		File f = new File(d, "broken.PSPL");
		// The screen element is never closed, so the file is not well-formed XML.
		Files.write(f.toPath(), "<PSPL component=\"broken\"><screen id=\"x\"></PSPL>".getBytes("UTF-8"));
		Pspl.setPSPLDir(d.getAbsolutePath());
		Pspl.clearCache();
		try {
			Pspl.getPspl("broken", "en");
			fail("a malformed file must not load");
		}
		catch (PsplException pe) {
			// The message is also the assertion text, so a failure shows what was actually
			// reported.
			assertTrue(pe.getMessage(), pe.getMessage().contains(f.getAbsolutePath()));
		}
	}
}
