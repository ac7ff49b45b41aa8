/*
 * Encrypts bytes under a key string so that Decryptor.decrypt can reverse them. The
 * package-private constants and secretKey are shared with Decryptor, which depends on the same
 * layout. A single SecureRandom serves every call.
 */
package com.fendedex.model;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's symmetric cipher: AES/GCM keyed by a string (first 16 bytes of the SHA-256 of its
 * UTF-8 bytes); the output is a random 12-byte IV followed by the ciphertext and its tag.
 * {@link Decryptor#decrypt} is the inverse.
 */
public final class Encryptor {
    static final String TRANSFORMATION = "AES/GCM/NoPadding";
    static final int IV_LENGTH = 12;
    static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Encryptor() {
    }

    /**
     * Encrypts data with the given key string.
     */
    public static byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // Each call gets a fresh random IV, because GCM must not reuse an IV under the same key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(data);
        // The output is 12 + data length + 16 bytes long, so 5 bytes of data give 33 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // A null key throws NullPointerException here.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
