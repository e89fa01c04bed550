/*
 * Tests from the command line whether an LDAP server accepts a connection with the given DN and
 * password, and reports the result as the exit code. main fills the static settings from the
 * arguments, starts the log, connects and disconnects again, then exits with 0. Bad arguments or a
 * failed connection exit with 1.
 */
package com.raltarex.installer.utils;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.logging.Log;

/**
 * ###################################################################### This class tests the LDAP connection.
 * ######################################################################
 *
 */
public class VerifyLDAPConnection {

    // Results of handleCommandLineArgs and exit codes
    private static final int SUCCESS = 0;
    private static final int ERROR = 1;

    static String ldapHost = null;

    static int ldapPort = 636;

    static String userDN = null;

    static String userPWD = null;

    static String logFilePath = null;

    public static void main(String[] args) {

        if (handleCommandLineArgs(args) == ERROR) {
            System.exit(ERROR);
        }

        Log.init(logFilePath, true);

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
        // Reaching this point means the connection succeeded; nothing is read from the directory
        // before disconnecting.
        con.disconnect();
        System.exit(SUCCESS);
    }

    /* ============================================================ */
    /* ================ function handleCommandLineArgs =========== */
    /* ============================================================ */
    private static int handleCommandLineArgs(String[] args) {
        // Five or more arguments are accepted and extras are ignored; a non-numeric port makes
        // parseInt throw instead of returning ERROR.
        if (args.length < 5) {
            System.out.println(
                    "Usage: com.raltarex.idm.install.VerifyLDAPConnection <LDAP Server Hostname> <Port> <LDAP User DN> <User Password> <Log File Path>");
            return ERROR;
        }

        ldapHost = args[0];
        ldapPort = Integer.parseInt(args[1]);
        userDN = args[2];
        userPWD = args[3];
        logFilePath = args[4];

        return SUCCESS;
    }

}
