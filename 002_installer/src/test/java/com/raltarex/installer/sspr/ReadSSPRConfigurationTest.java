/*
 * Builds a backup folder holding an SSPR configuration XML, plus an ism-configuration.properties
 * under tomcat/conf, and runs ReadSSPRConfiguration in a child JVM. The program gets that folder
 * and a silent properties file, and the test checks the keys it writes into the silent file. The
 * expected values show where each one comes from: URL parts come from the XML settings; the vault
 * password, client password and UA admin DN come from the properties file; and the two root
 * contexts are split into user and admin containers.
 */
package com.raltarex.installer.sspr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadSSPRConfigurationTest {
	@TempDir
	Path backup;

	@Test
	void fillsTheSsprKeysFromTheConfigurationAndTheIsmProperties() throws Exception {
		// The server URL sits in a CDATA section, so reading it needs the element's full text
		// content rather than plain text nodes alone.
		Files.writeString(backup.resolve("SSPRConfiguration.xml"), "<PwmConfiguration><settings>"
				+ "<setting key=\"ldap.serverUrls\"><value><![CDATA[ldaps://idv.example.com:636]]></value></setting>"
				+ "<setting key=\"ldap.proxy.username\"><value>cn=admin,ou=sa,o=system</value></setting>"
				+ "<setting key=\"ldap.rootContexts\"><value>o=data</value><value>ou=sa,o=system</value></setting>"
				+ "<setting key=\"pwm.selfURL\"><value>https://sspr.example.com:8443/sspr</value></setting>"
				+ "<setting key=\"oauth.idserver.loginUrl\"><value>https://osp.example.com:8543/osp/a/idm/auth/oauth2/grant</value></setting>"
				+ "<setting key=\"template.ldap\"><value>NOVL_IDM</value></setting>"
				+ "</settings></PwmConfiguration>");
		// The program finds the properties file at this fixed relative path under the backup
		// folder.
		Path conf = Files.createDirectories(backup.resolve("tomcat/conf"));
		Files.writeString(conf.resolve("ism-configuration.properties"), "com.raltarex.idm.osp.ldap.admin-pass=ospSecret\n"
				+ "com.raltarex.sspr.clientPass=clientSecret\ncom.raltarex.idm.ua.admin.dn=cn=uaadmin,o=data\n");
		// KEPT checks that entries already in the silent file survive the program's rewrite.
		Path silent = Files.writeString(backup.resolve("silent.properties"), "KEPT=yes\n");

		ChildJvm.run("com.raltarex.installer.sspr.ReadSSPRConfiguration", backup.toString(), silent.toString());

		Properties props = TestFiles.properties(silent);
		assertEquals("yes", props.getProperty("KEPT"));
		// "ldaps", "idv.example.com" and "636" are the scheme, host and port of the single
		// ldap.serverUrls value.
		assertEquals("ldaps", props.getProperty("SSPR_ID_VAULT_PROTOCOL"));
		assertEquals("idv.example.com", props.getProperty("SSPR_ID_VAULT_HOST"));
		assertEquals("636", props.getProperty("SSPR_ID_VAULT_LDAPS_PORT"));
		assertEquals("cn=admin,ou=sa,o=system", props.getProperty("SSPR_ID_VAULT_ADMIN_LDAP"));
		// The vault password comes from the OSP LDAP admin password in the properties file; the
		// XML holds none.
		assertEquals("ospSecret", props.getProperty("SSPR_ID_VAULT_PASSWORD"));
		// The first root context becomes the user container and the second the admin container, in
		// document order.
		assertEquals("o=data", props.getProperty("SSPR_USER_CONTAINER"));
		assertEquals("ou=sa,o=system", props.getProperty("SSPR_ADMIN_CONTAINER"));
		assertEquals("https", props.getProperty("SSPR_TOMCAT_SERVLET_PROTOCOL"));
		assertEquals("sspr.example.com", props.getProperty("SSPR_TOMCAT_SERVLET_HOSTNAME"));
		assertEquals("8443", props.getProperty("SSPR_TOMCAT_HTTP_PORT"));
		assertEquals("https", props.getProperty("SSPR_SSO_SERVER_PROTOCOL"));
		assertEquals("osp.example.com", props.getProperty("SSPR_SSO_SERVER_HOST"));
		assertEquals("8543", props.getProperty("SSPR_SSO_SERVER_PORT"));
		assertEquals("clientSecret", props.getProperty("SSPR_SSO_SERVICE_PWD"));
		assertEquals("cn=uaadmin,o=data", props.getProperty("SSPR_UA_ADMIN"));
		assertEquals("NOVL_IDM", props.getProperty("SSPR_TEMPLATE_LDAP"));
	}
}
