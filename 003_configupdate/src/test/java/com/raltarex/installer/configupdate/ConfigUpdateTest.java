/*
 * Runs RunConfigUpdate and RunUpgradeConfigUpdate in child JVMs against a throwaway
 * ism-configuration.properties and reads the result back with TestFiles.properties. Each store
 * starts with an unrelated key to show that existing entries are kept. The tests cover a fresh
 * configuration with its fixed defaults and an enciphered keystore password, exit code 1 when the
 * store's folder is missing, and the upgrade program's need for a keystore before it writes
 * anything.
 */
package com.raltarex.installer.configupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.raltarex.ism.obfuscate.CryptoUtils;
import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.TestFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RunConfigUpdate and RunUpgradeConfigUpdate write into the configuration store, the ism
 * properties file.
 */
class ConfigUpdateTest {
	@TempDir
	Path tmp;

	@Test
	void runConfigUpdateWritesTheUserApplicationSettings() throws Exception {
		Path silent = Files.writeString(tmp.resolve("configupdate.properties"), "com.raltarex.idm.ua.ldap.host=idv.example.com\n");
		Path ism = Files.writeString(tmp.resolve("ism-configuration.properties"), "existing.key=kept\n");

		// Arguments: silent properties file, portal context, keystore password, keystore path and
		// store file.
		ChildJvm.run("com.raltarex.installer.configupdate.RunConfigUpdate", silent.toString(), "IDMProv", "storePass", "/opt/cacerts", ism.toString());

		Properties props = TestFiles.properties(ism);
		assertEquals("kept", props.getProperty("existing.key"));
		assertEquals("IDMProv", props.getProperty("portal.context"));
		assertEquals("idmdash", props.getProperty("com.raltarex.idmdash.clientID"));
		assertEquals("/opt/cacerts", props.getProperty("DirectoryService/realms/jndi/params/KEYSTORE_PATH"));
		// The password is stored enciphered; CryptoUtils.decipher must return the UTF-8 bytes of
		// the plain value.
		String password = props.getProperty("com.raltarex.idm.ua.ldap.keystore-pwd");
		assertNotEquals("storePass", password);
		assertEquals("storePass", new String(CryptoUtils.decipher(password), StandardCharsets.UTF_8));
		// The host is copied unchanged from the silent file.
		assertEquals("idv.example.com", props.getProperty("com.raltarex.idm.ua.ldap.host"));
		assertEquals("token,password", props.getProperty("com.raltarex.rpt.response-types"));
		assertEquals("/idmdash/#/landing", props.getProperty("com.raltarex.uadash.landing.url"));
		assertEquals("/idmdash/#/landing", props.getProperty("com.raltarex.rbpm.landing.url"));
		assertEquals("/idmdash/#/landing", props.getProperty("com.raltarex.rra.landing.url"));
		assertEquals("auto", props.getProperty("com.raltarex.idm.ua.sso-configuration"));
	}

	@Test
	void runConfigUpdateExitsWithOneWhenTheStoreCannotBeWritten() throws Exception {
		Path silent = Files.writeString(tmp.resolve("configupdate.properties"), "com.raltarex.idm.ua.ldap.host=idv.example.com\n");
		// The missing parent folder does not exist, so the store cannot be written and the program
		// must exit with 1.
		String ism = tmp.resolve("missing/ism-configuration.properties").toString();
		assertEquals(1, ChildJvm.run("com.raltarex.installer.configupdate.RunConfigUpdate", silent.toString(), "IDMProv", "storePass", "/opt/cacerts", ism).exitCode());
	}

	@Test
	void runUpgradeConfigUpdateNeedsTheKeystoreThenWritesTheSsoSetting() throws Exception {
		// This keystore is passed to the upgrade program later with -keystore and -storepass
		// changeit.
		Path keys = TestFiles.keystoreWithSecretKey(tmp.resolve("keys.p12"));
		Path ism = Files.writeString(tmp.resolve("ism-configuration.properties"), "existing.key=kept\n");
		String main = "com.raltarex.installer.configupdate.RunUpgradeConfigUpdate";

		// Without -keystore the program exits with 1 and must leave the file exactly as it was
		// written.
		assertEquals(1, ChildJvm.run(main, ism.toString(), "IDMProv").exitCode());
		assertEquals("existing.key=kept\n", Files.readString(ism));

		assertEquals(0, ChildJvm.run(main, ism.toString(), "IDMProv", "-keystore", keys.toString(), "-storepass", "changeit").exitCode());
		assertEquals("kept", TestFiles.properties(ism).getProperty("existing.key"));
		assertEquals("auto", TestFiles.properties(ism).getProperty("com.raltarex.idm.ua.sso-configuration"));
	}

	@Test
	void runUpgradeConfigUpdateTakesAFileNameWithoutAFolder() throws Exception {
		Path keys = TestFiles.keystoreWithSecretKey(tmp.resolve("keys.p12"));
		// A bare name with no parent folder, resolved against the current working directory. The
		// finally block deletes it because it lies outside the temporary folder.
		Path ism = Path.of("relative-ism-configuration.properties");
		try {
			assertEquals(0, ChildJvm.run("com.raltarex.installer.configupdate.RunUpgradeConfigUpdate", ism.toString(), "IDMProv",
					"-keystore", keys.toString(), "-storepass", "changeit").exitCode());
			assertEquals("auto", TestFiles.properties(ism).getProperty("com.raltarex.idm.ua.sso-configuration"));
		} finally {
			Files.deleteIfExists(ism);
		}
	}
}
