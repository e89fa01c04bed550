/*
 * Static helper that reads a whole LDIF file into one string in a caller-chosen charset.
 */
package com.raltarex.installer.ldap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LDIFUtility {

	/**
	 * Private Constructor
	 */

	private LDIFUtility() {
		// Throwing here also blocks creating an instance through reflection.
		throw new AssertionError("Default construction has been suppressed for non-instantiability.");
	}

	// Read LDAP Import/Export (LDIF) File as String
	public static String readLdifFile(String ldifFilePath, Charset encoding) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(ldifFilePath));

		// Bytes that are invalid in the given charset are replaced, not reported as an error.
		return new String(encoded, encoding);
	}
}
