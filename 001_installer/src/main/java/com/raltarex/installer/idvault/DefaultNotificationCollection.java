/*
 * Loads a notification container into the directory from an LDIF file in the template folder, then
 * adds one template object for each file in its emailTemplates/en subfolder. The container update
 * must succeed before any template is added, and each template is named under cn=Default
 * Notification Collection,cn=Security. Each template file is parsed as XML for the text of
 * head/title, used as the subject, and its full text is stored as the template data. Parse and
 * read errors in a template are printed, and the object is still added with whatever attributes
 * were gathered.
 */
package com.raltarex.installer.idvault;

import com.raltarex.installer.ldap.LDAPConnectionObject;
import com.raltarex.installer.ldap.LDIFUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DefaultNotificationCollection {
	public final static String NOTFICATION_COLLECTION_NAME = "Default Notification Collection";
	public final static String NOTFICATION_COLLECTION_PLACEMENT = "Security";
	public final static String TEMPLATE_OBJECTNAME = "notfMergeTemplate";
	public final static String TEMPLATE_SUBJECT_ATTR = "notfMergeTemplateSubject";
	public final static String TEMPLATE_DATA_ATTR = "notfMergeTemplateData";
	/**
	 * Platform-dependent, so the stored template data uses the line ending of the machine running
	 * the installer.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	public static boolean createDefaultObjects(LDAPConnectionObject connection, String templateDirPath) {
		String containerLdifFilePath = templateDirPath + File.separator + "default-notification-collection.ldif";
		// A missing container file returns false before the connection is used at all.
		if (!Files.exists(Paths.get(containerLdifFilePath))) {
			System.out.println("Error: The LDIF file " + containerLdifFilePath + " does not exists.");
			return false;
		}

		String containerLdifData;
		try {
			containerLdifData = LDIFUtility.readLdifFile(containerLdifFilePath, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("Error: Could not read the LDIF file " + containerLdifFilePath);
			e.printStackTrace();
			return false;
		}
		System.out.println("Adding Default Notification Collection to Identity Vault");
		// A false result here stops the method before any template is added.
		if (!connection.updateObjects(containerLdifData, true)) {
			return false;
		}
		System.out.println("Adding Email Templates");
		File emailTemplateDir = new File(templateDirPath + File.separator + "emailTemplates" + File.separator + "en");

		// An absent template directory is not an error: the method returns true with only the
		// container added.
		if (emailTemplateDir.exists()) {
			File[] templateFiles = emailTemplateDir.listFiles();

			// The result of each template add is ignored, so a failing template never changes this
			// method's result.
			for (File file : templateFiles) {
				createEmailTemplateObject(connection, file);
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	private static boolean createEmailTemplateObject(LDAPConnectionObject connection, File templateFile) {
		// get the base name without extension
		String filename = templateFile.getName();
		// Keeps the name up to the first dot, so "welcome.en.html" gives "welcome".
		filename = filename.substring(0, filename.indexOf("."));

		// For "welcome" this gives "cn=welcome,cn=Default Notification Collection,cn=Security".
		String objectContext = "cn=" + filename + "," + "cn=" + NOTFICATION_COLLECTION_NAME + "," + "cn="
				+ NOTFICATION_COLLECTION_PLACEMENT;

		Map<String, List<String>> attributes = new HashMap<String, List<String>>();

		// Add object class
		List<String> objectClass = new ArrayList<String>();
		objectClass.add(TEMPLATE_OBJECTNAME);

		attributes.put("objectClass", objectClass);

		SAXBuilder builder = new SAXBuilder();
		Document doc = null;

		try {
			doc = builder.build(templateFile);
			// The root must have a head child with a title child; if either is missing, getChild
			// returns null and the resulting NullPointerException is not caught here.
			String subject = doc.getRootElement().getChild("head").getChild("title").getText();
			if (subject != null) {
				List<String> templateSubject = new ArrayList<String>();
				templateSubject.add(subject);
				attributes.put(TEMPLATE_SUBJECT_ATTR, templateSubject);
			}

			// The file is read a second time as UTF-8 text, and every line, including the last, is
			// ended with NEW_LINE, so "a\r\nb" becomes "a", NEW_LINE, "b", NEW_LINE.
			FileInputStream fis = new FileInputStream(templateFile);
			InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line + NEW_LINE);
			}
			br.close();

			String data = sb.toString();
			if (data != null) {
				List<String> templateData = new ArrayList<String>();
				templateData.add(data);
				attributes.put(TEMPLATE_DATA_ATTR, templateData);
			}

		} catch (JDOMException | IOException e) {
			e.printStackTrace();
		}

		// Runs even after a parse error, in which case only objectClass, and possibly the subject,
		// are present.
		connection.addObject(objectContext, attributes);

		// Always false, whatever the add did.
		return false;
	}
}
