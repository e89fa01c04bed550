/*
 * Exercises LDAPConnectionObject against the shared directory from IdentityVaultFixture. Each test
 * gets a new connection over the secure port, bound as the admin DN and trusting the fixture
 * truststore, and the connection is closed after the test. The tests cover LDIF export, entry
 * lookups, adding objects and editing their attributes, clear-port and forest connections, failing
 * secure connections, and LDIF updates that go on past a failed entry. Certificate failures run
 * through Connect in a child JVM, so a refused bind there cannot affect later binds in the test
 * JVM.
 */
package com.raltarex.installer.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.ldap.LDAPConnection;
import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.IdentityVaultFixture;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The LDAPConnectionObject calls that the installer makes beyond the command-line programs, against
 * the Identity Vault stand-in.
 */
class LDAPConnectionObjectTest {
	/**
	 * Comes from shared(), and nothing here deletes entries, so objects that one test adds, such
	 * as cn=attrs, stay in that directory.
	 */
	private IdentityVaultFixture idv;
	private LDAPConnectionObject con;

	@BeforeEach
	void connect() throws Exception {
		idv = IdentityVaultFixture.shared();
		con = new LDAPConnectionObject(IdentityVaultFixture.HOST, idv.ldapsPort, IdentityVaultFixture.ADMIN_DN,
				IdentityVaultFixture.ADMIN_PASSWORD, idv.truststore.toString(), IdentityVaultFixture.STORE_PASSWORD);
		// Runs before every test, so each test starts bound; disconnect() after the test pairs
		// with it.
		con.connectToLDAP();
	}

	@AfterEach
	void disconnect() {
		con.disconnect();
	}

	@Test
	void exportsEntriesAsLdif() {
		// Returns LDIF text for the entries that match under the base; with null as the last
		// argument the output still holds sn, as the next check shows.
		String one = con.getObject("ou=sa,o=system", "(cn=admin)", null);
		assertTrue(one.contains("dn: cn=admin,ou=sa,o=system"), one);
		assertTrue(one.contains("sn: Administrator"), one);

		String both = con.getObjects(List.of("cn=admin,ou=sa,o=system", "cn=IDV-SERVER,o=system"), "(objectClass=*)", null);
		assertTrue(both.contains("dn: cn=admin,ou=sa,o=system") && both.contains("dn: cn=IDV-SERVER,o=system"), both);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of headers: text with one "version: 1" splits into two pieces, giving 1, so both
		// entries share a single LDIF header.
		assertEquals(1, both.split("version: 1", -1).length - 1, both);

		// Searches the whole subtree by sn and returns the DN of the match.
		assertEquals("cn=admin,ou=sa,o=system", con.getEntryDN("o=system", "(sn=Administrator)", "cn", LDAPConnection.SCOPE_SUB));
		assertEquals(1, con.findObjects("o=system", "(cn=IDV-SERVER)", LDAPConnection.SCOPE_SUB, List.of("cn")).size());
	}

	@Test
	void addsAnObjectAndAddsReplacesAndRemovesItsAttributes() {
		String dn = "cn=attrs,o=system";
		assertTrue(con.addObject(dn, Map.of("objectClass", List.of("person"), "cn", List.of("attrs"), "sn", List.of("One"))));
		// A second add of the same DN must still return true, so the call can be repeated without
		// reporting a failure.
		assertTrue(con.addObject(dn, Map.of("objectClass", List.of("person"))), "an existing object counts as added");

		assertTrue(con.addAttribute(dn, "description", "first"));
		assertTrue(con.addAttributes(dn, Map.of("mail", "attrs@example.com", "telephoneNumber", "123")));
		assertTrue(con.updateAttribute(dn, "sn", "Two"));
		assertTrue(con.updateAttribute(dn, "description", new String[] { "a", "b", "c" }));
		// Replacing description with a, b and c and then removing a and c leaves only b, which is
		// checked below.
		assertTrue(con.removeAttributeValues(dn, "description", new String[] { "a", "c" }));
		assertTrue(con.removeAttribute(dn, "telephoneNumber"));
		// A target DN that does not exist makes the add return false instead of throwing.
		assertFalse(con.addAttribute("cn=missing,o=system", "description", "x"));

		assertEquals(List.of("Two"), con.getAttribute(dn, "(objectClass=*)", "sn"));
		assertEquals(List.of("b"), con.getAttribute(dn, "(objectClass=*)", "description"));
		assertEquals(List.of("attrs@example.com"), con.getAttribute(dn, "(objectClass=*)", "mail"));
		// With SCOPE_BASE, this getAttribute form returns the entry DN as its only element, even
		// for telephoneNumber, which was removed above.
		assertEquals(List.of(dn), con.getAttribute(dn, "(objectClass=*)", "telephoneNumber", LDAPConnection.SCOPE_BASE));
	}

