/*
 * Decides whether an LDAP server's certificate chain is trusted by combining a PKIX check of the
 * leaf against the issuer the server sent, a static list of temporarily accepted issuer
 * certificates, and a JKS keystore searched by issuer-fingerprint alias. The constructor loads the
 * keystore, or starts empty if the file is missing, and wraps the platform's default
 * X509TrustManager built from it. Client checks and accepted issuers go straight to that manager.
 * checkServerTrusted validates first, may then drop a failing issuer from the keystore file or the
 * temporary list, and finally accepts on a temporary match or demands a keystore alias plus the
 * default manager's own check.
 */
package com.raltarex.installer.ldap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager backed by a JKS keystore and a list of temporarily accepted
 * certificates.
 */
public class MultiLDAPTrustManager implements X509TrustManager {

	/**
	 * Used both to load the keystore and, in writeKeystore, to overwrite it.
	 */
	String keystoreName;

	X509TrustManager manager;

	KeyStore keystore;

	/**
	 * Kept after construction because writeKeystore stores with the same password.
	 */
	char[] keystorePassword;

	String hostname;

	/**
	 * Static, so every instance in the JVM shares these certificates, and a removal in
	 * checkServerTrusted affects all of them.
	 */
	static List<X509Certificate> tempCerts = new ArrayList<X509Certificate>();

	static String[] FINGERPRINT_ALGORITHMS = { "SHA-1", "SHA-256" };

