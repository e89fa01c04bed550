/*
 * Starts the installer's directory programs in child JVMs and checks their exit codes, their
 * printed output or the files they write. All tests share one directory from
 * IdentityVaultFixture.shared(), which is set up once before the class. Changes are checked by
 * running LDAPQuery through query(), so most tests also depend on that program. Keystores are
 * PKCS12 files made and read with the java.security KeyStore API, using the password changeit.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.ChildJvm.Result;
import com.raltarex.stubs.IdentityVaultFixture;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The directory programs, each started as the README starts it, against the Identity Vault
 * stand-in.
 */
class DirectoryProgramsTest {
	/**
	 * Package prefix for the program class names passed to ChildJvm.
	 */
	private static final String P = "com.raltarex.installer.utils.";
	private static IdentityVaultFixture idv;

	@TempDir
	Path tmp;

	@BeforeAll
	static void startDirectory() throws Exception {
		idv = IdentityVaultFixture.shared();
	}

	/** host, port, admin DN, password, keystore, keystore password */
	private static String[] withKeystore(String... rest) {
		// Joins the six connection arguments and rest: for rest of length 2, all has 8 elements,
		// the first six from head and the last two from rest.
		String[] head = { IdentityVaultFixture.HOST, idv.port(), IdentityVaultFixture.ADMIN_DN, IdentityVaultFixture.ADMIN_PASSWORD,
				idv.truststore.toString(), IdentityVaultFixture.STORE_PASSWORD };
		String[] all = new String[head.length + rest.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(rest, 0, all, head.length, rest.length);
		return all;
	}

	private String log() {
		// Every run in one test writes to the same run.log in that test's temporary directory.
		return tmp.resolve("run.log").toString();
	}

	private Result query(String base, String filter, String attribute) {
		// The fixed 2 goes between the attribute and the log path in LDAPQuery's arguments.
		return ChildJvm.run(P + "LDAPQuery", withKeystore(base, filter, attribute, "2", log()));
	}

	private Path write(String name, String text) throws Exception {
		Path file = tmp.resolve(name);
		// Creates the parent folders first, so nested names such as
		// templates/emailTemplates/en/Welcome.xml can be written.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	@Test
	void verifyLDAPConnectionBindsAndRefusesAWrongPassword() {
		String host = IdentityVaultFixture.HOST;
		// Takes host, port, DN, password and log path, with no keystore; exit 0 means the bind
		// worked and 1 means it was refused.
		assertEquals(0, ChildJvm.run(P + "VerifyLDAPConnection", host, idv.port(), IdentityVaultFixture.ADMIN_DN, "secret", log()).exitCode());
		assertEquals(1, ChildJvm.run(P + "VerifyLDAPConnection", host, idv.port(), IdentityVaultFixture.ADMIN_DN, "wrong", log()).exitCode());
	}

	@Test
	void verifyDNTellsAnExistingEntryFromAMissingOne() {
		String host = IdentityVaultFixture.HOST;
		// Exit 0 for an existing DN and 1 for a missing one.
		assertEquals(0, ChildJvm.run(P + "VerifyDN", host, idv.port(), IdentityVaultFixture.ADMIN_DN, "secret", "ou=sa,o=system", log()).exitCode());
		assertEquals(1, ChildJvm.run(P + "VerifyDN", host, idv.port(), IdentityVaultFixture.ADMIN_DN, "secret", "ou=none,o=system", log()).exitCode());
	}

	@Test
	void ldapQueryPrintsTheValuesOrNull() {
		Result found = query("o=system", "(|(cn=admin)(cn=IDV-SERVER))", "cn");
		assertEquals(0, found.exitCode());
		// The two matches may come back in either order, so the lines are sorted before comparing.
		assertEquals(List.of("cn: IDV-SERVER", "cn: admin"), found.output().lines().sorted().toList());

		Result none = query("o=system", "(cn=nobody)", "cn");
		assertEquals(1, none.exitCode());
		// No match gives exit code 1 and the literal text null.
		assertEquals("null", none.output().trim());
	}

	@Test
	void aKeystoreWithoutTheIssuingCAIsRefused() throws Exception {
		// The empty keystore holds no CA, so the server certificate cannot be verified and the
		// program exits with 1.
		Path keystore = emptyKeystore("empty.p12");
		Result result = ChildJvm.run(P + "LDAPQuery", IdentityVaultFixture.HOST, idv.port(), IdentityVaultFixture.ADMIN_DN, "secret",
				keystore.toString(), "changeit", "o=system", "(cn=admin)", "cn", "2", log());
		assertEquals(1, result.exitCode());
	}

	@Test
	void ldapModifyAddsTheEntries() throws Exception {
		Path ldif = write("modify.ldif", "dn: ou=modify,o=system\nobjectClass: organizationalUnit\nou: modify\n\n"
				+ "dn: cn=jdoe,ou=modify,o=system\nobjectClass: person\ncn: jdoe\nsn: Doe\n");
		// Arguments are the connection arguments, then the LDIF path and the log path; the ou
		// entry comes first because the person entry is placed under it.
		assertEquals(0, ChildJvm.run(P + "LDAPModify", withKeystore(ldif.toString(), log())).exitCode());
		assertEquals("sn: Doe", query("ou=modify,o=system", "(cn=jdoe)", "sn").output().trim());
	}

	@Test
	void ldiffImportAppliesAddModifyAndDeleteInOrder() throws Exception {
		// Records run in file order: the later adds need ou=import, the modify replaces sn on
		// kept, and the delete removes gone.
		Path ldif = write("changes.ldif", "version: 1\n\n"
				+ "dn: ou=import,o=system\nchangetype: add\nobjectClass: organizationalUnit\nou: import\n\n"
				+ "dn: cn=kept,ou=import,o=system\nchangetype: add\nobjectClass: person\ncn: kept\nsn: Old\n\n"
				+ "dn: cn=gone,ou=import,o=system\nchangetype: add\nobjectClass: person\ncn: gone\nsn: Gone\n\n"
				+ "dn: cn=kept,ou=import,o=system\nchangetype: modify\nreplace: sn\nsn: New\n-\n\n"
				+ "dn: cn=gone,ou=import,o=system\nchangetype: delete\n");
		assertEquals(0, ChildJvm.run(P + "LdiffImport", withKeystore(ldif.toString(), log())).exitCode());
		// Only kept is left under ou=import, so cn=* yields one sn line, New.
		assertEquals("sn: New", query("ou=import,o=system", "(cn=*)", "sn").output().trim());

		Path rejected = write("rejected.ldif", "version: 1\n\n"
				+ "dn: cn=kept,ou=import,o=system\nchangetype: add\nobjectClass: person\ncn: kept\nsn: Again\n\n"
				+ "dn: cn=kept,ou=import,o=system\nchangetype: modify\nreplace: sn\nsn: Newer\n-\n");
		// The add of kept fails because the entry exists, which gives exit code 1, but the modify
		// after it still runs, so sn becomes Newer.
		assertEquals(1, ChildJvm.run(P + "LdiffImport", withKeystore(rejected.toString(), log())).exitCode());
		assertEquals("sn: Newer", query("ou=import,o=system", "(cn=*)", "sn").output().trim());
	}

	@Test
	void addDefaultObjectsToIDVaultAddsCollectionTemplatesAndPolicies() throws Exception {
		Path templates = tmp.resolve("templates");
		// Two LDIF files sit at the top of the templates folder, and there is one XML file per
		// email template under emailTemplates/en.
		write("templates/default-notification-collection.ldif",
				"dn: cn=Default Notification Collection,cn=Security\nobjectClass: nspmNotificationCollection\ncn: Default Notification Collection\n");
		write("templates/default-password-policies.ldif",
				"dn: cn=Sample Password Policy,cn=Security\nobjectClass: nspmPasswordPolicy\ncn: Sample Password Policy\n");
		write("templates/emailTemplates/en/Welcome.xml", "<html><head><title>Welcome aboard</title></head><body>Hi</body></html>\n");
		write("templates/emailTemplates/en/Expire.xml", "<html><head><title>Password expires</title></head><body>Soon</body></html>\n");

		// Takes the six connection arguments and the templates folder, with no log path.
		assertEquals(0, ChildJvm.run(P + "AddDefaultObjectsToIDVault", withKeystore(templates.toString())).exitCode());

		String collection = "cn=Default Notification Collection,cn=Security";
		// Each email template becomes an entry named after its file, Welcome or Expire, under the
		// notification collection, with the HTML title as its subject.
		assertEquals("notfMergeTemplateSubject: Welcome aboard", query(collection, "(cn=Welcome)", "notfMergeTemplateSubject").output().trim());
		assertEquals("notfMergeTemplateSubject: Password expires", query(collection, "(cn=Expire)", "notfMergeTemplateSubject").output().trim());
		// a value that is not LDIF-safe is printed in Base64
		String body = query(collection, "(cn=Welcome)", "notfMergeTemplateData").output().trim().substring("notfMergeTemplateData: ".length());
		assertTrue(new String(Base64.getDecoder().decode(body)).contains("<body>Hi</body>"));
		assertEquals("cn: Sample Password Policy", query("cn=Security", "(objectClass=nspmPasswordPolicy)", "cn").output().trim());

		// Without the collection LDIF the program exits with 1.
		Files.delete(templates.resolve("default-notification-collection.ldif"));
		assertEquals(1, ChildJvm.run(P + "AddDefaultObjectsToIDVault", withKeystore(templates.toString())).exitCode());
	}

	@Test
	void getNcpPortPrintsThePortOfTheServersNetworkAddress() {
		// The truststore comes from the javax.net.ssl system properties, not from the arguments;
		// the sixth argument must not change the printed port.
		Result result = ChildJvm.runWith(List.of("-Djavax.net.ssl.trustStore=" + idv.truststore, "-Djavax.net.ssl.trustStorePassword=changeit"),
				P + "GetNcpPort", IdentityVaultFixture.HOST, idv.port(), IdentityVaultFixture.ADMIN_DN, "secret", log(), "unused");
		assertEquals(0, result.exitCode());
		assertEquals(IdentityVaultFixture.NCP_PORT, result.output().trim());

		Result fiveArguments = ChildJvm.runWith(List.of("-Djavax.net.ssl.trustStore=" + idv.truststore, "-Djavax.net.ssl.trustStorePassword=changeit"),
				P + "GetNcpPort", IdentityVaultFixture.HOST, idv.port(), IdentityVaultFixture.ADMIN_DN, "secret", log());
		// Five arguments print the same port as six.
		assertEquals(IdentityVaultFixture.NCP_PORT, fiveArguments.output().trim());
	}

	@Test
	void importIDVCertsWritesTheServerChainIntoANewKeystore() throws Exception {
		Path keystore = tmp.resolve("idv.p12");
		// The --add-exports flag gives the program access to the JDK-internal sun.security.x509
		// package, which the module system blocks otherwise.
		ChildJvm.runWith(List.of("--add-exports", "java.base/sun.security.x509=ALL-UNNAMED"), P + "ImportIDVCerts",
				IdentityVaultFixture.HOST, idv.port(), keystore.toString(), "changeit", log());
		KeyStore ks = load(keystore, "changeit");
		// The server certificate is stored under the alias cn=localhost and the CA under
		// cn=identity vault test ca.
		assertEquals("CN=localhost", ((java.security.cert.X509Certificate) ks.getCertificate("cn=localhost")).getSubjectX500Principal().getName());
		assertNotNull(ks.getCertificate("cn=identity vault test ca"));
	}

	@Test
	void importCertificateImportsTheChainFromTheServerAndFromAKeystoreFile() throws Exception {
		Path fromServer = emptyKeystore("server-dest.p12");
		// With -src host:port the chain is read from the server; -a idv names the first
		// certificate, and the two-certificate chain lands at idv and idv-1.
		ChildJvm.run(P + "ImportCertificate", "-src", IdentityVaultFixture.HOST + ":" + idv.port(), "-ks", fromServer.toString(), "-pwd", "changeit", "-a", "idv");
		Certificate[] chain = load(idv.dir.resolve("server.p12"), "changeit").getCertificateChain("server");
		assertEquals(chain[0], load(fromServer, "changeit").getCertificate("idv"));
		assertEquals(chain[1], load(fromServer, "changeit").getCertificate("idv-1"));

		KeyStore source = load(idv.dir.resolve("server.p12"), "changeit");
		KeyStore noPassword = KeyStore.getInstance("PKCS12");
		noPassword.load(null, null);
		// The key and chain are stored with an empty password, so the source file opens without
		// one.
		noPassword.setKeyEntry("idv", source.getKey("server", "changeit".toCharArray()), new char[0], chain);
		Path sourceFile = tmp.resolve("no-password.p12");
		try (OutputStream out = new FileOutputStream(sourceFile.toFile())) {
			noPassword.store(out, new char[0]);
		}
		Path fromFile = emptyKeystore("file-dest.p12");
		// Here -src names a keystore file instead of host:port, and the same two aliases must
		// result.
		ChildJvm.run(P + "ImportCertificate", "-src", sourceFile.toString(), "-ks", fromFile.toString(), "-pwd", "changeit", "-a", "idv");
		assertEquals(chain[0], load(fromFile, "changeit").getCertificate("idv"));
		assertEquals(chain[1], load(fromFile, "changeit").getCertificate("idv-1"));
	}

	@Test
	void addIDVCertsToSSPRCfgWritesTheChainIntoBothSettings() throws Exception {
		Path sspr = write("SSPRConfiguration.xml", "<PwmConfiguration><settings>"
				+ "<setting key=\"ldap.serverCerts\" syntax=\"X509CERT\"><value>OLD</value></setting></settings></PwmConfiguration>");
		// Arguments are host, port, configuration path, the user written as modifyUser, and the
		// log path.
		ChildJvm.run(P + "AddIDVCertsToSSPRCfg", IdentityVaultFixture.HOST, idv.port(), sspr.toString(), "cn=admin,ou=sa,o=system", log());

		Certificate[] chain = load(idv.dir.resolve("server.p12"), "changeit").getCertificateChain("server");
		// The expected values are the DER encodings in Base64, server first and CA second, which
		// is the order of the value elements.
		String ca = Base64.getEncoder().encodeToString(chain[1].getEncoded());
		String server = Base64.getEncoder().encodeToString(chain[0].getEncoded());
		for (String key : new String[] { "ldap.serverCerts", "oauth.idserver.serverCerts" }) {
			XmlUtility xml = new XmlUtility(sspr.toString());
			org.w3c.dom.Element setting = xml.findElement("setting", "key", key);
			assertEquals("X509CERT", setting.getAttribute("syntax"));
			assertEquals("cn=admin,ou=sa,o=system", setting.getAttribute("modifyUser"));
			assertEquals(server, setting.getElementsByTagName("value").item(0).getTextContent());
			assertEquals(ca, setting.getElementsByTagName("value").item(1).getTextContent());
			// Exactly two value elements, so the OLD value was not kept next to the new ones.
			assertEquals(2, setting.getElementsByTagName("value").getLength());
		}
		assertFalse(Files.readString(sspr).contains(">OLD<"));
	}

	private Path emptyKeystore(String name) throws Exception {
		// Loading from null gives an empty store, which is saved with the password changeit.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		Path file = tmp.resolve(name);
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			ks.store(out, "changeit".toCharArray());
		}
		return file;
	}

	/**
	 * Reads a PKCS12 file; a wrong password makes load throw.
	 */
	private static KeyStore load(Path file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file.toFile())) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}
}
