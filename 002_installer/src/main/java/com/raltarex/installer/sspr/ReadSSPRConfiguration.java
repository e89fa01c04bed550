/*
 * Merges SSPR settings from a backup folder into a silent-install properties file. It reads
 * SSPRConfiguration.xml through SSPRConfig and tomcat/conf/ism-configuration.properties through
 * IsmConfiguration. It then loads the existing silent file, overwrites selected keys with values
 * from those two sources and writes every property back to the same path. Keys not touched here
 * keep the values they were loaded with.
 */
package com.raltarex.installer.sspr;

import com.raltarex.installer.utils.IsmConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class ReadSSPRConfiguration {

	/**
	 * All work happens in the constructor. An IOException from loading the silent file propagates
	 * to the caller, but a failure while saving is only printed.
	 */
	public ReadSSPRConfiguration(String backupfolder, String silentfile) throws IOException{
		
	      String ssprConfigFile = backupfolder + File.separator + "SSPRConfiguration.xml";
	      String ssprIsmProps = backupfolder + File.separator +"tomcat"+File.separator + "conf" + File.separator + "ism-configuration.properties";

	      SSPRConfig config = new SSPRConfig(ssprConfigFile);
	      IsmConfiguration ismConfiguration = new IsmConfiguration(ssprIsmProps);

	      Properties props = new Properties();
	      
	      
			// The file is loaded before any keys are set so that the untouched keys survive the
			// rewrite at the end.
			FileInputStream configStream = new FileInputStream(silentfile);
			props.load(configStream);
			configStream.close();
			
			// Properties.setProperty throws NullPointerException for a null value. Any getter that
			// returns null therefore aborts the constructor before the file is saved.
			props.setProperty("SSPR_ID_VAULT_PROTOCOL", config.getLdapServerProtocol());
			props.setProperty("SSPR_ID_VAULT_LDAPS_PORT", config.getLdapServerPort());
			props.setProperty("SSPR_ID_VAULT_HOST", config.getLdapServerHost());
			props.setProperty("SSPR_ID_VAULT_LDAPS_PORT", config.getLdapServerPort());
			props.setProperty("SSPR_ID_VAULT_ADMIN_LDAP", config.getLDAPProxyUserName());
			props.setProperty("SSPR_ID_VAULT_PASSWORD", ismConfiguration.getOSPLdapAdminPWD());
			
	        List<String> ldapRootContexts = config.getLdapRootContexts();
	        
			// With one root context it is used for both containers. With two or more, the first is
			// the user container, the second the admin container, and the rest are ignored. With
			// none, both keys keep their loaded values.
			if(ldapRootContexts.size() == 1)
			{
				props.setProperty("SSPR_USER_CONTAINER", ldapRootContexts.get(0));
				props.setProperty("SSPR_ADMIN_CONTAINER", ldapRootContexts.get(0));
			}
			else if(ldapRootContexts.size() > 1)
			{
				props.setProperty("SSPR_USER_CONTAINER", ldapRootContexts.get(0));
				props.setProperty("SSPR_ADMIN_CONTAINER", ldapRootContexts.get(1));
			}
			
			props.setProperty("SSPR_TOMCAT_SERVLET_PROTOCOL", config.getTomcatServerProtocol());
			props.setProperty("SSPR_TOMCAT_SERVLET_HOSTNAME", config.getTomcatServerHost());
			props.setProperty("SSPR_TOMCAT_HTTP_PORT", config.getTomcatServerPort());
			props.setProperty("SSPR_SSO_SERVER_PROTOCOL", config.getSSOServerProtocol());
			props.setProperty("SSPR_SSO_SERVER_HOST", config.getSSOServerHost());
			props.setProperty("SSPR_SSO_SERVER_PORT", config.getSSOServerPort());
			props.setProperty("SSPR_SSO_SERVICE_PWD", ismConfiguration.getSSPRClientPass());
			props.setProperty("SSPR_UA_ADMIN", ismConfiguration.getUAAdminDN());
			
			String ldapVendorDefault = config.getLdapVendorDefault();
			props.setProperty("SSPR_TEMPLATE_LDAP", ldapVendorDefault);
			
			saveProperties(silentfile, props);
	      
	 
	}
	
	private void saveProperties(String filePath, Properties props) {
		try
		{
			FileOutputStream output = new FileOutputStream(filePath);
			// Properties.store rewrites the whole file with this header comment and a timestamp
			// line, so the original comments and key order are not kept.
			props.store(output, "Updated Properties file");
			output.close();
		}
		
		catch (IOException ex)
		{

			ex.printStackTrace();
		}
	}
	
	public static void main(String args[]) {
		if (args.length < 2) {
		}
		try {
			// The first argument is the backup folder and the second is the silent-file path that
			// is updated in place.
			String backupFolder = args[0];
			String silentFile = args[1];
			new ReadSSPRConfiguration(backupFolder, silentFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return;
	}

}
