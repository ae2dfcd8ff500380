/*
 * Encrypts and decrypts text with AES/CBC/PKCS5 using one fixed key and IV, with Base64 text on
 * the outside and UTF-8 inside.
 */
package com.ixderex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The local plot files (a model's file and its edited copy): AES/CBC/PKCS5, Base64 text. */
public class AES {
    private static final String KEY = "PhoneCutLocalAES";
    private static final String IV = "PhoneCutLocalIV1";

    /**
     * NO_WRAP gives a single line, and the DEFAULT decode in decrypt accepts that line as well as
     * wrapped text.
     */
    public static String encrypt(String text) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, KEY, IV).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, KEY, IV).doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * A new Cipher is made for every call, so calls share no cipher state; each 16-character ASCII
     * key or IV string gives 16 bytes, which is AES-128.
     */
    static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }
}
