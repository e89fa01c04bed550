package com.raltarex.installer.utils;

import com.raltarex.ism.obfuscate.CryptoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.SecretKey;

public final class CryptUtil {
  private static final int ERROR = 1;

  /**
   * We do not support instantiating this utility class.
   */
  private CryptUtil() {}

  /**
   * main entry point of the utility program.
   * @param args the type of method to perform (either `encrypt` or `decrypt`), the plaintext or
   *     ciphertext to encrypt or decrypt, and optional keystore options
   */
  public static void main(String[] args) {
    // The first two positional arguments are the operation and the text. Keystore options may
    // follow in any order; the option scan also walks over these two.
    String type = args.length > 0 ? args[0] : null;
    String pwd = args.length > 1 ? args[1] : null;

    boolean tryoldclass = false;
    try {
      String keystorePath = null;
      String keystoreType = null;
      String keystorePassword = null;
      String keyPassword = null;

      try {
        // When this class cannot be loaded, the com.raltarex.uaconfig.spi implementation is used
        // instead and keystore options are ignored.
        Class.forName("com.raltarex.ism.obfuscate.CryptoUtils");
      } catch (ClassNotFoundException e) {
        tryoldclass = true;
      } catch (NoClassDefFoundError e) {
        tryoldclass = true;
      }

      if (args != null) {
        // Quick and dirty processing of command-line args
        Iterator<? extends String> it = Arrays.asList(args).iterator();
        // Unknown arguments are ignored. An option given last without a value leaves its variable
        // null. A repeated option keeps its last value.
        while (it.hasNext()) {
          String arg = it.next();
          switch (arg) {
            case "-keystore":
              if (it.hasNext()) {
                keystorePath = it.next();
              }
              break;
            case "-storetype":
              if (it.hasNext()) {
                keystoreType = it.next();
              }
              break;
            case "-storepass":
              if (it.hasNext()) {
                keystorePassword = it.next();
              }
              break;
            case "-keypass":
              if (it.hasNext()) {
                keyPassword = it.next();
              }
              break;
            default:
              break;
          }
        }
      }

      if (!tryoldclass) {
        // The newer implementation needs a keystore path and password; without either, the program
        // exits with 1 before printing anything.
        if (keystorePath == null
            || keystorePath.isEmpty()
            || keystorePassword == null
            || keystorePassword.isEmpty()) {
          System.exit(ERROR);
        }
        if (keystoreType == null
            || keystoreType.isEmpty()) {
          keystoreType = "PKCS12";
        }
        // Store type defaults to PKCS12, and the key password defaults to the store password.
        if (keyPassword == null
            || keyPassword.isEmpty()) {
          keyPassword = keystorePassword;
        }

        // A GeneralSecurityException or IOException from here on is caught at the end, giving no
        // output and exit status 1.
        KeyStore keystore = KeyStore.getInstance(keystoreType);
        try (InputStream is = new FileInputStream(keystorePath)) {
          keystore.load(is, keystorePassword.toCharArray());
          // The key must be a secret key stored under alias ism.config.encrypt.0; it becomes the
          // only encryption key set.
          SecretKey key =
              (SecretKey)
                  keystore.getKey(
                      "ism.config.encrypt.0", keyPassword.toCharArray());
          if (key == null) {
            throw new IllegalArgumentException(
                "Keystore has no primary encryption key under alias "
                    + "ism.config.encrypt.0");
          }
          com.raltarex.ism.obfuscate.CryptoUtils.setEncryptionKeys(
              Collections.singleton(key));
        }
      }

      if (null == type || null == pwd || pwd.isEmpty()) {
        System.exit(ERROR);
      } else {
        // A type other than decrypt or encrypt prints nothing.
        if (type.equals("decrypt") && !pwd.isEmpty()) {
          String decryptedPwd;
          if (tryoldclass) {
            decryptedPwd =
                new String(com.raltarex.uaconfig.spi.CryptoUtils.decipher(pwd));
          } else {
            decryptedPwd = new String(CryptoUtils.decipher(pwd));
          }
          System.out.println(decryptedPwd);
        } else if (type.equals("encrypt") && !pwd.isEmpty()) {
          String encryptedPwd;
          if (tryoldclass) {
            encryptedPwd =
                new String(com.raltarex.uaconfig.spi.CryptoUtils.encipher(pwd.getBytes()));
          } else {
            // getBytes and new String both use the platform default charset.
            encryptedPwd = new String(CryptoUtils.encipher(pwd.getBytes()));
          }
          System.out.println(encryptedPwd);
        }
      }
    } catch (GeneralSecurityException | IOException e) {
      // Yes, gobble up intermediate exceptions, just exit
      System.exit(ERROR);
    }

    if (args.length < 2) {
      System.exit(ERROR);
    }
  }
}
