/*
 * Holds the IDSAuthnFwUserEnrollment table name and its five column names, each paired with a
 * position constant numbered 1 to 5 in declaration order.
 */
package com.calvodex.tables.adsf;

public final class IDSAUTHNFWUSERENROLLMENT
{
    private IDSAUTHNFWUSERENROLLMENT()
    {
    }

    /**
     * These literals are compile-time constants that javac copies into calling classes, so a
     * changed value reaches those classes only after they are recompiled.
     */
    public static final String TABLE = "IDSAuthnFwUserEnrollment";

    public static final String USER_ENROLLMENT_ID = "USER_ENROLLMENT_ID";
    public static final int USER_ENROLLMENT_ID_IDX = 1;

    public static final String USER_ID = "USER_ID";
    public static final int USER_ID_IDX = 2;

    public static final String ENROLLMENT_STATUS = "ENROLLMENT_STATUS";
    public static final int ENROLLMENT_STATUS_IDX = 3;

    public static final String ENROLLED_TIME = "ENROLLED_TIME";
    public static final int ENROLLED_TIME_IDX = 4;

    public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
    public static final int LAST_MODIFIED_TIME_IDX = 5;
}
