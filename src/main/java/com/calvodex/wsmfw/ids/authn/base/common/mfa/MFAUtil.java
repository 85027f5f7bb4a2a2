/*
 * Logs each finished MFA attempt and passes its audit data to a product class that is loaded by
 * reflection from the authn properties.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa;

import com.calvodex.wsmfw.ids.authn.base.common.interfaces.MFAProductInterface;
import com.calvodex.wsmfw.ids.authn.base.common.utils.AuthnCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MFAUtil {
    private static final Logger LOGGER = Logger.getLogger(MFAUtil.class.getName());

    /**
     * Hands a finished attempt to the product's MFAProductInterface, named in ids-authn.properties
     * under ids.authn.product_interface_class. With none named, the attempt is only logged.
     */
    public static void auditAttempt(JSONObject auditData) {
        // The full audit data, including any address and user agent the caller added, is logged at
        // INFO before any product hook runs.
        LOGGER.log(Level.INFO, "MFAUtil.auditAttempt(): {0}", auditData);
        String productClassName = AuthnCommonUtil.getAuthnPropertyValue("ids.authn.product_interface_class");
        if (productClassName == null || productClassName.isEmpty()) {
            return;
        }
        try {
            // A new instance is built on every call through the class's public no-argument
            // constructor.
            MFAProductInterface productImpl = (MFAProductInterface) Class.forName(productClassName).getConstructor().newInstance();
            productImpl.onAuthnAttemptCompletion(auditData);
        } catch (Exception e) {
            // An Exception from loading or running the product class is logged and not rethrown,
            // so the caller's authentication goes on.
            LOGGER.log(Level.SEVERE, "MFAUtil.auditAttempt(): Exception while reporting the attempt to the product - ", e);
        }
    }
}
