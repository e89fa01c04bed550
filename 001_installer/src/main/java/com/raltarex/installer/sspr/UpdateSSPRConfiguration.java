/*
 * Rewrites a configuration XML file in place. It sets two select settings to fixed values, adding
 * each one with a label if it is missing and otherwise replacing its first value. It then deletes
 * a group of settings, marks the configuration editable, drops the configTemplate property and
 * saves. Every step works on one in-memory XmlUtility document. A DOMException at any step logs
 * the error and returns before save, so the file on disk is left unchanged. The public static
 * helpers take that same XmlUtility, so other code can reuse them on a document it has already
 * opened.
 */
package com.raltarex.installer.sspr;

import com.raltarex.installer.logging.Log;
import com.raltarex.installer.utils.XmlUtility;

import java.io.File;

import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class makes changes in sspr_configuration.xml file
 *
 */
public class UpdateSSPRConfiguration {
    // SSPR setting key/value name constants
    private static final String THEME_VAR_NAME = "mdefault"; 
    /**
     * This value is written as the template setting's value and later searched for in that
     * setting's text to decide whether the extra removals run.
     */
    private static final String LDAP_VENDOR_SETTINGS_VAR_NAME = "NOVL_IDM";
    //SSPR setting value constants
    private static final String SYNTAX_ARRAY    = "STRING_ARRAY";
    /**
     * The syntax names steer addValue: STRING and STRING_ARRAY values are written as CDATA,
     * PASSWORD values get a plaintext="true" attribute, and any other syntax, SELECT included, is
     * written as plain text.
     */
    private static final String SYNTAX_PWD      = "PASSWORD";
    private static final String SYNTAX_SELECT   = "SELECT";
    private static final String SYNTAX_STRING   = "STRING";
    private static final String KEY         = "key";
    private static final String SYNTAX_ATTR = "syntax";
    private static final String SYNTAX_VERSION = "syntaxVersion";
 // constants: SSPR setting keys
    private static final String THEME_KEY            = "interface.theme";
    private static final String LDAP_VENDOR_SETTINGS_KEY = "template.ldap";
    private static final String MAX_CHALLENGE_RESPONSE  = "challenge.maxChallengeLengthInResponse";
    private static final String ALLOW_DUPLICATE_RESPONSE = "challenge.allowDuplicateResponses";
    private static final String RECOVERY_SEARCH_FILTER      = "recovery.searchFilter";
 // constants: SSPR configuration properties values
    private static final String PROPERTY             = "property";
    
    /**
     * Set only by main before updateSSPRConfigurationXML runs, because that method passes it to
     * Log.init first thing.
     */
    private String m_logFile = null;
    
