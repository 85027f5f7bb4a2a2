/*
 * Holds the IDSFwEndpointAccessRule table name and eleven column names with positions 1 to 11. The
 * positions follow declaration order, so inserting a column between others would shift every later
 * _IDX value.
 */
package com.calvodex.tables.adsf;

public final class IDSFWENDPOINTACCESSRULE
{
    private IDSFWENDPOINTACCESSRULE()
    {
    }

    public static final String TABLE = "IDSFwEndpointAccessRule";

    public static final String ACCESS_RULE_ID = "ACCESS_RULE_ID";
    public static final int ACCESS_RULE_ID_IDX = 1;

    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final int DISPLAY_NAME_IDX = 2;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 3;

    public static final String IS_ENABLED = "IS_ENABLED";
    public static final int IS_ENABLED_IDX = 4;

    public static final String PRIORITY = "PRIORITY";
    public static final int PRIORITY_IDX = 5;

    public static final String ACCESS_TYPE_FLAG = "ACCESS_TYPE_FLAG";
    public static final int ACCESS_TYPE_FLAG_IDX = 6;

    /**
     * Audit columns come in time-then-user pairs: creation at 7 and 8, last modification at 9 and
     * 10.
     */
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final int CREATED_TIME_IDX = 7;

    public static final String CREATED_USER_ID = "CREATED_USER_ID";
    public static final int CREATED_USER_ID_IDX = 8;

    public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
    public static final int LAST_MODIFIED_TIME_IDX = 9;

    public static final String LAST_MODIFIED_USER_ID = "LAST_MODIFIED_USER_ID";
    public static final int LAST_MODIFIED_USER_ID_IDX = 10;

    /**
     * Position 11 here, while the same column name is position 1 in IDSFWENDPOINTMODULE.
     */
    public static final String ENDPOINT_MODULE_ID = "ENDPOINT_MODULE_ID";
    public static final int ENDPOINT_MODULE_ID_IDX = 11;
}
