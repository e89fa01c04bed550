/*
 * Command-line tool that reads seven arguments into static fields, opens one LDAP connection and
 * uses it to create the default notification collection and then the default password policies
 * from a templates directory. The order is fixed: if the notification step fails, the connection
 * is closed and the process exits with status 1 before the policies are tried. A successful run
 * closes the connection and exits with 0.
 */
package com.raltarex.installer.utils;

import com.raltarex.installer.idvault.DefaultNotificationCollection;
import com.raltarex.installer.idvault.DefaultPasswordPolicies;
import com.raltarex.installer.ldap.LDAPConnectionObject;

/*
 * This utility class adds the default Password Policy
 * and default Notification Collection objects to the IDVault.
 */

public class AddDefaultObjectsToIDVault {
	// Statics
	private static final int SUCCESS = 0;
	private static final int ERROR = 1;

	// Method variables
	static String ldapHost = null;
	/**
	 * The default of 636 is always overwritten by args[1], because handleCommandLineArgs fills
	 * every field or reports an error.
	 */
	static int ldapPort = 636;
	static String userDN = null;
	static String userPWD = null;
	static String keystorePath = null;
	static String keystorePWD = null;
	static String templatesFilesDirectory = null;

	public static void main(String[] args) {

		if (handleCommandLineArgs(args) == ERROR) {
			System.exit(ERROR);
		}

		// Create LDAPConnectionObject and connect to LDAP
		LDAPConnectionObject connection = new LDAPConnectionObject(
				ldapHost,
				ldapPort,
				userDN,
				userPWD,
				keystorePath,
				keystorePWD);

		System.out.println("Connecting to " + ldapHost + " on port " +
				ldapPort + "...");
		try {
			// If connecting fails, the process exits without calling disconnect.
			connection.connectToLDAP();
		} catch (Exception e1) {
			System.out.println("Error: Could not connect to the server");
			e1.printStackTrace();
			System.exit(ERROR);
		}
		System.out.println("Successfully connected to the server");
		/*
		 *  Notification Collection
		 */

		if (!DefaultNotificationCollection.createDefaultObjects(connection, templatesFilesDirectory)) {
			System.out.println("Error: Failed to add Default Notification Collection");
			connection.disconnect();
			System.exit(ERROR);
		}

		/*
		 * Password Policy
		 */

		if(!DefaultPasswordPolicies.createDefaultObjects(connection, templatesFilesDirectory)) {
			System.out.println("Error: Failed to add Default Password Policies");
			connection.disconnect();
			System.exit(ERROR);
		}

		// Disconnect the LDAP connection
		connection.disconnect();

		System.exit(SUCCESS);
	}

	private static int handleCommandLineArgs(String[] args) {
		int ret = SUCCESS;
		// Exactly seven arguments are accepted; six or eight both print the usage text and give
		// ERROR.
		if (args.length != 7) {

			System.out.println("Usage: com.raltarex.installer.utils.AddDefaultObjectsToIDVault " +
					"<LDAP Server Hostname> " +
					"<Port> " +
					"<LDAP User DN> " +
					"<User Password> " +
					"<Keystore Path> " +
					"<Keystore Password> " +
					"<Templates Files Directory>");
			ret = ERROR;
		}
		else {
			ldapHost = args[0];
			// A non-numeric port makes parseInt throw NumberFormatException, which nothing here
			// catches, so main ends with that exception instead of the usage text.
			ldapPort = Integer.parseInt(args[1]);
			userDN = args[2];
			userPWD = args[3];
			keystorePath = args[4];
			keystorePWD = args[5];
			templatesFilesDirectory = args[6];
		}
		return ret;
	}
}
