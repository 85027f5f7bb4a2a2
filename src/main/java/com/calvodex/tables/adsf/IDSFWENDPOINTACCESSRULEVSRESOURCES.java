/*
 * Holds the IDSFwEndpointAccessRuleVsResources table name and three column names with positions 1
 * to 3. RESOURCE_NAME at 3 is its only column whose name no other class here uses.
 */
package com.calvodex.tables.adsf;

public final class IDSFWENDPOINTACCESSRULEVSRESOURCES
{
    private IDSFWENDPOINTACCESSRULEVSRESOURCES()
    {
    }

    public static final String TABLE = "IDSFwEndpointAccessRuleVsResources";

    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;

    public static final String ENDPOINT_ACCESS_RULE_ID = "ENDPOINT_ACCESS_RULE_ID";
    public static final int ENDPOINT_ACCESS_RULE_ID_IDX = 2;

    public static final String RESOURCE_NAME = "RESOURCE_NAME";
    public static final int RESOURCE_NAME_IDX = 3;
}
