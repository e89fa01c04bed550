package com.raltarex.installer.utils;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.logging.Log;

import java.util.List;

/**
 * Utility for doing an LDAP search operation against the Identity 
 * Vault for retrieving an attribute value for a particular object.
 */
public class LDAPQuery {
	private static final int SUCCESS = 0;

	private static final int ERROR = 1;

	// Variables for holding the command line arguments
	static String ldapHost = null;
	static int ldapPort = 636;
	static String userDN = null;
	static String userPWD = null;
	static String keystorePath = null;
	static String keystorePWD = null;
	// 2 = subtree search
	static int searchscope = 2;
	static String searchBase = null;
	static String searchFilter = null;
	static String searchAttribute = null;
	static String logFilePath = null;


	public static void main(String[] args) {

		if(handleCommandLineArgs(args) == ERROR)
			System.exit(ERROR);

		Log.init(logFilePath, false);
		LDAPConnectionObject con = new LDAPConnectionObject(ldapHost, ldapPort,
				userDN, userPWD, keystorePath, keystorePWD);
		Log.info("Connecting to " + ldapHost + " on port " + ldapPort + "...");

		try
		{
			con.connectToLDAP();
		}
		catch (Exception e) 
		{
			Log.error("Could not connect to the server", e);
			System.exit(ERROR);
		}
		Log.info("Successfully connected to the server");
		

		List<String> attrList = con.getAttribute(searchBase, searchFilter, searchAttribute, searchscope);

		if(attrList.size() == 0)
		{
			Log.error("Could not retrieve the attribute \"" + searchAttribute + "\" for (SearchBase=\"" + searchBase + "\" SearchFilter=\"" + searchFilter + "\")");
			System.out.println("null");
			Log.error("FAILURE");
			System.exit(ERROR);
		}
		else
			Log.info("Successfully retrieved the attribute \"" + searchAttribute + "\" for (SearchBase=\"" + searchBase + "\" SearchFilter=\"" + searchFilter + "\")");		

		for (String attr : attrList) 
		{
			System.out.println(searchAttribute + ": " + attr);
		}
		con.disconnect();
		Log.info("SUCCESS");
		System.exit(SUCCESS);
	}

	/**
	 * Function goes through the supplied command-line arguments and 
	 * stores them in the global variables declared at top of the 
	 * class so that the connection with LDAP can be established.
	 */
	private static int handleCommandLineArgs(String[] args) {
		if (args.length != 11) {
			System.out
					.println("Usage: com.raltarex.idm.install.LDAPModify <LDAP Server Hostname> <Port> <LDAP User DN> <User Password> <Keystore Path> <Keystore Password> <Search Base> <Search Filter> <Search Attribute> <Search Scope [0=BASE, 1=ONE, 2=SUB]> <Log File Path>");
			return ERROR;
		}
		ldapHost 		= args[0];
		ldapPort 		= Integer.parseInt(args[1]);
		userDN 			= args[2];
		userPWD 		= args[3];
		keystorePath 	= args[4];
		keystorePWD 	= args[5];
		searchBase 		= args[6];
		searchFilter 	= args[7];
		searchAttribute	= args[8];
		searchscope 	= Integer.parseInt(args[9]);
		logFilePath 	= args[10];

		return SUCCESS;
	}

}
