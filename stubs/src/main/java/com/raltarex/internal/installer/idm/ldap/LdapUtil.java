/*
 * Stand-in for the configuration utility's LdapUtil, with the one call that the config-update
 * programs make: the logger that LdapConfig reports through.
 */
package com.raltarex.internal.installer.idm.ldap;

import com.raltarex.logging.ILogger;

public final class LdapUtil {
    private static ILogger logger;

    private LdapUtil() {
    }

    public static void setLogger(ILogger newLogger) {
        logger = newLogger;
    }

    static ILogger getLogger() {
        return logger;
    }
}
