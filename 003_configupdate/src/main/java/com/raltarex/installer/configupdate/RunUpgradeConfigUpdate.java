/*
 * Publishes the ISM configuration path the same way the install tool does, then scans the
 * arguments for keystore flags and loads that keystore. The secret key under alias
 * ism.config.encrypt.0 is installed as the sole CryptoUtils encryption key. Only after the key is
 * set does main build the RunState and LdapConfig and call save(). save() sends just the SSO
 * setting "auto" and commits when that config call returns SAVE. The static fields ldapConfig,
 * runState and commitOp link main and save().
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.SecretKey;

/*
 * This utility will be used by IDM in case of upgrade flow.
 */
public class RunUpgradeConfigUpdate {
	private static final String RPT_RESPONSE_TYPES = "com.raltarex.rpt.response-types";
	private static final String APPLICATION_CONTEXT_KEY = "portal.context";
	private static LdapConfig ldapConfig = null;
	private static RunStateImpl runState = null;
	private static CommitOperation commitOp = CommitOperation.CANCEL; // default
	private static final String COM_RALTAREX_ISM_CONFIG = "com.raltarex.ism.config";
	private static final String SSO_CONFIGURATION_KEY = "com.raltarex.idm.ua.sso-configuration";
	private static final String SSO_CONFIGURATION_VALUE = "auto";

	static {
		LdapUtil.setLogger(LogManager.getLogger(LdapUtil.class));
	}

	/**
	 * config is called before the null test, so ldapConfig must already exist, which main ensures
	 * at the constructor call. commitOp is always overwritten here, so the commit depends only on
	 * this one SSO batch.
	 */
	public static void save() throws ConfigStoreException {
		final Properties props = new Properties();
		props.setProperty(SSO_CONFIGURATION_KEY, SSO_CONFIGURATION_VALUE);
		commitOp = ldapConfig.config(props);
		if ((ldapConfig != null) && commitOp == LdapConfig.CommitOperation.SAVE) {
			ldapConfig.commit(CommitOperation.SAVE);
		}
	}

	// Construct a RunState that's suitable for running from the "command line".
	private static RunStateImpl constructRunState(UiMode uiMode) {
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
		if (args.length < 1) {
			System.out.println(
					"Usage: com.raltarex.installer.configupdate.RunUpgradeConfigUpdate <ism properties file path> <Application Context>");
			System.exit(1);
		}
		final UiMode uiMode = UiMode.getMode();

		// args[0] is positional, but the flag scan below walks the whole array, including args[0]
		// and args[1].
		String ismPropFilePath = args[0];
		if (null != ismPropFilePath && ismPropFilePath.length() > 0) {
			File configupdateFile = new File(ismPropFilePath);
			if (!configupdateFile.exists()) {
				try {
					configupdateFile.createNewFile();
					configupdateFile.setWritable(true);
				} catch (IOException e) {
					// do nothing
				}

			}
			String confDir = configupdateFile.getAbsoluteFile().getParent();
			System.setProperty(COM_RALTAREX_ISM_CONFIG, ismPropFilePath);
			System.setProperty("extend.local.config.dir", confDir);
		} else {
			System.setProperty("extend.local.config.dir", File.separator + "conf");
		}

		try {
			String keystorePath = null;
			String keystoreType = null;
			String keystorePassword = null;
			String keyPassword  = null;

			if(args != null) {
				// Each recognized flag consumes the next token as its value, and unknown tokens
				// are skipped. A flag in last position leaves its value null, and a repeated flag
				// keeps its last value. Example: "-keystore /k.p12 -storepass pw" sets
				// keystorePath and keystorePassword and leaves the type and key password null.
				Iterator<String> it = Arrays.asList(args).iterator();
				while(it.hasNext()) {
					String arg = it.next();
					switch(arg) {
						case "-keystore":
							if(it.hasNext()) {
								keystorePath = it.next();
							}
							break;
						case "-storetype":
							if(it.hasNext()) {
								keystoreType = it.next();
							}
							break;
						case "-storepass":
							if(it.hasNext()) {
                                                                keystorePassword = it.next();
							}
							break;
						case "-keypass":
							if(it.hasNext()) {
								keyPassword = it.next();
							}
							break;
					}
				}
			}

			// A missing keystore path or store password exits with status 1 without printing a
			// message.
			if(keystorePath == null || keystorePath.isEmpty() || keystorePassword == null || keystorePassword.isEmpty()) {
                                System.exit(1);
			}

			if(keystoreType == null || keystoreType.isEmpty()) {
                                keystoreType = "PKCS12";
			}

			// When no -keypass is given, the store password also unlocks the key.
			if(keyPassword == null || keyPassword.isEmpty()) {
                                keyPassword = keystorePassword;
			}

			KeyStore keystore = KeyStore.getInstance(keystoreType);
			// The stream is closed by try-with-resources even if load or getKey throws.
			try (InputStream is = new FileInputStream(keystorePath)) {
                                keystore.load(is, keystorePassword.toCharArray());

                                // The cast expects a secret key at this alias. Any other entry
                                // type throws ClassCastException, which the outer catch turns into
                                // exit status 1.
                                final SecretKey key = ((SecretKey)keystore.getKey("ism.config.encrypt.0", keyPassword.toCharArray()));
                                if (key == null) {
                                     throw new IllegalArgumentException("Keystore has no primary encryption key under alias ism.config.encrypt.0");
                                }
                                // The key set holds exactly this one key.
                                CryptoUtils.setEncryptionKeys(Collections.singleton(key));
                        }

			if (ldapConfig == null) {
				runState = constructRunState(uiMode);

				// args[1] is the application context, e.g. "IDMProv" gives
				// ".../webapps/IDMProv.war".
				String pathToWar = "/opt/raltarex/idm/apps/tomcat/webapps/" + args[1] + ".war";
				if (pathToWar != null && !pathToWar.isEmpty())
					runState.setUserAppWar(pathToWar);
				runState.setInstallDir("/opt/raltarex/idm/apps/UserApplication/");
				runState.setAppEdition(AppEdition.ADVANCED);
				runState.dump();
				ldapConfig = new LdapConfig(runState);
			}

			save();
		} catch (Throwable e) {
			// Failures are printed, and the process exits with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

}
