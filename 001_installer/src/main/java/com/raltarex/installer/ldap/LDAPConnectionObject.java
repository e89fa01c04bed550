/*
 * Wraps one JLDAP LDAPConnection to an LDAP directory and runs searches, LDIF export and import,
 * and entry and attribute edits on it. A connect method picks the secure or clear port from the
 * flags, builds the connection once in initConnection (a TLS socket factory with the chosen trust
 * manager, or a plain connection using m_timeout) and binds as m_userName. That one m_connection
 * object is then used by every instance operation. Most operations first call
 * connectIfNotConnected, which binds only when the link is down and logs failures rather than
 * throwing them. Most methods report failure as an empty list, null or false. The importers parse
 * LDIF with LDIFReader and add each entry, replacing or merging entries that already exist.
 */
package com.raltarex.installer.ldap;

import com.raltarex.installer.logging.Log;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResult;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.LDAPUrl;
import com.novell.ldap.util.Base64;
import com.novell.ldap.util.LDIFReader;
import com.novell.ldap.util.LDIFWriter;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The class is used to retrieve the attributes and values from NDS
 *
 */
public class LDAPConnectionObject {

	/**
	 * Stays null until the first connect call runs initConnection, and is never cleared
	 * afterwards, so later connects reuse this object and its socket factory.
	 */
	private LDAPConnection m_connection = null;
	/**
	 * Protocol version passed to every bind.
	 */
	private int m_ldapVersion = LDAPConnection.LDAP_V3;
	private String m_host;
	/**
	 * Starts at -1 and is overwritten on each connect with either m_ldapSecurePort or
	 * m_ldapClearPort, so the value set by a constructor matters only through m_ldapSecurePort.
	 */
	private int m_port = -1;

	private boolean bypassCertValidation = false;

	private String m_userName;
	private String m_password;
	/**
	 * Keystore path and password are handed to MultiLDAPTrustManager when the secure path runs
	 * without bypass; either may be null.
	 */
	private String m_keystorePath;
	private String m_keystorePWD;
	/**
	 * Used only when a clear-text connection is built; 0 is passed as is to the LDAPConnection
	 * constructor.
	 */
	private int m_timeout = 0;


	private int m_ldapClearPort = 389;
	private int m_ldapSecurePort = 636;
	/**
	 * Defaults to true, so the constructors that take a single port connect over TLS to that port
	 * unless setM_useSecurePort(false) is called before connecting.
	 */
	private boolean m_useSecurePort = true;

	/**
	 * Serves both as the header prepended to LDIF that lacks it and as the exact trimmed line that
	 * stripOutVersionStrings keeps only once; the import check is a substring match anywhere in
	 * the text.
	 */
	public static String LDIF_VERSION_STRING = "version: 1";
	
	/**
	 * Matched as substrings of the LDAPException text in updateOtherAttributes to choose between
	 * ignoring an attribute and replacing it.
	 */
	public static String NAMING_ATTRIBUTE_ERROR = "NDS error: cant remove naming value (-627)";
	public static String MULTIPLE_VALUES_ERROR = "NDS error: cant have multiple values (-612)";
	
	public static final String EOL = "\r\n";
	public static final String SPACE = " ";
	public static final String SPACE_COLON = " : ";
    public static final String DN_TYPE_DOT = "dot";
    public static final String DN_TYPE_LDAP = "ldap";
	
	/**
	 * Compared with the exception message text, not the result code, in addObject and the
	 * three-argument updateObjects.
	 */
	public static final String ENTRY_ALREADY_EXISTS_MESSAGE = "Entry Already Exists";
	
	public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

	/**
	 * Initialise the LDAP Connection
	 */

	public LDAPConnectionObject(String host, String userName, String password) {
		m_host =host;
		m_userName = userName;
		m_password = password;
	}

	/**
	 * The port goes into m_ldapSecurePort as well as m_port, because connect recomputes m_port
	 * from the secure or clear field; with the default secure flag, port 1636 for example is the
	 * one connected to.
	 */
	public LDAPConnectionObject(String host, int port, String userName, String password) {
		this(host, userName, password);
		m_port = port;
		m_ldapSecurePort = port;
	}

	public LDAPConnectionObject(String host, int port, String userName, String password, boolean bypassCertValidation) {
		this(host, userName, password);
		m_port = port;
		m_ldapSecurePort = port;
		this.bypassCertValidation = bypassCertValidation;
	}