	@Test
	void connectsOverTheClearPortAndChecksAnLdapUrl() throws Exception {
		LDAPConnectionObject clear = new LDAPConnectionObject(IdentityVaultFixture.HOST, IdentityVaultFixture.ADMIN_DN,
				IdentityVaultFixture.ADMIN_PASSWORD, idv.ldapPort, idv.ldapsPort, false);
		clear.connectToLDAP();
		assertTrue(clear.checkDnExists("ou=sa,o=system"));
		String url = "ldap://" + IdentityVaultFixture.HOST + ":" + idv.ldapPort + "/";
		// checkEntryDN takes a whole LDAP URL: host and port, base DN, an empty attribute list,
		// base scope and a filter; an unknown base gives false.
		assertTrue(clear.checkEntryDN(url + "ou=sa,o=system??base?(objectClass=*)"));
		assertFalse(clear.checkEntryDN(url + "ou=none,o=system??base?(objectClass=*)"));
		clear.disconnect();

		LDAPConnectionObject forest = new LDAPConnectionObject(IdentityVaultFixture.HOST, IdentityVaultFixture.ADMIN_DN,
				IdentityVaultFixture.ADMIN_PASSWORD, idv.ldapPort, idv.ldapsPort, false);
		forest.connectToADForest();
		assertTrue(forest.isConnected());
		forest.disconnect();

		// The keystore constructor makes the forest connection go over the secure port.
		LDAPConnectionObject secureForest = new LDAPConnectionObject(IdentityVaultFixture.HOST, idv.ldapsPort, IdentityVaultFixture.ADMIN_DN,
				IdentityVaultFixture.ADMIN_PASSWORD, idv.truststore.toString(), IdentityVaultFixture.STORE_PASSWORD);
		secureForest.connectToADForest();
		assertTrue(secureForest.isConnected());
		secureForest.disconnect();
	}

	@Test
	void secureConnectionsWithoutAUsableKeystoreFailWithTheCause() {
		// the given port is reached, and its certificate is refused
		String noKeystore = ChildJvm.run(Connect.class.getName(), idv.port()).output();
		assertTrue(noKeystore.startsWith("LDAPException") && !noKeystore.contains("ConnectException"), noKeystore);
		// The child prints the exception's simple name and then its cause, so a wrong keystore
		// password shows as a plain Exception that wraps an IOException.
		String wrongPassword = ChildJvm.run(Connect.class.getName(), idv.port(), idv.truststore.toString(), "wrong").output();
		assertTrue(wrongPassword.startsWith("Exception java.io.IOException"), wrongPassword);
	}

	/** Each in a JVM of its own: after a refused certificate, JLDAP's next bind in the same JVM may return unbound. */
	public static class Connect {
		public static void main(String[] args) {
			// One argument means port only and no keystore; otherwise args[1] and args[2] are the
			// keystore path and its password.
			LDAPConnectionObject con = args.length == 1
					? new LDAPConnectionObject(IdentityVaultFixture.HOST, Integer.parseInt(args[0]), IdentityVaultFixture.ADMIN_DN, IdentityVaultFixture.ADMIN_PASSWORD)
					: new LDAPConnectionObject(IdentityVaultFixture.HOST, Integer.parseInt(args[0]), IdentityVaultFixture.ADMIN_DN,
							IdentityVaultFixture.ADMIN_PASSWORD, args[1], args[2]);
			try {
				con.connectToLDAP();
				System.out.println("connected");
			} catch (Exception e) {
				System.out.println(e.getClass().getSimpleName() + " " + e.getCause());
			}
			// Exits with 0 on both paths, so the parent judges only the printed text, not the exit
			// code.
			System.exit(0);
		}
	}

	@Test
	void updateObjectsReplacesAnExistingEntryAndGoesOnAfterAFailedOne() {
		assertTrue(con.addObject("cn=replaced,o=system", Map.of("objectClass", List.of("person"), "cn", List.of("replaced"), "sn", List.of("Old"))));
		// Three entries: the second is placed under ou=none, which does not exist, so it fails,
		// while the first and third must still be written.
		String ldif = "dn: cn=replaced,o=system\nobjectClass: person\ncn: replaced\nsn: New\n\n"
				+ "dn: cn=orphan,ou=none,o=system\nobjectClass: person\ncn: orphan\nsn: Orphan\n\n"
				+ "dn: cn=after,o=system\nobjectClass: person\ncn: after\nsn: After\n";
		// False reports that at least one entry failed, yet the other entries are still applied,
		// as the next two checks show.
		assertFalse(con.updateObjects(ldif));
		assertEquals(List.of("New"), con.getAttribute("cn=replaced,o=system", "(objectClass=*)", "sn"));
		assertEquals(List.of("After"), con.getAttribute("cn=after,o=system", "(objectClass=*)", "sn"));
	}
}
