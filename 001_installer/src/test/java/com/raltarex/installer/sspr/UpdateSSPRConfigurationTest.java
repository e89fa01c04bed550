/*
 * Runs UpdateSSPRConfiguration in a child JVM on a small configuration file and checks the
 * rewritten XML through XmlUtility. One test covers setting the theme and template, removing three
 * listed settings while keeping others, making the configuration editable, dropping the template
 * property, and writing the log. The other covers a theme setting that has no value element.
 */
package com.raltarex.installer.sspr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.installer.utils.XmlUtility;
import com.raltarex.stubs.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateSSPRConfigurationTest {
	@TempDir
	Path tmp;

	@Test
	void setsThemeAndVendorRemovesTheListedSettingsAndMakesTheConfigurationEditable() throws Exception {
		Path config = Files.writeString(tmp.resolve("SSPRConfiguration.xml"), "<PwmConfiguration>"
				+ "<properties type=\"config\"><property key=\"configIsEditable\">false</property>"
				+ "<property key=\"configTemplate\">NOVL</property></properties><settings>"
				+ "<setting key=\"template.ldap\" syntax=\"SELECT\"><value>NOVL</value></setting>"
				+ "<setting key=\"security.preventFraming\" syntax=\"BOOLEAN\"><value>true</value></setting>"
				+ "<setting key=\"recovery.searchFilter\" syntax=\"STRING\"><value>(cn=%USERNAME%)</value></setting>"
				+ "<setting key=\"challenge.allowDuplicateResponses\" syntax=\"BOOLEAN\"><value>true</value></setting>"
				+ "<setting key=\"ldap.serverUrls\" syntax=\"STRING_ARRAY\"><value>ldaps://idv:636</value></setting>"
				+ "</settings></PwmConfiguration>");
		Path log = tmp.resolve("update.log");

		// Arguments are the configuration path and then the log path; exit code 0 marks success.
		assertEquals(0, ChildJvm.run("com.raltarex.installer.sspr.UpdateSSPRConfiguration", config.toString(), log.toString()).exitCode());

		XmlUtility xml = new XmlUtility(config.toString());
		assertEquals("mdefault", xml.findElement("setting", "key", "interface.theme").getElementsByTagName("value").item(0).getTextContent());
		// getTextContent on the whole setting equals NOVL_IDM, so the setting holds that text and
		// no other.
		assertEquals("NOVL_IDM", xml.findElement("setting", "key", "template.ldap").getTextContent());
		assertNull(xml.findElement("setting", "key", "security.preventFraming"));
		assertNull(xml.findElement("setting", "key", "recovery.searchFilter"));
		assertNull(xml.findElement("setting", "key", "challenge.allowDuplicateResponses"));
		// ldap.serverUrls is not one of the removed keys and must survive the update.
		assertNotNull(xml.findElement("setting", "key", "ldap.serverUrls"));
		assertEquals("true", xml.findElement("property", "key", "configIsEditable").getTextContent());
		assertNull(xml.findElement("property", "key", "configTemplate"));
		// The log file follows Log's format, a timestamp then the level then the message, so the
		// INFO line is found by substring.
		assertTrue(Files.readString(log).contains("INFO Initializing UpdateSSPRConfiguration..."));
	}

	@Test
	void setsTheThemeOfASettingThatHasNoValue() throws Exception {
		// The setting has a label but no value element; afterwards its first value element must
		// hold mdefault.
		Path config = Files.writeString(tmp.resolve("SSPRConfiguration.xml"), "<PwmConfiguration><settings>"
				+ "<setting key=\"interface.theme\" syntax=\"SELECT\"><label>Interface Theme</label></setting></settings></PwmConfiguration>");
		ChildJvm.run("com.raltarex.installer.sspr.UpdateSSPRConfiguration", config.toString(), tmp.resolve("update.log").toString());
		assertEquals("mdefault", new XmlUtility(config.toString()).findElement("setting", "key", "interface.theme").getElementsByTagName("value").item(0).getTextContent());
	}
}
