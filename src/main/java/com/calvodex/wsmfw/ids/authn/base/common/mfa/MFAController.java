/*
 * Drives one MFA step per request. The transaction JSON, put on the request as MFA_TXN_DATA, holds
 * MFA_PROPS, and MFA_PROPS keeps both the factor ids still owed and
 * CURRENT_AUTHN_FACTOR_CONFIG_ID, the factor being tried. authenticate picks the factor and
 * creates its Authenticator from the IMPL_CLASS that SettingsHandler.getAuthnFactorDetails maps to
 * the id. A verification signal from the factor drops that id. While ids remain, the answer lists
 * the offered factors; once none remain, completeAuthentication issues tokens, audits through
 * MFAUtil and may forward. mfaProps is changed in place, so its changes carry into the next step
 * only if the caller keeps that object.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.ids.authn.base.common.AuthnConstants;
import com.calvodex.wsmfw.ids.authn.base.common.AuthnConstants.MFATransaction;
import com.calvodex.wsmfw.ids.authn.base.common.endpoints.ProductEndpoint;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentToken;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an MFA transaction through its factors. AUTHN_FACTOR_TOKEN in MFA_PROPS is the list of
 * factor config ids still to verify; the transaction succeeds once it is empty.
 */
public class MFAController {

    /**
     * The enrolled mandatory factors, then enrolled optional ones until MFA_NO_OF_FACTORS is
     * reached, at least one; null when the user is enrolled in none.
     */
    public static JSONArray constructAuthnFactorToken(EnrollmentToken enrollmentToken, JSONObject mfaProps) {
        // With no enrolled factor there is nothing to verify, so null is returned rather than an
        // empty token, which authenticate would treat as already complete.
        if (enrollmentToken.getEnrolledAuths().isEmpty()) {
            return null;
        }
        // Every mandatory factor is included even when there are more of them than
        // MFA_NO_OF_FACTORS, because the limit only caps the optional factors added afterwards.
        JSONArray authnFactorToken = new JSONArray(enrollmentToken.getMandatoryEnrolledAuths());
        // optInt gives 0 when the key is absent, so a missing, zero or negative MFA_NO_OF_FACTORS
        // becomes 1.
        int noOfFactors = Math.max(mfaProps.optInt("MFA_NO_OF_FACTORS"), 1);
        for (Long authnFactorConfigId : enrollmentToken.getOptionalEnrolledAuths()) {
            // With mandatory [11], optional [21, 22] and MFA_NO_OF_FACTORS 2, the token is [11,
            // 21]. With mandatory [11, 12, 13] and the same limit, no optional factor is added.
            if (authnFactorToken.length() >= noOfFactors) {
                break;
            }
            authnFactorToken.put(authnFactorConfigId);
        }
        return authnFactorToken;
    }

    /**
     * Runs one step. The factor tried is the request's CHOSEN_FACTOR_ID when given, else the
     * factor already current, else the first offered one. The answer is the factor's own response,
     * or a success after a verification. CURRENT_STEP and FACTOR_LIST are added while ids remain.
     */
    public static JSONObject authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject transactionData = (JSONObject) request.getAttribute(MFATransaction.MFA_TXN_DATA);
        Long userId = (Long) request.getAttribute("USER_ID");
        request.setAttribute("USER_DOMAIN_NAME", transactionData.optString("USER_DOMAIN_NAME"));
        JSONObject mfaProps = transactionData.getJSONObject(MFATransaction.MFA_PROPS);
        JSONObject otherSettings = mfaProps.optJSONObject(MFATransaction.OTHER_SETTINGS, new JSONObject());
        // The factor table is read again on every step. It supplies both the IMPL_CLASS used here
        // and the names shown in FACTOR_LIST.
        JSONObject authnFactorDetails = SettingsHandler.getAuthnFactorDetails();

