/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 128-bit key made from the first 16 bytes
 * of the SHA-256 hash of a string's UTF-8 bytes. encrypt puts a fresh random 12-byte IV in front
 * of the ciphertext, and decrypt reads the IV back from that same spot. Both directions get their
 * Cipher from one builder, so they always agree on the key and on the 128-bit tag.
 */
package com.renretra.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto
 * AES with a key derived from a string; the random IV leads the encrypted bytes
 */
public final class Crypto {
    private static final int IV_LENGTH = 12;

    public static byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        // Copying the IV into a longer array leaves room for the ciphertext after it. For example,
        // 5 data bytes give 21 encrypted bytes (the 5 bytes plus a 16-byte tag), so the result is
        // 12 + 21 = 33 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * @return the decrypted bytes, or null where they can't be decrypted with the key
     */
    public static byte[] decrypt(byte[] data, String key) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            // Every failure ends here as null. That includes a wrong key, a changed byte that
            // fails the tag check, null data, and data shorter than 12 bytes, where the length
            // works out negative.
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