	/**
	 * Without the bypass flag, these keystore values decide how the server certificate is checked
	 * in initConnection.
	 */
	public LDAPConnectionObject(String host, int port, String userName, String password, String keystorePath, String keystorePWD) {
		this(host, userName, password);
		m_port = port;
		m_ldapSecurePort = port;
		m_keystorePath = keystorePath;
		m_keystorePWD = keystorePWD;
	}

		
	/**
	 * The only constructor that sets both ports and the secure flag explicitly, letting connect
	 * choose clear-text port 389-style access when useSecurePort is false.
	 */
	public LDAPConnectionObject(String host, String userName, String password, int ldapClearTextPort, int ldapSecurePort, boolean useSecurePort) {
		this(host, userName, password);
		m_ldapClearPort = ldapClearTextPort;
		m_ldapSecurePort = ldapSecurePort;
		m_useSecurePort = useSecurePort;
	}


	
	/**
	 * Called only while m_connection is null, so the secure or clear choice and the trust manager
	 * are fixed at the first connect; flipping the flags later does not rebuild the connection.
	 */
	private void initConnection() throws Exception {
		if (m_useSecurePort) {
			// Security.addProvider returns -1 without adding anything when a provider of the same
			// name is already installed, so repeated instances do not stack providers.
			Security.addProvider(new Provider());

			TrustManager[] tms = null;

			if (this.bypassCertValidation) { 
				tms = new TrustManager[] {
						new X509TrustManager() {
							public X509Certificate[] getAcceptedIssuers() {
								return null;
							}
							public void checkClientTrusted(
									X509Certificate[] certs, String authType) {
							}
							public void checkServerTrusted(
									X509Certificate[] certs, String authType) {
							}
						}
				}; 
			} else {
				// The keystore password is turned into a char array only when present; a null
				// password stays null.
				TrustManager[] keystoreTms = new TrustManager[] {
						new MultiLDAPTrustManager(m_keystorePath, m_keystorePWD == null ? null : m_keystorePWD.toCharArray(), m_host, true)
				}; 
				tms = keystoreTms;
			}

			// Requests a TLSv1.2 context from the SunJSSE provider by name; either being
			// unavailable throws and aborts the connect.
			SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
			// No key managers and the default random source, so no client certificate is offered;
			// only the trust managers chosen above take effect.
			context.init(null, tms, null);

			// The JLDAP factory wraps the JSSE socket factory, so connect opens a TLS socket from
			// the start rather than upgrading a clear one.
			LDAPJSSESecureSocketFactory ssf = new LDAPJSSESecureSocketFactory(context.getSocketFactory());
			m_connection = new LDAPConnection(ssf);
		} else {
			m_connection = new LDAPConnection(m_timeout);
		}
	}

	/**
	 * Connecting to the target LDAP server
	 */
	public void connectToLDAP()
			throws Exception {
		
		// Check for the port used
		if (m_useSecurePort)
			m_port = m_ldapSecurePort;
		else
			m_port = m_ldapClearPort;
		
		// Port selection above must happen before connect; the connection object itself is created
		// only once per instance.
		if (null == m_connection) {
			initConnection();
		}

		// Connect to the ldap
		m_connection.connect(m_host, m_port);
		// The password is sent as UTF-8 bytes; a failed connect or bind propagates to the caller
		// as an exception.
		m_connection.bind(m_ldapVersion, m_userName,
				m_password.getBytes("UTF8"));

		return;

	}

	/**
	 * Connecting to the target LDAP server
	 */
	public void connectToLDAP(String searchBase, String errrorMessage) {

		// Same steps as the throwing connectToLDAP, but every failure is only logged with
		// errrorMessage as prefix, so callers learn of a failed connect only through isConnected.
		try
		{
			// Check for the port used
			if (m_useSecurePort)
				m_port = m_ldapSecurePort;
			else
				m_port = m_ldapClearPort;
			
			if (null == m_connection) {
				initConnection();
			}

			// Connect to the ldap
			m_connection.connect(m_host, m_port);
			m_connection.bind(m_ldapVersion, m_userName,
					m_password.getBytes("UTF8"));
		}
		catch (LDAPException e)
		{
			// LDAP errors add the server's error text after the caller's message.
			Log.error(errrorMessage + ": " + e.getLDAPErrorMessage(), e);
		}
		catch (UnsupportedEncodingException ue)
		{
			Log.error(errrorMessage, ue);
		}
		catch(Exception ue)
		{
			Log.error(errrorMessage, ue);
		}
	}

	/**
	 * Closing the LDAP connection
	 */
	public void disconnect() {
		// Does nothing before the first connect; a disconnect failure is logged and not thrown.
		if (null != m_connection) {
			try {
				m_connection.disconnect();
			} catch (LDAPException e) {
				Log.error("Error closing the connection: ", e);
			}

		}
	}

