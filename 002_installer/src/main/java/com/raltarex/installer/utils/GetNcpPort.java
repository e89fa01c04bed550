package com.raltarex.installer.utils;

import com.raltarex.installer.logging.Log;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPSearchResults;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class GetNcpPort {

    /**
     * Five arguments are required and a sixth is accepted. Only the first five are read: host,
     * LDAPS port, bind DN, password and log path. The port, or the text "null", goes to stdout, and
     * the exit code is 0 in both cases.
     */
    public static void main(String[] args) {
        if (args.length != 5 && args.length != 6) {
            usage();
            System.exit(1);
        }

        int ldapVersion = LDAPConnection.LDAP_V3;
        String ldapHost = args[0];
        int ldapSSLPort = Integer.parseInt(args[1]);
        String loginDN =  args[2];
        String password = args[3];
        String logFilePath = args[4];
        // Log must be initialised before getNcpPort, which logs throughout.
        Log.init(logFilePath, false);

        Integer ncpPort = getNcpPort(ldapVersion, ldapHost, ldapSSLPort, loginDN, password );
        Log.info("NCP Port: "+ncpPort);

		if (ncpPort == null){
			System.out.println("null");
		} else {
			System.out.println(ncpPort);
		}
		System.exit( 0 );
    }

    private static void usage() {
    	Log.error("Usage:   com.raltarex.installer.utils.GetNcpPort <host Name> <LDAP SSL Port> <Admin dn> <Admin password> <Log File path>");
    	Log.error("To set the keystore for JSSE: -Djavax.net.ssl.trustStore=/path/to/Keystore ...");
    }

    /**
     * Connects over JSSE, so the JVM trust store must accept the server certificate. The password
     * is sent as UTF-8 bytes. An encoding failure is rethrown with the client-side result code
     * LOCAL_ERROR.
     */
    private static LDAPConnection getSSLConnection(int version, String host, int SSLPort, String dn, String passwd) throws LDAPException {
        LDAPJSSESecureSocketFactory ssf = new LDAPJSSESecureSocketFactory();
        LDAPConnection conn = new LDAPConnection(ssf);

        try {
        	Log.info("SSL bind...");
        	conn.connect(host, SSLPort);
            try {
            	Log.info("[ OK ] : SSL bind successful");
                conn.bind(version,
                        dn,
                        passwd.getBytes("UTF8"));
                Log.info("[ OK ] : SSL binding to " + host + " on port " + SSLPort);
                return conn;
            } catch (UnsupportedEncodingException u) {
                throw new LDAPException("UTF8 Invalid Encoding",
                                        LDAPException.LOCAL_ERROR, null,u );
            }
		} catch (LDAPException e) {
			throw e;
		}
    }

	public static String getServerDN(LDAPConnection conn,  String ldapHost, int ldapPort, String adminDN, String adminPWD)  {
    	try {

	        // An empty base with base scope reads the root DSE, whose dsaName holds the server's
	        // DN. The first entry that yields it wins.
	        LDAPSearchResults searchResults = conn.search("",
	                            	LDAPConnection.SCOPE_BASE,
	                                "objectclass=*",
	                                null, // return all attributes
	                                false);

	        while (searchResults.hasMore()) {
	        		LDAPEntry entry = null;
	            	try {
	            		entry = searchResults.next();
		                return entry.getAttribute("dsaName").getStringValue();
	            	}
				catch( LDAPException e ) {
		   			Log.info( "Error: " + e.toString()  );
		            // Exception is thrown, go for next entry, but exit on timeout or connection error
		            if( (e.getResultCode() == LDAPException.LDAP_TIMEOUT) ||
		                (e.getResultCode() == LDAPException.CONNECT_ERROR) ) {
		                break;
		            }
	            	continue;
				}
		 	}
		 } catch (LDAPException e) {
            Log.info( "Error: " + e.toString() );
		 }

		// Something is wrong
		return null;
    }

    /**
     * Collects every byte value of every attribute on every entry. fetchNcpPort keeps only the
     * values whose first byte marks TCP.
     */
    public static List<byte[]> fetchNetworkAddresses(LDAPSearchResults searchResults)
    {
        List<byte[]> netAddList = new ArrayList<byte[]>();

        while (searchResults.hasMore()) {
        		LDAPEntry nextEntry = null;
            	try {
	                nextEntry = searchResults.next();
            	}
				catch( LDAPException e ) {
		   			Log.info( "Error: " + e.toString()  );
		            // Exception is thrown, go for next entry, but exit on timeout or connection error
		            if( (e.getResultCode() == LDAPException.LDAP_TIMEOUT) ||
		                (e.getResultCode() == LDAPException.CONNECT_ERROR) ) {
		                break;
		            }
	            	continue;
				}

            	LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
            	Iterator<?> allAttributes = attributeSet.iterator();
            	while (allAttributes.hasNext()) {
                 	LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();
                 	@SuppressWarnings("unchecked") // getByteValues is raw type in ldap library, no other way to fix it here
                 	Enumeration<byte[]> allValues = (Enumeration<byte[]>) attribute.getByteValues();

                 	if (allValues != null) {
                     	while (allValues.hasMoreElements()) {
                         	byte[] bytes = (allValues.nextElement());
                         	netAddList.add(bytes);
                     	}
                 	}
             	}
        }
        Log.info("[ OK ] : Network addresses fetched");
        return netAddList;
    }

    /**
     * Expected layout: byte 0 is the type, bytes 2-3 are the port in big-endian order, and bytes
     * 4-7 are an IPv4 address. The host only matches when it is given as the same dotted IPv4
     * string, so a host name never matches. Returns the first match, or null.
     */
    public static Integer fetchNcpPort(List<byte[]> netAddList, String ldapHost) {
        for ( byte[] bytes : netAddList ) {
        	int protocol = bytes[0]; // The first byte holds the address type
            if (protocol == 0x39 && bytes.length > 7) // 0x39 denotes TCP/IP
            {
                Log.info("[ OK ] : Port type : TCP");

                // We need to check if we got the IP matching with target host
                String ip = ""+getIntValue(bytes[4])+"."+getIntValue(bytes[5])+"."+getIntValue(bytes[6])+"."+getIntValue(bytes[7]);
                if ( ip.equals(ldapHost) ) {
                    Log.info("[ OK ] : IP matched : "+ip);

                    // Get NCP Port as hex from the address bytes, and convert the hex to integer for return
                    String portHex = String.format("%02X", bytes[2])+String.format("%02X",bytes[3]);
                    Log.info("[ OK ] : NCP Port(hex) : "+portHex);
                    int ncpPort = Integer.parseInt(portHex, 16);

                    // Pass the port integer indicated by the address bytes to caller
                    return ncpPort;
                }
                else
                {
                    Log.info("[FAIL] : IP mismatch : "+ip);
                }
            }
        }

        // Something is wrong
        return null;
    }

    /**
     * Any failure while connecting, binding or searching is logged and yields null.
     */
    public static Integer getNcpPort(int version, String host, int SSLPort, String dn, String passwd) {
        try {
            LDAPConnection conn = getSSLConnection(version, host, SSLPort, dn, passwd);

            String searchBase = getServerDN(conn, host, SSLPort, dn, passwd);
            Log.info("[ OK ] : NCP Server DN : "+searchBase);

            try {
                LDAPSearchResults searchResults = conn.search( searchBase,
                                                               LDAPConnection.SCOPE_BASE,
                                                               "objectclass=*",
                                                               null, // return all attributes
                                                               false);

                List<byte[]> netAddList = fetchNetworkAddresses(searchResults);
                return fetchNcpPort(netAddList, host);
            }
            catch( LDAPException e ) {
                Log.info( "Error: " + e.toString()  );
            }
        }
        catch( Exception e ) {
            Log.info( "Error: " + e.toString()  );
        }

    	// Something is wrong
    	return null;
    }

    /**
     * Maps a signed byte to 0..255, e.g. -64 becomes 192, so addresses print as dotted decimals.
     */
    private static int getIntValue(byte b)
    {
        return b < 0 ? b + 256 : b;
    }

    /**
     * Logs each byte as an unsigned decimal, one log entry per byte.
     */
    public static void printAllBytes(byte[] bytes)
    {
        for (byte b: bytes)
        {
            int x = getIntValue(b);
            Log.info(x + " ");
        }
        Log.info("");
    }

}