    /*
     * update SSPR configuration XML file
     */
    public void updateSSPRConfigurationXML(String configFileName) {
    	// Logging is set up before the file check so that even the missing-file error reaches the
    	// log.
    	Log.init(m_logFile, true);
    	Log.info("Initializing UpdateSSPRConfiguration...");
        File configFile = new File(configFileName);
        // A missing file is only logged; nothing is created and no exit status reports the
        // failure.
        boolean fileExists = configFile.exists();
        if (!fileExists)
        {
        	Log.error ("Missing file: " + configFileName);
            return;             
        }
        XmlUtility xmlUtils = null;
        try
        {        	
            // Parsing happens in the constructor, so any exception here stops the run before any
            // edit is made.
            xmlUtils = new XmlUtility(configFileName);
        }
        catch (Exception which)
        {
        	Log.error ("XML parsing error for " + configFileName + ": " + which.getLocalizedMessage(), which);
            return;
        }
        
        String theme = THEME_VAR_NAME;//"mdefault"
        String themeLabel = "Interface Theme"; 
        // The theme constant is non-empty, so this block always runs; the check only matters if
        // the value becomes configurable.
        if (!isEmpty(theme)) 
        {
            try 
            {
                // When the setting is absent, a new one is built with label then value; when
                // present, only its first value's text is replaced and the label stays.
                if (xmlUtils.findElement("setting","key",THEME_KEY) == null)
                {
                    addSetting (xmlUtils, THEME_KEY, SYNTAX_SELECT, new String[]{theme}, themeLabel);
                }
                else
                {
                    modifySettingUniqueValue (xmlUtils, THEME_KEY, theme);
                }
            } 
            catch (DOMException which) 
            {
            	Log.error ("Error setting value for " + THEME_VAR_NAME + ": " + which.getLocalizedMessage(), which);
                // Returning here skips save(), so edits made earlier in memory are discarded.
                return;
            }
        }
        
        String ldapVendorSettings = LDAP_VENDOR_SETTINGS_VAR_NAME;
        String ldapVendorSettingsLabel = "LDAP Vendor Default Settings"; 
        if (!isEmpty(ldapVendorSettings)) 
        {
            try 
            {
                if (xmlUtils.findElement("setting","key", LDAP_VENDOR_SETTINGS_KEY) == null)
                {
                    addSetting (xmlUtils, LDAP_VENDOR_SETTINGS_KEY, SYNTAX_SELECT, new String[]{ldapVendorSettings}, ldapVendorSettingsLabel);
                }
                else
                {
                    modifySettingUniqueValue (xmlUtils,  LDAP_VENDOR_SETTINGS_KEY, ldapVendorSettings);
                }
            } 
            catch (DOMException which) 
            {
            	Log.error ("Error setting value for " + LDAP_VENDOR_SETTINGS_VAR_NAME + ": " + which.getLocalizedMessage(), which);
                return;
            }
        }        
        
        try
        {
            // The setting is looked up again after the add-or-modify step. getTextContent joins
            // the text of the label and the value, so the contains test matches either of them.
            Element e = xmlUtils.findElement("setting","key", LDAP_VENDOR_SETTINGS_KEY);
            if (null != e && e.getTextContent().contains(LDAP_VENDOR_SETTINGS_VAR_NAME)) 
            {                            
                //Remove settings external.webservices.enable, ldap.edirectory.useNmasResponses, security.preventFraming and recovery.form
                removesetting(xmlUtils, "external.webservices.enable");
                removesetting(xmlUtils, "ldap.edirectory.useNmasResponses");	
                removesetting(xmlUtils, "security.preventFraming");
                removesetting(xmlUtils, "recovery.form");
            }
        } 
        catch (DOMException which) 
        {
        	Log.error ("Error while removing settings: " + which.getLocalizedMessage(), which);
            return;
        }
        
        try
        {
            // Remove settings challenge.maxChallengeLengthInResponse, challenge.allowDuplicateResponses and recovery.searchFilter
            removesetting(xmlUtils, "challenge.maxChallengeLengthInResponse");
            removesetting(xmlUtils, "challenge.allowDuplicateResponses");	
            removesetting(xmlUtils, "recovery.searchFilter");
        } catch (DOMException which) 
        {
        	Log.error ("Error setting value for : " + which.getLocalizedMessage(), which);
            return;
        }
        
        try
        {
            // Make the configuration editable
            updateConfigProperty(xmlUtils, "configIsEditable", "true");
        } 
        catch (DOMException which) 
        {
        	Log.error ("Error while removing settings: " + which.getLocalizedMessage(), which);
            return;
        }
        
        try
        {
            // Remove Config Template
            removeConfigProperty(xmlUtils, "configTemplate");
        }
        catch (DOMException which)
        {
        	Log.error ("Error removing config property configTemplate :"+ which.getLocalizedMessage(), which);
            return;
        }        
        try
        {
            // Reached only when every earlier step succeeded; this is the only point where the
            // file is written.
            xmlUtils.save();
        }
        catch (TransformerException which)
        {
        	Log.error ("Error saving " + configFileName + ": " + which.getLocalizedMessage(), which);
            return;
        }
    }
    /**
     * Add entry  in 'sspr_configuration.xml file.
     * @param xmlUtils Configuration file object.
     * @param key  Key of the property.
     * @param value value of the property
     */
    public static void addConfigProperty (XmlUtility xmlUtils, String key, String value) throws DOMException {
        // <property key="propertyKey">propertyValue</property>
        Element configElement = xmlUtils.createElement(PROPERTY);
        configElement.setAttribute("key", key);
        configElement.setTextContent(value);
        // Precondition: the document must hold a properties element with type="config". Otherwise
        // findElement's result is null and appendChild throws NullPointerException.
        Element propertiesElement = xmlUtils.findElement("properties","type","config");
        propertiesElement.appendChild(configElement);
    }
    
    /**
     * This overload adds no label. Values are appended in array order, so {"a","b"} gives two
     * value children, a then b. updateSetting uses this form.
     */
    public static void addSetting (XmlUtility xmlUtils, String settingKey, String syntax, String[] values) throws DOMException {
        // <setting key="challenge.minChallengeSets" syntax="INTEGER">
        //     <value>2</value>
        // </setting>
        Element settingElement = xmlUtils.createElement("setting");
        settingElement.setAttribute("key",settingKey);
        settingElement.setAttribute("syntax",syntax);
        for (String value : values)
        {
            addValue (xmlUtils, settingElement, syntax, value);
        }
        xmlUtils.insertChildNode("settings", settingElement);
    }
    
    /**
     * The label is appended before the values, so it comes first inside the setting element. The
     * update run uses this form for both of its settings.
     */
    public static void addSetting (XmlUtility xmlUtils, String settingKey, String syntax, String[] values, String label) throws DOMException {
        // <setting key="challenge.minChallengeSets" syntax="INTEGER">
        //     <value>2</value>
        // </setting>
        Element settingElement = xmlUtils.createElement("setting");
        settingElement.setAttribute(KEY,settingKey);
        settingElement.setAttribute(SYNTAX_ATTR,syntax);
        addLabel (xmlUtils, settingElement, syntax, label);
        for (String value : values)
        {
            addValue (xmlUtils, settingElement, syntax, value);
        }
        xmlUtils.insertChildNode("settings", settingElement);
    }
    