	/**
	 * Return the list of attributes for the search base and search string
	 * matching
	 */
	public List<String> getAttribute(String searchBase, String searchFilter,
			String searchAttrib) {
		// Values of every returned attribute are flattened into one list; an unconnected or null
		// connection yields an empty list.
		List<String> result = new ArrayList<String>();
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(searchBase,
						"AccessNDSMessages.ATTRIBUTE_RETREIVAL_ERROR");
			}
			try {
				String[] searchAttribute = new String[1];
				searchAttribute[0] = searchAttrib;

				/* Search synchronously for the entry at the base DN */
				LDAPSearchResults searchResults = m_connection.search(
						searchBase, LDAPConnection.SCOPE_BASE, searchFilter,
						searchAttribute, false);

				// isConnected is rechecked per entry so reading stops once the link drops.
				while ((isConnected()) && (searchResults.hasMore())) {
					LDAPEntry nextEntry = null;
					try {
						// In the catch below, timeout and connect errors fall out of the switch to
						// the break that ends the loop, while any other result code continues with
						// the next entry.
						nextEntry = searchResults.next();
					} catch (LDAPException e) {

						// Stop on timeout or connection loss, skip other failed entries
						switch (e.getResultCode()) {
						case LDAPException.LDAP_TIMEOUT:
						case LDAPException.CONNECT_ERROR:
							break;

						default:
							continue;
						}
						break;
					}

					/* Get the attribute set of the entry */
					LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
					Iterator allAttributes = attributeSet.iterator();

					while (allAttributes.hasNext()) {
						LDAPAttribute attribute = (LDAPAttribute) allAttributes
								.next();
						Enumeration allValues = attribute.getStringValues();

						if (allValues != null) {
							while (allValues.hasMoreElements()) {
								String Value = (String) allValues.nextElement();

								// Values that are not LDIF-safe are Base64-encoded from their
								// default-charset bytes, so the list can mix plain and encoded
								// strings with no marker telling them apart.
								if (Base64.isLDIFSafe(Value)) {
									result.add(Value);
								} else {
									Value = Base64.encode(Value.getBytes());
									result.add(Value);
								}
							}
						}
					}
				}
			} catch (LDAPException e) {
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Return the list of attributes for the search base and search string
	 * matching
	 */
	public List<String> getAttribute(String searchBase, String searchFilter,
			String searchAttrib, int searchScope) {
		// Like the base-scope variant but with a caller-chosen scope, and an entry that yields no
		// string values contributes its DN instead.
		List<String> result = new ArrayList<String>();
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(searchBase,
						"AccessNDSMessages.ATTRIBUTE_RETREIVAL_ERROR");
			}
			try {
				String[] searchAttribute = new String[1];
				searchAttribute[0] = searchAttrib;

				/* Search synchronously with the given scope */
				LDAPSearchResults searchResults = m_connection.search(
						searchBase, searchScope, searchFilter,
						searchAttribute, false);

				while ((isConnected()) && (searchResults.hasMore())) {
					LDAPEntry nextEntry = null;
					try {
						nextEntry = searchResults.next();
					} catch (LDAPException e) {

						// Stop on timeout or connection loss, skip other failed entries
						switch (e.getResultCode()) {
						case LDAPException.LDAP_TIMEOUT:
						case LDAPException.CONNECT_ERROR:
							break;

						default:
							continue;
						}
						break;
					}

					/* Get the attribute set of the entry */
					LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
					Iterator allAttributes = attributeSet.iterator();
					// Set by any value of the entry, plain or encoded; e.g. an entry matching the
					// filter but lacking searchAttrib leaves it false.
					boolean added = false;

					while (allAttributes.hasNext()) {
						LDAPAttribute attribute = (LDAPAttribute) allAttributes
								.next();
						Enumeration allValues = attribute.getStringValues();

						if (allValues != null) {
							while (allValues.hasMoreElements()) {
								String Value = (String) allValues.nextElement();

								if (Base64.isLDIFSafe(Value)) {
									added = true;
									result.add(Value);
								} else {
									added = true;
									Value = Base64.encode(Value.getBytes());
									result.add(Value);
								}
							}
						}
					}
					// No values found: fall back to the entry's DN
					if(added == false){
						result.add(nextEntry.getDN());
					}
				}
			} catch (LDAPException e) {
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the raw entries with only the named attributes; any exception ends the search and
	 * returns the entries gathered so far.
	 */
	public List<LDAPEntry>  findObjects(String searchBase, String searchFilter,
			int searchLevel, List<String> searchAttribute) {
		String result = null;
		List<LDAPEntry> searchObjects = new ArrayList<LDAPEntry>();
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(searchBase,
						"AccessNDSMessages.ERROR_WRITING_OBJECT_TO_LDIF");
			}

			// toArray on searchAttribute requires a non-null list; an empty list becomes an empty
			// array.
			try {
				/* Search synchronously with the given scope */
				LDAPSearchResults searchResults = m_connection.search(
						searchBase, searchLevel, searchFilter,searchAttribute.toArray(new String[0]), false);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				LDIFWriter writer = new LDIFWriter(out);

				while ((isConnected()) && (searchResults.hasMore())) {
					LDAPEntry ldapEntry = null;

					// Unlike the getAttribute loops, a failing next here is not skipped; it leaves
					// the loop through the outer catch.
					ldapEntry = searchResults.next();
					searchObjects.add(ldapEntry);
				}
			} catch (LDAPException e) {
				return searchObjects;
			} catch (Exception e) {
				return searchObjects;
			}
		}
		return searchObjects;
	}

