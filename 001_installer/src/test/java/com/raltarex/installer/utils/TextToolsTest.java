/*
 * Runs three command-line text tools in child JVMs and checks their printed output, exit codes and
 * file contents. The two DN converters turn an LDAP DN into dot notation, one in order and one
 * reversed, and both exit with 1 when given no argument. The replacer edits a file in place and
 * must treat its search and replacement text literally.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.ChildJvm.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConvertDotNotation, ConvertDotNotationReverse and ReplaceStringUtil.
 */
class TextToolsTest {
	@TempDir
	Path tmp;

	@Test
	void convertsAnLdapDnToDotNotationBothWays() {
		Result dot = ChildJvm.run("com.raltarex.installer.utils.ConvertDotNotation", "cn=admin,ou=sa,o=system");
		assertEquals("admin.sa.system", dot.output().trim());
		Result reverse = ChildJvm.run("com.raltarex.installer.utils.ConvertDotNotationReverse", "cn=admin,ou=sa,o=system");
		assertEquals("system.sa.admin", reverse.output().trim());

		// With no argument both converters exit with 1; only the reverse one has its usage text
		// checked, and that text names ConvertDotNotation.
		assertEquals(1, ChildJvm.run("com.raltarex.installer.utils.ConvertDotNotation").exitCode());
		Result usage = ChildJvm.run("com.raltarex.installer.utils.ConvertDotNotationReverse");
		assertEquals(1, usage.exitCode());
		assertTrue(usage.output().contains("Usage: ConvertDotNotation"));
	}

	@Test
	void replacesEveryLiteralOccurrenceOfAWordWithRegexCharacters() throws Exception {
		// The search word holds $, . and ( ), which are regex characters. The third line differs
		// only by an x where the dot stands, so a regex reading would have matched and changed it
		// too.
		Path file = Files.writeString(tmp.resolve("server.properties"), "url=http://$HOST.(1)\nbackup=$HOST.(1)/b\nother=$HOSTx(1)\n");
		// The replacement holds $1, which a regex replacement would read as a group reference; the
		// expected text keeps it as written.
		Result result = ChildJvm.run("com.raltarex.installer.utils.ReplaceStringUtil", "$HOST.(1)", "idv$1.example", file.toString());
		assertEquals(0, result.exitCode());
		assertEquals("url=http://idv$1.example\nbackup=idv$1.example/b\nother=$HOSTx(1)\n", Files.readString(file));
	}
}
