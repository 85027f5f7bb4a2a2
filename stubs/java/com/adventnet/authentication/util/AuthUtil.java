package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

/**
 * Stand-in for the host's authentication utility: the credential of the current request, bound
 * and cleared per request by the host's security stand-in.
 */
public class AuthUtil {
    private static final ThreadLocal<Credential> USER_CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return USER_CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            USER_CREDENTIAL.remove();
        } else {
            USER_CREDENTIAL.set(credential);
        }
    }
}
