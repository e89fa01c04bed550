/*
 * Adds the default password policies to the directory by reading one fixed LDIF file from the
 * template folder and passing its whole text to the connection, returning false on a missing file,
 * a read error or a failed update.
 */
package com.raltarex.installer.idvault;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.ldap.LDIFUtility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DefaultPasswordPolicies {
	public static boolean createDefaultObjects(LDAPConnectionObject connection, String templateDirPath) {
		String containerLdifFilePath = templateDirPath + File.separator + "default-password-policies.ldif";
		// The existence check gives a clear message before reading; a file that vanishes in
		// between still ends in the IOException branch.
		if (!Files.exists(Paths.get(containerLdifFilePath))) {
			System.out.println("Error: The LDIF file " + containerLdifFilePath + " does not exists.");
			return false;
		}

		String containerLdifData;
		try {
			containerLdifData = LDIFUtility.readLdifFile(containerLdifFilePath, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("Error: Could not read the LDIF file " + containerLdifFilePath);
			e.printStackTrace();
			return false;
		}
		System.out.println("Adding Default Password Policies to Identity Vault");
		// The connection's result is passed through unchanged.
		if (!connection.updateObjects(containerLdifData, true)) {
			return false;
		}

		return true;
	}
}
