/*
 * Stand-in for the configuration store's CryptoUtils: AES/GCM with the first of the keys that
 * setEncryptionKeys installs, or with a default key of this stand-in's own when none is set.
 * Deciphering tries each key in turn.
 */
package com.raltarex.ism.obfuscate;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;

public final class CryptoUtils {
    private static final SecretKey DEFAULT_KEY = com.raltarex.uaconfig.spi.CryptoUtils.keyFromPhrase("ism stand-in default key");
    private static volatile List<SecretKey> keys = Collections.singletonList(DEFAULT_KEY);

    private CryptoUtils() {
    }

    public static void setEncryptionKeys(Collection<SecretKey> encryptionKeys) {
        keys = encryptionKeys.isEmpty() ? Collections.singletonList(DEFAULT_KEY) : new ArrayList<>(encryptionKeys);
    }

    public static String encipher(byte[] data) {
        return com.raltarex.uaconfig.spi.CryptoUtils.encipher(data, keys.get(0));
    }

    public static byte[] decipher(String text) {
        for (SecretKey key : keys) {
            try {
                return com.raltarex.uaconfig.spi.CryptoUtils.decipher(text, key);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // try the next key
            }
        }
        throw new IllegalArgumentException("None of the encryption keys deciphers the text");
    }
}
