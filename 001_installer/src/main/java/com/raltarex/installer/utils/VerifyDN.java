/*
 * Checks from the command line that a given DN exists in an LDAP directory and reports the answer
 * through the exit code. main fills the static settings from the arguments, starts the log,
 * connects, asks the connection object whether the DN exists and disconnects. Exit code 0 means
 * the DN was found. Exit code 1 means bad arguments, a failed connection, a DN that was not found
 * or an error during the check.
 */
package com.raltarex.installer.utils;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.logging.Log;

/**
 * ###################################################################### This class is used to check if a DN exists.
 * ######################################################################
 *
 */
public class VerifyDN {
    // Results of handleCommandLineArgs and exit codes
    private static final int SUCCESS = 0;
    private static final int ERROR = 1;

    static String ldapHost = null;

    static int ldapPort = 636;

    static String userDN = null;

    static String userPWD = null;

    /**
     * The DN whose existence is checked, taken from args[4].
     */
    static String searchBase = null;

    static String logFilePath = null;

    public static void main(String[] args) {
        boolean ret = true;

        if (handleCommandLineArgs(args) == ERROR) {
            System.exit(ERROR);
        }

        Log.init(logFilePath, true);

        // Uses the same five-argument constructor with true as VerifyLDAPConnection, not the
        // keystore form used by LdiffImport.
        LDAPConnectionObject con = new LDAPConnectionObject(ldapHost, ldapPort, userDN, userPWD, true);

        Log.info("Connecting to " + ldapHost + " on port " + ldapPort + "...");
        try {
            con.connectToLDAP();
        } catch (Exception e) {
            Log.error("Could not connect to the server", e);
            Log.error(e.getLocalizedMessage());
            System.exit(ERROR);
        }
        Log.info("Successfully connected to the server");

        try {
            ret = con.checkDnExists(searchBase);
            // Disconnecting happens before the exit on both found and not found; an exception from
            // checkDnExists skips it.
            con.disconnect();

            if (ret) {
                Log.info("DN " + searchBase + " found");
                System.exit(SUCCESS);
            } else {
                Log.info("DN " + searchBase + " not found");
                System.exit(ERROR);
            }
        } catch (Exception e) {
            Log.error("Could not find container object", e);
            Log.error(e.getLocalizedMessage());
            System.exit(ERROR);
        }
    }

    /* ============================================================ */
    /* ================ function handleCommandLineArgs =========== */
    /* ============================================================ */
    private static int handleCommandLineArgs(String[] args) {
        // At least six arguments are needed and any extras are ignored; a non-numeric port makes
        // parseInt throw NumberFormatException instead of returning ERROR.
        if (args.length < 6) {
            System.out.println(
                    "Usage: com.raltarex.idm.install.VerifyLDAPConnection <LDAP Server Hostname> <Port> <LDAP User DN> <User Password> <Deploy Context><Log File Path>");
            return ERROR;
        }

        ldapHost = args[0];
        ldapPort = Integer.parseInt(args[1]);
        userDN = args[2];
        userPWD = args[3];
        searchBase = args[4];
        logFilePath = args[5];

        return SUCCESS;
    }

}
