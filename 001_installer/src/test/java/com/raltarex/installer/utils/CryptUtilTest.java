/*
 * Runs CryptUtil's main in child JVMs. It encrypts with a PKCS12 keystore that holds a secret key
 * and decrypts the result back to the same text. With no keystore, or with a wrong store password,
 * it must exit with 1 and print nothing.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.ChildJvm.Result;
import com.raltarex.stubs.TestFiles;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptUtilTest {
	private static final String MAIN = "com.raltarex.installer.utils.CryptUtil";

	@TempDir
	Path tmp;

	@Test
	void encryptsAndDecryptsWithTheKeystoreKeyAndNeedsAKeystore() throws Exception {
		Path file = TestFiles.keystoreWithSecretKey(tmp.resolve("keys.p12"));

		// The output is trimmed to the ciphertext line, which must differ from both the plain text
		// and the empty string.
		String encrypted = ChildJvm.run(MAIN, "encrypt", "s3cret", "-keystore", file.toString(), "-storepass", "changeit").output().trim();
		assertNotEquals("s3cret", encrypted);
		assertNotEquals("", encrypted);
		assertEquals("s3cret", ChildJvm.run(MAIN, "decrypt", encrypted, "-keystore", file.toString(), "-storepass", "changeit").output().trim());

		Result noKeystore = ChildJvm.run(MAIN, "encrypt", "s3cret");
		assertEquals(1, noKeystore.exitCode());
		assertEquals("", noKeystore.output());

		Result wrongPassword = ChildJvm.run(MAIN, "encrypt", "s3cret", "-keystore", file.toString(), "-storepass", "wrong");
		assertEquals(1, wrongPassword.exitCode());
		assertEquals("", wrongPassword.output());
	}
}
