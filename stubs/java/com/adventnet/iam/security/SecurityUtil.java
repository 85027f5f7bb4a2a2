package com.adventnet.iam.security;

/**
 * Stand-in for the host's security layer utility.
 */
public class SecurityUtil {
    /** True for a value that holds more than white space. */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