        JSONObject responseJSON = new JSONObject();
        // The offered factors include the backup-code factor when it is configured, so it can be
        // chosen even though it is not in the token.
        List<Long> offeredFactors = getOfferedFactors(mfaProps, otherSettings);
        String chosenFactorId = request.getParameter(MFATransaction.CHOSEN_FACTOR_ID);
        if (chosenFactorId != null) {
            // The chosen id is compared as text against the offered ids only. Any other value is
            // answered with failure and the factor list, and the current factor stays as it was.
            Long chosenFactor = offeredFactors.stream().filter(factorId -> factorId.toString().equals(chosenFactorId)).findFirst().orElse(null);
            if (chosenFactor == null) {
                responseJSON.put(AuthnConstants.STATUS, "failure");
                responseJSON.put(AuthnConstants.STATUS_MSG, "ads.common.error.invalid_request");
                return addFactorSteps(responseJSON, mfaProps, offeredFactors, authnFactorDetails);
            }
            mfaProps.put(MFATransaction.CURRENT_AUTHN_FACTOR_CONFIG_ID, chosenFactor);
        } else if (!mfaProps.has(MFATransaction.CURRENT_AUTHN_FACTOR_CONFIG_ID)) {
            // Without a choice, the current factor persists across steps, and the first offered
            // factor is used only when none is current.
            mfaProps.put(MFATransaction.CURRENT_AUTHN_FACTOR_CONFIG_ID, offeredFactors.get(0));
        }

        Long currentFactorId = mfaProps.getLong(MFATransaction.CURRENT_AUTHN_FACTOR_CONFIG_ID);
        String implClass = authnFactorDetails.getJSONObject(currentFactorId.toString()).getString("IMPL_CLASS");
        // The factor class needs a public constructor that takes the user id and the factor config
        // id, in that order, both as Long.
        Authenticator authenticator = (Authenticator) Class.forName(implClass).getConstructor(Long.class, Long.class).newInstance(userId, currentFactorId);
        try {
            responseJSON = authenticator.authenticate(request);
        } catch (Exception e) {
            // A factor reports a verified code by throwing one of these two messages.
            if (!"VERIFICATION_SUCCESS".equals(e.getMessage()) && !"BACKUP_CODE_VERIFICATION_SUCCESS".equals(e.getMessage())) {
                // Any other exception goes to the caller unchanged, and the token is left
                // untouched.
                throw e;
            }
            JSONArray authnFactorToken = mfaProps.getJSONArray(MFATransaction.AUTHN_FACTOR_TOKEN);
            // Walking backwards keeps the indexes still to visit valid while removing, and it
            // removes every copy of the id. An id absent from the token, such as a backup-code
            // factor that is only offered, removes nothing.
            for (int i = authnFactorToken.length() - 1; i >= 0; i--) {
                if (currentFactorId.equals(authnFactorToken.getLong(i))) {
                    authnFactorToken.remove(i);
                }
            }
            // Clearing the current factor makes the next answer point to the first remaining
            // offered factor.
            mfaProps.remove(MFATransaction.CURRENT_AUTHN_FACTOR_CONFIG_ID);
            responseJSON = new JSONObject();
            responseJSON.put(AuthnConstants.STATUS, "success");
            responseJSON.put(AuthnConstants.STATUS_MSG, "ads.statuscode.displaytext.success");
        }

