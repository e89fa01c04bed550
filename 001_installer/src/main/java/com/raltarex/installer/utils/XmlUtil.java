package com.raltarex.installer.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML helpers for reading the backed up configuration files and for writing certificates into the
 * SSPR configuration.
 */
public class XmlUtil {
	private static final String SSPR_LDAP_SERVER_CERTS = "ldap.serverCerts";
	private static final String SSPR_OAUTH_IDSERVER_SERVER_CERTS = "oauth.idserver.serverCerts";

	private XmlUtil() {
	}

	public static Document readXmlFile(String file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
	}

	public static XPathExpression getXpathExpression(String xpath) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().compile(xpath);
	}

	/**
	 * Returns the first element that the expression selects, or null.
	 */
	public static Element getFirstMatchingElement(Document doc, XPathExpression expression) throws XPathExpressionException {
		return (Element) expression.evaluate(doc, XPathConstants.NODE);
	}

	/**
	 * Returns the attribute of the first element that the path selects, or null when the file or
	 * the element is missing.
	 */
	public static String readAttributeValue(String file, String xpath, String attribute) {
		try {
			Element element = getFirstMatchingElement(readXmlFile(file), getXpathExpression(xpath));
			return element == null ? null : element.getAttribute(attribute);
		} catch (Exception e) {
			return null;
		}
	}

	public static void addSSPRLdapServerCerts(String ssprConfigXml, String user, String modifyTime, String[] base64Certs) throws Exception {
		addServerCerts(ssprConfigXml, SSPR_LDAP_SERVER_CERTS, user, modifyTime, base64Certs);
	}

	public static void addSSPROauthIdserverServerCerts(String ssprConfigXml, String user, String modifyTime, String[] base64Certs) throws Exception {
		addServerCerts(ssprConfigXml, SSPR_OAUTH_IDSERVER_SERVER_CERTS, user, modifyTime, base64Certs);
	}

	/**
	 * Replaces the setting, or adds it under settings, with one value per certificate.
	 */
	private static void addServerCerts(String ssprConfigXml, String key, String user, String modifyTime, String[] base64Certs) throws Exception {
		XmlUtility xml = new XmlUtility(ssprConfigXml);
		Element old = xml.findElement("setting", "key", key);
		if (old != null) {
			old.getParentNode().removeChild(old);
		}
		Element setting = xml.createElement("setting");
		setting.setAttribute("key", key);
		setting.setAttribute("syntax", "X509CERT");
		setting.setAttribute("modifyTime", modifyTime);
		setting.setAttribute("modifyUser", user);
		for (String cert : base64Certs) {
			Element value = xml.createElement("value");
			value.setTextContent(cert);
			setting.appendChild(value);
		}
		xml.insertChildNode("settings", setting);
		xml.save();
	}
}
