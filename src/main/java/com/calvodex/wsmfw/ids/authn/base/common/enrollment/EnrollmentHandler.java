/*
 * Reads a user's MFA enrollment records from persistence. getAuthnFactorEnrollmentDO joins the
 * table linking user enrollments to factor configs with a caller-named factor enrollment table and
 * with the user enrollment table, filtered by factor config id and user id. getTOTPEnrollmentID
 * runs that query on the TOTP table and takes the id from the first row. getUserEnrollmentId reads
 * the user's enrollment row directly. Every method logs exceptions and returns null instead of
 * throwing.
 */
package com.calvodex.wsmfw.ids.authn.base.common.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EnrollmentHandler{
    private static final Logger LOGGER = Logger.getLogger(EnrollmentHandler.class.getName());


    /**
     * Returns null when the user has no TOTP enrollment for the config or when any step fails. A
     * null DataObject from the helper raises a NullPointerException at isEmpty, which the catch
     * turns into null as well.
     */
    public static Long getTOTPEnrollmentID(Long userId, Long authFactorConfigId) {
        Long totpEnrollmentId = null;
        try {
            final String enrollmentTable = "IDSAuthnFwFactorTOTPEnrollment";
            DataObject authnFactorEnrollmentDO = getAuthnFactorEnrollmentDO(userId, authFactorConfigId, enrollmentTable);
            if (!authnFactorEnrollmentDO.isEmpty()) {
                // If several rows match, only the first one's id is used.
                Row totpEnrollmentRow = authnFactorEnrollmentDO.getFirstRow(enrollmentTable);
                totpEnrollmentId = (Long) totpEnrollmentRow.get("TOTP_ENROLLMENT_ID");
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EnrollmentHandler.getTOTPEnrollmentID(): Exception while getting TOTP Enrollment Data - ", e);
        }
        return totpEnrollmentId;
    }

    /**
     * enrollmentTable must have a FACTOR_CONFIG_ENROLLMENT_ID column that matches UNIQUE_ID of the
     * link table, because the first join relies on it.
     */
    public static DataObject getAuthnFactorEnrollmentDO(Long userId, Long authFactorConfigId, String enrollmentTable) {
        DataObject authEnrollmentDO = null;
        try {
            Criteria authEnrollmentCrit = new Criteria(Column.getColumn("IDSAuthnFwUserEnrollmentVsFactorConfig", "AUTHN_FACTOR_CONFIG_ID"), authFactorConfigId, QueryConstants.EQUAL);
            // USER_ID lives on the user enrollment table, which is reached through the second
            // join, and both conditions must hold.
            authEnrollmentCrit = authEnrollmentCrit.and(new Criteria(Column.getColumn("IDSAuthnFwUserEnrollment", "USER_ID"), userId, QueryConstants.EQUAL));
            
            SelectQuery authEnrollConfigQuery = new SelectQueryImpl(Table.getTable("IDSAuthnFwUserEnrollmentVsFactorConfig"));
            // Both joins are inner joins, so link rows with no matching factor enrollment are
            // dropped, and an empty result means not enrolled for that factor.
            authEnrollConfigQuery.addJoin(new Join("IDSAuthnFwUserEnrollmentVsFactorConfig", enrollmentTable, new String[] { "UNIQUE_ID" }, new String[] { "FACTOR_CONFIG_ENROLLMENT_ID" }, Join.INNER_JOIN));
            authEnrollConfigQuery.addJoin(new Join("IDSAuthnFwUserEnrollmentVsFactorConfig", "IDSAuthnFwUserEnrollment", new String[] { "USER_ENROLLMENT_ID" }, new String[] { "USER_ENROLLMENT_ID" }, Join.INNER_JOIN));
            authEnrollConfigQuery.setCriteria(authEnrollmentCrit);
            // Only the link id and the factor table's columns are selected; the user enrollment
            // table serves only as a filter.
            authEnrollConfigQuery.addSelectColumn(Column.getColumn("IDSAuthnFwUserEnrollmentVsFactorConfig", "UNIQUE_ID"));
            authEnrollConfigQuery.addSelectColumn(Column.getColumn(enrollmentTable, "*"));

            authEnrollmentDO = CommonUtil.getPersistence().get(authEnrollConfigQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EnrollmentHandler.getAuthnFactorEnrollmentDO(): Exception occurred while fetching the DataObject from IDSAuthnFwUserEnrollmentVsFactorConfig table - ", e);
        }
        return authEnrollmentDO;
    }

    public static Long getUserEnrollmentId(Long userId) {
        try {
            // Looks up a single row by USER_ID and returns null when none exists or the lookup
            // fails.
            Row enrollmentRow = DBUtil.getRowFromTable("IDSAuthnFwUserEnrollment", "USER_ID", userId);
            if (enrollmentRow == null) {
                return null;
            }
            return (Long) enrollmentRow.get("USER_ENROLLMENT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EnrollmentHandler.getUserEnrollmentId(): Exception occurred during the user enrollment ID - ", e);
            return null;
        }
    }

}
