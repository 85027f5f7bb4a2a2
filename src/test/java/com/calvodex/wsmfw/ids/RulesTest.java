/*
 * Checks the rules under the jobs by calling the module's classes in the test's own process rather
 * than over HTTP. It covers TOTP checks, time-unit conversion, enrollment weighing, state expiry,
 * per-resource token grants, the email resend limit, and resource XML matching and loading. Tests
 * that touch the database first call HostClient.base() only for its side effects, and discard the
 * result. The resend test restores the resend interval afterwards, because JobsTest relies on the
 * cooldown.
 */
package com.calvodex.wsmfw.ids;

import static com.calvodex.wsmfw.ids.HostClient.request;
import static com.calvodex.wsmfw.ids.HostClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentToken;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAController;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.State;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnToken;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnTokenManager;
import com.calvodex.wsmfw.ids.authn.base.common.utils.AuthnCommonUtil;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.Permission;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on. */
class RulesTest {

    @Test
    void totpAcceptsTwoStepsOfDriftAndOnlyPaddedCodes() throws Exception {
        String secret = "JBFHX9CSUMMI2IFV";
        // A code from two time steps ahead is still accepted, while one from three steps back is
        // rejected.
        assertTrue(OTPUtil.isValidTOTP(HostClient.totp(secret, 0), secret));
        assertTrue(OTPUtil.isValidTOTP(HostClient.totp(secret, 2), secret));
        assertFalse(OTPUtil.isValidTOTP(HostClient.totp(secret, -3), secret));
        String code;
        // Draws random 10-byte keys until the current code starts with '0'. The test then shows
        // that the same code without its leading zero fails.
        do {
            byte[] key = new byte[10];
            new SecureRandom().nextBytes(key);
            secret = new Base32().encodeAsString(key);
            code = HostClient.totp(secret, 0);
        } while (code.charAt(0) != '0');
        assertTrue(OTPUtil.isValidTOTP(code, secret));
        assertFalse(OTPUtil.isValidTOTP(code.substring(1), secret));
    }

    @Test
    void milliSecondsMultiplyDownFromTheUnit() {
        // Unit 1 is seconds (2 gives 2000), 2 is minutes (120000), 3 is hours (7200000) and 4 is
        // days (172800000). An unknown unit such as 9 returns the value unchanged, so 2 stays 2.
        assertEquals(2000L, AuthnCommonUtil.constructMilliSeconds(2, 1));
        assertEquals(120000L, AuthnCommonUtil.constructMilliSeconds(2, 2));
        assertEquals(7200000L, AuthnCommonUtil.constructMilliSeconds(2, 3));
        assertEquals(172800000L, AuthnCommonUtil.constructMilliSeconds(2, 4));
        assertEquals(2L, AuthnCommonUtil.constructMilliSeconds(2, 9));
    }

    /**
     * Builds one entry of the factor configuration list that EnrollmentToken weighs.
     */
    private static JSONObject factor(long factorConfigId, boolean isMandatory) {
        return new JSONObject().put("AUTHN_FACTOR_CONFIG_ID", factorConfigId).put("IS_MANDATORY", isMandatory);
    }

    @Test
    void enrollmentWeighsFactorsInOrderAgainstTheRequiredNumber() throws Exception {
        HostClient.base();
        JSONObject oneFactor = new JSONObject().put("MFA_NO_OF_FACTORS", 1);
        // bob (2) has a mail address and TOTP, and no backup codes (3).
        assertTrue(new EnrollmentToken(2L, oneFactor, new JSONArray().put(factor(2, false)).put(factor(3, true))).isEnrolled());
        // Here the mandatory factor 3, which bob lacks, comes first. It blocks enrollment even
        // though factor 2 would meet the count of 1, and it is listed as still to enroll.
        EnrollmentToken mandatoryFirst = new EnrollmentToken(2L, oneFactor, new JSONArray().put(factor(3, true)).put(factor(2, false)));
        assertFalse(mandatoryFirst.isEnrolled());
        assertEquals(List.of(3L), mandatoryFirst.getMandatoryAuthsToBeEnrolled());
        // carol has no factor 2, so she isn't enrolled and no factor token is built, giving null.
        EnrollmentToken carol = new EnrollmentToken(3L, oneFactor, new JSONArray().put(factor(2, false)));
        assertFalse(carol.isEnrolled());
        assertNull(MFAController.constructAuthnFactorToken(carol, oneFactor));

        // Without MFA_NO_OF_FACTORS, the token holds only the mandatory factor 2. With a count of
        // 2, it holds 2 and then 1, mandatory first.
        EnrollmentToken bob = new EnrollmentToken(2L, oneFactor, new JSONArray().put(factor(1, false)).put(factor(2, true)));
        assertEquals("[2]", MFAController.constructAuthnFactorToken(bob, new JSONObject()).toString());
        assertEquals("[2,1]", MFAController.constructAuthnFactorToken(bob, new JSONObject().put("MFA_NO_OF_FACTORS", 2)).toString());
    }

    @Test
    void stateExpiresAtItsTimeOrWhenIdle() throws Exception {
        HostClient.base();
        // A state whose expiry time has passed is expired, and updating it throws.
        State past = StateManager.createState(new JSONObject(), System.currentTimeMillis() - 1, 1L);
        assertTrue(past.isExpired());
        assertThrows(Exception.class, past::update);
        // The form without a user id gives the state a user id of -1.
        assertEquals(-1L, StateManager.createState(new JSONObject(), System.currentTimeMillis() + 60000).getUserId(), "a state without a user");
        // The fourth argument of 1 makes the state expire after about a second idle. After a 1.1
        // second sleep it is expired although its expiry is still a minute away.
        State idle = StateManager.createState(new JSONObject(), System.currentTimeMillis() + 60000, 1L, 1);
        assertFalse(idle.isExpired());
        Thread.sleep(1100);
        assertTrue(StateManager.getState(idle.getToken()).isExpired());
    }