        if (!mfaProps.getJSONArray(MFATransaction.AUTHN_FACTOR_TOKEN).isEmpty()) {
            // The offered list is rebuilt because the token may have just shrunk.
            return addFactorSteps(responseJSON, mfaProps, getOfferedFactors(mfaProps, otherSettings), authnFactorDetails);
        }
        // An empty token, whether emptied by this step or not, completes the transaction.
        return completeAuthentication(request, response, userId, transactionData, responseJSON);
    }

    /**
     * The MFA has succeeded: issues the tokens of the module, reports the attempt and, when
     * REDIRECT_TO is set, forwards the answer to that path as POST_AUTHN_DATA.
     */
    private static JSONObject completeAuthentication(HttpServletRequest request, HttpServletResponse response, Long userId, JSONObject transactionData, JSONObject responseJSON) throws Exception {
        JSONObject mfaProps = transactionData.getJSONObject(MFATransaction.MFA_PROPS);
        JSONObject otherSettings = mfaProps.optJSONObject(MFATransaction.OTHER_SETTINGS, new JSONObject());
        JSONObject endpointProps = transactionData.optJSONObject(MFATransaction.ENDPOINT_PROPS, new JSONObject());
        String endpointModuleName = endpointProps.optString("ENDPOINT_MODULE_NAME");
        responseJSON.put(AuthnConstants.STATUS, "success");
        responseJSON.put(AuthnConstants.STATUS_MSG, "ads.statuscode.displaytext.success");
        responseJSON.put(MFATransaction.AUTHN_RESULT, "success");

        JSONObject auditData = new JSONObject();
        // Only the SensitiveResources module gets an authn token, an optional trust token and the
        // resource name in the audit. Other modules are only audited.
        if (AuthnConstants.PRODUCT_SENSITIVERESOURCES_MODULE.equalsIgnoreCase(endpointModuleName)) {
            ProductEndpoint.createAuthnToken(userId, transactionData);
            // The browser is trusted only when the request asks for it and the MFA settings allow
            // it, and both default to false.
            if (Boolean.parseBoolean(request.getParameter(MFATransaction.TRUST_BROWSER)) && otherSettings.optBoolean("IS_MFA_TRUST_ALLOWED")) {
                ProductEndpoint.createMFATrustToken(request, response, userId, transactionData);
            }
            auditData.put(AuthnConstants.RESOURCE, endpointProps.optString("RESOURCE_NAME"));
        }
        auditData.put(AuthnConstants.USER_ID, userId);
        auditData.put(AuthnConstants.MODULE_NAME, endpointModuleName);
        auditData.put(MFATransaction.RESULT, "success");
        auditData.put(AuthnConstants.STATUS, "Authenticated");
        // The audit carries the translated success text, while the response keeps the message key.
        auditData.put(AuthnConstants.STATUS_MSG, I18N.getInstance().getBundle().getString("ads.statuscode.displaytext.success"));
        auditData.put("ip_address", request.getRemoteAddr());
        auditData.put("user_agent", request.getHeader("User-Agent"));
        MFAUtil.auditAttempt(auditData);

        String redirectTo = mfaProps.optString(AuthnConstants.REDIRECT_TO);
        // optString gives an empty string when REDIRECT_TO is absent, which skips the forward.
        // After a forward, the response JSON is still returned to the caller.
        if (!redirectTo.isEmpty()) {
            request.setAttribute(MFATransaction.POST_AUTHN_DATA, responseJSON);
            request.getRequestDispatcher(redirectTo).forward(request, response);
        }
        return responseJSON;
    }

    /** The factors left to verify, and the backup-code factor when it is configured. */
    private static List<Long> getOfferedFactors(JSONObject mfaProps, JSONObject otherSettings) {
        List<Long> offeredFactors = new ArrayList<>();
        JSONArray authnFactorToken = mfaProps.getJSONArray(MFATransaction.AUTHN_FACTOR_TOKEN);
        for (int i = 0; i < authnFactorToken.length(); i++) {
            offeredFactors.add(authnFactorToken.getLong(i));
        }
        // optLong gives 0 when the id is absent.
        Long backupCodeFactorId = otherSettings.optLong("BACKUP_CODE_AUTHN_FACTOR_CONFIG_ID");
        // The contains check keeps the backup factor from being listed twice when it is already in
        // the token, and it is always placed last.
        if (otherSettings.optBoolean(MFATransaction.IS_BACKUP_CODE_CONFIGURED) && !offeredFactors.contains(backupCodeFactorId)) {
            offeredFactors.add(backupCodeFactorId);
        }
        return offeredFactors;
    }

    /**
     * Each offered factor is listed with its id and NAME, and a factor with no details gets an
     * empty NAME. CURRENT_STEP is the current factor, or the first offered one when none is
     * current, as right after a verification.
     */
    private static JSONObject addFactorSteps(JSONObject responseJSON, JSONObject mfaProps, List<Long> offeredFactors, JSONObject authnFactorDetails) {
        JSONArray factorList = new JSONArray();
        for (Long factorId : offeredFactors) {
            JSONObject factor = new JSONObject();
            factor.put("factor_id", factorId);
            factor.put(MFATransaction.FACTOR, authnFactorDetails.optJSONObject(factorId.toString(), new JSONObject()).optString("NAME"));
            factorList.put(factor);
        }
        responseJSON.put(MFATransaction.CURRENT_STEP, mfaProps.optLong(MFATransaction.CURRENT_AUTHN_FACTOR_CONFIG_ID, offeredFactors.get(0)));
        responseJSON.put(MFATransaction.FACTOR_LIST, factorList);
        return responseJSON;
    }
}
