/*
 * Stand-in for the configuration utility's older CryptoUtils: AES/GCM with a fixed key of this
 * stand-in's own. The enciphered form is the Base64 of a random 12-byte IV followed by the cipher
 * text. The keyed calls also serve com.raltarex.ism.obfuscate.CryptoUtils.
 */
package com.raltarex.uaconfig.spi;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    private static final int IV_LENGTH = 12;
    private static final SecretKey FIXED_KEY = keyFromPhrase("uaconfig stand-in key");

    private CryptoUtils() {
    }

    public static String encipher(byte[] data) {
        return encipher(data, FIXED_KEY);
    }

    public static byte[] decipher(String text) {
        try {
            return decipher(text, FIXED_KEY);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decipher the text", e);
        }
    }

    public static SecretKey keyFromPhrase(String phrase) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encipher(byte[] data, SecretKey key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encipher with the key", e);
        }
    }

    public static byte[] decipher(String text, SecretKey key) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(text.trim());
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Enciphered text is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
        return cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
    }
}