	/**
	 * Reads the entry by DN on the existing connection, which must already have been created; any
	 * LDAPException is reported as false.
	 */
	public boolean checkDnExists(String ldapDn){
		LDAPEntry entry;
		boolean exists = false;
		try {
			entry = m_connection.read(ldapDn);
			if(null != entry){
				exists = true;
			}
		} catch (LDAPException e) {}
		return exists;
	}
	
    /**
     * searchBase must be a full LDAP URL, since it is parsed by LDAPUrl and read by the static
     * LDAPConnection.read, which opens its own connection instead of using m_connection.
     */
    public boolean checkEntryDN( String searchBase ) throws LDAPException {
    	boolean returnValue = false;
    	if (null != this.m_connection) {
			if (!this.m_connection.isConnected()) {
				connectIfNotConnected(searchBase,
						"AccessNDSMessages.ATTRIBUTE_RETREIVAL_ERROR");
			}
			
    	    try {
    	    	// Errors, including a malformed URL, are logged and the method returns false.
    	    	Log.info(searchBase);
    	        // The static search disconnects before its results are read; read() returns the entry first
    	        if (LDAPConnection.read( new LDAPUrl( searchBase ) ) != null) {
    	        	Log.info("Driverset DN found.");
    	            returnValue = true;
    	        }
    	        else {
    	        	Log.info("Driverset DN does not exists");
    	            returnValue = false;
    	        }
    	    }
    	    catch ( LDAPException e ) {
    	    	Log.info(e.getLDAPErrorMessage());
            }
    	    catch ( MalformedURLException e ) {
    	    	Log.info(e.getMessage());
            }
        }
    	return returnValue;
    }
	
