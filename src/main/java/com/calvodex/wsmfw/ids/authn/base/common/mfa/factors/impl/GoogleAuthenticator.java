/*
 * Verifies a time-based one-time password against the user's enrolled TOTP secret. A request
 * without totp returns a prompt carrying the configured code length. A request with totp reads the
 * enrollment's SECRET_KEY, checks the code through OTPUtil and either signals success by throwing
 * or returns a failure JSON.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GoogleAuthenticator extends Authenticator {

    private static final Logger LOGGER = Logger.getLogger(GoogleAuthenticator.class.getName());

    public GoogleAuthenticator(Long userId, Long authnFactorConfigId) {
        super(userId, authnFactorConfigId);
    }

    @Override
    public boolean isEnrolled() {
        // Enrollment means a TOTP enrollment id exists for this user and configuration; unlike the
        // other factors, errors from this lookup are not caught here.
        return EnrollmentHandler.getTOTPEnrollmentID(getUserId(), getFactorConfigId()) != null;
    }

    @Override
    public JSONObject authenticate(HttpServletRequest request) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONObject authnFactorData = new JSONObject();
        String factorName = "GoogleAuthenticator";
        if (request.getParameter("totp") != null) {
            String inputTotp = request.getParameter("totp");
            // The secret is read by enrollment id, so verification depends on the same lookup that
            // isEnrolled uses.
            Long totpEnrollmentID = EnrollmentHandler.getTOTPEnrollmentID(getUserId(), getFactorConfigId());
            String secretKey = (String) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPEnrollment", "SECRET_KEY", new Criteria(Column.getColumn("IDSAuthnFwFactorTOTPEnrollment", "TOTP_ENROLLMENT_ID"), totpEnrollmentID, QueryConstants.EQUAL));
            boolean isValidTOTP = OTPUtil.isValidTOTP(inputTotp, secretKey);
            if (isValidTOTP) {
                responseJSON.put("status", "success");
                responseJSON.put("status_msg", "ads.statuscode.displaytext.success");
                // success is reported to the caller through this exception
                throw new Exception("VERIFICATION_SUCCESS");
            } else {
                responseJSON.put("status", "failure");
                responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.invalid_totp");
            }
        } else {
            responseJSON.put("status", "success");
            authnFactorData.put("current_status", "prompt_totp");
            // The cast unboxes the stored value, so a missing config row throws
            // NullPointerException here instead of falling back to a default length.
            int totpLength = (int) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "TOTP_LENGTH", new Criteria(Column.getColumn("IDSAuthnFwFactorTOTPConfig", "AUTHN_FACTOR_CONFIG_ID"), getFactorConfigId(), QueryConstants.EQUAL));
            JSONObject initData = new JSONObject();
            initData.put("totp_length", totpLength);
            authnFactorData.put("init_data", initData);
        }
        // Both returning branches label the data with the factor name; the success path leaves by
        // exception before it reaches this line.
        authnFactorData.put("factor", factorName);
        responseJSON.put("authn_factor_data", authnFactorData);
        return responseJSON;
    }

}
