/*
 * Applies the change records of an LDIF file to an LDAP directory from the command line. main
 * first lets handleCommandLineArgs fill the static connection fields from exactly eight arguments.
 * It then starts the log, opens the LDIF file and connects using the keystore path and password,
 * in that order, and exits with code 1 at the first of these steps that fails. Each record is then
 * sent on its own and its result code checked. The exit code is 1 if any record was rejected or an
 * exception stopped the run, else 0.
 */
package com.raltarex.installer.utils;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.logging.Log;
import com.novell.ldap.LDAPAddRequest;
import com.novell.ldap.LDAPDeleteRequest;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPMessageQueue;
import com.novell.ldap.LDAPModifyRequest;
import com.novell.ldap.LDAPResponse;
import com.novell.ldap.util.LDIFReader;

import java.io.FileInputStream;

/**
 * ###################################################################### This class sends the entries of an LDIF file
 * to the LDAP directory. Caution: No virus check will be performed on the entities in the LDIF file.
 * ######################################################################
 *
 */
public class LdiffImport {
    // Results of handleCommandLineArgs and exit codes
    private static final int SUCCESS = 0; // Arguments accepted
    private static final int ERROR = 1; // Arguments rejected

    static String ldapHost = null;

    /**
     * Replaced by args[1] in every run that gets past argument checking, so 636 is never the port
     * actually used.
     */
    static int ldapPort = 636;

    static String userDN = null;

    static String userPWD = null;

    static String keystorePath = null;

    static String keystorePWD = null;

    static String ldifFilePath = null;

    static String ldifData = null;

    static String logFilePath = null;

    public static void main(String[] args) {

        LDIFReader reader = null;
        LDAPMessage reqMessage = null;
        LDAPMessage respMessage = null;
        boolean failed = false;

        // Argument errors exit before Log.init, so they show up only as the usage text on standard
        // output.
        if (handleCommandLineArgs(args) == ERROR) {
            System.exit(ERROR);
        }

        // Every Log call below runs after this init, with the log path taken from args[7].
        Log.init(logFilePath, true);

        try {
            // A missing or unreadable file stops the run here, before any connection to the server
            // is opened.
            reader = new LDIFReader(new FileInputStream(ldifFilePath));
        } catch (Exception e) {
            Log.error("Could not read the supplied LDIF file " + ldifFilePath, e);
            System.exit(ERROR);
        }

        LDAPConnectionObject con = new LDAPConnectionObject(ldapHost, ldapPort, userDN, userPWD, keystorePath,
                keystorePWD);

        Log.info("Connecting to " + ldapHost + " on port " + ldapPort + "...");
        try {
            con.connectToLDAP();
        } catch (Exception e) {
            Log.error("Could not connect to the server", e);
            System.exit(ERROR);
        }
        Log.info("Successfully connected to the server");

        try {
            // readMessage returns null once the file has no more records; a request of any other
            // type than add, modify or delete is still sent below, just without a log line.
            while ((reqMessage = reader.readMessage()) != null) {
                if (reqMessage instanceof LDAPAddRequest) {
                    Log.info("Adding entry ...");
                } else if (reqMessage instanceof LDAPModifyRequest) {
                    Log.info("Modifying entry ...");
                } else if (reqMessage instanceof LDAPDeleteRequest) {
                    Log.info("Deleting entry ...");
                }
                // Records go one at a time: the response for this record is read before the next
                // record is parsed, so changes reach the server in file order.
                LDAPMessageQueue queue = con.getConnection().sendRequest(reqMessage, null, null);
                // A null response skips the result check, so that record neither logs success nor
                // marks the run as failed.
                if ((respMessage = queue.getResponse()) != null) {
                    LDAPResponse response = (LDAPResponse) respMessage;

                    // Check if operation returned success
                    int status = response.getResultCode();
                    // A failed result is logged as a warning. The loop goes on to the next record,
                    // and the process then exits 1. Referrals are listed in the log but not
                    // followed.
                    if (status == LDAPException.SUCCESS) {
                        Log.info("Successfully updated...");
                    } else if (status == LDAPException.REFERRAL) {
                        String[] urls = response.getReferrals();
                        Log.info("Referrals:");
                        for (int i = 0; i < urls.length; i++) {
                            Log.info("    " + urls[i]);
                        }
                    } else {
                        Log.warning(response.getErrorMessage());
                        // failed is never reset, so one rejected record makes the final exit code
                        // 1 even if all later records succeed.
                        failed = true;
                    }
                }
                Log.info("---");
            }
        } catch (LDAPException e) {
            // Any exception aborts the remaining records at once, unlike a rejected result code,
            // which lets the loop continue.
            Log.error("Error while performing operation", e);
            e.printStackTrace();
            System.exit(ERROR);
        } catch (Exception e) {
            Log.error("Error while performing operation", e);
            e.printStackTrace();
            System.exit(ERROR);
        }

        System.exit(failed ? ERROR : SUCCESS);
    }

    /* ============================================================ */
    /* ================ function handleCommandLineArgs =========== */
    /* ============================================================ */
    private static int handleCommandLineArgs(String[] args) {
        // Exactly eight arguments are required, so extra ones are rejected too; a non-numeric port
        // makes Integer.parseInt throw NumberFormatException out of main instead of returning
        // ERROR.
        if (args.length != 8) {
            System.out.println(
                    "Usage: com.raltarex.idm.install.LDAPModify <LDAP Server Hostname> <Port> <LDAP User DN> <User Password> <Keystore Path> <Keystore Password> <LDIF File Path> <Log File Path>");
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