	/**
	 * Return the DN of the last entry matching the search base and search
	 * string
	 */
	public String getEntryDN(String searchBase, String searchFilter,
			String searchAttrib, int searchScope) {
		// Stays null when nothing matches, the search fails, or the connection is missing.
		String result = null;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(searchBase,
						"AccessNDSMessages.ATTRIBUTE_RETREIVAL_ERROR");
			}
			try {
				String[] searchAttribute = new String[1];
				searchAttribute[0] = searchAttrib;

				/* Search synchronously with the given scope */
				LDAPSearchResults searchResults = m_connection.search(
						searchBase, searchScope, searchFilter,
						searchAttribute, false);

				while ((isConnected()) && (searchResults.hasMore())) {
					LDAPEntry nextEntry = null;
					try {
						nextEntry = searchResults.next();
					} catch (LDAPException e) {

						// Stop on timeout or connection loss, skip other failed entries
						switch (e.getResultCode()) {
						case LDAPException.LDAP_TIMEOUT:
						case LDAPException.CONNECT_ERROR:
							break;

						default:
							continue;
						}
						break;
					}
                    // Overwritten on every entry, so only the DN of the last entry read survives.
                    result = nextEntry.getDN();
				}
			} catch (LDAPException e) {
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * The search names no attributes (null), so every attribute of every entry in the subtree is
	 * written; searchAttrib is not used.
	 */
	public String getObject(String searchBase, String searchFilter,
			String searchAttrib) {
		String result = null;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(searchBase,
						"AccessNDSMessages.ERROR_WRITING_OBJECT_TO_LDIF");
			}
			// Returns null on any LDAP or other failure before the text is built.
			try {
				String[] searchAttribute = new String[1];
				searchAttribute[0] = searchAttrib;

				/* Search synchronously through the whole subtree */
				LDAPSearchResults searchResults = m_connection.search(
						searchBase, LDAPConnection.SCOPE_SUB, searchFilter,
						null, false);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				LDIFWriter writer = new LDIFWriter(out);

				while ((isConnected()) && (searchResults.hasMore())) {
					LDAPEntry ldapEntry = null;

					ldapEntry = searchResults.next();

					// An entry that fails to serialise is left out while the rest are still
					// written.
					try {
						writer.writeEntry(ldapEntry);
					} catch (IOException e) {

					}
				}

				// finish flushes the writer before the stream is turned into a string with the
				// platform charset.
				writer.finish();
				out.close();
				result = out.toString();
			} catch (LDAPException e) {
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Keeps the first line equal to the version string after trimming and drops later ones, but
	 * still emits their line separator; e.g. header, entry, header, entry comes back with an empty
	 * line where the second header was.
	 */
	public static String stripOutVersionStrings(String ldifData) {

		InputStream in = new ByteArrayInputStream(ldifData.getBytes());
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		boolean firstOccurence = true;
		try {
			while ((line = br.readLine()) != null) {
				// Trim lets a version line with surrounding spaces match too.
				if (line.trim().equals(LDIF_VERSION_STRING)) {
					if (firstOccurence) {
						stringBuilder.append(line);
						firstOccurence = false;
					}
				} else {
					stringBuilder.append(line);
				}
				// Every line is re-ended with the platform separator, so CRLF input may come back
				// with LF endings.
				stringBuilder.append(System.getProperty("line.separator"));
			}
			br.close();

		} catch (IOException e) {

		}

		return stringBuilder.toString();
	}

	/**
	 * Exports each listed DN with a base-scope search into one LDIF text; a null or empty list
	 * returns null.
	 */
	public String getObjects(List<String> objects, String searchFilter,
			String searchAttrib) {
		String result = null;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				for (String object : objects) {
					connectIfNotConnected(object,
							"AccessNDSMessages.ERROR_WRITING_OBJECT_TO_LDIF");
				}
			}
			try {
				if (objects == null || objects.size() <= 0)
					return result;

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				for (String object : objects) {
					LDAPEntry ldapEntry = null;

					try {
						/* Search synchronously for the entry at the base DN */
						LDAPSearchResults searchResults = m_connection.search(
								object, LDAPConnection.SCOPE_BASE, searchFilter,
								null, false);

						// A new writer per object shares the same byte stream, so the combined
						// text can hold several version headers, which the final
						// stripOutVersionStrings call collapses into one.
						LDIFWriter writer = new LDIFWriter(out);

						while ((isConnected()) && (searchResults.hasMore())) {
							ldapEntry = searchResults.next();
							writer.writeEntry(ldapEntry);
						}

						writer.finish();
					} catch (LDAPException e) {
					} catch (Exception e) {
					}
				}

				out.close();
				// A failed search for one object only drops that object from the result.
				return stripOutVersionStrings(out.toString());
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Imports LDIF, adding each entry; an entry that already exists is deleted and re-added from
	 * the LDIF data.
	 */
	public boolean updateObjects(String ldifData) {
		boolean result = true;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(
						"AccessNDSMessages.LDIF_DATA_UPDATION",
						"AccessNDSMessages.OBJECTS_NOT_DEPLOYED");
			}

			try {
				byte[] ldifDatabytes;
				// Text without the version header gets one plus CRLF prepended, e.g. "dn: cn=a"
				// becomes "version: 1\r\ndn: cn=a".
				if (null != ldifData && !ldifData.contains(LDIF_VERSION_STRING)) {
					ldifDatabytes = byteCombine((LDIF_VERSION_STRING + EOL)
							.getBytes(), ldifData.getBytes());
				} else {
					ldifDatabytes = ldifData.getBytes();
				}

				InputStream in = new ByteArrayInputStream(ldifDatabytes);
				LDIFReader reader = new LDIFReader(in);
				LDAPMessage mesg = null;
				// Each record read is cast to LDAPSearchResult; a record of another message type
				// throws ClassCastException and ends the import as false.
				while ((mesg = reader.readMessage()) != null) {
					boolean flag = false;
					LDAPEntry entry = ((LDAPSearchResult) mesg).getEntry();

					try {
						// flag stays true only if add throws ENTRY_ALREADY_EXISTS: success resets
						// it and any other LDAP error resets it in the catch, so the finally block
						// replaces existing entries only.
						flag = true;
						m_connection.add(entry);
						flag = false;
					} catch (LDAPException e) {
						// Other failures set result to false but the loop goes on to the next
						// record.
						e.printStackTrace();
						// Any other failure marks the result and goes on with the next entry
						if (e.getResultCode() != LDAPException.ENTRY_ALREADY_EXISTS) {
							flag = false;
							result = false;
						}
					}finally{
						// The entry exists: replace it, and put the old one back when the new one is refused
						if(flag){
							// The current entry is read before deletion so it can be restored if
							// the new one is refused.
							LDAPEntry existing = m_connection.read(entry.getDN());
							m_connection.delete(entry.getDN());
							try {
								m_connection.add(entry);
							} catch (LDAPException e) {
								// After restoring the old entry the exception is rethrown, which
								// stops the import and makes the method return false.
								m_connection.add(existing);
								throw e;
							}
						}
					}
				}
				return result;
			} catch (LDAPException e) {
				Log.error("LDAP Exception: ", e);
				result = false;
				return result;
			} catch (Exception e) {
				Log.error(e.getMessage(), e);
				result = false;
				return result;
			}
		} else {
			result = false;
			return result;
		}

	}
	
	/**
	 * Delegates with a null object list, the only case in which entries are processed.
	 */
	public boolean updateObjects(String ldifData, boolean overwrite){
		
		return updateObjects(ldifData,overwrite,null);
	}


	/**
	 * With overwrite, an existing entry is merged attribute by attribute through
	 * updateOtherAttributes instead of being deleted and re-added.
	 */
	public boolean updateObjects(String ldifData, boolean overwrite,
			List<String> deployObjects) {
		boolean result = true;
		LDAPEntry entry = null;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(
						"AccessNDSMessages.LDIF_DATA_UPDATION",
						"AccessNDSMessages.OBJECTS_NOT_DEPLOYED");
			}

			try {
				byte[] ldifDatabytes;
				if (null != ldifData && !ldifData.contains(LDIF_VERSION_STRING)) {
					ldifDatabytes = byteCombine((LDIF_VERSION_STRING + EOL)
							.getBytes(), ldifData.getBytes());
				} else {
					ldifDatabytes = ldifData.getBytes();
				}

				InputStream in = new ByteArrayInputStream(ldifDatabytes);
				LDIFReader reader = new LDIFReader(in);
				LDAPMessage mesg = null;
				while ((mesg = reader.readMessage()) != null) {
					try {
						entry = ((LDAPSearchResult) mesg).getEntry();
						// Entries are added only when deployObjects is null.
						if (deployObjects == null) {							
							boolean flag = true;
							
							try {
								m_connection.add(entry);
								flag = false;
								
								Log.info("The object " + entry.getDN()
										+ " has been added successfully.");
							} catch (LDAPException e) {
								
								// Detection uses the message text ENTRY_ALREADY_EXISTS_MESSAGE;
								// flag stays true for this case so the finally block can merge.
								if (e.getMessage().contains(
										ENTRY_ALREADY_EXISTS_MESSAGE)) {
									if (overwrite) {
									} else {
										Log.info("The object " + entry.getDN()
												+ " already exists.");
									}
								} else {
									e.printStackTrace();
									System.out.println("Exceptionee" + e);
									// Clearing flag before continue keeps the finally block from
									// merging an entry that failed for another reason; this path
									// logs the error but leaves result unchanged.
									flag=false;
									Log.error("The object " + entry.getDN()
											+ " could not be added.", e);

									continue;
								}

							} finally {

								// Reached only for an entry that already existed, and only when
								// overwrite is set.
								if (overwrite && flag) {

									// result is threaded through, so one failed attribute makes
									// the whole import return false.
									result = updateOtherAttributes(entry,overwrite, result);

								}
							}
						}
					} catch (Exception e) {
						// Catches exceptions rethrown from updateOtherAttributes and cast
						// failures; the record is skipped and result set to false.
						e.printStackTrace();
						Log.error("The object " + entry.getDN()
								+ " could not be addded.", e);
						result = false;
						continue;
					}

				}
			} catch (LDAPException e) {
				Log.error(e.getMessage(), e);
				result = false;
			} catch (Exception e) {
				Log.error(e.getMessage(), e);
				result = false;
			}
		} else {
			result = false;
		}

