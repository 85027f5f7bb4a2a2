/*
 * Loads the per-path URL rules once in init. For each request it binds the session's Credential,
 * or null, to AuthUtil, passes on the request wrapped with its path's rule (an empty rule when the
 * path has none), and always clears the binding afterwards.
 */
package com.calvodex.ads.fw.host;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host's security layer: binds the session's Credential to AuthUtil for the
 * request, and wraps the request with the URL rule of its path from WEB-INF/url-rules.txt
 * (lines of "path attribute=value ...").
 */
public class HostSecurityFilter implements Filter {
    private final Map<String, ActionRule> urlRules = new HashMap<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            for (String line : Files.readAllLines(Paths.get(filterConfig.getServletContext().getRealPath("WEB-INF/url-rules.txt")))) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                Map<String, String> attributes = new HashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    String[] attribute = parts[i].split("=", 2);
                    attributes.put(attribute[0], attribute[1]);
                }
                urlRules.put(parts[0], new ActionRule(attributes));
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpSession session = request.getSession(false);
        AuthUtil.setUserCredential(session != null ? (Credential) session.getAttribute(HostServlet.CREDENTIAL) : null);
        try {
            ActionRule urlRule = urlRules.getOrDefault(request.getRequestURI(), new ActionRule(Map.of()));
            chain.doFilter(new SecurityRequestWrapper(request, urlRule), servletResponse);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    @Override
    public void destroy() {
    }
}
