package com.adventnet.authentication;

import java.io.Serializable;

/**
 * Stand-in for the host's credential: the signed-in user of a session, made by the host's sign-in
 * stand-in.
 */
public class Credential implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long userId;
    private final String loginName;
    private final String domainName;
    private final Long sessionId;

    public Credential(Long userId, String loginName, String domainName, Long sessionId) {
        this.userId = userId;
        this.loginName = loginName;
        this.domainName = domainName;
        this.sessionId = sessionId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getSessionId() {
        return sessionId;
    }
}
