/*
 * Loads an SSPR configuration XML once at construction and answers each getter by finding the
 * setting element whose key attribute names it. getValues collects the trimmed text of every value
 * element under that setting. Single-valued getters take the first of these, and the URL getters
 * pass it through urlPart, which parses it as a URI and picks the scheme, host or port. A missing
 * setting, empty value list, unparsable URL or absent URL part gives "" instead of an exception.
 */
package com.raltarex.installer.sspr;

import com.raltarex.installer.utils.XmlUtility;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the settings of a backed up SSPR configuration file, each from the first value of its
 * setting. An absent setting gives "" (an empty list for the root contexts).
 */
public class SSPRConfig {
	private static final String LDAP_SERVER_URLS = "ldap.serverUrls";
	private static final String LDAP_PROXY_USERNAME = "ldap.proxy.username";
	private static final String LDAP_ROOT_CONTEXTS = "ldap.rootContexts";
	private static final String SELF_URL = "pwm.selfURL";
	private static final String SSO_LOGIN_URL = "oauth.idserver.loginUrl";
	private static final String TEMPLATE_LDAP = "template.ldap";

	/**
	 * Set only in the constructor; every getter reads the document through it.
	 */
	private XmlUtility m_xml;

	/**
	 * Any exception from XmlUtility is rethrown as an IOException carrying the file name, the
	 * cause's message and the cause.
	 */
	public SSPRConfig(String ssprConfigurationXml) throws IOException {
		try {
			m_xml = new XmlUtility(ssprConfigurationXml);
		} catch (Exception e) {
			throw new IOException("Could not read " + ssprConfigurationXml + ": " + e.getMessage(), e);
		}
	}

	public String getLdapServerProtocol() {
		return urlPart(LDAP_SERVER_URLS, 0);
	}

	public String getLdapServerHost() {
		return urlPart(LDAP_SERVER_URLS, 1);
	}

	public String getLdapServerPort() {
		return urlPart(LDAP_SERVER_URLS, 2);
	}

	public String getLDAPProxyUserName() {
		List<String> values = getValues(LDAP_PROXY_USERNAME);
		return values.isEmpty() ? "" : values.get(0);
	}

	public List<String> getLdapRootContexts() {
		return getValues(LDAP_ROOT_CONTEXTS);
	}

	public String getTomcatServerProtocol() {
		return urlPart(SELF_URL, 0);
	}

	public String getTomcatServerHost() {
		return urlPart(SELF_URL, 1);
	}

	public String getTomcatServerPort() {
		return urlPart(SELF_URL, 2);
	}

	public String getSSOServerProtocol() {
		return urlPart(SSO_LOGIN_URL, 0);
	}

	public String getSSOServerHost() {
		return urlPart(SSO_LOGIN_URL, 1);
	}

	public String getSSOServerPort() {
		return urlPart(SSO_LOGIN_URL, 2);
	}

	public String getLdapVendorDefault() {
		List<String> values = getValues(TEMPLATE_LDAP);
		return values.isEmpty() ? "" : values.get(0);
	}

	private List<String> getValues(String key) {
		List<String> values = new ArrayList<String>();
		// A null result leaves the list empty, which the callers turn into "".
		Element setting = m_xml.findElement("setting", "key", key);
		if (setting != null) {
			// getElementsByTagName searches all descendants in document order, not only direct
			// children, so nested value elements count as well.
			NodeList nodes = setting.getElementsByTagName("value");
			for (int i = 0; i < nodes.getLength(); i++) {
				values.add(nodes.item(i).getTextContent().trim());
			}
		}
		return values;
	}

	/**
	 * Part 0 is the protocol, 1 the host and 2 the port of the URL in the setting's first value.
	 */
	private String urlPart(String key, int part) {
		List<String> values = getValues(key);
		if (values.isEmpty()) {
			return "";
		}
		try {
			URI url = new URI(values.get(0));
			String[] parts = { url.getScheme(), url.getHost(), url.getPort() < 0 ? "" : String.valueOf(url.getPort()) };
			// Scheme and host are null for a relative URI or for an authority that does not parse
			// as a server, so null maps to "".
			return parts[part] == null ? "" : parts[part];
		} catch (Exception e) {
			return "";
		}
	}
}
