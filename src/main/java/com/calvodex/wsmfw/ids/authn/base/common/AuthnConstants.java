/*
 * Holds the string keys shared by the authentication code. The top-level constants name the
 * product endpoint and its modules, plus the keys for status, message, data and user fields. The
 * nested MFATransaction class groups the keys for stored MFA transaction state and the request and
 * response fields of the MFA flow. Upper-case values serve as keys inside transaction data and
 * request attributes, while most lower-case values are request parameter names or response JSON
 * fields.
 */
package com.calvodex.wsmfw.ids.authn.base.common;

public class AuthnConstants {
    public static final String PRODUCT_ENDPOINT = "IdentityServer";
    /**
     * MFAAPI.preAuth compares the module_name parameter with this value and the next one, ignoring
     * case, and forwards only those two modules.
     */
    public static final String PRODUCT_LOGIN_MODULE = "Login";
    public static final String PRODUCT_SENSITIVERESOURCES_MODULE = "SensitiveResources";
    public static final String REDIRECT_TO = "REDIRECT_TO";

    public static final String USER_ID = "user_id";
    public static final String PREAUTHN_RESULT = "preauthn_result";
    public static final String STATUS = "status";
    /**
     * Under this key the code first stores a resource-bundle key, and callers replace it with the
     * localized text just before replying.
     */
    public static final String STATUS_MSG = "status_msg";
    public static final String DATA = "data";
    public static final String USER_NAME = "user_name";
    public static final String DOMAIN_NAME = "domain_name";
    public static final String RESOURCE = "resource";
    public static final String MODULE_NAME = "module_name";
    

    /**
     * The constants here are compile-time String constants, so they can be read as
     * MFATransaction.X without any outer instance, even though the class is not static.
     */
    public class MFATransaction{
        /**
         * MFAAPI.authenticate puts the stored transaction JSON on the request under this attribute
         * name before calling MFAController.
         */
        public static final String MFA_TXN_DATA = "MFA_TXN_DATA";
    	public static final String MFA_PROPS = "MFA_PROPS";
        public static final String ENDPOINT_PROPS = "ENDPOINT_PROPS";
        public static final String AUTHN_FACTOR_VERIFICATION_PROPS = "AUTHN_FACTOR_VERIFICATION_PROPS";
        /**
         * The stored value is "POST_AUTHN_PROPS", not the constant's name, so any code that
         * matches raw strings must use the value.
         */
        public static final String POST_AUTHN_MFA_PROPS = "POST_AUTHN_PROPS";
        public static final String OTHER_SETTINGS = "OTHER_SETTINGS";
        public static final String AUTHN_FACTOR_TOKEN = "AUTHN_FACTOR_TOKEN";
        /**
         * When this request attribute is set after a final result, MFAAPI.authenticate returns
         * without writing its own JSON response.
         */
        public static final String POST_AUTHN_DATA = "POST_AUTHN_DATA";
        public static final String CURRENT_AUTHN_FACTOR_CONFIG_ID = "CURRENT_AUTHN_FACTOR_CONFIG_ID";
        public static final String IS_BACKUP_CODE_CONFIGURED = "IS_BACKUP_CODE_CONFIGURED";
        public static final String PRIORITY = "PRIORITY";
        public static final String MAIL_SEND_COUNT = "MAIL_SEND_COUNT";
        public static final String IS_INITIATED = "IS_INITIATED";
        public static final String RESULT = "result";
        /**
         * Read as a request parameter to look up the stored transaction in StateManager.
         */
        public static final String TXN_ID = "txn_id";
        public static final String OTP = "otp";
        public static final String TOTP = "totp";
        public static final String RESEND = "resend";
        public static final String BACKUP_CODE = "backup_code";
        public static final String CHOSEN_FACTOR_ID = "chosen_factor_id";
        public static final String TRUST_BROWSER = "trust_browser";
        public static final String CANCEL = "cancel";
        public static final String AUTHN_FACTOR_DATA = "authn_factor_data";
        public static final String AUTHN_RESULT = "authn_result";
        public static final String CURRENT_STATUS = "current_status";
        public static final String CURRENT_STEP = "current_step";
        public static final String FACTOR = "factor";
        public static final String FACTOR_LIST = "factor_list";
        public static final String INIT_DATA = "init_data";
        public static final String ALLOW_RESEND="allow_resend";
        public static final String EMAIL_LIMIT_EXCEEDED="email_limit_exceeded";
        public static final String INPUT_EMAIL_ID="input_email_id";
        public static final String RESEND_TIME_INTERVAL = "resend_interval";
        public static final String OTP_LENGTH="otp_length";
        public static final String TOTP_LENGTH="totp_length";




    }

}
