package com.calvodex.ads.fw.common.util;

/**
 * Stand-in for the host framework's string utility.
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** For "email", keeps the first two characters of the local part and the domain: "al***@example.com". */
    public static String maskString(String value, String type) {
        int at = value.indexOf('@');
        if (!"email".equals(type) || at < 0) {
            return value;
        }
        int shown = Math.min(2, at);
        return value.substring(0, shown) + "*".repeat(at - shown) + value.substring(at);
    }
}
