/*
 * Reverses Encryptor's output and also holds an MD5 hex digest and a config value check. decrypt
 * reuses Encryptor's transformation, IV length, tag size and key derivation, so any change to that
 * layout must be made in both classes. The class keeps no state and cannot be instantiated.
 */
package com.fendedex.model;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Inverse of {@link Encryptor}, the request signature digest and the config value check.
 */
public final class Decryptor {

    private Decryptor() {
    }

    /**
     * Decrypts what Encryptor.encrypt made with the same key; another key or altered data throws.
     */
    public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
        // Anything shorter than the 12-byte IV plus the 16-byte tag (28 bytes) cannot hold even an
        // empty message, so it is rejected before the cipher sees it.
        if (data == null || data.length < Encryptor.IV_LENGTH + Encryptor.TAG_BITS / 8) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(Encryptor.TRANSFORMATION);
        // The IV is read from the first 12 bytes of data.
        cipher.init(Cipher.DECRYPT_MODE, Encryptor.secretKey(key),
                new GCMParameterSpec(Encryptor.TAG_BITS, data, 0, Encryptor.IV_LENGTH));
        // The rest, ciphertext with the tag at its end, is decrypted; a failed tag check throws
        // instead of returning bytes.
        return cipher.doFinal(data, Encryptor.IV_LENGTH, data.length - Encryptor.IV_LENGTH);
    }

    /**
     * Lowercase hex MD5 of data: the request sign.
     */
    public static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // The mask stops sign extension: byte -85 (0xAB) gives (-85 >> 4) & 0xf = 10 and
                // -85 & 0xf = 11, so "ab", and every digest becomes 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when a config value is usable (has text).
     */
    public static boolean isValid(String value) {
        return TextCheck.hasText(value);
    }
}
