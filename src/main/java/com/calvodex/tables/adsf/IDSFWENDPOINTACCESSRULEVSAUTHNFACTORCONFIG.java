/*
 * Holds the IDSFwEndpointAccessRuleVsAuthnFactorConfig table name and five column names with
 * positions 1 to 5. ENDPOINT_ACCESS_RULE_ID and AUTHN_FACTOR_CONFIG_ID sit at 2 and 3, the same
 * positions those names have in the other link classes.
 */
package com.calvodex.tables.adsf;

public final class IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG
{
    private IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG()
    {
    }

    public static final String TABLE = "IDSFwEndpointAccessRuleVsAuthnFactorConfig";

    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;

    public static final String ENDPOINT_ACCESS_RULE_ID = "ENDPOINT_ACCESS_RULE_ID";
    public static final int ENDPOINT_ACCESS_RULE_ID_IDX = 2;

    public static final String AUTHN_FACTOR_CONFIG_ID = "AUTHN_FACTOR_CONFIG_ID";
    public static final int AUTHN_FACTOR_CONFIG_ID_IDX = 3;

    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final int IS_MANDATORY_IDX = 4;

    public static final String VERIFICATION_ORDER = "VERIFICATION_ORDER";
    public static final int VERIFICATION_ORDER_IDX = 5;
}
