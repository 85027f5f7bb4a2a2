/*
 * Reads and updates the sensitive-resource access rule settings through SettingsHandler and
 * returns JSON objects instead of writing servlet responses. The update starts from an
 * invalid-request error and replaces it only when the payload holds a positive rule id and the
 * handler call returns. Any status_msg key in the update result is swapped for localized text from
 * the I18N bundle.
 */
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.ids.authn.base.common.AuthnConstants;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAPI {
    private static final Logger LOGGER = Logger.getLogger(SettingsAPI.class.getName());

    /**
     * Lazily created single instance, published by double-checked locking.
     */
    private static volatile SettingsAPI instance = null;

    public static synchronized SettingsAPI getInstance() {
        if (instance == null) {
            synchronized (SettingsAPI.class) {
                if (instance == null) {
                    instance = new SettingsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Wraps the handler's array of settings under the "data" key.
     */
    public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONArray accessRuleData = SettingsHandler.getProductEndpointSensitiveResourcesSettings();
        responseJSON.put(AuthnConstants.DATA, accessRuleData);
        return responseJSON;
    }

    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        JSONObject responseJSON = new JSONObject();

        // This default is preset, so a payload that fails parsing, lacks data or has no positive
        // id still gets an error reply.
        responseJSON.put(AuthnConstants.STATUS, "error");
        responseJSON.put(AuthnConstants.STATUS_MSG, "ads.common.error.invalid_request");

        // Perform best effort parsing
        try {

            JSONObject data = requestObject.optJSONObject(AuthnConstants.DATA);
            // optLong gives 0 when id is missing or not numeric, so {"data":{"id":"abc"}} leaves
            // the default error in place.
            Long accessRuleId = data != null ? data.optLong("id") : 0L;

            if (accessRuleId > 0) {
                // If the handler throws, the assignment never happens and the catch leaves the
                // preset error response.
                responseJSON = SettingsHandler.updateProductEndpointSensitiveResourcesSettings(accessRuleId, data.optJSONObject("attributes"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SettingsAPI.updateAccessRuleSettings(): Exception while parsing request payload - ", e);
        }

        // The status_msg key, whether preset or from the handler, is replaced by its localized
        // text.
        if (responseJSON.has(AuthnConstants.STATUS_MSG)) {
            responseJSON.put(AuthnConstants.STATUS_MSG, I18N.getInstance().getBundle().getString(responseJSON.getString(AuthnConstants.STATUS_MSG)));
        }

        return responseJSON;
    }

}
