package com.raltarex.installer.utils;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.ldap.LDIFUtility;
import com.raltarex.installer.logging.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Utility for doing an LDAP modify operation against the Identity Vault. It
 * updates all attributes marked for deletion and addtion in the supplied ldif
 * record.
 */
public class LDAPModify {
	private static final int SUCCESS = 0;

	private static final int ERROR = 1;

	// Variables for holding the command line arguments
	static String ldapHost = null;
	static int ldapPort = 636;
	static String userDN = null;
	static String userPWD = null;
	static String keystorePath = null;
	static String keystorePWD = null;
	static String ldifFilePath = null;
	static String ldifData = null;
	static String logFilePath = null;

	public static void main(String[] args) {
		if (handleCommandLineArgs(args) == ERROR) {
			System.exit(ERROR);
		}

		Log.init(logFilePath, true);
		try {
			ldifData = LDIFUtility.readLdifFile(ldifFilePath,
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.error("Could not read the supplied LDIF file " + ldifFilePath,
					e);
			System.exit(ERROR);
		}

		LDAPConnectionObject con = new LDAPConnectionObject(ldapHost, ldapPort,
				userDN, userPWD, keystorePath, keystorePWD);
		Log.info("Connecting to " + ldapHost + " on port " + ldapPort + "...");
		try {
			con.connectToLDAP();
		} catch (Exception e) {
			Log.error("Could not connect to the server", e);
			System.exit(ERROR);
		}
		Log.info("Successfully connected to the server");

		if (!con.updateObjects(ldifData, true)) {
			con.disconnect();
			Log.error("FAILURE");
			System.exit(ERROR);
		}

		con.disconnect();
		Log.info("SUCCESS");
		System.exit(SUCCESS);

	}

	/**
	 * Function goes through the supplied command-line arguments and stores them
	 * in the global variables declared at top of the class so that the
	 * connection with LDAP can be established.
	 */
	private static int handleCommandLineArgs(String[] args) {
		if (args.length != 8) {
			System.out
					.println("Usage: com.raltarex.idm.install.LDAPModify <LDAP Server Hostname> <Port> <LDAP User DN> <User Password> <Keystore Path> <Keystore Password> <LDIF File Path> <Log File Path>");
			return ERROR;
		}
		ldapHost = args[0];
		ldapPort = Integer.parseInt(args[1]);
		userDN = args[2];
		userPWD = args[3];
		keystorePath = args[4];
		keystorePWD = args[5];
		ldifFilePath = args[6];
		logFilePath = args[7];

		return SUCCESS;
	}

}