    @Test
    void tokenGrantsHoldPerResourceWhileTheyAndTheSessionLast() throws Exception {
        HostClient.base();
        long now = System.currentTimeMillis();
        // Each grant maps a resource to its own expiry time: A lasts a minute and B has already
        // lapsed.
        HashMap<String, Long> grants = new HashMap<>(Map.of("A", now + 60000, "B", now - 1));
        AuthnToken token = AuthnTokenManager.createToken(2L, 2L, 1L, now + 60000, grants);
        assertTrue(token.checkResourceValidity("A"));
        assertFalse(token.checkResourceValidity("B"));
        // A grant added in memory is stored by update, and the token read back by its value then
        // holds C.
        token.addResource("C", now + 60000);
        token.update();
        AuthnToken found = AuthnTokenManager.getToken(token.getToken(), null, 2L, 2L);
        assertTrue(found.checkResourceValidity("C"));
        // destroy with a resource name removes only that grant.
        found.destroy("A");
        assertFalse(found.checkResourceValidity("A"));
        // The sixth argument names session 999, which isn't active, so no token is created.
        assertNull(AuthnTokenManager.createToken(2L, 1L, 1L, now + 60000, grants, 999L), "session 999 is not active");
    }

    @Test
    void emailResendStopsAtTheLimit() throws Exception {
        // Clearing RESEND_TIME_INTERVAL lifts the cooldown so resends can follow at once. The
        // first send plus two resends reach the limit, and a fourth request is refused.
        sql("UPDATE IDSAuthnFwFactorEmailConfig SET RESEND_TIME_INTERVAL = NULL");
        try {
            HostClient alice = HostClient.signedIn("alice");
            String txnId = alice.preAuth("UserManagement");
            alice.post("/api/ids/authenticate", "txn_id", txnId);
            alice.post("/api/ids/authenticate", "txn_id", txnId, "resend", "true");
            JSONObject third = alice.post("/api/ids/authenticate", "txn_id", txnId, "resend", "true");
            assertTrue(third.getJSONObject("authn_factor_data").getBoolean("email_limit_exceeded"));
            String refused = alice.post("/api/ids/authenticate", "txn_id", txnId, "resend", "true").getString("status_msg");
            assertEquals(I18N.getInstance().getBundle().getString("ids.authn.mfa.transaction.status_msg.email_limit_reached"), refused);
        } finally {
            // Puts back the 30 that the cooldown check in JobsTest depends on.
            sql("UPDATE IDSAuthnFwFactorEmailConfig SET RESEND_TIME_INTERVAL = ?", 30);
        }
    }

    @Test
    void resourcesMatchOperationParamsAndInheritActionFlags() throws Exception {
        IDSFilterResources resources = HostClient.loadResources("src/test/resources/rules-webapp", "rules.xml");
        // op=pay with mode=card matches Pay, which asks re-authentication. mode=cash falls to
        // Read, which doesn't ask it but still has the action's bypass flag for users who aren't
        // enrolled.
        Permission pay = resources.getMatchingResourceDetails(request(Map.of("op", "pay", "mode", "card")), "billing", null).getPermission();
        assertEquals("Pay", pay.getPermissionName());
        assertTrue(pay.isReAuthn() && pay.isReAuthnBypassNotEnrolled());
        Permission read = resources.getMatchingResourceDetails(request(Map.of("op", "pay", "mode", "cash")), "billing", null).getPermission();
        assertEquals("Read", read.getPermissionName());
        assertTrue(!read.isReAuthn() && read.isReAuthnBypassNotEnrolled());
        Permission profile = resources.getMatchingResourceDetails(request(Map.of("any", "x")), null, "profile").getPermission();
        assertEquals("ALL_PERMISSION", profile.getPermissionName());
        assertFalse(profile.isReAuthn());

        // The lower-case "billing.pay" is valid, while "Billing.Read" and "Profile", whose
        // permissions don't ask re-authentication as seen above, are not.
        assertTrue(SettingsHandler.isValidResource("billing.pay", true));
        assertFalse(SettingsHandler.isValidResource("Billing.Read", true));
        assertFalse(SettingsHandler.isValidResource("Profile", true));
    }

    @Test
    void aFileBreakingTheSchemaOrWithTwoEmptyPermissionsFailsTheLoad(@TempDir Path webFolder) throws Exception {
        // The loader reads files under WEB-INF of the given folder. A permission outside an action
        // breaks the schema, and two unnamed permissions in one action also fail, while a single
        // unnamed one loads.
        Files.createDirectories(webFolder.resolve("WEB-INF"));
        Files.writeString(webFolder.resolve("WEB-INF/bad.xml"), "<uri-resource><actions><permission name=\"X\"/></actions></uri-resource>");
        Files.writeString(webFolder.resolve("WEB-INF/empty.xml"), "<uri-resource><actions><action name=\"A\"><permission/><permission/></action></actions></uri-resource>");
        Files.writeString(webFolder.resolve("WEB-INF/one.xml"), "<uri-resource><actions><action name=\"B\"><permission/></action></actions></uri-resource>");
        assertThrows(Exception.class, () -> HostClient.loadResources(webFolder.toString(), "bad.xml"));
        assertThrows(Exception.class, () -> HostClient.loadResources(webFolder.toString(), "empty.xml"));
        HostClient.loadResources(webFolder.toString(), "one.xml");
    }
}
