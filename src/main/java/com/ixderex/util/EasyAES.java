package com.ixderex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/** The plot data that the server sends with getPltData: AES/CBC/PKCS5, Base64 text. */
public class EasyAES {
    private static final String KEY = "PhoneCutEasyAES1";
    private static final String IV = "PhoneCutEasyIV01";

    public static String dencryptStringOld(String text) throws Exception {
        return new String(AES.cipher(Cipher.DECRYPT_MODE, KEY, IV).doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
