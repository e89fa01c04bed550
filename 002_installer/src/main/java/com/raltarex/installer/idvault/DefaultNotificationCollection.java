/*
 * Adds the default notification collection to the identity vault from an LDIF file in the template
 * directory. It then turns each file under emailTemplates/en into a template entry beneath that
 * collection. The container has to be added first, because each template's DN names it as parent.
 * For each template entry, the subject is taken from the XML head/title and the stored data is the
 * full raw file text.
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

	public static final String NOTFICATION_COLLECTION_NAME = "Default Notification Collection";

	public static final String NOTFICATION_COLLECTION_PLACEMENT = "Security";

	public static final String TEMPLATE_OBJECTNAME = "notfMergeTemplate";

	public static final String TEMPLATE_SUBJECT_ATTR = "notfMergeTemplateSubject";

	public static final String TEMPLATE_DATA_ATTR = "notfMergeTemplateData";

	public final static String NEW_LINE = System.getProperty("line.separator"); // Get System Specific New Line character

	/**
	 * Returns false only when the container LDIF is missing, cannot be read or is rejected by
	 * updateObjects. The results of the individual template adds are not checked, so any later
	 * outcome still returns true.
	 */
	public static boolean createDefaultObjects(LDAPConnectionObject connection, String templateDirPath) {

		// Create Default Notification Collection
		String containerLdifFilePath = templateDirPath + File.separator + "default-notification-collection.ldif";

		// Verify LDIF exists
		if (!Files.exists(Paths.get(containerLdifFilePath))) {
			System.out.println("Error: The LDIF file " + containerLdifFilePath + " does not exists.");
			return false;
		}

		String containerLdifData = null;
		try {
			containerLdifData = LDIFUtility.readLdifFile(containerLdifFilePath, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("Error: Could not read the LDIF file " + containerLdifFilePath);
			e.printStackTrace();
			return false;
		}
		System.out.println("Adding Default Notification Collection to Identity Vault");
		// On failure the method stops here, so no templates are attempted without their parent
		// container.
		if (!connection.updateObjects(containerLdifData, true)) {
			return false;
		}
		// Create Notification Email Templates
		System.out.println("Adding Email Templates");
		// Only the "en" subfolder is read; if it does not exist, no templates are added and the
		// method still succeeds.
		File emailTemplateDir = new File(templateDirPath + File.separator + "emailTemplates" + File.separator + "en");
		if (emailTemplateDir.exists()) {
			File[] templateFiles = emailTemplateDir.listFiles();
			for (File file : templateFiles) {
				// Create Email Template in IDV
				createEmailTemplateObject(connection, file);
			}
		}
		return true;
	}

	private static boolean createEmailTemplateObject(LDAPConnectionObject connection, File templateFile) {
		String filename = templateFile.getName();
		// The name up to its first dot becomes the cn. For example, "passwordReset.html" gives
		// "cn=passwordReset,cn=Default Notification Collection,cn=Security".
		filename = filename.substring(0, filename.indexOf("."));

		String objectContext = "cn=" + filename + ",cn=" + NOTFICATION_COLLECTION_NAME + ",cn=" + NOTFICATION_COLLECTION_PLACEMENT;

		// Each attribute maps to a list of values, as the LDAP add expects; objectClass is set
		// before parsing so it is present whatever follows.
		Map<String, List<String>> attributes = new HashMap<String, List<String>>();
		List<String> objectClass = new ArrayList<>();
		objectClass.add(TEMPLATE_OBJECTNAME);
		attributes.put("objectClass", objectClass);

		SAXBuilder builder = new SAXBuilder();
		try {
			Document doc = builder.build(templateFile);
			// The subject comes from the parsed XML tree, while the body below is read from the
			// raw file, so the stored data keeps all markup.
			String subject = doc.getRootElement().getChild("head").getChild("title").getText();

			// Set Subject
			if (subject != null) {
				List<String> templateSubject = new ArrayList<>();
				templateSubject.add(subject);
				attributes.put(TEMPLATE_SUBJECT_ATTR, templateSubject);
			}

			// Set body of Email Template
			FileInputStream fis = new FileInputStream(templateFile);
			// Decoded as UTF-8. Every line gets NEW_LINE appended, so the stored body ends with a
			// separator and its line endings become the platform's.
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
				List<String> templateData = new ArrayList<>();
				templateData.add(data);
				attributes.put(TEMPLATE_DATA_ATTR, templateData);
			}
		} catch (JDOMException | IOException e) {
			e.printStackTrace();
		}
		// This is reached after a parse or read error as well. In that case the entry is added
		// with whatever attributes were set before the failure.
		connection.addObject(objectContext, attributes);
		return false;
	}

}
