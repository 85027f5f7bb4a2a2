package com.calvodex.ads.fw.security;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the host framework's cipher utility.
 */
public class CipherUtil {

    /** The SHA-256 digest of the text's UTF-8 bytes, in lower-case hex. */
    public static String getSHA256Hash(String text) {
        return DigestUtils.sha256Hex(text);
    }
}
