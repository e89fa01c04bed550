/*
 * Command-line tool taking a mode and a value. The "decrypt" mode prints CryptoUtils.decipher of
 * the value, "encrypt" prints CryptoUtils.encipher of its bytes, and any other mode prints
 * nothing.
 */
package com.raltarex.installer.utils;

import com.raltarex.ism.obfuscate.CryptoUtils;

public final class CryptUtil {

	private CryptUtil() {

	}

	private static final int ERROR = 1;

	public static void main(String[] args) {
		if (args.length < 2) {
			System.exit(ERROR);
		}
		String type = args[0];
		String pwd = args[1];

		// Exits with status 1 for a null mode or a null or empty value.
		if ((null == type) || (null == pwd) || (pwd.isEmpty())) {
			System.exit(ERROR);
		}
		if (type.equals("decrypt") && (!pwd.isEmpty())) {
			String decryptedPwd = new String(CryptoUtils.decipher(pwd));
			System.out.println(decryptedPwd);
		} else if (type.equals("encrypt") && (!pwd.isEmpty())) {
			String encryptedPwd = new String(CryptoUtils.encipher(pwd.getBytes()));
			System.out.println(encryptedPwd);
		}
	}
}
