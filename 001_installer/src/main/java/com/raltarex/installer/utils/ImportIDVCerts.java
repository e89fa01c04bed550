/*
 * Fetches the certificate chain a TLS server presents and adds each certificate to a keystore file
 * as a trusted entry. main fills the instance fields from five arguments, then initCert performs
 * the handshake and keeps the chain in m_certs. writeToKs runs only when initCert succeeds,
 * because it iterates m_certs. writeToKs is also where Log.init is called with m_log, so messages
 * from initLog and initCert are logged before that call.
 */
package com.raltarex.installer.utils;

import com.raltarex.installer.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import sun.security.x509.X509CertImpl;

public class ImportIDVCerts
{
	private String m_hostname = null;
 	private int m_port = -1;
 	private String m_ksPath = null;
 	private String m_kp = null;
 	private String m_log = null;
 	private Certificate[] m_certs = null;
 	
 	void initLog()
 	{
 		Log.info("Initializing Certificate fetch...");
 	}
 	
 	/**
 	 * Connects through the trust-all factory, so the chain is captured whatever signed it. Any
 	 * failure is logged and reported as false, leaving m_certs unchanged.
 	 */
 	public boolean initCert()
	{		
		try
		{
			SSLSocketFactory f = initTrustAllSslSocketFactory();
			Log.info("Created server socket..");
			Log.info("Connecting to server "+m_hostname+":"+m_port);
			SSLSocket socket = (SSLSocket) f.createSocket(m_hostname, m_port);
			socket.startHandshake();
			m_certs = socket.getSession().getPeerCertificates();
			return true;
		}
		catch(Exception e)
		{
			Log.error("Error while initializing certificate", e);
			return false;
		}
	}
 	
 	public Certificate[] getCertificates()
 	{
 		return m_certs;
 	}
 	
 	public void writeToKs()
 	{
 		Log.init(m_log, true);

 		try 
 		{
 			 Log.info("Writing Certificate to Keystore");
        	 KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        	 File ksFile = new File(m_ksPath);
        	 // A missing keystore file starts an empty keystore, which is then created at m_ksPath
        	 // with m_kp as its password.
        	 if (!ksFile.exists()) 
        	 {
                 keystore.load(null, null);
             }
        	 else 
        	 {
                 FileInputStream fis = new FileInputStream(ksFile);
                 keystore.load(fis, m_kp.toCharArray());
                 fis.close();
             }

        	 for (Certificate cert : m_certs) 
        	 {
        		 // Each entry is named by its certificate's subject DN in lower case, read through
        		 // the JDK-internal X509CertImpl. Two certificates with the same subject get the
        		 // same name, so the later one is written over the earlier.
        		 String alias = ((X509CertImpl)cert).getSubjectDN().toString().toLowerCase();
        		 keystore.setCertificateEntry(alias, cert);                 
             }

        	 FileOutputStream out = new FileOutputStream(m_ksPath);
        	 keystore.store(out, m_kp.toCharArray());
        	 out.close();
         } 
 		catch (Exception e) 
 		{
        	 // Any failure is only logged and nothing is returned to main, including the case
        	 // where m_certs is still null because initCert did not run.
        	 Log.error("Error while adding certificate to truststore", e);
         }
 	}
 	
 	/**
 	 * This is a dumb TrustManager that blindly accepts all certificates.
 	 * We need this because we want to get the certificates even if 
 	 * they are not signed from a CA or any root certificate is invalid etc.
 	 * This is being used to fetch all the certs from the Identity Vault.
 	 */
 	private static SSLSocketFactory initTrustAllSslSocketFactory() throws Exception 
	{
		Log.info("Initializing trust manager...");
        TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        }};
        
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, byPassTrustManagers, new SecureRandom());
        
        return sslContext.getSocketFactory();
    }
 	
 	/**
 	 * Sets only the server address; main assigns the keystore path, password and log path
 	 * directly.
 	 */
 	public void setCertArgs(String hostName, int port)
 	{
 		m_hostname = hostName;
 		m_port = port;
 	}

    public static void main (String[] args) 
    {
    	// At least five arguments are required and any extra ones are ignored. A non-numeric port
    	// makes parseInt throw out of main.
    	if(5 > args.length)
    	{
    		System.err.println("Usage : com.raltarex.installer.utils.ImportIDVCerts <IP> <Port> <Keystore Path> <Keystore Password> <Log File>");
    		System.exit(-1);
    	}
    	
         ImportIDVCerts iIdvCert = new ImportIDVCerts();
         iIdvCert.initLog();
         
         iIdvCert.m_hostname = args[0];
         iIdvCert.m_port = Integer.parseInt(args[1]);
         iIdvCert.m_ksPath = args[2];
         iIdvCert.m_kp = args[3];
         iIdvCert.m_log = args[4];
         
         boolean status = iIdvCert.initCert();
         
         if(status)
        	 iIdvCert.writeToKs();
    }
}
