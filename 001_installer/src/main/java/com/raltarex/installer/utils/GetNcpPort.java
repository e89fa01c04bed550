/*
 * Looks up the TCP port recorded for an LDAP server's own entry and prints it, or the word null,
 * to standard output. main hands the arguments to getNcpPort, which binds over SSL through
 * getSSLConnection and reads the server's DN from the root entry with getServerDN. It then reads
 * that DN's entry and passes every returned attribute value from fetchNetworkAddresses to
 * fetchNcpPort. fetchNcpPort decodes the port of the first TCP address whose IPv4 bytes spell the
 * host argument. getNcpPort logs any failure and returns null, so main still exits with status 0.
 */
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
	public static void main(String[] args) {

		// Five or six arguments are accepted, but only the first five are read, and the fifth is
		// the log path.
		if (args.length != 5 && args.length != 6) {
			usage();
			System.exit(1);
		}

		int ldapVersion = LDAPConnection.LDAP_V3;
		String ldapHost = args[0];
		int ldapSSLPort = Integer.parseInt(args[1]);
		String loginDN = args[2];
		String password = args[3];
		String logFilePath = args[4];

		// Initialize the Logger
		Log.init(logFilePath, false);

		// getNcpPort returns null rather than throwing, so main needs only the null check below.
		Integer ncpPort = getNcpPort(ldapVersion, ldapHost, ldapSSLPort,
				loginDN, password);
		Log.info("NCP Port: " + ncpPort);

		// Return the NCP Port
		if (null == ncpPort) {
			System.out.println("null");
		} else {
			System.out.println(ncpPort);
		}

		System.exit(0);
	}

	private static void usage() {
		Log.error("Usage:   com.raltarex.installer.utils.GetNcpPort <host Name> <LDAP SSL Port> <Admin dn> <Admin password> <Log File path>");
		Log.error("To set the keystore for JSSE: -Djavax.net.ssl.trustStore=/path/to/Keystore ...");

	}

	/**
	 * Connects to the SSL port through a JSSE socket factory, then binds with the DN and the UTF-8
	 * bytes of the password. The trust store comes from the javax.net.ssl.trustStore property
	 * named in the usage text. An unsupported encoding is rethrown as an LDAPException with
	 * LOCAL_ERROR, so callers handle only one exception type.
	 */
	private static LDAPConnection getSSLConnection( int version, String host, int SSLPort, String dn, String passwd) throws LDAPException {
		LDAPJSSESecureSocketFactory ssf = new LDAPJSSESecureSocketFactory();
		LDAPConnection conn = new LDAPConnection(ssf);
		try {
			Log.info("SSL bind...");
			conn.connect(host, SSLPort);
			try {
				Log.info("[ OK ] : SSL bind successful");
				conn.bind(version, dn, passwd.getBytes("UTF8"));
				Log.info("[ OK ] : SSL binding to " + host + " on port "
						+ SSLPort);
				return conn;
			} catch (UnsupportedEncodingException u) {
				throw new LDAPException("UTF8 Invalid Encoding",
						LDAPException.LOCAL_ERROR, null, u);
			}
		} catch (LDAPException e) {
			throw e;
		}
	}

	/**
	 * Searches the root entry (empty base, base scope) and returns the string value of its dsaName
	 * attribute, which getNcpPort then uses as the search base. The first entry read without error
	 * wins. A failed search returns null, and reading stops on a timeout or a connection error.
	 */
	public static String getServerDN(LDAPConnection conn, String ldapHost,
			int ldapPort, String adminDN, String adminPWD) {

		LDAPSearchResults searchResults = null;
		try {
			searchResults = conn.search("", LDAPConnection.SCOPE_BASE,
					"objectclass=*", null, false);
		} catch (LDAPException e) {
			Log.info("Error: " + e.toString());
			return null;
		}

		String ncpServerDn = null;
		while (searchResults.hasMore()) {
			LDAPEntry nextEntry;
			try {
				nextEntry = searchResults.next();
				ncpServerDn = nextEntry.getAttribute("dsaName")
						.getStringValue();
				break;
			} catch (LDAPException e) {
				Log.info("Error: " + e.toString());
				if (e.getResultCode() == LDAPException.LDAP_TIMEOUT
						|| e.getResultCode() == LDAPException.CONNECT_ERROR) {
					// Timeout or connection error, stop reading
					break;
				}
			}
		}
		return ncpServerDn;
	}

	/**
	 * Flattens every byte value of every attribute of every entry into one list, in result order.
	 * getNcpPort requests all attributes, so the list can hold values that are not addresses, and
	 * fetchNcpPort filters them by first byte and length. An unreadable entry is skipped, while a
	 * timeout or lost connection ends the loop.
	 */
	public static List<byte[]> fetchNetworkAddresses(
			LDAPSearchResults searchResults) {

		// Array list to hold all the network addresses in byte array
		List<byte[]> netAddList = new ArrayList<byte[]>();

		while (searchResults.hasMore()) {
			LDAPEntry nextEntry = null;
			try {
				nextEntry = searchResults.next();
			} catch (LDAPException e) {
				Log.info("Error: " + e.toString());
				if (e.getResultCode() == LDAPException.LDAP_TIMEOUT
						|| e.getResultCode() == LDAPException.CONNECT_ERROR) {
					// Timeout or connection error, stop reading
					break;
				}
				// Skip this entry and go for the next one
				continue;
			}

			LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
			Iterator<?> allAttributes = attributeSet.iterator();
			while (allAttributes.hasNext()) {
				LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();

				Enumeration<?> allValues = attribute.getByteValues();
				if (allValues != null) {
					while (allValues.hasMoreElements()) {
						byte[] bytes = (byte[]) allValues.nextElement();
						netAddList.add(bytes);
					}
				}
			}
		}
		Log.info("[ OK ] : Network addresses fetched");
		return netAddList;
	}

	public static Integer fetchNcpPort(List<byte[]> netAddList, String ldapHost) {

		// Check for the network addresses in
		// NCP->Connection->Network->transport
		for (byte[] bytes : netAddList) {
			int protocol = bytes[0];
			// Check for TCP
			if (protocol == 0x39 && bytes.length > 7) {
				Log.info("[ OK ] : Port type : TCP");

				// Get the IP address and match
				String ip = "" + getIntValue(bytes[4]) + "."
						+ getIntValue(bytes[5]) + "." + getIntValue(bytes[6])
						+ "." + getIntValue(bytes[7]);
				if (ip.equals(ldapHost)) {
					Log.info("[ OK ] : IP matched : " + ip);
					// %02X prints a negative byte as its unsigned value (0xBB gives BB), so
					// joining the two bytes yields the port's four hex digits.
					String portHex = String.format("%02X", bytes[2])
							+ String.format("%02X", bytes[3]);
					Log.info("[ OK ] : NCP Port(hex) : " + portHex);
					int ncpPort = Integer.parseInt(portHex, 16);
					return ncpPort;
				} else {
					Log.info("[FAIL] : IP mismatch : " + ip);
				}
			}
		}
		return null;
	}

	public static Integer getNcpPort(int version, String host, int SSLPort,
			String dn, String passwd) {
		// Get the NCP Port through ldap search
		try {
			LDAPConnection conn = getSSLConnection(version, host, SSLPort, dn,
					passwd);
			// Get the NCP server's DN
			String searchBase = getServerDN(conn, host, SSLPort, dn, passwd);
			Log.info("[ OK ] : NCP Server DN : " + searchBase);

			LDAPSearchResults searchResults = null;
			try {
				// Read the matching entry for the ldapobjectclass nCP-Server
				searchResults = conn.search(searchBase,
						LDAPConnection.SCOPE_BASE, "objectclass=*", null, false);

				// Fetch network addresses if any
				List<byte[]> netAddList = fetchNetworkAddresses(searchResults);

				return fetchNcpPort(netAddList, host);

			} catch (LDAPException e) {
				Log.info("Error: " + e.toString());
			}
		} catch (Exception e) {
			Log.info("Error: " + e.toString());
		}
		return null;
	}

	/**
	 * Widens a signed byte to 0..255, so -56 becomes 200 and IP octets print unsigned.
	 */
	private static int getIntValue(byte b) {
		if (b < 0)
			return b + 256;
		else
			return b;
	}

	public static void printAllBytes(byte[] bytes) {
		for (byte b : bytes) {
			int x = getIntValue(b);
			Log.info(x + " ");
		}
		Log.info("");
	}
}
