/*
 * Stand-in for the configuration utility's RunStateImpl: holds the settings that the config-update
 * programs set, and dump() logs each of them at debug level.
 */
package com.raltarex.internal.installer.idm.ldap;

import com.raltarex.logging.ILogger;

import java.util.Locale;

public class RunStateImpl implements RunState {
    private final ILogger logger;
    private final Locale locale;
    private InstallApp install;
    private AppEdition appEdition;
    private boolean debug;
    private boolean noReporting;
    private boolean consoleMode;
    private String userAppWar;
    private String installDir;

    public RunStateImpl(ILogger logger, Locale locale) {
        this.logger = logger;
        this.locale = locale;
    }

    public ILogger getLogger() {
        return logger;
    }

    public boolean isConsoleMode() {
        return consoleMode;
    }

    public void setInstall(InstallApp install) {
        this.install = install;
    }

    public void setAppEdition(AppEdition appEdition) {
        this.appEdition = appEdition;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setNoReporting(boolean noReporting) {
        this.noReporting = noReporting;
    }

    public void setConsoleMode(boolean consoleMode) {
        this.consoleMode = consoleMode;
    }

    public void setUserAppWar(String userAppWar) {
        this.userAppWar = userAppWar;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public void dump() {
        logger.debug("locale=" + locale);
        logger.debug("install=" + install);
        logger.debug("appEdition=" + appEdition);
        logger.debug("debug=" + debug);
        logger.debug("noReporting=" + noReporting);
        logger.debug("consoleMode=" + consoleMode);
        logger.debug("userAppWar=" + userAppWar);
        logger.debug("installDir=" + installDir);
    }
}
