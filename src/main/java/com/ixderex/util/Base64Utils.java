package com.ixderex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {
    /** Base64 of the UTF-8 bytes, standard alphabet, on one line. */
    public static String encodeToString2(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
