/*
 * Verifies a one-time backup code against the user's stored codes for one factor configuration. A
 * request without backup_code gets a prompt_code response. A request with a code deletes the
 * matching stored row, and only a successful delete counts as verification, so each code works
 * once. On success it records the usage, clears AUTHN_FACTOR_TOKEN in the transaction's MFA_PROPS
 * and signals success by throwing; otherwise it returns a failure JSON.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupCodeAuthenticator extends Authenticator {
    private static final Logger LOGGER = Logger.getLogger(BackupCodeAuthenticator.class.getName());

    public BackupCodeAuthenticator(Long userId, Long authnFactorConfigId) {
        super(userId, authnFactorConfigId);
    }

    @Override
    public boolean isEnrolled() {
        try {
            // Enrollment counts only while the enrollment data holds at least one backup-code row,
            // so once authenticate has deleted every code the user reads as not enrolled.
            DataObject authnFactorEnrollmentDO = EnrollmentHandler.getAuthnFactorEnrollmentDO(getUserId(),
                    getFactorConfigId(), "IDSAuthnFwFactorBackupCodeEnrollment");
            if (authnFactorEnrollmentDO != null
                    && authnFactorEnrollmentDO.size("IDSAuthnFwFactorBackupCodeEnrollment") > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "BackupCodeAuthenticator.isEnrolled(): Exception while getting Backup Code Enrollment Data - ", e);
        }
        return false;
    }

    @Override
    public JSONObject authenticate(HttpServletRequest request) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONObject authnFactorClientData = new JSONObject();
        String factorName = "BackupCodeAuthenticator";
        if (request.getParameter("backup_code") != null) {
            // MFA_TXN_DATA must already be set on the request, because its MFA_PROPS object is
            // changed below on success.
            JSONObject transactionData = (JSONObject) request.getAttribute("MFA_TXN_DATA");
            JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
            // Spaces are stripped, so a code typed in groups such as "ab12 cd34" matches a stored
            // "ab12cd34".
            String backupCode = request.getParameter("backup_code").replaceAll(" ", "");
            Long factorConfigEnrollmentId = null;
            DataObject authnFactorEnrollmentDO = EnrollmentHandler.getAuthnFactorEnrollmentDO(getUserId(),
                    getFactorConfigId(), "IDSAuthnFwFactorBackupCodeEnrollment");
            if (!authnFactorEnrollmentDO.isEmpty()) {
                Row factorConfigEnrollmentRow = authnFactorEnrollmentDO.getFirstRow("IDSAuthnFwUserEnrollmentVsFactorConfig");
                factorConfigEnrollmentId = (Long) factorConfigEnrollmentRow.get("UNIQUE_ID");
            }
            // The match is limited to rows under this user's enrollment, so only a code from the
            // user's own list can be consumed.
            Criteria cr = new Criteria(Column.getColumn("IDSAuthnFwFactorBackupCodeEnrollment", "FACTOR_CONFIG_ENROLLMENT_ID"), factorConfigEnrollmentId, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("IDSAuthnFwFactorBackupCodeEnrollment", "CODE_TEXT"), backupCode, QueryConstants.EQUAL, true));
            // The delete result alone decides success; a code removed by an earlier use has no row
            // left to delete.
            boolean isBackupCodeDeleted = DBUtil.deleteRow("IDSAuthnFwFactorBackupCodeEnrollment", cr);
            if (isBackupCodeDeleted) {
                MFAMigrationHandler.handleMFABackupCodeUsage(getUserId(), backupCode);
                // An empty array replaces any factor tokens held in the transaction.
                mfaProps.put("AUTHN_FACTOR_TOKEN", new JSONArray());
                responseJSON.put("status", "success");
                responseJSON.put("status_msg", "ads.statuscode.displaytext.success");
                // success is reported to the caller through this exception
                throw new Exception("BACKUP_CODE_VERIFICATION_SUCCESS");
            }
            responseJSON.put("status", "failure");
            responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.invalid_backupcode");
        } else {
            responseJSON.put("status", "success");
            responseJSON.put("current_status", "prompt_code");
        }
        authnFactorClientData.put("factor", factorName);
        responseJSON.put("authn_factor_data", authnFactorClientData);
        return responseJSON;
    }
}
