package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in for the host's security layer: a request that carries the URL rule it matched.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {
    private final ActionRule urlActionRule;

    public SecurityRequestWrapper(HttpServletRequest request, ActionRule urlActionRule) {
        super(request);
        this.urlActionRule = urlActionRule;
    }

    public ActionRule getURLActionRule() {
        return urlActionRule;
    }
}
