/*
 * Decides whether a request may reach a sensitive resource or endpoint module without multi-factor
 * authentication, and records what a completed verification grants. verifyAccess and preAuth both
 * read the module's access rule from SettingsHandler and treat it as demanding MFA only when its
 * access type flag is 3 and factor configs are listed. Either a session-bound authn token (type 1)
 * or a cookie-held trust token (type 2) can waive the check. preAuth stores ENDPOINT_PROPS and
 * MFA_PROPS in a transaction State, and createAuthnToken and createMFATrustToken read that same
 * data to issue or extend those tokens. The trust cookie name is built the same way, from a
 * SHA-256 hash of "login@domain", wherever it is written or read.
 */
package com.calvodex.wsmfw.ids.authn.base.common.endpoints;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentHandler;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentToken;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAController;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAUtil;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl.BackupCodeAuthenticator;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.State;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnToken;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnTokenManager;
import com.calvodex.wsmfw.ids.authn.base.common.utils.AuthnCommonUtil;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.Action;
import com.calvodex.wsmfw.ids.core.client.resource.entities.Permission;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductEndpoint {	
	
	private static final Logger LOGGER = Logger.getLogger(ProductEndpoint.class.getName());
	/**
	 * Only the start of the trust cookie name; the full name adds the hash of the user's
	 * "login@domain", so each user on a browser gets a separate cookie.
	 */
	private static final String SENSITIVERESOURCES_TRUST_COOKIE_PREFIX = "ids_mfatrust_sensitiveresource_";
	

	/**
	 * Returns true to let the request through, or false after writing status and status_msg into
	 * responseJSON. When no resource info is bound to the current request, the method returns true
	 * without any check.
	 */
	public static boolean verifyAccess(HttpServletRequest request, JSONObject responseJSON) {
		if (IDSFilterResources.getCurrentResourceInfo() != null) {
			try {
				ResourceInfo resourceInfo = IDSFilterResources.getCurrentResourceInfo();
				Action action = resourceInfo.getParentAction();
				Permission currentPermission = resourceInfo.getPermission();
				// Permissions that do not ask for re-authentication pass at once, before any
				// credential or rule lookup.
				if (!currentPermission.isReAuthn()) {
					return true;
				}
				Credential userCredential = AuthUtil.getUserCredential();
				if (userCredential == null) {
					responseJSON.put("status", "deny");
					responseJSON.put("status_msg", "Bad Request");
					return false;
				}
				String actionName = action.getActionName();
				String permissionName = currentPermission.getPermissionName();
				// For example, action "Users" with permission "Delete" gives "Users.Delete", while
				// action "Users" with ALL_PERMISSION gives just "Users"; the same name is used for
				// the rule lookup and for token resource checks.
				String resourceName = ("ALL_PERMISSION".equalsIgnoreCase(permissionName)) ? actionName : actionName + "." + permissionName;
				Boolean isReAuthnBypassNotEnrolled = currentPermission.isReAuthnBypassNotEnrolled();
				boolean isMFARequired = false;

				JSONObject accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName);
				// A resource with no configured access rule is allowed.
				if (accessRuleData == null) {
					return true;
				}
				Long endpointAccessRuleId = accessRuleData.optLong("ACCESS_RULE_ID");
				Long accessTypeFlag = accessRuleData.optLong("ACCESS_TYPE_FLAG");
				JSONArray factorConfigList = accessRuleData.optJSONArray("AUTHN_FACTOR_CONFIG_LIST");
				JSONObject resources = accessRuleData.optJSONObject("RESOURCES");
				JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
				// MFA is demanded only when every part holds: a rule id, access type 3, at least
				// one factor config, a non-empty resource set and authentication settings. If any
				// part is missing, access is allowed.
				if ((endpointAccessRuleId != 0) && (accessTypeFlag == 3L) && (factorConfigList.length() > 0) && ((resources != null) && resources.length() > 0) && (authnSettings != null)) {
					isMFARequired = true;
				}
				if (!isMFARequired) {
					return true;
				}
				Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
				boolean isTrustEnabled = authnSettings.optBoolean("IS_MFA_TRUST_ALLOWED");
				// The authn token check passes true, so a matching resource entry is used up by
				// this call. The trust cookie is read only when trust is allowed and no authn
				// token matched.
				boolean isValidTokenExist = isValidAuthnTokenExist(endpointModuleId, resourceName, true) || (isTrustEnabled && isValidMFATrustTokenExist(request, endpointModuleId, resourceName));
				if (isValidTokenExist) {
					return true;
				}
				isMFARequired = true;
				// If the permission itself allows bypass for non-enrolled users, the value 2 is
				// forced. Otherwise the rule's ACTION_NOT_ENROLLED applies, read as 0 when absent.
				int actionNotEnrolled = Boolean.TRUE.equals(isReAuthnBypassNotEnrolled) ? 2 : authnSettings.optInt("ACTION_NOT_ENROLLED");
				if (actionNotEnrolled == 2) {
					// If the user's current two-factor mode maps to a factor config, it goes in as
					// an enabled, mandatory entry, so EnrollmentToken counts that enrollment too.
					JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(userCredential.getLoginName(), userCredential.getDomainName());	
					Long tfaEnrolledFactorConfigId = MFAMigrationHandler.getAuthnFactorConfigId(tfaUserDetails.optString("MODE_NAME"));
					JSONArray authDetailsList = new JSONArray();	
					if (tfaEnrolledFactorConfigId != null) {
						JSONObject authDetails = new JSONObject();	
						authDetails.put("IS_ENABLED", true);
						authDetails.put("IS_MANDATORY", true);
						authDetails.put("AUTHN_FACTOR_CONFIG_ID", tfaEnrolledFactorConfigId);
						authDetailsList.put(authDetails);
					}
					EnrollmentToken enrollmentToken = new EnrollmentToken(userCredential.getUserId(), authnSettings, authDetailsList);
					if (!enrollmentToken.isEnrolled()) {
						LOGGER.log(Level.INFO, "ProductEndpoint.verifyAccess(): User not enrolled and allowed to perform the action for the resource:: {0}", resourceName);
						isMFARequired = false;
					}
				}
				if (!isMFARequired) {
					return true;
				}
				// The resource name goes back to the client so it can start preAuth for that
				// resource.
				responseJSON.put("status", "mfa_required");
				responseJSON.put("resource", resourceName);
				responseJSON.put("status_msg", "Re-authentication Required");				
				return false;
				
			} catch (Exception e) {
				// Any failure in the checks above ends as a deny, not an allow.
				LOGGER.log(Level.SEVERE, "ProductEndpoint.verifyAccess(): Exception occurred while authenticating the access for SensitiveResources - ", e);
				responseJSON.put("status", "deny");
				responseJSON.put("status_msg", "Bad Request");
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Starts as failure/deny, so early returns and caught exceptions report a denial unless a
	 * later branch overwrites these keys.
	 */
	public static JSONObject preAuth(HttpServletRequest request) {
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("status", "failure");
		responseJSON.put("preauthn_result", "deny");
		try {
			String endpointModuleName = request.getParameter("module_name");			
			String resourceName = null;
			JSONObject requestObject = JSONUtil.convertRequestToJSON(request);
			Long userId;
			String loginName;
			String domainName;
			// For SensitiveResources the user comes from the logged-in credential and a valid
			// resource is required. For other modules the user is named in the request, and the
			// domain defaults to "-".
			if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
				Credential userCredential = AuthUtil.getUserCredential();
				if ((userCredential == null) || (!requestObject.has("resource")) || !SettingsHandler.isValidResource(requestObject.optString("resource"), true)) {
					// The message is an i18n key that the catch block passes through to
					// status_msg; any other exception message becomes the generic unknown-error
					// key.
					throw new Exception ("ads.common.error.invalid_request");
				}
				userId = userCredential.getUserId();
				loginName = userCredential.getLoginName();
				domainName = userCredential.getDomainName();
				resourceName = requestObject.getString("resource");
			} else {
				if (!requestObject.has("user_name")) {
					throw new Exception ("ads.common.error.invalid_request");					
				}
				loginName = requestObject.optString("user_name");
				domainName = requestObject.optString("domain_name", "-");
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
				// Resolves the user id from the AaaLogin row with this exact name and domain. No
				// row gives user_not_found.
				Row userRow = DBUtil.getRowFromTable("AaaLogin", criteria);
				if (userRow == null) {
					responseJSON.put("status_msg", "ads.common.error.user_not_found");
					return responseJSON;
				}
				userId = (Long) userRow.get("USER_ID");
			}

			// For modules other than SensitiveResources, resourceName is still null here, so the
			// rule is looked up for the module alone.
			JSONObject accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", endpointModuleName, resourceName);
			if (accessRuleData == null) {
				responseJSON.put("status_msg", "ads.common.error.invalid_request");
				LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): The endpointModule is empty due to invalid request");
				return responseJSON;
			}
			Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
			Long endpointAccessRuleId = accessRuleData.optLong("ACCESS_RULE_ID");
			JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
			Long accessTypeFlag = accessRuleData.optLong("ACCESS_TYPE_FLAG");
			JSONArray factorConfigList = accessRuleData.optJSONArray("AUTHN_FACTOR_CONFIG_LIST");
			// Without access type 3 and at least one factor config, the else branch below lets the
			// user bypass MFA.
			if ((accessTypeFlag == 3L) && (factorConfigList.length() > 0)) {
				if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
					JSONObject resources = (accessRuleData.optJSONObject("RESOURCES") != null) ? accessRuleData.getJSONObject("RESOURCES") : new JSONObject();
					// A rule whose resources carry no RESOURCE_NAME is treated as not enabled for
					// this resource, and the request is denied.
					String configuredResourceName = resources.optString("RESOURCE_NAME", null);
					if (configuredResourceName == null) {
						responseJSON.put("status_msg", "ads.common.error.invalid_request");
						responseJSON.put("preauthn_result", "deny");							
						LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): The resource:: {0} is either invalid or not enabled", new Object[] {resourceName});
						return responseJSON;
					}
					boolean isTrustEnabled = authnSettings.optBoolean("IS_MFA_TRUST_ALLOWED");
					// Passes false so this check leaves the resource entry in place; only
					// verifyAccess consumes it.
					if (isValidAuthnTokenExist(endpointModuleId, resourceName, false) || (isTrustEnabled && isValidMFATrustTokenExist(request, endpointModuleId, resourceName))) {	
						LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): MFA bypassed, because the user have valid token");	
						responseJSON.put("status", "success");
						responseJSON.put("preauthn_result", "bypass");
						return responseJSON;
					}
				}
				// Builds the same two-factor enrollment entry as verifyAccess, so both methods
				// judge enrollment alike.
				JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);	
				Long tfaEnrolledFactorConfigId = MFAMigrationHandler.getAuthnFactorConfigId(tfaUserDetails.optString("MODE_NAME"));
				JSONArray authDetailsList = new JSONArray();	
				if (tfaEnrolledFactorConfigId != null) {
					JSONObject authDetails = new JSONObject();	
					authDetails.put("IS_ENABLED", true);
					authDetails.put("IS_MANDATORY", true);
					authDetails.put("AUTHN_FACTOR_CONFIG_ID", tfaEnrolledFactorConfigId);
					authDetailsList.put(authDetails);
				}
				EnrollmentToken enrollmentToken = new EnrollmentToken(userId, authnSettings, authDetailsList);
				// Built before the enrollment test because the allow branch stores it in the
				// transaction.
				JSONObject mfaProps = constructMFAProps(enrollmentToken, endpointModuleName, authnSettings);
				if (enrollmentToken.isEnrolled()) {
					JSONObject transactionData = new JSONObject();	
					JSONObject endpointProps = new JSONObject();		
					endpointProps.put("ENDPOINT_NAME", "IdentityServer");
					endpointProps.put("ENDPOINT_MODULE_NAME", endpointModuleName);
					if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
						// RESOURCE_NAME is what createAuthnToken and createMFATrustToken later
						// read from ENDPOINT_PROPS to scope their tokens.
						endpointProps.put("RESOURCE_NAME", request.getParameter("resource"));
					}
					transactionData.put("ENDPOINT_PROPS", endpointProps);
					transactionData.put("MFA_PROPS", mfaProps);
					transactionData.put("ACCESS_RULE_ID", endpointAccessRuleId);
					transactionData.put("USER_DOMAIN_NAME", domainName);
					// TXN_SESSION_TIMEOUT is required and counted in seconds; for example, 300
					// gives an expiry of now + 300000 ms. An idle timeout of -1 (the default when
					// absent) selects the createState overload without one.
					int sessionTimeout = authnSettings.getInt("TXN_SESSION_TIMEOUT");
					int idleTimeout = authnSettings.optInt("TXN_IDLE_TIMEOUT", -1);
					Long currentTime = System.currentTimeMillis();
					Long expiryTime = currentTime + (sessionTimeout * 1000L);
					State transaction;
					if (idleTimeout != -1) {
						transaction = StateManager.createState(transactionData, expiryTime, userId, idleTimeout);
					} else {
						transaction = StateManager.createState(transactionData, expiryTime, userId);
					}	
					responseJSON.put("status", "success");
					responseJSON.put("preauthn_result", "allow");
					// The client needs txn_id to continue the MFA transaction held in the created
					// State.
					responseJSON.put("txn_id", transaction.getToken());
					
				} else if (!enrollmentToken.isEnrolled() && (authnSettings.optInt("ACTION_NOT_ENROLLED", 1) == 2)) {
					// Not enrolled, but the settings allow bypassing MFA
					responseJSON.put("status", "success");
					responseJSON.put("preauthn_result", "bypass");
					
				} else {
					// The response gets the i18n key, while the audit record stores the localized
					// text with the user, module, client IP and User-Agent.
					responseJSON.put("status_msg", "ids.authn.mfa.preauth.status_msg.not_enrolled");
					JSONObject auditData = new JSONObject();
					if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
						auditData.put("resource", request.getParameter("resource"));
					}
					auditData.put("user_id", userId);
					auditData.put("module_name", endpointModuleName);
					auditData.put("result", "failure");
					auditData.put("status", "Not Enrolled");
					auditData.put("status_msg", I18N.getInstance().getBundle().getString("ids.authn.mfa.preauth.status_msg.not_enrolled"));
					auditData.put("ip_address", request.getRemoteAddr());
					auditData.put("user_agent", request.getHeader("User-Agent")); 
					MFAUtil.auditAttempt(auditData);
				}
				
			} else {
				responseJSON.put("status", "success");
				responseJSON.put("preauthn_result", "bypass");
				LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): MFA not enabled for the endpoint's module:: {0}", endpointModuleName);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ProductEndpoint.preAuth(): Exception while performing preAuth - ", e);
			// Only the invalid-request key reaches the client; other error details stay in the
			// log.
			String message = (e.getMessage() != null) && ("ads.common.error.invalid_request".equalsIgnoreCase(e.getMessage())) ? e.getMessage() : "ads.statuscode.displaytext.unknown_error";
			responseJSON.put("status_msg", message);
		}
		return responseJSON;
	}
	
	
	/**
	 * Issues or extends the type 1 authn token bound to the current AAA session for this module;
	 * isValidAuthnTokenExist later looks it up by that session. Failures are logged and swallowed,
	 * so the caller gets no signal.
	 */
	public static void createAuthnToken(Long userId, JSONObject transactionData) {
		try {
			JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
			String endpointModuleName = endpointProps.optString("ENDPOINT_MODULE_NAME");
			// Looked up by module name only; the resource comes from ENDPOINT_PROPS below.
			JSONObject accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", endpointModuleName);
			Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
			JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
			if (authnSettings != null) {
				String resourceName = endpointProps.optString("RESOURCE_NAME", null);
				Long currentTime = System.currentTimeMillis();
				int tokenPeriod = authnSettings.getInt("AUTHN_TOKEN_TIMEOUT");
				int tokenPeriodUnitType = authnSettings.getInt("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE");
				// The token lifetime is converted to milliseconds from a count and a unit type,
				// and added to the current time.
				Long resourceExpiryTime = currentTime + AuthnCommonUtil.constructMilliSeconds(tokenPeriod, tokenPeriodUnitType);
				Long aaaSessionId = AuthUtil.getUserCredential().getSessionId();
				AuthnToken authnToken = AuthnTokenManager.getToken(null, aaaSessionId, endpointModuleId, 1L);
				// An expired token is destroyed and replaced by a new one holding only this
				// resource, so stale resource entries are not carried over.
				if ((authnToken == null) || authnToken.isExpired()) {
					if ((authnToken != null) && authnToken.isExpired()) {
						authnToken.destroy();
					}
					HashMap<String, Long> resourcesData = new HashMap<String, Long>();
					resourcesData.put(resourceName, resourceExpiryTime);
					authnToken = AuthnTokenManager.createToken(endpointModuleId, 1L, EnrollmentHandler.getUserEnrollmentId(userId), resourceExpiryTime, resourcesData, aaaSessionId);
				
				} else {
					Long authnTokenExpiryTime = authnToken.getExpiryTime();
					// The token expiry only moves forward. For example, a token ending in 10
					// minutes with a new resource ending in 30 is pushed to 30; a token ending in
					// 60 stays at 60.
					if (authnTokenExpiryTime.compareTo(resourceExpiryTime) < 0) {
						authnToken.setExpiryTime(resourceExpiryTime);
					}
					authnToken.addResource(resourceName, resourceExpiryTime);
					authnToken.update();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ProductEndpoint.createAuthnToken(): Exception while constructing authnToken - ", e);
		}
	}
	
	
	/**
	 * Issues or extends the type 2 trust token, which is found by the cookie value rather than the
	 * session, so it can apply across sessions until it expires. The trust period comes from
	 * MFA_PROPS.OTHER_SETTINGS, which constructMFAProps fills only when trust is allowed and the
	 * user is enrolled.
	 */
	public static void createMFATrustToken(HttpServletRequest request, HttpServletResponse response, Long userId, JSONObject transactionData) {
		try {
			JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
			JSONObject otherSettings = mfaProps.optJSONObject("OTHER_SETTINGS");
			JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
			String endpointModuleName = endpointProps.optString("ENDPOINT_MODULE_NAME");
			JSONObject accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", endpointModuleName);
			Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
			JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
			if (authnSettings != null) {
				String resourceName = endpointProps.optString("RESOURCE_NAME", null);
				Long currentTime = System.currentTimeMillis();
				int trustPeriod = otherSettings.getInt("TRUST_VALIDITY_UNITS");
				int trustPeriodUnitType = otherSettings.getInt("TRUST_VALIDITY_UNIT_TYPE");
				AuthnToken authnToken = null;
				boolean isNewCookieNeeded = false;
				// For example, a 7-day trust gives 604800000 ms here and a cookie max age of
				// 604800 seconds.
				Long trustExpiryTime = AuthnCommonUtil.constructMilliSeconds(trustPeriod, trustPeriodUnitType);
				Long resourceExpiryTime = currentTime + trustExpiryTime;
				Long cookieExpiryTime = trustExpiryTime / 1000L;
				Credential userCred = AuthUtil.getUserCredential();
				String userData = userCred.getLoginName() + "@" + userCred.getDomainName();
				String userDataHashValue = CipherUtil.getSHA256Hash(userData);
				String cookieName = SENSITIVERESOURCES_TRUST_COOKIE_PREFIX + userDataHashValue;
				String trustCookieValue = CommonUtil.getCookie(request, cookieName);
				if (!StringUtil.isNullOrEmpty(trustCookieValue)) {
					// Type 2 marks the lookup as a trust token keyed by the cookie value.
					authnToken = AuthnTokenManager.getToken(trustCookieValue, null, endpointModuleId, 2L);
					if (authnToken != null) {
						if (authnToken.isExpired()) {
							authnToken.destroy();
						} else {
							Long authnTokenExpiryTime = authnToken.getExpiryTime();
							if (authnTokenExpiryTime.compareTo(resourceExpiryTime) < 0) {
								// The cookie is sent again only when the token's expiry moves
								// later, so the browser copy lasts as long as the token.
								isNewCookieNeeded = true;
								authnToken.setExpiryTime(resourceExpiryTime);
							}
							authnToken.addResource(resourceName, resourceExpiryTime);
							authnToken.update();
						}
					}
				}
				// Covers having no cookie, an unknown cookie value, and a token that had expired
				// and was destroyed above.
				if ((authnToken == null) || (authnToken.getToken() == null)) {
					isNewCookieNeeded = true;
					HashMap<String, Long> resourcesData = new HashMap<String, Long>();
					resourcesData.put(resourceName, resourceExpiryTime);
					authnToken = AuthnTokenManager.createToken(endpointModuleId, 2L, EnrollmentHandler.getUserEnrollmentId(userId), resourceExpiryTime, resourcesData);
				}
				if (isNewCookieNeeded) {
					// The Secure flag is set only when the request arrived over HTTPS and secure
					// cookies are enabled.
					CommonUtil.setCookie(response, cookieName, authnToken.getToken(), cookieExpiryTime.intValue(), (request.isSecure() && CommonUtil.isSecureCookieEnabled()), true);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ProductEndpoint.createMFATrustToken(): Exception while constructing MFA trustToken - ", e);
		}
	}	
	
	
	/**
	 * Finds the session's type 1 token for the module. It is accepted only when it belongs to the
	 * user's current enrollment and still holds a valid entry for the resource. Passing true
	 * removes just that resource's entry after a match.
	 */
	private static boolean isValidAuthnTokenExist(Long endpointModuleId, String resourceName, boolean destroyOneTimeToken) {
		try {
			Credential userCred = AuthUtil.getUserCredential();
			Long userEnrollmentId = EnrollmentHandler.getUserEnrollmentId(userCred.getUserId());
			AuthnToken authnToken = AuthnTokenManager.getToken(null, userCred.getSessionId(), endpointModuleId, 1L);
			if (authnToken != null) {
				// Expired tokens are deleted as they are found, so later lookups do not see them.
				if (authnToken.isExpired()) {
					authnToken.destroy();
					return false;
				}
				if (userEnrollmentId.equals(authnToken.getUserEnrollmentId()) && authnToken.checkResourceValidity(resourceName)) {
					if (destroyOneTimeToken) {
						authnToken.destroy(resourceName);
					}
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ProductEndpoint.isValidAuthnTokenExist(): Exception while validation authnToken - ", e);
			return false;
		}
		return false;
	}
	

	/**
	 * Same ownership and resource checks as isValidAuthnTokenExist, but the token is found through
	 * the trust cookie. Nothing is consumed on success, so one trust token can pass many requests
	 * until it expires.
	 */
	private static boolean isValidMFATrustTokenExist(HttpServletRequest request, Long endpointModuleId, String resourceName) {
		try {
			Credential userCred = AuthUtil.getUserCredential();
			Long userEnrollmentId = EnrollmentHandler.getUserEnrollmentId(userCred.getUserId());
			String userData = userCred.getLoginName() + "@" + userCred.getDomainName();
			String userDataHashValue = CipherUtil.getSHA256Hash(userData);
			String cookieName = SENSITIVERESOURCES_TRUST_COOKIE_PREFIX + userDataHashValue;
			String trustCookieValue = CommonUtil.getCookie(request, cookieName);
			if (StringUtil.isNullOrEmpty(trustCookieValue)) {
				return false;
			}
			AuthnToken authnToken = AuthnTokenManager.getToken(trustCookieValue, null, endpointModuleId, 2L);
			if (authnToken == null) {
				return false;
			}
			if (authnToken.isExpired()) {
				authnToken.destroy();
				return false;
			}
			if (userEnrollmentId.equals(authnToken.getUserEnrollmentId()) && authnToken.checkResourceValidity(resourceName)) {
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ProductEndpoint.isValidMFATrustTokenExist(): Exception while validating MFA trustToken - ", e);
			return false;
		}
		return false;
	}
	
	
	/**
	 * Builds the MFA settings stored in the transaction: factor count, timeouts, an optional
	 * redirect, trust and backup-code options, and the factor token list. Returns null when
	 * MFAController yields no factor token.
	 */
	private static JSONObject constructMFAProps(EnrollmentToken enrollmentToken, String endpointModuleName, JSONObject authnSettingsObject) throws Exception {
		JSONObject mfaProps = new JSONObject();
		JSONObject otherSettings = new JSONObject();
		Long accessRuleId = authnSettingsObject.optLong("ENDPOINT_ACCESS_RULE_ID");
		int noOfFactors = authnSettingsObject.getInt("MFA_NO_OF_FACTORS");
		// Trust is never offered for the Login module, whatever the rule allows.
		Boolean isTrustEnabled = (Boolean) authnSettingsObject.get("IS_MFA_TRUST_ALLOWED") && (!"Login".equalsIgnoreCase(endpointModuleName));
		
		mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
		mfaProps.put("TXN_SESSION_TIMEOUT", authnSettingsObject.opt("TXN_SESSION_TIMEOUT"));
		mfaProps.put("TXN_IDLE_TIMEOUT", authnSettingsObject.opt("TXN_IDLE_TIMEOUT"));
		String postAuthnCallbackURI = AuthnCommonUtil.getAuthnPropertyValue("ids.authn.internal_callback_uri");
		if (!StringUtil.isNullOrEmpty(postAuthnCallbackURI)) {
			mfaProps.put("REDIRECT_TO", postAuthnCallbackURI);
		}
		// Trust is offered only to enrolled users.
		otherSettings.put("IS_MFA_TRUST_ALLOWED", (isTrustEnabled && enrollmentToken.isEnrolled()));
		if (otherSettings.optBoolean("IS_MFA_TRUST_ALLOWED")) {
			int mfaTrustPeriod = authnSettingsObject.optInt("MFA_TRUST_PERIOD");
			// The localized unit label is for display, while the numeric unit type is what
			// createMFATrustToken converts to milliseconds.
			String clientTrustUnitType = I18N.getInstance().getBundle().getString(AuthnCommonUtil.constructTimeUnitType(authnSettingsObject.optInt("MFA_TRUST_PERIOD_UNIT_TYPE")));
			otherSettings.put("TRUST_VALIDITY_UNITS", mfaTrustPeriod);
			otherSettings.put("TRUST_VALIDITY_UNIT_TYPE", authnSettingsObject.optInt("MFA_TRUST_PERIOD_UNIT_TYPE"));
			otherSettings.put("CLIENT_TRUST_VALIDITY_UNIT_TYPE", clientTrustUnitType);
		}
		// Offer backup codes when that factor is configured for the access rule and the user has enrolled in it
		Criteria crit = new Criteria(Column.getColumn("IDSAuthnFwFactor", "NAME"), "BackupCodeAuthenticator", QueryConstants.EQUAL);
		// Joins the backup-code factor to its configs; only the first config row found is used
		// below.
		SelectQuery authnFactorQuery = DBUtil.getJoinQuery("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig", "FACTOR_ID", "AUTHN_FACTOR_ID", Join.INNER_JOIN, crit);
		authnFactorQuery.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID"));
		authnFactorQuery.addSelectColumn(Column.getColumn ("IDSAuthnFwFactorConfig", "*"));
		DataObject authnFactorDO = CommonUtil.getPersistence().get(authnFactorQuery);
		if (!(authnFactorDO.isEmpty()) && (authnFactorDO.size("IDSAuthnFwFactorConfig") > 0)) {
			Row authnFactorConfigRow = authnFactorDO.getFirstRow("IDSAuthnFwFactorConfig");
			Long backupAuthnFactorConfigId = (Long) authnFactorConfigRow.get("FACTOR_CONFIG_ID");
			Criteria accessRuleVsFactorConfigCrit = new Criteria(Column.getColumn ("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "AUTHN_FACTOR_CONFIG_ID"), backupAuthnFactorConfigId, QueryConstants.EQUAL);
			accessRuleVsFactorConfigCrit = accessRuleVsFactorConfigCrit.and(new Criteria(Column.getColumn ("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "ENDPOINT_ACCESS_RULE_ID"), accessRuleId, QueryConstants.EQUAL));
			// A link row between this access rule and the backup-code config means the rule allows
			// backup codes; the user must also be enrolled in them before they are offered.
			Long accessRuleVsFactorConfigId = (Long) DBUtil.getColumnValue("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "UNIQUE_ID", accessRuleVsFactorConfigCrit);
			if ((accessRuleVsFactorConfigId != null) && (new BackupCodeAuthenticator(enrollmentToken.getUserId(), backupAuthnFactorConfigId).isEnrolled())) {
				otherSettings.put("BACKUP_CODE_AUTHN_FACTOR_CONFIG_ID", backupAuthnFactorConfigId);
				otherSettings.put("IS_BACKUP_CODE_CONFIGURED", true);
			}
		}
		// Without a factor token, the settings built so far are dropped and the caller gets null.
		JSONArray authnFactorToken = MFAController.constructAuthnFactorToken(enrollmentToken, mfaProps);
		if (authnFactorToken == null) {
			return null;
		}
		mfaProps.put("AUTHN_FACTOR_TOKEN", authnFactorToken);
		mfaProps.put("OTHER_SETTINGS", otherSettings);
		// These two objects start empty and are stored so the transaction carries both keys.
		mfaProps.put("POST_AUTHN_PROPS", new JSONObject());
		mfaProps.put("AUTHN_FACTOR_VERIFICATION_PROPS", new JSONObject());
		return mfaProps;
	}

}
