/*
 * Formats epoch milliseconds with a caller's SimpleDateFormat pattern, in the default locale and
 * time zone.
 */
package com.ixderex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String getDateToString(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }
}
