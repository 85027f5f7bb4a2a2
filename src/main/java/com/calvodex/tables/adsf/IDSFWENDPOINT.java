/*
 * Holds the IDSFwEndpoint table name and five column names with positions 1 to 5, as string and
 * int constants in a class that cannot be instantiated.
 */
package com.calvodex.tables.adsf;

public final class IDSFWENDPOINT
{
    private IDSFWENDPOINT()
    {
    }

    public static final String TABLE = "IDSFwEndpoint";

    /**
     * ENDPOINT_ID is position 1 here and position 5 in IDSFWENDPOINTMODULE.
     */
    public static final String ENDPOINT_ID = "ENDPOINT_ID";
    public static final int ENDPOINT_ID_IDX = 1;

    public static final String NAME = "NAME";
    public static final int NAME_IDX = 2;

    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final int DISPLAY_NAME_IDX = 3;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 4;

    public static final String IMPL_CLASS = "IMPL_CLASS";
    public static final int IMPL_CLASS_IDX = 5;
}