    /**
     * Same as the labelled overload, plus a syntaxVersion attribute set from the extra argument.
     */
    public static void addSetting (XmlUtility xmlUtils, String settingKey, String syntax, String syntaxVersion, String[] values, String label)
                                    throws DOMException {
        
        Element settingElement = xmlUtils.createElement("setting");
        settingElement.setAttribute(KEY,settingKey);
        settingElement.setAttribute(SYNTAX_ATTR,syntax);
        settingElement.setAttribute(SYNTAX_VERSION, syntaxVersion);
        addLabel (xmlUtils, settingElement, syntax, label);
        for (String value : values)
        {
        	addValue (xmlUtils, settingElement, syntax, value);
        }        
        xmlUtils.insertChildNode("settings", settingElement);
    }
    
    private static void addValue (XmlUtility xmlUtils, Element settingElement, String syntax, String value) {
        // <value>something like challenge.questions</value>
        // note: some of these settings have a format of: <value><![CDATA[ ... ]]></value>
        Element valueElement = xmlUtils.createElement("value");
        // Example: syntax STRING with value x gives <value><![CDATA[x]]></value>, while SELECT
        // with the same value gives <value>x</value>.
        if (SYNTAX_STRING.equals(syntax) || SYNTAX_ARRAY.equals(syntax))
        {
            valueElement.appendChild(xmlUtils.createCData(value));
        }
        else
        {
            valueElement.setTextContent(value);
        }        
        // This runs after the text has been set, so a PASSWORD value is plain text that also
        // carries plaintext="true".
        if (SYNTAX_PWD.equals(syntax)) {
            valueElement.setAttribute("plaintext", Boolean.toString(true));
        }
        settingElement.appendChild(valueElement);
    }
    
    private static void addLabel (XmlUtility xmlUtils, Element settingElement, String syntax, String label) {
        // <label>label text</label>
    	Element labelElement = xmlUtils.createElement("label");
        labelElement.setTextContent(label);
        settingElement.appendChild(labelElement);
    }
    
    /**
     * Replaces only the text of the first <value> found under the setting, in document order;
     * further values and the label stay. A setting with no value gets one. A key with no matching
     * setting is a no-op.
     */
    public static void modifySettingUniqueValue (XmlUtility xmlUtils, String settingKey, String newValue) throws DOMException {
        Element element =  xmlUtils.findElement("setting","key",settingKey);
        if (null != element) {
            // getElementsByTagName searches all descendants, not just direct children, so a value
            // nested deeper still counts as the first match.
            NodeList nodeList = element.getElementsByTagName("value");
            Node node = nodeList.item(0);
            if (null == node) {
                node = element.appendChild(xmlUtils.createElement("value"));
            }
            node.setTextContent(newValue);
        }
    }
    
    public static void removesetting (XmlUtility xmlUtils, String settingKey) throws DOMException {
        Element element =  xmlUtils.findElement("setting","key",settingKey);
        if (null != element) {
            // Only the element that findElement returns is removed; any other setting with the
            // same key stays.
            element.getParentNode().removeChild(element);
        }
    }
    
    public static void updateSetting (XmlUtility xmlUtils, String settingKey, String syntax, String[] values) throws DOMException {
        Element element =  xmlUtils.findElement("setting","key",settingKey);
        
        if (null != element) {
            // The setting is replaced by deleting it and adding it again through the label-less
            // overload, so any existing label is lost. If the key is absent, nothing is added.
            element.getParentNode().removeChild(element);
            addSetting (xmlUtils, settingKey, syntax, values);
        }
    }
    
    /**
     * Returns the previous text, or "" when the property is absent, so a missing property and an
     * empty one look the same. Nothing is created when absent.
     */
    public static String updateConfigProperty (XmlUtility xmlUtils, String propertyKey, String content) {
        Element element =  xmlUtils.findElement(PROPERTY,"key",propertyKey);
        if (null != element) {
            String existingContent = element.getTextContent();
            element.setTextContent(content);
            return existingContent;
        } else {
            return "";
        }
    }
    
    public static void removeConfigProperty (XmlUtility xmlUtils, String propertyKey) {
        Element element =  xmlUtils.findElement(PROPERTY,"key",propertyKey);
        if (null != element) {
            element.getParentNode().removeChild(element);
        }
    }
    
    /**
     * Whitespace is not treated as empty: " " returns false.
     */
    public static boolean isEmpty(String val)
    {
        return (val == null || val.length() == 0);
    }
    
    //	args[0] Configuration File Location, args[1] Log File
    public static void main(String[] args) {
        // At least two arguments are required; any after the second are ignored.
        if (args.length > 1)
        {
        	UpdateSSPRConfiguration updateSSPRConfiguration = new UpdateSSPRConfiguration();
        	String configFileName = args[0];
        	// The field is set directly, before the update call, because that call reads it when
        	// it sets up logging.
        	updateSSPRConfiguration.m_logFile = args[1];
        	updateSSPRConfiguration.updateSSPRConfigurationXML(configFileName);        	
        }
        else       
        {
        	System.err.println("Usage : com.raltarex.installer.sspr.UpdateSSPRConfiguration <SSPR Configuration xml file path> <Log File>");
        	System.exit(-1);
        }        
    }
    
}
