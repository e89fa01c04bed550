/*
 * Fetches the certificate chain from a host and port through ImportIDVCerts and Base64-encodes
 * each certificate. It then writes the list into a configuration file twice, once as LDAP server
 * certificates and once as OAuth server certificates, both stamped with the same UTC time and user
 * DN. Its fields are set by main and read only by AddCertificates.
 */
package com.raltarex.installer.utils;

import com.raltarex.installer.logging.Log;

import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AddIDVCertsToSSPRCfg {
	private String m_hostname = null;
	private int m_port = -1;
	private String m_ssprCfg = null;
	private String m_user = null;
	private String m_logFile = null;
	
	
	/**
	 * Fetches the server certificates and adds them to the SSPR configuration file.
	 */
	public void AddCertificates(){				
		try {
			Log.init(m_logFile, true);
	    	Log.info("Initializing AddIDVCertsToSSPRCfg...");
	    	ImportIDVCerts idvCerts = new ImportIDVCerts();
	    	idvCerts.setCertArgs(m_hostname, m_port);
	        idvCerts.initCert();
	        Log.info("Certificate fetch successful..");
	        Certificate[] certs= idvCerts.getCertificates();
	        String[] cer = new String[certs.length];
	        for(int i =0;i<certs.length;i++)
	        {
	        	// getEncoded returns the certificate's encoded bytes; the basic Base64 encoder
	        	// adds no line breaks, so each entry is a single string.
	        	cer[i] =  Base64.getEncoder().encodeToString(certs[i].getEncoded());
	        }
	        Log.info("Base64 encoded certificate entries created...");
	        // If the server returns no certificates, the configuration file is not touched and the
	        // completion message is still logged.
	        if(cer.length>0)
	        {
	        	// The timestamp has millisecond precision and a literal Z, and it is correct only
	        	// because the time zone is set to UTC on the next line.
	        	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
	        	format.setTimeZone(TimeZone.getTimeZone("UTC"));	        	
		        String currDate =format.format(new Date());
		        Log.info("Adding LDAP Server certificate...");
		        XmlUtil.addSSPRLdapServerCerts(m_ssprCfg, m_user, currDate,cer );
		        Log.info("Adding OSP Server certificate...");
		        XmlUtil.addSSPROauthIdserverServerCerts(m_ssprCfg, m_user, currDate, cer );
	        }
	        Log.info("SSPR certificate set completed...");
		} 
		catch (Exception e) 
		{
	         // Every failure is only printed here, so main still returns normally and the process
	         // exit status does not show the error.
	         e.printStackTrace();
	    }	
	}	
	
	
	public static void main(String[] args) {
		/**
		 *  1 - IP
		 *  2 - Port
		 *  3 - SSPR Config
		 *  4 - User DN
		 *  5 - Log File
		 */
		if(5 > args.length)
		{
			System.err.println("Usage : com.raltarex.installer.utils.ImportIDVCerts <IP> <Port> <SSPR Configuration file> <User dn> <Log File>");
			System.exit(-1);
		}		
		AddIDVCertsToSSPRCfg ssprCert = new AddIDVCertsToSSPRCfg();
		ssprCert.m_hostname = args[0];
		ssprCert.m_port = Integer.parseInt(args[1]);
		ssprCert.m_ssprCfg = args[2];
		ssprCert.m_user = args[3];
		ssprCert.m_logFile = args[4];
		ssprCert.AddCertificates();
	}
}
