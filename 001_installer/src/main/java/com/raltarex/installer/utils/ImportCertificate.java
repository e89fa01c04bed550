/*
 * Copies a certificate chain into an existing keystore file, taking the chain either from a TLS
 * server given as host:port or from a keystore file. main splits the command line into flag value
 * lists with parseArgs and reads the required flags through validate. It sets the static
 * IMPORT_TYPE by whether -src names an existing file. A server chain comes from a handshake whose
 * trust manager accepts any chain, and a file chain is the one stored under the -a alias. The
 * chosen chain goes into the -ks keystore, loaded with -pwd and stored back to the same path; most
 * failures print a message and exit with status 1.
 */
package com.raltarex.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ImportCertificate
{
	/**
	 * main sets this to SERVER or FILE, and the later branches read it to choose how certificates
	 * are obtained.
	 */
	static int IMPORT_TYPE=0;
	
	final static int SERVER=0;
	final static int FILE =1;

	public static void main(String[] args) {
		
		String host = "www.verisign.com";
		int port=443;
		String destkeystoreFile = "test.jks";
		String	destPassword = "changeit";
		
		String alias = "myalias";
		
		String srcKeystore = "";
		String srcpassword="";
		
		try
		{
			Map<String, List<String>> params = parseArgs(args);
			String source = validate("src", params);
			File file = new File(source);
			// Anything that is not an existing regular file, including a path that does not exist,
			// is treated as host:port.
			if(file.isFile())
				IMPORT_TYPE=FILE;
			else
				IMPORT_TYPE=SERVER;

			
			if(IMPORT_TYPE == SERVER)
			{
				// For a source such as myhost:8443, getHost takes the first colon-separated token
				// and getPort the last, giving myhost and 8443. A source without a colon fails
				// both checks.
				host = getHost(source);
				if (host == null) {
					System.out.println("\nHost not specified or is invalid: "
							+ host + "\n\n");
					printUsage(null);
					System.exit(1);
				}

				port = getPort(source);
				if (port == -1) {
					System.out
							.println("\nPort not specified or is invalid port specified for "
									+ host + "\n\n");
					printUsage(null);
					System.exit(1);
				}
				
				IMPORT_TYPE=SERVER;
			}
			else if(IMPORT_TYPE == FILE)
			{
				srcKeystore = source;
				IMPORT_TYPE=FILE;
			}
			else
			{
				System.out.println("\nUnsupported import type: " + source);
				printUsage("import_type");
				System.exit(1);
			}
			
			
			destkeystoreFile = validate("ks", params);
			alias = validate("a", params);
			destPassword = validate("pwd", params);

			Certificate[] certs = null;
			if(IMPORT_TYPE==SERVER)
				{// retreive certificate from server
				try
				{
					SSLSocketFactory f = createTrustAllSslSocketFactory();
					System.out.println("Connecting to server "+host+":"+port);
					SSLSocket socket = (SSLSocket) f.createSocket(host, port);
					// Forces the handshake now, so the session holds the peer chain, with the
					// server's own certificate first, before it is read.
					socket.startHandshake();
					certs = socket.getSession().getPeerCertificates();
				}
				catch(Exception e)
				{
					System.out.println("\nUnable to fetch certificates from server "+host+":"+port + "\n\n");
					e.printStackTrace();
					System.exit(1);
				}
				}
			else if(IMPORT_TYPE==FILE)
			{
				try
				{
					System.out.println(source);

					// The source keystore uses the platform default type and is opened with
					// srcpassword. Its chain is looked up under the same alias that names the
					// destination entries.
					FileInputStream is = new FileInputStream(srcKeystore);
					KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
					keystore.load(is, srcpassword.toCharArray());
					is.close();
					certs = keystore.getCertificateChain(alias);
					
					System.out.print(certs);

					// KeyStore.getCertificateChain returns a chain only for a key entry, so an
					// alias that is absent or holds just a trusted certificate also ends here.
					if(certs==null || certs.length==0)
					{
						System.out.println("\nNo public certificates to import fron " + srcKeystore + "\n\n");
						System.exit(1);
					}
				}
				
				
				catch(Exception e)
				{
					System.out.println("\nUnable to read certificates from keystore " + srcKeystore + "\n\n");
					e.printStackTrace();
					System.exit(1);
				}
			}
				
			// The destination file must already exist. A missing file throws here, outside the
			// inner try, and reaches the outer catch, which prints the trace and exits.
			FileInputStream is = new FileInputStream(destkeystoreFile);
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());	
			try
			{
				keystore.load(is, destPassword.toCharArray());	
				is.close();
			}
			catch(Exception e)
			{
				System.out.println("\nUnable to load keystore file "+destkeystoreFile + "\n\n");
				e.printStackTrace();
				System.exit(1);
			}
			
			try
			{
						// The first certificate takes the alias, each issuer the alias with its place in the chain
						for(int i = 0; i < certs.length; i++)
						{
							// setCertificateEntry replaces a trusted-certificate entry of the same
							// name. For example, alias ca with a three-certificate chain yields
							// ca, ca-1 and ca-2.
							keystore.setCertificateEntry(i == 0 ? alias : alias + "-" + i, certs[i]);
						}
						
						FileOutputStream out = new FileOutputStream(destkeystoreFile);
		   	            keystore.store(out, destPassword.toCharArray());
		   	            out.close();
		   	            
			}
			catch(Exception e)
			{
				System.out.println("\nUnable to store certificate in keystore file"+destkeystoreFile + "\n\n");
				e.printStackTrace();
				System.exit(1);
			}
			System.out.println("\nSuccessfully imported certificates\n");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Returns null when the source has no colon. Otherwise it returns the text before the first
	 * colon, which is empty for :443.
	 */
	private static String getHost(String source) {
		String host;
		String[] tokens = source.split(":");
		if (tokens.length < 2) {
			return null;
		}
		host = tokens[0];
		return host;
	}

	/**
	 * Parses the text after the last colon, so myhost:8443 gives 8443. A missing colon or a
	 * non-numeric tail gives -1.
	 */
	private static int getPort(String source) throws Exception {
		int port;
		String[] tokens = source.split(":");
		if (tokens.length < 2) {
			return -1;
		}

		port = -1;
		try {
			port = Integer.parseInt(tokens[tokens.length - 1]);
		} catch (Exception e) {
			return -1;
		}
		return port;
	}

	private static int getPortFromHost(String source) throws Exception
	{
		int port = 443;
		String[] tokens = source.split(":");
		if(tokens.length == 2)
			port = Integer.parseInt(tokens[1]);
		else
		{
			throw new Exception("Invalid SSL URL"+source);
		}
		return port;
	}

	private static SSLSocketFactory createTrustAllSslSocketFactory() throws Exception 
	{
        // The trust manager's checks are empty and it lists no accepted issuers, so the handshake
        // completes for any server chain. The chain can then be read even when the platform
        // truststore does not cover it.
        TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        }};
        
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, byPassTrustManagers, new SecureRandom());
        
        return sslContext.getSocketFactory();
    }
	
	private static int validateInt(String str, Map<String, List<String>> params)
	{
		return validateInt(str, params, true);
	}
	/**
	 * Applies the same presence checks as validate, then parses the first value as an int, so a
	 * non-numeric value throws NumberFormatException.
	 */
	private static int validateInt(String str, Map<String, List<String>> params, boolean validate)
	{
		if(!params.containsKey(str) || params.get(str).isEmpty() || params.get(str).get(0).isEmpty())
		{
			if(validate)
			{
				printUsage(str);
				System.exit(1);
				return -1;
			}
			else
			{
				return -1;
			}
		}
		return Integer.parseInt(params.get(str).get(0));
	}
	
	private static boolean checkParam(String param, Map<String, List<String>> params)
	{
			return params.containsKey(param);
	}
	
	private static String validate(String str, Map<String, List<String>> params)
	{
		return validate(str, params, true);
	}
	
	/**
	 * Returns the first value given after -str. A flag that is absent, has no value, or whose
	 * first value is empty counts as missing. With validate true, that prints usage naming the
	 * flag and exits with status 1, so the return that follows System.exit is never reached.
	 */
	private static String validate(String str, Map<String, List<String>> params, boolean validate)
	{
		if(!params.containsKey(str) || params.get(str).isEmpty() || params.get(str).get(0).isEmpty())
		{
			if(validate)
			{
				printUsage(str);
				System.exit(1);
				return null;
			}
			else
			{
				return null;
			}
		}
		return params.get(str).get(0);
	}
	

	private static void printUsage(String param)
	{
		if(param!=null)
		System.out.println("\nMissing value for argument: -"+param+"\n");
		System.out.println("Usage:");
		System.out.println("\t -src <IP/DNS of server listening on SSL or Source keystore file name.>");
		System.out.println("\t -p <ssl port if -source is of server>");
		
		System.out.println("\n\t -ks <Destination keystore file>");
		System.out.println("\t -pwd <Destination keystore password>");
		System.out.println("\t -a <Alias to use in destination keystore. Same alias is used when copying from source keystore>");
	}
	
	/**
	 * Groups arguments by flag, so -src host:443 -ks t.jks gives {src=[host:443], ks=[t.jks]}.
	 * Each word starting with '-' opens a fresh list, so a repeated flag replaces its earlier
	 * values. A lone '-' or a value before any flag exits with status 1.
	 */
	private static Map<String, List<String>> parseArgs(String[] args)
    {
	    	Map<String, List<String>> params = new HashMap<String, List<String>>();
	
	        List<String> options = null;
	        for (int i = 0; i < args.length; i++) 
	        {
	        	final String a = args[i];     
	        	if (a.charAt(0) == '-') 
	        	{
	                if (a.length() < 2) 
	                {
	                	System.err.println("Error at argument " + a);
	                	System.exit(1);
	                }
	                options = new ArrayList<String>();
	                params.put(a.substring(1), options);
	        	} 
	        	else if (options != null) 
	        	{
	                options.add(a);
	            } 
	        	else 
	            {
	                	System.err.println("Illegal parameter usage");
	                    System.exit(1);
	            }
	           
	        }
	        return params;
    }
	
	/**
	 * Prints each certificate and, for X.509 ones, whether checkValidity passes today. Only expiry
	 * is caught, so a not-yet-valid certificate propagates to the caller.
	 */
	private static void printCert(Certificate[] certs) throws 
	CertificateNotYetValidException {
			System.out.println("Certs retrieved: " + certs.length);

			for (Certificate cert : certs) {
				System.out.println("Certificate is: " + cert);
				if (cert instanceof X509Certificate) {
					try {
						((X509Certificate) cert).checkValidity();
						System.out.println("Certificate is active for current date");
					} catch (CertificateExpiredException cee) {
						System.out.println("Certificate is expired");
					}
				}
			}
		}
}
