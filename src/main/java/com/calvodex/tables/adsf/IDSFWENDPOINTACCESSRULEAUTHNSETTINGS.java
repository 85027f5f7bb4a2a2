/*
 * Holds the IDSFwEndpointAccessRuleAuthnSettings table name and fifteen column names with
 * positions 1 to 15 in declaration order. ENDPOINT_ACCESS_RULE_ID is position 2 here and in both
 * IDSFWENDPOINTACCESSRULEVS classes, while the rule table itself names its first column
 * ACCESS_RULE_ID.
 */
package com.calvodex.tables.adsf;

public final class IDSFWENDPOINTACCESSRULEAUTHNSETTINGS
{
    private IDSFWENDPOINTACCESSRULEAUTHNSETTINGS()
    {
    }

    public static final String TABLE = "IDSFwEndpointAccessRuleAuthnSettings";

    public static final String AUTHN_SETTINGS_ID = "AUTHN_SETTINGS_ID";
    public static final int AUTHN_SETTINGS_ID_IDX = 1;

    public static final String ENDPOINT_ACCESS_RULE_ID = "ENDPOINT_ACCESS_RULE_ID";
    public static final int ENDPOINT_ACCESS_RULE_ID_IDX = 2;

    public static final String MFA_NO_OF_FACTORS = "MFA_NO_OF_FACTORS";
    public static final int MFA_NO_OF_FACTORS_IDX = 3;

    /**
     * The two action columns sit side by side at 4 and 5, one for each enrollment case the names
     * describe.
     */
    public static final String ACTION_NOT_ENROLLED = "ACTION_NOT_ENROLLED";
    public static final int ACTION_NOT_ENROLLED_IDX = 4;

    public static final String ACTION_PARTIALLY_ENROLLED = "ACTION_PARTIALLY_ENROLLED";
    public static final int ACTION_PARTIALLY_ENROLLED_IDX = 5;

    public static final String TXN_SESSION_TIMEOUT = "TXN_SESSION_TIMEOUT";
    public static final int TXN_SESSION_TIMEOUT_IDX = 6;

    public static final String TXN_IDLE_TIMEOUT = "TXN_IDLE_TIMEOUT";
    public static final int TXN_IDLE_TIMEOUT_IDX = 7;

    /**
     * AUTHN_TOKEN_TIMEOUT at 8 has its unit type at 9, and MFA_TRUST_PERIOD at 11 has its unit at
     * 12. TXN_SESSION_TIMEOUT and TXN_IDLE_TIMEOUT have no unit column in this table.
     */
    public static final String AUTHN_TOKEN_TIMEOUT = "AUTHN_TOKEN_TIMEOUT";
    public static final int AUTHN_TOKEN_TIMEOUT_IDX = 8;

    public static final String AUTHN_TOKEN_TIMEOUT_UNIT_TYPE = "AUTHN_TOKEN_TIMEOUT_UNIT_TYPE";
    public static final int AUTHN_TOKEN_TIMEOUT_UNIT_TYPE_IDX = 9;

    public static final String IS_MFA_TRUST_ALLOWED = "IS_MFA_TRUST_ALLOWED";
    public static final int IS_MFA_TRUST_ALLOWED_IDX = 10;

    public static final String MFA_TRUST_PERIOD = "MFA_TRUST_PERIOD";
    public static final int MFA_TRUST_PERIOD_IDX = 11;

    public static final String MFA_TRUST_PERIOD_UNIT_TYPE = "MFA_TRUST_PERIOD_UNIT_TYPE";
    public static final int MFA_TRUST_PERIOD_UNIT_TYPE_IDX = 12;

    public static final String EMAIL_CHOOSE_ACTION = "EMAIL_CHOOSE_ACTION";
    public static final int EMAIL_CHOOSE_ACTION_IDX = 13;

    /**
     * Captcha frequency is split into a type column at 14 and a value column at 15, the final
     * position.
     */
    public static final String CAPTCHA_FREQ_TYPE = "CAPTCHA_FREQ_TYPE";
    public static final int CAPTCHA_FREQ_TYPE_IDX = 14;

    public static final String CAPTCHA_FREQ_VALUE = "CAPTCHA_FREQ_VALUE";
    public static final int CAPTCHA_FREQ_VALUE_IDX = 15;
}
