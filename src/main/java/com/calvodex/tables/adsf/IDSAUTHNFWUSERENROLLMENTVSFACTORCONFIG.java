/*
 * Holds the IDSAuthnFwUserEnrollmentVsFactorConfig table name and six column names with positions
 * 1 to 6. Its USER_ENROLLMENT_ID and AUTHN_FACTOR_CONFIG_ID names also appear in other classes
 * here.
 */
package com.calvodex.tables.adsf;

public final class IDSAUTHNFWUSERENROLLMENTVSFACTORCONFIG
{
    private IDSAUTHNFWUSERENROLLMENTVSFACTORCONFIG()
    {
    }

    public static final String TABLE = "IDSAuthnFwUserEnrollmentVsFactorConfig";

    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;

    /**
     * USER_ENROLLMENT_ID is position 2 here but position 1 in IDSAUTHNFWUSERENROLLMENT, so take
     * each _IDX from the class of the table being read.
     */
    public static final String USER_ENROLLMENT_ID = "USER_ENROLLMENT_ID";
    public static final int USER_ENROLLMENT_ID_IDX = 2;

    public static final String AUTHN_FACTOR_CONFIG_ID = "AUTHN_FACTOR_CONFIG_ID";
    public static final int AUTHN_FACTOR_CONFIG_ID_IDX = 3;

    /**
     * FACTOR_ENROLLMENT_STATUS takes position 4, which puts the two time columns at 5 and 6, one
     * higher than their counterparts in IDSAUTHNFWUSERENROLLMENT.
     */
    public static final String FACTOR_ENROLLMENT_STATUS = "FACTOR_ENROLLMENT_STATUS";
    public static final int FACTOR_ENROLLMENT_STATUS_IDX = 4;

    public static final String ENROLLED_TIME = "ENROLLED_TIME";
    public static final int ENROLLED_TIME_IDX = 5;

    public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
    public static final int LAST_MODIFIED_TIME_IDX = 6;
}
