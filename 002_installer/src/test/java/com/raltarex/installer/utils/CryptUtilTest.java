package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.raltarex.stubs.ChildJvm;

import org.junit.jupiter.api.Test;

/** 002's own CryptUtil comes first on its classpath and uses the default key. */
class CryptUtilTest {
	@Test
	void encryptsAndDecryptsWithTheDefaultKey() {
		String encrypted = ChildJvm.run("com.raltarex.installer.utils.CryptUtil", "encrypt", "s3cret").output().trim();
		assertNotEquals("s3cret", encrypted);
		assertEquals("s3cret", ChildJvm.run("com.raltarex.installer.utils.CryptUtil", "decrypt", encrypted).output().trim());
	}
}
