/*
 * Holds the IDSFwEndpointModule table name and five column names with positions 1 to 5.
 */
package com.calvodex.tables.adsf;

public final class IDSFWENDPOINTMODULE
{
    private IDSFWENDPOINTMODULE()
    {
    }

    public static final String TABLE = "IDSFwEndpointModule";

    public static final String ENDPOINT_MODULE_ID = "ENDPOINT_MODULE_ID";
    public static final int ENDPOINT_MODULE_ID_IDX = 1;

    public static final String NAME = "NAME";
    public static final int NAME_IDX = 2;

    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final int DISPLAY_NAME_IDX = 3;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 4;

    /**
     * ENDPOINT_ID comes last here at 5, while IDSFWENDPOINT puts it first. Equal names do not mean
     * equal positions across these classes.
     */
    public static final String ENDPOINT_ID = "ENDPOINT_ID";
    public static final int ENDPOINT_ID_IDX = 5;
}
