package com.calvodex.ads.fw.common.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's JSON utility.
 */
public class JSONUtil {

    /** The request's parameters, each under its name with its first value. */
    public static JSONObject convertRequestToJSON(HttpServletRequest request) {
        JSONObject requestJSON = new JSONObject();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            requestJSON.put(parameter.getKey(), parameter.getValue()[0]);
        }
        return requestJSON;
    }
}
