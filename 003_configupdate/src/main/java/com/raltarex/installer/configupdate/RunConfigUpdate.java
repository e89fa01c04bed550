/*
 * Sets up the ISM configuration file location, builds a command-line RunState and an LdapConfig
 * for the user application, and then feeds it property batches: keystore path, enciphered keystore
 * password, application context and dashboard client ID, plus the silent-mode properties file in
 * SILENT mode. The static fields ldapConfig, runState and commitOp carry state from main into
 * save(). main must create ldapConfig before save() can do anything. save() writes fixed response
 * types, landing URLs and SSO settings, then commits only if the last config call that updated
 * commitOp returned SAVE.
 */
package com.raltarex.installer.configupdate;

import com.raltarex.installer.configupdate.InstallationUtil.UiMode;
import com.raltarex.internal.installer.idm.ldap.ConfigStoreException;
import com.raltarex.internal.installer.idm.ldap.LdapConfig;
import com.raltarex.internal.installer.idm.ldap.LdapConfig.CommitOperation;
import com.raltarex.internal.installer.idm.ldap.LdapUtil;
import com.raltarex.internal.installer.idm.ldap.RunState.AppEdition;
import com.raltarex.internal.installer.idm.ldap.RunState.InstallApp;
import com.raltarex.internal.installer.idm.ldap.RunStateImpl;
import com.raltarex.ism.obfuscate.CryptoUtils;
import com.raltarex.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class RunConfigUpdate {
	private static final String IDMDASH_CLIENT_ID_KEY="com.raltarex.idmdash.clientID";
	private static final String IDMDASH_CLIENT_ID = "idmdash";
	private static final String RPT_RESPONSE_TYPES = "com.raltarex.rpt.response-types";
    private static final String APPLICATION_CONTEXT_KEY = "portal.context";
    /**
     * Created once by main and reused while non-null; save() does nothing while this is null.
     */
    private static LdapConfig ldapConfig = null;
    private static RunStateImpl runState = null;
    /**
     * Starting at CANCEL means save() skips the commit unless a config call returned SAVE.
     */
    private static CommitOperation commitOp = CommitOperation.CANCEL;  // default
    private static final String COM_RALTAREX_ISM_CONFIG = "com.raltarex.ism.config";
    private static final String NEW_LANDING_IDMDASH = "/idmdash/#/landing";
    private static final String UADASH_LANDING_URL = "com.raltarex.uadash.landing.url";
    private static final String RBPM_LANDING_URL = "com.raltarex.rbpm.landing.url";
    private static final String RRA_LANDING_URL = "com.raltarex.rra.landing.url";
    private static final String SSO_CONFIGURATION_KEY = "com.raltarex.idm.ua.sso-configuration";
    private static final String SSO_CONFIGURATION_VALUE = "auto";
    
	static {
		// Runs at class load, so LdapUtil has its logger before main or save touch the config
		// store.
		LdapUtil.setLogger(LogManager.getLogger(LdapUtil.class));
	}
	/**
	 * Both config calls reuse one Properties object, so the second batch sends the response types
	 * again along with the landing URLs and SSO value. Their return values are ignored, and the
	 * commit decision rests only on commitOp as main left it.
	 */
	public static void save() throws ConfigStoreException {
        if ((ldapConfig != null) && commitOp == LdapConfig.CommitOperation.SAVE) {
            Properties props = new Properties();
            props.setProperty(RPT_RESPONSE_TYPES, "token,password");
            ldapConfig.config(props);

            props.setProperty(UADASH_LANDING_URL, NEW_LANDING_IDMDASH);
            props.setProperty(RBPM_LANDING_URL, NEW_LANDING_IDMDASH);
            props.setProperty(RRA_LANDING_URL, NEW_LANDING_IDMDASH);
            props.setProperty(SSO_CONFIGURATION_KEY, SSO_CONFIGURATION_VALUE);
            ldapConfig.config(props);
            
            ldapConfig.commit(CommitOperation.SAVE);
   	    }
	}
	
	// Construct a RunState that's suitable for running from the "command line".
	private static RunStateImpl constructRunState(UiMode uiMode) {
		// Logging goes through LdapConfig's logger with the default locale. Console mode is on for
		// every mode except GUI, so SILENT gives console mode true.
		RunStateImpl rsi = new RunStateImpl(LogManager.getLogger(LdapConfig.class), Locale.getDefault());
		rsi.setInstall(InstallApp.USER_APP);
		boolean debug = InstallationUtil.isDebug();
		if (debug) {
			rsi.getLogger().setDebugLevel();
		}
		rsi.setDebug(debug);
		rsi.setNoReporting(true);
		rsi.setConsoleMode(uiMode != UiMode.GUI);
		return rsi;
	}

	public static void main(String args[]) {
		// Five positional arguments are read: args[0] silent file, args[1] context, args[2]
		// keystore password, args[3] keystore path, args[4] ISM properties path. Fewer arguments
		// print the usage line and exit with status 1.
		if (args.length < 5) {
			System.out.println("Usage: com.raltarex.installer.configupdate.RunConfigUpdate <configupdate silent properties file path> <Application Context> <keystore password> <keystore path> <ism properties file path>");
			System.exit(1);
		}
		final UiMode uiMode = UiMode.getMode();

                // An empty args[4] takes the else branch, so com.raltarex.ism.config stays unset
                // and the config dir becomes the separator plus "conf", e.g. "/conf".
                String ismPropFilePath = args[4];
                if(null != ismPropFilePath && ismPropFilePath.length() > 0) {
                    File configupdateFile = new File(ismPropFilePath);
                    if(!configupdateFile.exists()) {
                        try {
                            // A failed creation is swallowed, and the path is still published as a
                            // system property below.
                            configupdateFile.createNewFile();
                            configupdateFile.setWritable(true);
                        } catch(IOException e) {
                            // do nothing
                        }

                    }
                    // The file's folder, also for a bare file name. Example:
                    // "/opt/x/conf/ism.properties" gives "/opt/x/conf".
                    String confDir = configupdateFile.getAbsoluteFile().getParent();
                    System.setProperty(COM_RALTAREX_ISM_CONFIG, ismPropFilePath);
                    System.setProperty("extend.local.config.dir", confDir);
                } else {
                    System.setProperty("extend.local.config.dir", File.separator+"conf");
                }
		try {
			if (ldapConfig == null) {
				runState = constructRunState(uiMode);

                        	// The WAR name comes from the application context, e.g. args[1]
                        	// "IDMProv" gives "/opt/raltarex/idm/apps/tomcat/webapps/IDMProv.war".
                        	String pathToWar = "/opt/raltarex/idm/apps/tomcat/webapps/" + args[1] +".war";
				if(pathToWar !=null && !pathToWar.isEmpty()) 
                        	    runState.setUserAppWar(pathToWar);
				runState.setInstallDir("/opt/raltarex/idm/apps/UserApplication/");
				runState.setAppEdition(AppEdition.ADVANCED);
				runState.dump();
				ldapConfig = new LdapConfig(runState);  
			}

			String cacertsPath = args[3];
			final Properties props = new Properties();
			props.setProperty("DirectoryService/realms/jndi/params/KEYSTORE_PATH", cacertsPath);
        	// The password is encoded as UTF-8 bytes and passed to CryptoUtils.encipher, and only
        	// the returned string is stored in the properties.
        	String pwdData = CryptoUtils.encipher(args[2].getBytes("UTF-8"));
			props.setProperty("com.raltarex.idm.ua.ldap.keystore-pwd", pwdData);

			// commitOp is taken from this first batch. The second batch re-sends the keystore
			// entries together with the context and client ID, and its result is discarded.
			commitOp = ldapConfig.config(props);
			
			
	        props.setProperty(APPLICATION_CONTEXT_KEY, args[1]); 
	        props.setProperty(IDMDASH_CLIENT_ID_KEY, IDMDASH_CLIENT_ID);
	        ldapConfig.config(props);
			
			// Only in SILENT mode does the silent file replace commitOp, so it then decides
			// whether save() commits. In other modes the value from the keystore batch stands.
			if (uiMode == UiMode.SILENT) {
				String configUpdatePath = args[0];
		    	    if(null != configUpdatePath && configUpdatePath.length() > 0) {
			           Properties readSilentProps = LdapConfig.readSilent(new File(configUpdatePath));
			           commitOp = ldapConfig.config(readSilentProps);
                                }
			}

			
			save();
			
		} catch (Throwable e) {
			// Any Throwable, including a ConfigStoreException from save(), ends the process with
			// status 1 after printing the trace.
			e.printStackTrace();
			System.exit(1);
		}
	}

}
