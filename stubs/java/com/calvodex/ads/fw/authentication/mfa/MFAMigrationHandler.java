/*
 * Maps the two supported two-factor modes to factor names and finds a factor's config id through a
 * join of the factor and config tables on FACTOR_ID. A backup-code use is only logged.
 */
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host framework's bridge between its two-factor modes and the MFA factors.
 */
public class MFAMigrationHandler {
    private static final Logger LOGGER = Logger.getLogger(MFAMigrationHandler.class.getName());
    private static final Map<String, String> FACTOR_OF_MODE = Map.of("TFA_MAIL_AUTHENTICATOR", "EmailAuthenticator", "TFA_GOOGLE_AUTHENTICATOR", "GoogleAuthenticator");

    /** The config id of the factor that matches the two-factor mode, or null for another mode. */
    public static Long getAuthnFactorConfigId(String modeName) throws Exception {
        if (modeName == null || !FACTOR_OF_MODE.containsKey(modeName)) {
            return null;
        }
        Criteria factorCrit = new Criteria(Column.getColumn("IDSAuthnFwFactor", "NAME"), FACTOR_OF_MODE.get(modeName), QueryConstants.EQUAL);
        SelectQuery query = DBUtil.getJoinQuery("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig", "FACTOR_ID", "AUTHN_FACTOR_ID", 1, factorCrit);
        query.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "FACTOR_CONFIG_ID"));
        DataObject configDO = CommonUtil.getPersistence().get(query);
        return configDO.isEmpty() ? null : (Long) configDO.getFirstRow("IDSAuthnFwFactorConfig").get("FACTOR_CONFIG_ID");
    }

    public static void handleMFABackupCodeUsage(Long userId, String backupCode) {
        LOGGER.log(Level.INFO, "MFAMigrationHandler: user {0} used a backup code", userId);
    }

    /** True while an enabled access rule asks for MFA (access type 3). */
    public static boolean isMFAEnabled() throws Exception {
        Criteria ruleCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "IS_ENABLED"), true, QueryConstants.EQUAL);
        ruleCrit = ruleCrit.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_TYPE_FLAG"), 3, QueryConstants.EQUAL));
        return DBUtil.getRowFromTable("IDSFwEndpointAccessRule", ruleCrit) != null;
    }
}
