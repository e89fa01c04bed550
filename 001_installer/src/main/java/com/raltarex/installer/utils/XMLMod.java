/*
 * Reads an XML file into a JDOM tree, evaluates one XPath expression against it with Jaxen, and
 * then prints, removes, replaces or inserts at each matched node, writing the file back only when
 * something changed or a forced write was asked for. Each public static entry point and main
 * builds a fresh instance, fills the fields that select the action, and calls performXMLAction,
 * which runs parseDocument, xpathToXML and saveDocument in that order. The fields act as the
 * shared settings between those steps, and xpathToXML's boolean result is the only signal that
 * decides whether the file is overwritten.
 */
package com.raltarex.installer.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.jaxen.SimpleNamespaceContext;
import org.jaxen.jdom.DocumentNavigator;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLMod {
	/**
	 * Action switches read by xpathToXML; with isRemoveRule false and replaceVal null the run is a
	 * query that only prints matches.
	 */
	private boolean		isRemoveRule	= false;
	private boolean		forceWrite		= false;
	private boolean		dumpStructure	= false;
	private boolean		omitEncoding	= false;
	private static boolean		debug			= false;
	private String		xmlFile			= null;
	private String		xpath			= null;
	private String		replaceVal		= null;
	/**
	 * Source of an XML fragment, consumed only when replaceVal is exactly "/".
	 */
	private Reader		newDataReader	= null;
    private boolean     insertAfter;
    private boolean     insertBefore;
    /**
     * Set true only when an element is matched in query mode; nodeExists reads it after the run.
     */
    private boolean     nodePresent     = false;
	
	protected XMLMod() {}
	
	/**
	 * Same as the four-argument form with the XML declaration kept on save.
	 */
	public static boolean modifyXML(String strXMLFile, String strXPath, String newVal)
	{
		return modifyXML(strXMLFile, strXPath, newVal, false);
	}

	/**
	 * Both outcomes return false: a path with no match arrives as NoSuchElementException and fails
	 * quietly, while any other failure also prints its stack trace. Standard input becomes the
	 * fragment source, but it is read only if newVal is exactly "/".
	 */
	public static boolean modifyXML(String strXMLFile, String strXPath, String newVal, boolean omitEnc)
	{
		boolean success = true;
		XMLMod xmlMod = new XMLMod();
		xmlMod.xmlFile = strXMLFile;
		xmlMod.xpath = strXPath;
		xmlMod.replaceVal = newVal;
		xmlMod.newDataReader = new BufferedReader(new InputStreamReader(System.in));
		xmlMod.omitEncoding = omitEnc;
		try
		{
			xmlMod.performXMLAction();
		}
		catch (NoSuchElementException exception)
		{
			success = false;
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		return success;
	}
	
    /**
     * Inserts the element read from newData as a sibling of each match: before it when
     * insertBefore is true, after it otherwise. Setting replaceVal to "/" is what routes
     * xpathToXML to the reader.
     */
    public static boolean modifyXMLx(String strXMLFile, String strXPath, Reader newData, boolean insertBefore)
    {
        boolean success = true;
        XMLMod xmlMod = new XMLMod();
        xmlMod.xmlFile = strXMLFile;
        xmlMod.xpath = strXPath;
        xmlMod.replaceVal = "/";
        xmlMod.newDataReader = newData;
        if(true == insertBefore) {
            xmlMod.insertBefore = insertBefore;
        } else {
            xmlMod.insertAfter = true;
        }
        try
        {
            xmlMod.performXMLAction();
        }
        catch (NoSuchElementException exception)
        {
            success = false;
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        return success;
    }
    
	/**
	 * Appends the element read from newData as the last child of every matched element.
	 */
	public static boolean modifyXML(String strXMLFile, String strXPath, Reader newData)
	{
		boolean success = true;
		XMLMod xmlMod = new XMLMod();
		xmlMod.xmlFile = strXMLFile;
		xmlMod.xpath = strXPath;
		xmlMod.replaceVal = "/";
		xmlMod.newDataReader = newData;
		try
		{
			xmlMod.performXMLAction();
		}
		catch (NoSuchElementException exception)
		{
			success = false;
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * Removes every matched attribute or element; returns false when the path matches nothing.
	 */
	public static boolean removeXML(String strXMLFile, String strXPath)
	{
		boolean success = true;
		XMLMod xmlMod = new XMLMod();
		xmlMod.xmlFile = strXMLFile;
		xmlMod.xpath = strXPath;
		xmlMod.isRemoveRule = true;
		try
		{
			xmlMod.performXMLAction();
		}
		catch (NoSuchElementException exception)
		{
			success = false;
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		return success;
	}

    /**
     * Runs in query mode, so matched text is also printed to standard output and, without
     * forceWrite, the file is not rewritten. The result is true only when at least one element was
     * matched, since attribute matches leave nodePresent false.
     */
    public static boolean nodeExists(String strXMLFile, String strXPath)
    {
        boolean success = true;
        XMLMod xmlMod = new XMLMod();
        xmlMod.xmlFile = strXMLFile;
        xmlMod.xpath = strXPath;
        try
        {
            xmlMod.performXMLAction();
            if(false == xmlMod.nodePresent) {
                success = false;
            }
        }
        catch (NoSuchElementException exception)
        {
            success = false;
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        return success;
    }
    
	/**
	 * A path with no match ends the run without an error exit; any other exception prints the
	 * error and exits with status 1.
	 */
	public static void main(String[] args)
	{
		XMLMod xmlMod = new XMLMod();
		xmlMod.parseArgs(args);
		xmlMod.newDataReader = new BufferedReader(new InputStreamReader(System.in));
		boolean success = true;
		try
		{
			xmlMod.performXMLAction();
		}
		catch (NoSuchElementException exception)
		{
			success = false;
		}
		catch (Exception e)
		{
			System.err.println(e);
			System.exit(1);
		}
	}
	
	private void performXMLAction() throws Exception
	{
		// The file is rewritten only when xpathToXML reports a change, so plain queries leave it
		// untouched unless -w was given.
		Element root = parseDocument();
		if(xpathToXML(root))
			saveDocument(root.getDocument());
	}
	
	/**
	 * Print out the use of this class from the command line
	 */
	private void usage()
	{
		System.out.println("XMLMod - modify XML documents from the command line");
		System.out.println(" Usage: XMLMod [-r] <xml-file> \"<xpath>\" [\"newValue\"]");
		System.out.println("    -r   Remove element(s). All elements specified by the path will be removed.");
		System.out.println("    -w   Force write after operation, even after query");
		System.out.println("    -s   Dump node structure");
		System.out.println("    -n   Omit the output of the encoding element");
        System.out.println("    -a   Insert a new element after the specified xpath element");
        System.out.println("    -b   Insert a new element before the specified xpath element");
		System.out.println(" If just the xpath option is specified, the text of the elements or attributes");
		System.out.println(" specified by the path will be displayed.  If the -r option is used, all");
		System.out.println(" elements or attributes specified by the path will be removed.");
		System.out.println(" If the newValue option is specified, that text will replace the text of all");
		System.out.println(" the elements or attributes specified by the path.  If the newValue option is");
		System.out.println(" prefixed with the \"@\" (at) symbol, and the path specified is to an element,");
		System.out.println(" the attribute by the name of everything after the \"@\" will be created and");
		System.out.println(" cleared.  If the newValue option is prefixed with the \"/\" (forward-slash)");
		System.out.println(" symbol, and the path specified is to an element, the element by the name of");
        System.out.println(" everything after the \"/\" will be created.  Both the \"@\" and the \"/\" can");
        System.out.println(" be escaped by doubling the character.  For example, to not create an attribute");
		System.out.println(" but set the text of the element with a string that has the \"@\" symbol, use");
		System.out.println(" \"@@\" to prefix the string.");
		System.out.println(" Note: To turn debugging on, use the -d switch.");
		System.out.println(" Returns: 0 on Success, 1 on error.");
		System.exit(1);
	}
	
	/**
	 * Options may appear anywhere; non-option arguments fill the file, the XPath and the new value
	 * in that order, and a fourth one, an unknown "-" option or fewer than two arguments print
	 * usage and exit with status 1.
	 */
	private void parseArgs(String[] args)
	{
		if (args.length < 2)
		{
			usage();
		}
		
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-r"))
			{
				isRemoveRule = true;
			}
			else if (args[i].equals("-n"))
			{
				omitEncoding = true;
			}
			else if (args[i].equals("-w"))
			{
				forceWrite = true;
			}
			else if (args[i].equals("-s"))
			{
				dumpStructure = true;
			}
			else if (args[i].equals("-d"))
			{
				debug = true;
			}
            else if (args[i].equals("-a"))
            {
                insertAfter = true;
            }
            else if (args[i].equals("-b"))
            {
                insertBefore = true;
            }
			else if (args[i].startsWith("-"))
			{
				usage();
			}
			else if (xmlFile == null)
			{
				xmlFile = args[i];
			}
			else if (xpath == null && xmlFile != null)
			{
				xpath = args[i];
			}
			else if (replaceVal == null && xmlFile != null && xpath != null)
			{
				replaceVal = args[i];
			}
			else
			{
				usage();
			}
		}
		
		// Both checks end the process with status 1 before any parsing starts.
		if ((xmlFile == null || !new File(xmlFile).exists()))
		{
			System.err.println("Could not open the xml file: " + xmlFile);
			System.exit(1);
		}
		if (xpath == null)
		{
			System.err.println("Invalid XPath: " + xpath);
			System.exit(1);
		}
	}
	
	/**
	 * Overwrites xmlFile with a pretty-printed rendering, so original indentation and whitespace
	 * are not preserved.
	 */
	public void saveDocument(Document doc) throws JDOMException, Exception
	{
		OutputStream out = null;
		out = new FileOutputStream(xmlFile);
		Format xmlFormat = Format.getPrettyFormat();
		// With omitEncoding the whole XML declaration is dropped, not just its encoding attribute.
		if (omitEncoding)
		{
			xmlFormat.setOmitEncoding(true);
			xmlFormat.setOmitDeclaration(true);
		}
		XMLOutputter xmlOut = new XMLOutputter(xmlFormat);
		xmlOut.output(doc, out);
		out.flush();
		out.close();
	}

	/**
	 * Returns the root element; the document stays reachable through it, which is how
	 * performXMLAction gets it back for saving.
	 */
	public Element parseDocument() throws JDOMException, Exception
	{
		InputStream in = null;
		in = new FileInputStream(xmlFile);
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new NoOpEntityResolver());
		try
		{
			// The stream is closed in the finally block whether or not the build succeeds.
			return builder.build(in, "/").getRootElement();
		}
		finally
		{
			in.close();
		}
	}
	
	private static void debugPrint(String str)
	{
		if (debug)
		{
			System.out.println(str);
		}
	}
	
	/**
	 * Returns whether the tree changed, starting from forceWrite so that -w forces a save even
	 * after a query.
	 */
	public boolean xpathToXML(Element root) throws Exception
	{
		boolean isModified = forceWrite;
		XMLOutputter xmlOut = null;
		Element newData = null;
		JDOMXPath path = new JDOMXPath(xpath);
		// Prefixes declared on the root element become usable in the XPath.
		SimpleNamespaceContext namespace = new SimpleNamespaceContext();
		namespace.addElementNamespaces(new DocumentNavigator(), root);
		// In XPath 1.0 an unprefixed name only matches elements with no namespace, so a default
		// namespace on the root is bound to the prefix "def"; a path such as
		// "/def:project/def:name" then reaches those elements.
		String defURI = namespace.translateNamespacePrefixToUri("");
		if (defURI != null)
		{
			namespace.addNamespace("def", defURI);
		}
		path.setNamespaceContext(namespace);
		Object result = path.evaluate(root);
		if (dumpStructure)
		{
			xmlOut = new XMLOutputter(Format.getPrettyFormat());
		}
		debugPrint("Result is of type " + result.getClass().getName());
		
		// Only node-set results are walked; string, number and boolean results (for example from
		// "count(//item)") are printed as they are.
		// An empty node-set comes back as a List that is not an ArrayList.
		if (result instanceof List)
		{
			List list = (List) result;
			if (list.size() < 1)
			{
			    nodePresent = false;
				throw new NoSuchElementException("Cannot find xPath \"" + xpath + "\"");
			}
			for (int i = 0; i < list.size(); i++)
			{
				Object indivResult = list.get(i);
				debugPrint("Result #" + i + ": type " + indivResult.getClass().getName());
				if (indivResult instanceof Document)
					indivResult = ((Document) indivResult).getRootElement();
				if (indivResult instanceof Attribute)
				{
					Attribute attr = (Attribute) indivResult;
					if (isRemoveRule)
					{
						attr.detach();
						isModified = true;
					}
					else
					{
						if (replaceVal == null)
						{
							if (xmlOut != null)
							{
								System.out.println(attr.getQualifiedName() + "=\"" + attr.getValue() + "\"");
								
							}
							else
							{
								System.out.println(attr.getValue());
							}
						}
						else
						{
							// The value is set as given; the "@" and "/" prefixes are interpreted
							// only for element matches.
							attr.setValue(replaceVal);
							isModified = true;
						}
					}
				}
				else if (indivResult instanceof Element)
				{
					Element elem = (Element) indivResult;
					
					if (isRemoveRule)
					{
						// The element is removed from its parent's content list, whether that
						// parent is an element or the document.
						elem.getParent().removeContent(elem);
						isModified = true;
					}
					else
					{
						if (replaceVal == null)
						{
							if (xmlOut != null)
							{
								xmlOut.output(elem, System.out);
							}
							else
							{
								System.out.println(elem.getText());
							}
							nodePresent = true;
						}
						else
						{
							// "@name" adds an attribute called name with an empty value, or clears
							// it if it already exists; "@@text" instead falls through and sets the
							// text "@text".
							if (replaceVal.startsWith("@") && !replaceVal.startsWith("@@"))
							{
								elem.setAttribute(replaceVal.substring(1), "");
							}
                            else if (replaceVal.startsWith("/") && !replaceVal.startsWith("//"))
                            {
                                Element content = null;
                                SAXBuilder contentBuilder = new SAXBuilder();
                                contentBuilder.setEntityResolver(new NoOpEntityResolver());
                                // Exactly "/" takes the element from the reader, "/<item/>" parses
                                // the XML written after the slash, and "/item" creates an empty
                                // element named item; "//text" falls through and sets the text
                                // "/text".
                                if (replaceVal.equals("/") && newDataReader != null)
                                {
                                    // The reader is read at the first match only. The root is
                                    // detached, and each match gets its own copy of it.
                                    if (newData == null)
                                    {
                                        newData = contentBuilder.build(newDataReader).detachRootElement();
                                    }
                                    // A clone is used because a JDOM element can have only one
                                    // parent, so each match gets its own copy.
                                    content = (Element) newData.clone();
                                }
                                else if (replaceVal.startsWith("/<"))
                                {
                                    content = contentBuilder.build(new StringReader(replaceVal.substring(1))).detachRootElement();
                                }
                                else
                                {
                                    content = new Element(replaceVal.substring(1));
                                }
                                if(insertAfter || insertBefore) {
                                    // add a sibling next to the element.
                                    // do not add a sibling if it is at the root element.
                                    if(false == elem.isRootElement()) {
                                    Element mom = elem.getParentElement();
                                    // The sibling goes to index+1 when inserting after the match
                                    // and to index when inserting before it; for example, a match
                                    // at position 2 gets the new element at 3 or 2.
                                    int index = mom.indexOf(elem);
                                        if(insertAfter) {
                                            mom.addContent(index+1, content);
                                        } else if(insertBefore) {
                                            mom.addContent(index, content);
                                        }
                                    } else {
                                        // no siblings at the root element. Add content.
                                        elem.addContent(content);
                                    }
                                } else {
                                    elem.addContent(content);
                                }
                            } else {
								String strReplaceVal = replaceVal;
								// A doubled prefix is an escape, so one leading character is
								// dropped: "@@x" becomes "@x".
								if (replaceVal.startsWith("@@") || replaceVal.startsWith("//"))
								{
									strReplaceVal = replaceVal.substring(1);
								}

								boolean isCDATA = false;
								// Remove the existing text content, remembering whether it was CDATA.
								List elemChildren = elem.getContent();
								int index = 0;
								// The index advances only past non-text children, because removing
								// a child shifts later ones down. For example, the content x,
								// <b/>, y loses both text nodes and keeps <b/>.
								while (elemChildren.size() > index)
								{
									Content elemData = (Content) elemChildren.get(index);
									if (elemData instanceof Text)
									{
										// CDATA extends Text in JDOM, so CDATA sections are
										// removed by the same loop and only flagged here.
										if (elemData instanceof CDATA)
										{
											isCDATA = true;
										}
										elem.removeContent(elemData);
									}
									else
									{
										index++;
									}
								}
								if (isCDATA)
								{
									// If any removed text was a CDATA section, the new value is
									// written as one CDATA section.
									elem.addContent(new CDATA(strReplaceVal));
								}
								else
								{
									// Added after the child elements that the loop above kept.
									elem.addContent(new Text(strReplaceVal));
								}
							}
							isModified = true;
						}
					}
				}
				else
				{
					// Other node kinds in the node-set, such as text or comment nodes, are printed
					// using their toString form.
					System.out.println(indivResult);
				}
			}
		}
		else
		{
			// Non-node results, for example from "count(//item)", are printed and leave the tree
			// unchanged.
			System.out.println(result);
		}
		return isModified;
	}
}
