/*
 * Holds the IDSFwState table name and eight column names with positions 1 to 8. Each is a
 * compile-time constant in a final class whose private constructor blocks instances.
 */
package com.calvodex.tables.adsf;

public final class IDSFWSTATE
{
    private IDSFWSTATE()
    {
    }

    public static final String TABLE = "IDSFwState";

    public static final String STATE_ID = "STATE_ID";
    public static final int STATE_ID_IDX = 1;

    public static final String UNIQUE_TOKEN = "UNIQUE_TOKEN";
    public static final int UNIQUE_TOKEN_IDX = 2;

    /**
     * USER_ID is position 3 here but 2 in IDSAUTHNFWUSERENROLLMENT, so the name alone does not fix
     * the index.
     */
    public static final String USER_ID = "USER_ID";
    public static final int USER_ID_IDX = 3;

    public static final String STATE_DATA = "STATE_DATA";
    public static final int STATE_DATA_IDX = 4;

    /**
     * Three time columns at 5, 6 and 7 follow STATE_DATA, and IDLE_TIMEOUT at 8 closes the row.
     */
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final int CREATED_TIME_IDX = 5;

    public static final String EXPIRY_TIME = "EXPIRY_TIME";
    public static final int EXPIRY_TIME_IDX = 6;

    public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
    public static final int LAST_UPDATED_TIME_IDX = 7;

    public static final String IDLE_TIMEOUT = "IDLE_TIMEOUT";
    public static final int IDLE_TIMEOUT_IDX = 8;
}
