/*
 * Base for one MFA factor tied to a user and a factor configuration: isEnrolled reports
 * enrollment, and authenticate handles each request step and returns JSON.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class Authenticator {

    private long userId;
    private long factorConfigId;

    public Authenticator() {

    }

    /**
     * A null argument throws NullPointerException when it is unboxed into the primitive long
     * fields.
     */
    public Authenticator(Long userId, Long factorConfigId) {
        this.userId = userId;
        this.factorConfigId = factorConfigId;
    }

    public Long getFactorConfigId() {
        return factorConfigId;
    }

    public Long getUserId() {
        return userId;
    }

    public abstract boolean isEnrolled();

    public abstract JSONObject authenticate(HttpServletRequest request) throws Exception;

}
