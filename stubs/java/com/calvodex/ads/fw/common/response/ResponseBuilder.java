package com.calvodex.ads.fw.common.response;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's response builder. The host stand-in's envelope is the result
 * itself.
 */
public class ResponseBuilder {
    private JSONObject result;

    public ResponseBuilder setResult(JSONObject result) {
        this.result = result;
        return this;
    }

    public ResponseBuilder setRequest(HttpServletRequest request) {
        return this;
    }

    public ResponseBuilder format() {
        return this;
    }

    public JSONObject getResponseJson() {
        return result;
    }
}
