/*
 * Exercises XMLMod both as a command-line program in a child JVM and through its static methods,
 * on a small config document written fresh before each test. file() reads the result back with
 * line breaks and their indentation removed, so the assertions compare one-line XML whatever
 * layout XMLMod writes. In the command-line test each run edits the output of the one before, so
 * the final assertion checks the combined effect of all six edits in order.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.stubs.ChildJvm;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLModTest {
	private static final String MAIN = "com.raltarex.installer.utils.XMLMod";

	@TempDir
	Path tmp;

	/**
	 * Set by writeFile before each test. Every test gets its own temporary folder, so no edit
	 * carries over to another test.
	 */
	private Path xml;

	@BeforeEach
	void writeFile() throws Exception {
		xml = Files.writeString(tmp.resolve("app.xml"), "<config><server name=\"main\" port=\"8080\">localhost</server>"
				+ "<server name=\"backup\" port=\"8081\">backup.local</server><old>x</old></config>");
	}

	/**
	 * Removes each newline together with the whitespace around it, so "<a>\n  <b/>" becomes
	 * "<a><b/>". The callers use endsWith or substring from "<config>" to skip any declaration
	 * XMLMod writes first.
	 */
	private String file() throws Exception {
		return Files.readString(xml).replaceAll("\\s*\\n\\s*", "");
	}

	@Test
	void queriesReplacesRemovesAndInsertsFromTheCommandLine() throws Exception {
		// With only a file and an XPath, the program prints the text of each match on its own
		// line.
		assertEquals("localhost\nbackup.local\n", ChildJvm.run(MAIN, xml.toString(), "/config/server").output());

		ChildJvm.run(MAIN, xml.toString(), "/config/server[@name='main']", "example.com");
		ChildJvm.run(MAIN, xml.toString(), "/config/server[@name='main']/@port", "9090");
		ChildJvm.run(MAIN, "-r", xml.toString(), "/config/old");
		// A value starting with / names a new child element instead of text; here it appends an
		// empty logging element at the end of config.
		ChildJvm.run(MAIN, xml.toString(), "/config", "/logging");
		// -a inserts after the match and -b before it. The part after / may be full element
		// markup, as with cache, whose attribute comes out double-quoted.
		ChildJvm.run(MAIN, "-a", xml.toString(), "/config/server[@name='main']", "/<cache size='10'/>");
		ChildJvm.run(MAIN, "-b", xml.toString(), "/config/server[@name='main']", "/first");
		assertTrue(file().endsWith("<config><first /><server name=\"main\" port=\"9090\">example.com</server><cache size=\"10\" />"
				+ "<server name=\"backup\" port=\"8081\">backup.local</server><logging /></config>"), file());

		String before = Files.readString(xml);
		// An XPath that matches nothing still exits with 0 and leaves the file unchanged, byte for
		// byte.
		assertEquals(0, ChildJvm.run(MAIN, xml.toString(), "/config/nothing", "value").exitCode());
		assertEquals(before, Files.readString(xml));
	}

	@Test
	void staticCallsModifyInsertRemoveAndFindNodes() throws Exception {
		String file = xml.toString();
		assertTrue(XMLMod.modifyXML(file, "/config/server[@name='backup']", "standby.local"));
		// With false, proxy lands right after the main server, as the expected text shows. The
		// next test passes true and gets proxy before each match.
		assertTrue(XMLMod.modifyXMLx(file, "/config/server[@name='main']", new StringReader("<proxy/>"), false));
		assertTrue(XMLMod.modifyXML(file, "/config", new StringReader("<ssl on='true'/>")));
		assertTrue(XMLMod.removeXML(file, "/config/old"));
		// A second removal of the same path returns false because nothing matches any more.
		assertFalse(XMLMod.removeXML(file, "/config/old"));

		assertTrue(XMLMod.nodeExists(file, "/config/proxy"));
		assertFalse(XMLMod.nodeExists(file, "/config/old"));
		assertTrue(file().endsWith("<config><server name=\"main\" port=\"8080\">localhost</server><proxy />"
				+ "<server name=\"backup\" port=\"8081\">standby.local</server><ssl on=\"true\" /></config>"), file());
	}

	@Test
	void insertsFromAReaderAtEveryMatchAndKeepsChildElementsWhenSettingText() throws Exception {
		String file = xml.toString();
		assertTrue(XMLMod.modifyXMLx(file, "/config/server", new StringReader("<proxy/>"), true));
		// Setting text on an element that already has a child keeps the child and places the text
		// after it, giving "<child />example.com".
		assertTrue(XMLMod.modifyXML(file, "/config/server[@name='main']", "/child"));
		assertTrue(XMLMod.modifyXML(file, "/config/server[@name='main']", "example.com"));
		assertEquals("<config><proxy /><server name=\"main\" port=\"8080\"><child />example.com</server><proxy />"
				+ "<server name=\"backup\" port=\"8081\">backup.local</server><old>x</old></config>", file().substring(file().indexOf("<config>")));
	}
}
