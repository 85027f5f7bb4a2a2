/*
 * Static helpers that write UTF-8 JSON responses (with no body for null), find a cookie's value by
 * name (null if absent), set root-path cookies, and always report secure cookies as enabled.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's common utility: persistence, JSON responses and cookies.
 */
public class CommonUtil {

    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static void setResponseJSON(HttpServletResponse response, JSONObject responseJSON) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if (responseJSON != null) {
            response.getWriter().write(responseJSON.toString());
        }
    }

    public static String getCookie(HttpServletRequest request, String cookieName) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static void setCookie(HttpServletResponse response, String cookieName, String value, int maxAge, boolean isSecure, boolean isHttpOnly) {
        Cookie cookie = new Cookie(cookieName, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        cookie.setSecure(isSecure);
        cookie.setHttpOnly(isHttpOnly);
        response.addCookie(cookie);
    }

    /** The host marks cookies secure on HTTPS requests; the caller checks the request itself. */
    public static boolean isSecureCookieEnabled() {
        return true;
    }
}