	/**
	 * Maps a 4-bit value from 0 to 15 to its upper-case hex digit.
	 */
	private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
			'C', 'D', 'E', 'F' };

	public MultiLDAPTrustManager(final String keystoreName, char[] keystorePassword, final String hostname,
			Boolean connectToIDV) throws Exception {
		try {
			this.hostname = hostname;
			this.keystorePassword = keystorePassword;
			this.keystoreName = keystoreName;
			this.keystore = KeyStore.getInstance("JKS");
			File fis = null;
			try {
				// Without a keystore the manager starts empty, as for a missing file
				fis = new File(keystoreName == null ? "" : keystoreName);
				keystore.load(new FileInputStream(fis), keystorePassword);
			} catch (FileNotFoundException fnfe) {
				keystore.load(null, null);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keystore);
			TrustManager tms[] = tmf.getTrustManagers();

			X509TrustManager m = null;
			// Stops at the first X509TrustManager the factory returns.
			for (int i = 0; (m == null && i < tms.length); i++) {
				if (tms[i] instanceof X509TrustManager) {
					m = (X509TrustManager) tms[i];
				}
			}

			if (m == null) {
				throw new RuntimeException("Unable to find default X509TrustManager");
			}

			this.manager = m;
		} catch (Throwable t) {
			// Any failure, such as a wrong password or a corrupt file, becomes a checked Exception
			// with the original as its cause.
			throw new Exception("Could not load the keystore " + keystoreName, t);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws IllegalArgumentException, CertificateException {
		this.manager.checkClientTrusted(chain, authType);
	}

	/**
	 * Validates the server certificate against the presented issuer, then
	 * checks the temporarily accepted certificates and the keystore.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws IllegalArgumentException, CertificateException {
		// The issuer at index 1 is needed both for the alias and as the validation anchor, so a
		// lone certificate is rejected at once.
		if (chain.length < 2) {
			throw new CertificateException("The server did not present the certificate of its issuer");
		}
		String alias = buildAlias(chain[1]);

		try {
			validateChain(chain);

		} catch (CertificateException ce) {
			// A failing issuer that is in the keystore is deleted and the file rewritten, so the
			// alias check below then throws unless the issuer is also accepted temporarily;
			// exceptions other than these two types are swallowed, leaving the deletion in memory
			// only.
			if (isCertificateImported(alias)) {
				try {
					keystore.deleteEntry(alias);
					writeKeystore();
				} catch (KeyStoreException | CertificateException e) {
					throw new CertificateException(e);
				} catch (Exception e) {
				}
			}

			else if (!isCertificateImportedTemporarily(chain)) {
				throw new CertificateException(ce);
			} else {
				// Only the first equal entry is removed from the shared list.
				tempCerts.remove(chain[1]);
			}
		}
		// A temporary match accepts the chain without consulting the keystore or the default
		// manager.
		if (tempCerts != null && tempCerts.size() > 0 && isCertificateImportedTemporarily(chain)) {
			return;
		}
		if (!isCertificateImported(alias)) {
			throw new CertificateException();
		}
		this.manager.checkServerTrusted(chain, authType);

	}

	public X509Certificate[] getAcceptedIssuers() {
		return this.manager.getAcceptedIssuers();
	}

	private static String buildAlias(X509Certificate cert) {
		// When the SHA-1 digest succeeds, the SHA-256 fingerprint replaces it, so a stored alias
		// looks like "0A:FF:...", with 32 pairs.
		String alias = toHexString(getFingerprint(cert, FINGERPRINT_ALGORITHMS[0]));

		if (alias != null && !alias.isEmpty()) {
			alias = toHexString(getFingerprint(cert, FINGERPRINT_ALGORITHMS[1]));
		}
		return alias;
	}

	private static byte[] getFingerprint(X509Certificate cert, String algorithm) {
		try {
			byte[] certBytes = cert.getEncoded();
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return md.digest(certBytes);
		} catch (Throwable t) {
			// A digest failure yields an empty array instead of an exception.
			return new byte[0];
		}
	}

	private static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i];
			// The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0F is
			// 10, giving 'A', then -85 & 0x0F is 11, giving 'B'; {0x0A, 0xFF} becomes "0A:FF".
			sb.append(HEX_DIGITS[(value >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[value & 0x0F]);
			if (i + 1 < bytes.length) {
				sb.append(':');
			}
		}
		return sb.toString();
	}

	private boolean validateChain(X509Certificate[] chain) throws CertificateException {

		try {
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			certList.add(chain[0]);
			CertPath path = generateCertificatePath(certList);
			// With chain[1] as the anchor of a path holding only the leaf, this checks just that
			// the leaf is signed by and valid under the issuer the server sent; later chain
			// entries are not examined.
			Set anchors = generateTrustAnchors(chain[1]);
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			// Both settings are JVM-wide and stay in place for every later validation in the
			// process.
			Security.setProperty("ocsp.enable", "true");
			System.setProperty("com.sun.security.enableCRLDP", "true");
			if (Security.getProperty("ocsp.responderURL") != null) {
				throw new Exception("The ocsp.responderURL property must not be set");
			}
			CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
			validator.validate(path, params);
			return true;
		} catch (Exception ex) {
			// Every failure, including the responder URL check, becomes a CertificateException
			// with no message or cause.
			throw new CertificateException();
		}
	}

	private static CertPath generateCertificatePath(List<X509Certificate> certs) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return cf.generateCertPath(certs);
	}

	private static Set generateTrustAnchors(X509Certificate trustedRootCACert) throws Exception {
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		trustAnchors.add(new TrustAnchor(trustedRootCACert, null));
		return trustAnchors;
	}

	private boolean isCertificateImported(String alias) {
		try {
			return this.keystore.containsAlias(alias);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * True if any temporary certificate has the same SHA-1 or SHA-256 fingerprint as chain[1]; the
	 * issuer's digests are computed again for each entry.
	 */
	private boolean isCertificateImportedTemporarily(X509Certificate[] chain) {
		boolean isImportedTemporarily = false;
		for (X509Certificate cert : tempCerts) {
			byte[] SHA1TempCertfingerprint = getFingerprint(cert, FINGERPRINT_ALGORITHMS[0]);
			byte[] SHA1Certfingerprint = getFingerprint(chain[1], FINGERPRINT_ALGORITHMS[0]);
			byte[] SHA2TempCertfingerprint = getFingerprint(cert, FINGERPRINT_ALGORITHMS[1]);
			byte[] SHA2Certfingerprint = getFingerprint(chain[1], FINGERPRINT_ALGORITHMS[1]);
			if (((SHA1TempCertfingerprint != null && SHA1Certfingerprint != null)
					&& Arrays.equals(SHA1TempCertfingerprint, SHA1Certfingerprint))
					|| ((SHA2TempCertfingerprint != null && SHA2Certfingerprint != null)
							&& Arrays.equals(SHA2TempCertfingerprint, SHA2Certfingerprint))) {
				isImportedTemporarily = true;
			}
		}
		return isImportedTemporarily;
	}

	private void writeKeystore() throws Exception {
		// Overwrites the keystore file with the in-memory keystore, using the password given at
		// construction.
		FileOutputStream fos = new FileOutputStream(keystoreName);
		keystore.store(new BufferedOutputStream(fos), keystorePassword);
		fos.close();
	}
}
