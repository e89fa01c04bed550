/*
 * Stand-in for the configuration utility's RunState: the settings of one run, with the calls that
 * LdapConfig reads.
 */
package com.raltarex.internal.installer.idm.ldap;

public interface RunState {
    enum InstallApp {
        USER_APP
    }

    enum AppEdition {
        ADVANCED
    }

    boolean isConsoleMode();
}
