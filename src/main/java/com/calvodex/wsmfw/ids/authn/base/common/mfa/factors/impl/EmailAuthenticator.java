/*
 * Verifies a user by a one-time code sent by email, over several requests that share state in the
 * transaction's MFA_PROPS. The first request for a factor configuration copies its email settings
 * into AUTHN_FACTOR_VERIFICATION_PROPS under the configuration id, and later requests read and
 * update that same object. A request without otp sends the code, or resends it when resend=true,
 * and records the code, send count and send time. A request with otp compares it to the stored
 * code and signals success by throwing. Other requests return the prompt data again, but only for
 * a GET or a newly set up configuration.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.user.UserAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EmailAuthenticator extends Authenticator {

    private static final Logger LOGGER = Logger.getLogger(EmailAuthenticator.class.getName());

    public EmailAuthenticator(Long userId, Long authnFactorConfigId) {
        super(userId, authnFactorConfigId);
    }

    @Override
    public boolean isEnrolled() {
        try {
            // No stored factor data is needed: any user with a non-empty mail address counts as
            // enrolled, and a lookup error counts as not enrolled.
            String mailId = ObjectFactory.getInstance().getUserAdapter().getUserMail(getUserId());
            if (StringUtil.isNullOrEmpty(mailId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EmailAuthenticator.isEnrolled(): Exception while checking the enrollment status of the Email Authenticator - ", e);
        }
        return false;
    }

    @Override
    public JSONObject authenticate(HttpServletRequest request) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONObject transactionData = (JSONObject) request.getAttribute("MFA_TXN_DATA");
        JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
        boolean isInitiated = true;
        // Settings are loaded only when AUTHN_FACTOR_VERIFICATION_PROPS exists and has no entry
        // for this configuration; on every later request isInitiated stays true, which the final
        // non-GET check relies on.
        if (mfaProps.optJSONObject("AUTHN_FACTOR_VERIFICATION_PROPS") != null && !mfaProps.optJSONObject("AUTHN_FACTOR_VERIFICATION_PROPS").has(getFactorConfigId().toString())) {
            isInitiated = false;
            JSONObject mailAuthnFactorProps = new JSONObject();
            Criteria crit = new Criteria(Column.getColumn("IDSAuthnFwFactorEmailConfig", "AUTHN_FACTOR_CONFIG_ID"), getFactorConfigId(), QueryConstants.EQUAL);
            Row emailConfigRow = DBUtil.getRowFromTable("IDSAuthnFwFactorEmailConfig", crit);
            // When no email config row exists, an empty object is still stored, so later opt reads
            // fall back to defaults such as OTP length 6 and no resend.
            if (emailConfigRow != null) {
                mailAuthnFactorProps.put("OTP_LENGTH", (int) emailConfigRow.get("OTP_LENGTH"));
                mailAuthnFactorProps.put("IS_RESEND_ALLOWED", (boolean) emailConfigRow.get("IS_RESEND_ALLOWED"));
                // A null RESEND_TIME_INTERVAL becomes 0, which means no cooldown between resends
                // and no resend_interval sent to the client.
                mailAuthnFactorProps.put("RESEND_TIME_INTERVAL", emailConfigRow.get("RESEND_TIME_INTERVAL") == null
                        ? 0
                        : (int) emailConfigRow.get("RESEND_TIME_INTERVAL"));
                // A null EMAIL_LIMIT_PER_TXN becomes -1, which the resend check below reads as no
                // limit on sends.
                mailAuthnFactorProps.put("EMAIL_LIMIT_PER_TXN", emailConfigRow.get("EMAIL_LIMIT_PER_TXN") == null
                        ? -1
                        : (int) emailConfigRow.get("EMAIL_LIMIT_PER_TXN"));
                mailAuthnFactorProps.put("MAIL_SEND_COUNT", 0);
            }
            mfaProps.getJSONObject("AUTHN_FACTOR_VERIFICATION_PROPS").put(getFactorConfigId().toString(), mailAuthnFactorProps);
        }
        JSONObject authnFactorConfigProps = mfaProps.optJSONObject("AUTHN_FACTOR_VERIFICATION_PROPS").optJSONObject(getFactorConfigId().toString());
        // Only the text "true", in any case, counts; a missing or other value reads as false.
        boolean isResend = Boolean.parseBoolean(request.getParameter("resend"));
        JSONObject authnFactorClientData = new JSONObject();
        String factorName = "EmailAuthenticator";
        if (request.getParameter("otp") != null) {
            // An otp submitted before any code has been sent finds no MAIL_VC_OTP and is rejected
            // as an invalid request.
            if (authnFactorConfigProps.optString("MAIL_VC_OTP").length() > 0) {
                String otp = authnFactorConfigProps.optString("MAIL_VC_OTP");
                String otpToBeValidated = request.getParameter("otp");
                boolean isValidOTP = otp.equalsIgnoreCase(otpToBeValidated);
                if (isValidOTP) {
                    responseJSON.put("status", "success");
                    responseJSON.put("status_msg", "ads.statuscode.displaytext.success");
                    // Records the verified address, copied from CHOSEN_EMAIL, in the shared props
                    // before success is signalled.
                    authnFactorConfigProps.put("VERIFIED_MAIL", authnFactorConfigProps.get("CHOSEN_EMAIL"));
                    // success is reported to the caller through this exception
                    throw new Exception("VERIFICATION_SUCCESS");
                } else {
                    responseJSON.put("status", "failure");
                    responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.invalid_otp");
                }
            } else {
                responseJSON.put("status", "failure");
                responseJSON.put("status_msg", "ads.common.error.invalid_request");
            }
        } else if ((!authnFactorConfigProps.has("CHOSEN_EMAIL") && !isResend) || (authnFactorConfigProps.has("CHOSEN_EMAIL") && isResend)) {
            if (!MailHandler.isMailConfigured()) {
                responseJSON.put("status", "failure");
                responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.email_sending_failed");
            } else {
                if (Boolean.parseBoolean(request.getParameter("resend"))) {
                    // Example: RESEND_TIME_INTERVAL 30 gives 30000 ms, so a resend 12000 ms after
                    // MAIL_SENT_TIME fails with the cooldown message and one after 31000 ms goes
                    // ahead.
                    long resendIntervalInMillis = authnFactorConfigProps.optInt("RESEND_TIME_INTERVAL", 0) * 1000L;
                    long mailSentTimeDiff = System.currentTimeMillis() - authnFactorConfigProps.optLong("MAIL_SENT_TIME", 0);
                    // When ALLOW_RESEND is stored as false, the limit or setting blocks resending
                    // and the message is limit reached; when it is true but the interval has not
                    // passed, the message is cooldown. If ALLOW_RESEND is absent, neither test
                    // holds.
                    if ((authnFactorConfigProps.has("ALLOW_RESEND") && !authnFactorConfigProps.getBoolean("ALLOW_RESEND")) || (authnFactorConfigProps.optBoolean("ALLOW_RESEND") && mailSentTimeDiff < resendIntervalInMillis)) {
                        responseJSON.put("status", "failure");
                        responseJSON.put("status_msg", authnFactorConfigProps.optBoolean("ALLOW_RESEND") ? "ids.authn.mfa.transaction.status_msg.email_resend_cooldown" : "ids.authn.mfa.transaction.status_msg.email_limit_reached");
                        authnFactorClientData.put("factor", factorName);
                        responseJSON.put("authn_factor_data", authnFactorClientData);
                        // Returns early so the send count and send time stay unchanged.
                        return responseJSON;
                    }
                }
                // The address chosen on the first send is reused, so resends go to the same
                // address; only when none is stored does the value come from the user adapter.
                String mailAddress = authnFactorConfigProps.optString("CHOSEN_EMAIL", ObjectFactory.getInstance().getUserAdapter().getUserMail(getUserId()));
                authnFactorConfigProps.put("CHOSEN_EMAIL", mailAddress);
                // Mail is sent only when isMFAEnabled is true; otherwise the response carries no
                // status, only the client data built below.
                if (MFAMigrationHandler.isMFAEnabled()) {
                    String mailImplClassName = ADSTwoFactorHandler.getTwoFactorAuthClassName("TFA_MAIL_AUTHENTICATOR");
                    try {
                        UserAdapter userImpl = ObjectFactory.getInstance().getUserAdapter();
                        JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
                        String endpointModuleName = endpointProps.optString("ENDPOINT_MODULE_NAME");
                        request.setAttribute("MODULE_NAME", endpointModuleName);
                        // The mail class is looked up by name and its static sentCodeToMail is
                        // invoked reflectively; the endpoint module name reaches it through the
                        // MODULE_NAME request attribute.
                        Class<?> mailAuthImplClass = Class.forName(mailImplClassName);
                        Method method = mailAuthImplClass.getMethod("sentCodeToMail", HttpServletRequest.class, String.class, String.class, String.class, String.class);
                        JSONObject mailSentProps = (JSONObject) method.invoke(null, request, userImpl.getUserDisplayName(getUserId()), request.getAttribute("USER_DOMAIN_NAME"), "TFA_MAIL_AUTHENTICATOR", mailAddress);
                        if (mailSentProps.optBoolean("IS_SUCCESS")) {
                            authnFactorConfigProps.put("MAIL_VC_OTP", mailSentProps.optString("CONFIRM_CODE"));
                            // MAIL_SEND_COUNT rises only on a successful send, so failed sends do
                            // not use up the per-transaction limit.
                            long sentCount = authnFactorConfigProps.optLong("MAIL_SEND_COUNT") + 1;
                            authnFactorConfigProps.put("MAIL_SEND_COUNT", sentCount);
                            authnFactorConfigProps.put("MAIL_SENT_TIME", System.currentTimeMillis());
                            responseJSON.put("status", "success");
                            responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.email_sent");
                            authnFactorClientData.put("current_status", "prompt_otp");
                        } else {
                            responseJSON.put("status", "failure");
                            responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.email_sending_failed");
                        }
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        LOGGER.log(Level.SEVERE, "EmailAuthenticator.authenticate(): Exception while initiating email to the user. - ", e);
                        responseJSON.put("status", "failure");
                        responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.email_sending_failed");
                    }
                }
                authnFactorClientData.put("input_email_id", StringUtil.maskString(authnFactorConfigProps.optString("CHOSEN_EMAIL"), "email"));
                // Example: IS_RESEND_ALLOWED true, EMAIL_LIMIT_PER_TXN 3 and MAIL_SEND_COUNT 3
                // give 3 > 3 false, so resend is disabled and email_limit_exceeded is set; a limit
                // of -1 allows it at any count. The stored ALLOW_RESEND drives the next resend
                // check above.
                boolean enableResend = authnFactorConfigProps.optBoolean("IS_RESEND_ALLOWED") && (authnFactorConfigProps.optInt("EMAIL_LIMIT_PER_TXN") == -1 || authnFactorConfigProps.optInt("EMAIL_LIMIT_PER_TXN") > authnFactorConfigProps.optInt("MAIL_SEND_COUNT", 0));
                authnFactorConfigProps.put("ALLOW_RESEND", enableResend);
                if (!enableResend) {
                    authnFactorClientData.put("email_limit_exceeded", true);
                }
                // Init data is built for the first send only, not for a resend.
                if (!Boolean.parseBoolean(request.getParameter("resend"))) {
                    JSONObject initData = new JSONObject();
                    initData.put("otp_length", authnFactorConfigProps.optInt("OTP_LENGTH", 6));
                    initData.put("allow_resend", authnFactorConfigProps.optBoolean("IS_RESEND_ALLOWED"));
                    if (enableResend && authnFactorConfigProps.optInt("RESEND_TIME_INTERVAL") != 0) {
                        initData.put("resend_interval", authnFactorConfigProps.optInt("RESEND_TIME_INTERVAL"));
                    }
                    authnFactorClientData.put("init_data", initData);
                }
            }
        } else if (!"GET".equalsIgnoreCase(request.getMethod()) && isInitiated) {
            responseJSON.put("status", "failure");
            responseJSON.put("status_msg", "ads.common.error.invalid_request");
        } else {
            responseJSON.put("status", "success");
            authnFactorClientData.put("input_email_id", StringUtil.maskString(authnFactorConfigProps.optString("CHOSEN_EMAIL"), "email"));
            boolean enableResend = authnFactorConfigProps.optBoolean("IS_RESEND_ALLOWED") && (authnFactorConfigProps.optInt("EMAIL_LIMIT_PER_TXN") == -1 || authnFactorConfigProps.optInt("EMAIL_LIMIT_PER_TXN") > authnFactorConfigProps.optInt("MAIL_SEND_COUNT", 0));
            authnFactorConfigProps.put("ALLOW_RESEND", enableResend);
            authnFactorClientData.put("current_status", "prompt_otp");
            if (!enableResend) {
                authnFactorClientData.put("email_limit_exceeded", true);
            }
            JSONObject initData = new JSONObject();
            initData.put("otp_length", authnFactorConfigProps.optInt("OTP_LENGTH", 6));
            initData.put("allow_resend", authnFactorConfigProps.optBoolean("IS_RESEND_ALLOWED"));
            if (enableResend && authnFactorConfigProps.optInt("RESEND_TIME_INTERVAL") != 0) {
                initData.put("resend_interval", authnFactorConfigProps.optInt("RESEND_TIME_INTERVAL"));
            }
            authnFactorClientData.put("init_data", initData);
        }
        authnFactorClientData.put("factor", factorName);
        responseJSON.put("authn_factor_data", authnFactorClientData);
        return responseJSON;
    }

}
