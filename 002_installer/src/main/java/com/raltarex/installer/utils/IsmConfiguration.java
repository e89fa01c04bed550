/*
 * Loads a Java properties file once in the constructor and returns three fixed keys from it, each
 * defaulting to "" when absent. A file that cannot be opened or read fails the constructor with an
 * IOException instead of giving empty values.
 */
package com.raltarex.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings of a backed up ism-configuration.properties file. An absent key gives "".
 */
public class IsmConfiguration {
	private static final String OSP_LDAP_ADMIN_PWD = "com.raltarex.idm.osp.ldap.admin-pass";
	private static final String SSPR_CLIENT_PASS = "com.raltarex.sspr.clientPass";
	private static final String UA_ADMIN_DN = "com.raltarex.idm.ua.admin.dn";

	private Properties m_props = new Properties();

	public IsmConfiguration(String propertiesFile) throws IOException {
		// try-with-resources closes the stream even when load throws. Properties.load on an
		// InputStream reads the file as ISO 8859-1.
		try (InputStream in = new FileInputStream(propertiesFile)) {
			m_props.load(in);
		}
	}

	public String getOSPLdapAdminPWD() {
		return m_props.getProperty(OSP_LDAP_ADMIN_PWD, "");
	}

	public String getSSPRClientPass() {
		return m_props.getProperty(SSPR_CLIENT_PASS, "");
	}

	public String getUAAdminDN() {
		return m_props.getProperty(UA_ADMIN_DN, "");
	}
}
