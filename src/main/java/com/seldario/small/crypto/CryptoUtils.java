/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS5 padding. encrypt draws a fresh
 * IV from SecureRandom on every call and returns the IV followed by the cipher text. decrypt reads
 * the IV back from the first 16 bytes, so it expects output of encrypt made with the same key.
 */
package com.seldario.small.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of small secrets. The cipher text starts with its random 16-byte IV.
 */
public class CryptoUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static SecretKey generateAESKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // Generates 128-bit keys. The raw key bytes passed to encrypt and decrypt must still have
        // a valid AES length: 16, 24 or 32.
        generator.init(128);
        return generator.generateKey();
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        // Example: 20 bytes of data pad to 32 bytes of cipher text, so the result is 16 + 32 = 48
        // bytes.
        byte[] result = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(body, 0, result, IV_LENGTH, body.length);
        return result;
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        // Decrypts only the bytes after the IV, so data must be at least 16 bytes long.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
