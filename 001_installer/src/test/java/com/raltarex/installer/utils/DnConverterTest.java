/*
 * Runs DnConverter in a child JVM with a DN and a format name and compares the trimmed output. DOT
 * and SLASH keep only the values, while QDOT and QSLASH keep the type=value pairs.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltarex.stubs.ChildJvm;

import org.junit.jupiter.api.Test;

class DnConverterTest {
	private static String convert(String dn, String format) {
		return ChildJvm.run("com.raltarex.installer.utils.DnConverter", dn, format).output().trim();
	}

	@Test
	void convertsAnLdapDnToEachFormat() {
		assertEquals("admin.sa.system", convert("cn=admin,ou=sa,o=system", "DOT"));
		assertEquals("cn=admin.ou=sa.o=system", convert("cn=admin,ou=sa,o=system", "QDOT"));
		assertEquals("admin\\sa\\system", convert("cn=admin,ou=sa,o=system", "SLASH"));
		assertEquals("cn=admin\\ou=sa\\o=system", convert("cn=admin,ou=sa,o=system", "QSLASH"));
	}

	@Test
	void escapesAValueThatHoldsADelimiterOfTheOutputFormat() {
		// In DOT a dot inside a value is escaped with a backslash, while the comma that LDAP
		// escaped in a,b is printed plain.
		assertEquals("j\\.doe.a,b.system", convert("cn=j.doe,ou=a\\,b,o=system", "DOT"));
		assertEquals("a'\\b\\system", convert("cn=a\\\\b,o=system", "SLASH"));
	}
}
