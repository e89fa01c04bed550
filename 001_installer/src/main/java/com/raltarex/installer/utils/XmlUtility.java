package com.raltarex.installer.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Edits one XML file in memory; nothing reaches the file until save().
 */
public class XmlUtility {
	private String m_file;
	private Document m_document;

	public XmlUtility(String file) throws Exception {
		m_file = file;
		m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
	}

	/**
	 * Returns the first element of the tag, in document order, whose attribute has the value, or
	 * null.
	 */
	public Element findElement(String tag, String attribute, String value) {
		NodeList elements = m_document.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (value.equals(element.getAttribute(attribute))) {
				return element;
			}
		}
		return null;
	}

	public Element createElement(String tag) {
		return m_document.createElement(tag);
	}

	public CDATASection createCData(String data) {
		return m_document.createCDATASection(data);
	}

	/**
	 * Appends the child to the first element of the parent tag.
	 */
	public void insertChildNode(String parentTag, Node child) {
		m_document.getElementsByTagName(parentTag).item(0).appendChild(child);
	}

	public void save() throws TransformerException {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(m_document), new StreamResult(new File(m_file)));
	}
}