		if (deployObjects != null && deployObjects.size() > 0) {
		}

		return result;
	}

	/**
	 * Tries an ADD modification per attribute of the LDIF entry, falling back per error text;
	 * returns success unchanged unless some attribute fails for another reason.
	 */
	private boolean updateOtherAttributes(LDAPEntry entry, boolean overwrite,
			boolean success) throws LDAPException {
		boolean result = success;
		if (overwrite) {
			
			boolean exceptionUpdatingAttribute = false;
			boolean singleAttributeUpdated = false;
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("AccessNDSMessages.LIST_ATTRIBUTES");
			stringBuilder.append(EOL);
			stringBuilder.append(EOL);

			LDAPAttributeSet as = entry.getAttributeSet();
			Iterator allAttrs = as.iterator();
			LDAPAttribute attribute = null;

			// Modify attribute(s)
			while (allAttrs.hasNext()) {

				// Modify a single attribute in the existing entry
				try {

					attribute = (LDAPAttribute) allAttrs.next();

					// ADD appends values to the existing attribute.
					m_connection.modify(entry.getDN(), new LDAPModification(
							LDAPModification.ADD,
							attribute));
					singleAttributeUpdated = true;
				} catch (LDAPException e) {
					// Naming-value errors are ignored, so the attribute counts neither as updated
					// nor as failed.
					if (e.toString().contains(NAMING_ATTRIBUTE_ERROR)) {
						// These are the nameing value for eDir, they are not to be changed
					} else if (e.toString().contains(MULTIPLE_VALUES_ERROR)) {
						// A single-valued attribute that refuses a second value is replaced
						// instead; an LDAPException here leaves this method and the caller marks
						// the entry failed.
						m_connection.modify(entry.getDN(),
								new LDAPModification(LDAPModification.REPLACE,
										attribute));
						singleAttributeUpdated = true;
					} else {
		   				if(null != attribute){
		   					Log.error("The attribute " + attribute.getName()
                                        + " could not be updated.", e);
		   				}
						
		   				result = false;
		   				exceptionUpdatingAttribute = true;
					}
				}
			}
			
			// Logs "not all" when some attributes failed and others succeeded, "could not be
			// updated" when none succeeded, and success otherwise.
			if (exceptionUpdatingAttribute) {
				if (singleAttributeUpdated) {
					Log.error("Not all attributes of the object " + entry.getDN()
                            + " were updated.");
				} else {
					Log.error("The object " + entry.getDN()
                            + " could not be updated.");
				}
			}else{
	       		Log.info("The object "
                                + entry.getDN()
                                + " has been updated successfully.");
			}
		}
		return result;
	}
	
	/**
	 * Replaces all values of the attribute with this one value; returns false on any failure or
	 * when no connection exists.
	 */
	public boolean updateAttribute(String context, String attrib,
			String modifiedValue) {
		boolean result = true;

		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context,
						"AccessNDSMessages.ATTRIBUTE_UPDATE_ERROR");
			}

			try {

				// The value list holds only modifiedValue, so REPLACE leaves exactly one value.
				LDAPAttribute attribute = new LDAPAttribute(attrib, modifiedValue);
				m_connection.modify(context, new LDAPModification(
						LDAPModification.REPLACE,
						attribute));
			} catch (LDAPException e) {
				result = false;
			} catch (Exception e) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;

	}

	/**
	 * ADD keeps existing values and appends modifiedValue; returns false on any failure.
	 */
	public boolean addAttribute(String context, String attrib,
			String modifiedValue) {
		boolean result = true;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context,
						"AccessNDSMessages.ATTRIBUTE_ADDITION_ERROR");
			}

			try {

				LDAPAttribute attribute = new LDAPAttribute(attrib, modifiedValue);
				m_connection.modify(context, new LDAPModification(
						LDAPModification.ADD,
						attribute));
			} catch (LDAPException e) {
				result = false;
			} catch (Exception e) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;

	}
	
	
	/*
	 * Adds a new object with the given attributes; an object that already
	 * exists counts as success
	 */
	public boolean addObject(String context,	Map<String, List<String>> attributes){
		// The attribute set is built before the connection check.
		boolean result = true;
		
		LDAPAttributeSet attrSet = new LDAPAttributeSet();

		// Each map key becomes one attribute holding all listed values; e.g. {"objectClass":
		// ["top", "person"]} gives one attribute with two values.
		for (String attrCN : attributes.keySet()) {
			List<String> values = attributes.get(attrCN);
			LDAPAttribute attribute = new LDAPAttribute(attrCN);
			for (String value : values) {
				attribute.addValue(value);
			}
			attrSet.add(attribute);
		}
		
		LDAPEntry entry = new LDAPEntry(context, attrSet);
		
		if (null != m_connection && entry != null) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context, "AccessNDSMessages.OBJECT_NOT_ADDED");
			}
			try {

				m_connection.add(entry);				
			}catch (Exception e) {

				// An already existing entry counts as success; any other error returns false after
				// printing it.
				if (e.getMessage().contains(
						ENTRY_ALREADY_EXISTS_MESSAGE)) {
					System.out.println("The object "+ entry.getDN() + " already exists.");
					result = true;
				}else{
					System.out.println("Error: Failed to add the object "+ entry.getDN());
					e.printStackTrace();
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
		
	}

	/**
	 * All map entries become ADD modifications sent in one modify request, which LDAP applies as a
	 * single operation on the entry; an empty map returns false without contacting the server.
	 */
	public boolean addAttributes(String context,
			Map<String, String> attributes) {

		boolean result = true;

		List<LDAPModification> attrsMod = new ArrayList<LDAPModification>();
		for (String attrCN : attributes.keySet()) {
			LDAPAttribute attribute = new LDAPAttribute(attrCN, attributes.get(attrCN));
			LDAPModification mod = new LDAPModification(
					LDAPModification.ADD,
					attribute);
			attrsMod.add(mod);
		}

		if (null != m_connection && attrsMod.size() > 0) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context,
						"AccessNDSMessages.ATTRIBUTE_ADDITION_ERROR");
			}

			try {
				m_connection.modify(context, attrsMod
						.toArray(new LDAPModification[0]));
			} catch (LDAPException e) {
				result = false;
			} catch (Exception e) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Replaces the attribute with the whole given array, so the entry ends up holding exactly
	 * these values.
	 */
	public boolean updateAttribute(String context, String attrib,
			String[] newValues) {
		boolean result = true;
		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context,
						"AccessNDSMessages.ATTRIBUTE_UPDATE_ERROR");
			}
			try {

				LDAPAttribute attribute = new LDAPAttribute(attrib, newValues);
				m_connection.modify(context, new LDAPModification(
						LDAPModification.REPLACE,
						attribute));
			} catch (LDAPException e) {
				result = false;
			} catch (Exception e) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * A DELETE with no values removes the whole attribute.
	 */
	public boolean removeAttribute(String context, String attrib) {
		boolean result = true;

		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context,
						"AccessNDSMessages.ATTRIBUTE_REMOVAL_ERROR");
			}
			try {

				LDAPAttribute attribute = new LDAPAttribute(attrib);
				m_connection.modify(context, new LDAPModification(
						LDAPModification.DELETE,
						attribute));

			} catch (LDAPException e) {
				// An LDAPException leaves result true; only non-LDAP exceptions or a missing
				// connection return false.
				e.getLDAPErrorMessage();
			} catch (Exception e) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	public boolean removeAttributeValues(String context, String attrib,
			String[] values) {
		boolean result = true;

		if (null != m_connection) {
			if (!m_connection.isConnected()) {
				connectIfNotConnected(context,
						"AccessNDSMessages.ATTRIBUTE_REMOVAL_ERROR");
			}
			try {

				// Naming the values deletes only those values from the attribute, not the
				// attribute itself.
				LDAPAttribute attribute = new LDAPAttribute(attrib, values);
				m_connection.modify(context, new LDAPModification(
						LDAPModification.DELETE,
						attribute));

			} catch (LDAPException e) {
				e.getLDAPErrorMessage();
			} catch (Exception e) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * False both before the first connect and after the link drops.
	 */
	public boolean isConnected() {
		if (null != m_connection) {
			return m_connection.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * May return null before any connect call.
	 */
	public LDAPConnection getConnection() {
		return m_connection;
	}
	
	/**
	 * Binds only when not connected; every failure is swallowed, so callers must check isConnected
	 * afterwards.
	 */
	public void connectIfNotConnected() {
		try {
			if (!isConnected()) {
				connectToLDAP();
			}
		} catch (LDAPException e) {
		} catch (UnsupportedEncodingException ue) {
		} catch (Exception e) {
		}
	}

	/**
	 * Same secure-or-clear choice the connect methods make.
	 */
	private int getPort() {
		if (m_useSecurePort)
			return m_ldapSecurePort;

		return m_ldapClearPort;
	}
	
	/**
	 * searchBase is not used; errorMessageConstant becomes the log prefix if connecting fails.
	 */
	public void connectIfNotConnected(String searchBase,
			String errorMessageConstant) {
		if (!isConnected()) {
			connectToLDAP(searchBase, errorMessageConstant);
		}
	}

	/**
	 * Concatenates two arrays into a new one, copying the lone non-null input when the other is
	 * null and returning null when both are.
	 */
	public static byte[] byteCombine(byte[] streamData1, byte[] streamData2){
		byte[] result = null;
		if(null == streamData1 && null == streamData2){
			result = null;
		}else if(null == streamData1){
			int length = streamData2.length;
			result = new byte[length];
			System.arraycopy(streamData2, 0, result, 0, length);
		}else if(null == streamData2){
			int length = streamData1.length;
			result = new byte[length];
			System.arraycopy(streamData1, 0, result, 0, length);
		}else{
			// e.g. lengths 3 and 4 give a 7-byte array with the second array copied from offset 3.
			int length1 = streamData1.length;
			int length2 = streamData2.length;
			result = new byte[length1 + length2];
			System.arraycopy(streamData1, 0, result, 0, length1);
			System.arraycopy(streamData2, 0, result, length1, length2);
		}
		
		return result;
	}

	/**
	 * Port setters take effect on the next connect, since m_port is recomputed there.
	 */
	public void setM_ldapClearPort(int m_ldapClearPort) {
		this.m_ldapClearPort = m_ldapClearPort;
	}

	public void setM_ldapSecurePort(int m_ldapSecurePort) {
		this.m_ldapSecurePort = m_ldapSecurePort;
	}

	/**
	 * Affects the socket type only if called before the first connect, because the connection
	 * object is created once.
	 */
	public void setM_useSecurePort(boolean m_useSecurePort) {
		this.m_useSecurePort = m_useSecurePort;
	}
	
	/**
	 * Runs the same port choice, one-time setup, connect and bind as the throwing connectToLDAP.
	 */
	public void connectToADForest() throws Exception {
		// Check for the port used
		if (m_useSecurePort)
			m_port = m_ldapSecurePort;
		else
			m_port = m_ldapClearPort;
		
		if (null == m_connection) {
			initConnection();
		}

		// Connect to the ldap
		m_connection.connect(m_host, m_port);
		m_connection.bind(m_ldapVersion, m_userName, m_password.getBytes("UTF8"));

		return;
	}
	

}
