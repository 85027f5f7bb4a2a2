/*
 * Drives the module end to end over HTTP against the host that HostClient reaches, with the seeded
 * users alice, bob and carol. It covers resource loading, the filter on guarded pages,
 * pre-authentication, each verification factor, the tokens and report left after MFA, ending
 * transactions, settings, and the cleanup task. Every test shares one database, so tests that
 * change rows through sql put the seeded values back in a finally block. Later tests then still
 * see the default rules.
 */
package com.calvodex.wsmfw.ids;

import static com.calvodex.wsmfw.ids.HostClient.sql;
import static com.calvodex.wsmfw.ids.HostClient.totp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.host.HostMFAProduct;
import com.calvodex.wsmfw.ids.authn.base.onpremise.taskengine.CleanupTask;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** One test for each job of the module, run through the host as a user's client runs it. */
class JobsTest {

    /**
     * Reads the localized text for a key, so assertions compare against the same text the server
     * sends rather than against the key itself.
     */
    private static String message(String key) {
        return I18N.getInstance().getBundle().getString(key);
    }

    @Test
    void loadsResourcesAndResolvesARequestToItsActionAndPermission() throws Exception {
        IDSFilterResources resources = HostClient.loadResources("stubs/webapp", "resources.xml");
        // The export lookup matches on the request's operation parameter. The lookup below it has
        // no parameters, so it falls back to the action's ALL_PERMISSION entry.
        ResourceInfo export = resources.getMatchingResourceDetails(HostClient.request(Map.of("operation", "export")), null, "reports");
        assertEquals("Reports", export.getParentAction().getActionName());
        assertEquals("Export", export.getPermission().getPermissionName());
        assertEquals("ALL_PERMISSION", resources.getMatchingResourceDetails(HostClient.request(Map.of()), "users", null).getPermission().getPermissionName());
    }

    @Test
    void guardsASensitiveResource() throws Exception {
        HostClient guest = new HostClient();
        // A guest with no session is refused outright with a deny status and a 401.
        assertEquals("deny", guest.get("/app/users").getString("status"));
        assertEquals(401, guest.status);
        HostClient alice = HostClient.signedIn("alice");
        // A signed-in user is stopped at the export permission with mfa_required. The reply names
        // the resource as Action.Permission, here Reports.Export.
        JSONObject required = alice.get("/app/reports?operation=export");
        assertEquals(401, alice.status);
        assertEquals("mfa_required", required.getString("status"));
        assertEquals("Reports.Export", required.getString("resource"));
        // Viewing under the same Reports action passes with 200, so only the export permission is
        // guarded.
        alice.get("/app/reports?operation=view");
        assertEquals(200, alice.status);
        // Goes around HostClient to post a form whose body ends in a bare percent sign. That body
        // can't be URL-decoded.
        HttpResponse<String> unparsable = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(HostClient.base() + "/app/reports"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("operation=100%")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, unparsable.statusCode(), "a form the filter can't read is an error, not an empty page");
        // carol has no enrolled factor, and the action's setting lets such users reach the page.
        HostClient carol = HostClient.signedIn("carol");
        carol.get("/app/audit");
        assertEquals(200, carol.status, "not enrolled, and the action lets such users through");
    }

    @Test
    void preAuthenticatesAtLogin() throws Exception {
        HostClient client = new HostClient();
        // The Login module needs no session, only a user name. An allow result carries the txn_id
        // that later /api/ids/authenticate calls use.
        JSONObject allow = client.post("/api/ids/preauth", "module_name", "Login", "user_name", "alice");
        assertEquals("allow", allow.getString("preauthn_result"));
        assertTrue(allow.has("txn_id"));
        JSONObject notEnrolled = client.post("/api/ids/preauth", "module_name", "Login", "user_name", "carol");
        assertEquals("deny", notEnrolled.getString("preauthn_result"));
        assertEquals(message("ids.authn.mfa.preauth.status_msg.not_enrolled"), notEnrolled.getString("status_msg"));
        assertEquals(message("ads.common.error.user_not_found"), client.post("/api/ids/preauth", "module_name", "Login", "user_name", "nobody").getString("status_msg"));
        assertEquals(message("ads.common.error.invalid_request"), client.post("/api/ids/preauth", "module_name", "Login").getString("status_msg"));
        // Setting ACTION_NOT_ENROLLED of rule 1 to 2 turns carol's deny from the check above into
        // bypass. The finally block puts back 1 so other tests keep the deny outcome.
        sql("UPDATE IDSFwEndpointAccessRuleAuthnSettings SET ACTION_NOT_ENROLLED = ? WHERE ENDPOINT_ACCESS_RULE_ID = ?", 2, 1);
        try {
            assertEquals("bypass", client.post("/api/ids/preauth", "module_name", "Login", "user_name", "carol").getString("preauthn_result"));
        } finally {
            sql("UPDATE IDSFwEndpointAccessRuleAuthnSettings SET ACTION_NOT_ENROLLED = ? WHERE ENDPOINT_ACCESS_RULE_ID = ?", 1, 1);
        }
    }

    @Test
    void preAuthenticatesForASensitiveResource() throws Exception {
        HostClient bob = HostClient.signedIn("bob");
        // The SensitiveResources module takes the user from the session and the resource from the
        // request. Reports.View is not a guarded resource, so it gives an invalid-request message.
        assertEquals("allow", bob.post("/api/ids/preauth", "module_name", "SensitiveResources", "resource", "Reports.Export").getString("preauthn_result"));
        JSONObject invalid = bob.post("/api/ids/preauth", "module_name", "SensitiveResources", "resource", "Reports.View");
        assertEquals(message("ads.common.error.invalid_request"), invalid.getString("status_msg"));
        // The same guarded resource without a session is denied.
        assertEquals("deny", new HostClient().post("/api/ids/preauth", "module_name", "SensitiveResources", "resource", "Reports.Export").getString("preauthn_result"));
        // After bob completes MFA for Reports.Export, a new pre-authentication for it is bypassed.
        HostClient verified = HostClient.bobAfterMFA("Reports.Export");
        assertEquals("bypass", verified.post("/api/ids/preauth", "module_name", "SensitiveResources", "resource", "Reports.Export").getString("preauthn_result"));
    }

    @Test
    void verifiesByEmailCode() throws Exception {
        HostClient alice = HostClient.signedIn("alice");
        String txnId = alice.preAuth("UserManagement");
        // The first authenticate call carries only the txn_id and sends the email code. The reply
        // shows the address masked.
        JSONObject sent = alice.post("/api/ids/authenticate", "txn_id", txnId);
        assertEquals(message("ids.authn.mfa.transaction.status_msg.email_sent"), sent.getString("status_msg"));
        assertEquals("al***@example.com", sent.getJSONObject("authn_factor_data").getString("input_email_id"));
        String code = HostClient.lastMailCode();
        // A resend straight after the first mail falls inside the resend cooldown. The unchanged
        // last mail code shows that no new mail went out.
        JSONObject tooSoon = alice.post("/api/ids/authenticate", "txn_id", txnId, "resend", "true");
        assertEquals(message("ids.authn.mfa.transaction.status_msg.email_resend_cooldown"), tooSoon.getString("status_msg"));
        assertEquals(code, HostClient.lastMailCode());
        // A wrong OTP only reports invalid_otp and leaves the transaction open, so the right code
        // still succeeds on the same txn_id.
        assertEquals(message("ids.authn.mfa.transaction.status_msg.invalid_otp"), alice.post("/api/ids/authenticate", "txn_id", txnId, "otp", "x").getString("status_msg"));
        assertEquals("success", alice.post("/api/ids/authenticate", "txn_id", txnId, "otp", code).getString("authn_result"));
    }

    @Test
    void verifiesByTOTP() throws Exception {
        HostClient bob = HostClient.signedIn("bob");
        String txnId = bob.preAuth("UserManagement");
        // A GET on the transaction only reads the prompt for TOTP; no authn_result is given yet.
        JSONObject prompt = bob.get("/api/ids/authenticate?txn_id=" + txnId);
        assertEquals("prompt_totp", prompt.getJSONObject("authn_factor_data").getString("current_status"));
        assertEquals("GoogleAuthenticator", prompt.getJSONArray("factor_list").getJSONObject(0).getString("factor"));
        assertFalse(prompt.has("authn_result"));
        // A five-digit code is rejected, while totp(0) gives the code for the current time step.
        assertEquals(message("ids.authn.mfa.transaction.status_msg.invalid_totp"), bob.post("/api/ids/authenticate", "txn_id", txnId, "totp", "12345").getString("status_msg"));
        assertEquals("success", bob.post("/api/ids/authenticate", "txn_id", txnId, "totp", totp(0)).getString("authn_result"));
    }

    @Test
    void backupCodeWorksOnce() throws Exception {
        HostClient client = new HostClient();
        // Each round starts a new Login transaction and sends the same backup code under factor 3.
        // The first round succeeds and the second fails, since the code is spent.
        for (String expected : new String[] {"success", "failure"}) {
            String txnId = client.post("/api/ids/preauth", "module_name", "Login", "user_name", "alice").getString("txn_id");
            JSONObject result = client.post("/api/ids/authenticate", "txn_id", txnId, "chosen_factor_id", "3", "backup_code", "3333 4444");
            assertEquals(expected, result.getString("status"));
        }
    }

    @Test
    void finishedMFALeavesTokensCallbackAndReport() throws Exception {
        List<String> reports = new ArrayList<>();
        // Collects the first parameter of each record logged under HostMFAProduct, each of which
        // is read as a JSON report. The handler is removed right after the call so it doesn't
        // catch records from other tests.
        Handler capture = new Handler() {
            public void publish(LogRecord record) {
                reports.add(String.valueOf(record.getParameters()[0]));
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger(HostMFAProduct.class.getName()).addHandler(capture);
        HostClient bob = HostClient.signedIn("bob");
        JSONObject result = bob.post("/api/ids/authenticate", "txn_id", bob.preAuth("UserManagement"), "totp", totp(0));
        Logger.getLogger(HostMFAProduct.class.getName()).removeHandler(capture);
        // The callback writes the result as the controller made it, before MFAAPI would localize it.
        assertEquals("ads.statuscode.displaytext.success", result.getString("status_msg"));
        assertTrue(reports.stream().anyMatch(report -> new JSONObject(report).optString("resource").equals("UserManagement")));
        // The token from the finished MFA lets /app/users through a single time. A second visit
        // gets 401 again.
        bob.get("/app/users");
        assertEquals(200, bob.status);
        bob.get("/app/users");
        assertEquals(401, bob.status, "the session token lets the resource through once");

        // With trust_browser set during MFA, all three visits pass instead of only the first.
        HostClient trusted = HostClient.bobAfterMFA("AuditLogs", "trust_browser", "true");
        for (int i = 0; i < 3; i++) {
            trusted.get("/app/audit");
            assertEquals(200, trusted.status);
        }
    }

    @Test
    void cancelledExpiredAndUnknownTransactionsEnd() throws Exception {
        HostClient alice = HostClient.signedIn("alice");
        String cancelled = alice.preAuth("UserManagement");
        JSONObject cancel = alice.post("/api/ids/authenticate", "txn_id", cancelled, "cancel", "true");
        // Cancelling ends the transaction with failure. Its txn_id is then unknown and gives
        // invalid_request.
        assertEquals("failure", cancel.getString("authn_result"));
        assertEquals(message("ads.common.error.invalid_request"), alice.post("/api/ids/authenticate", "txn_id", cancelled).getString("status_msg"));
        String expired = alice.preAuth("UserManagement");
        // An EXPIRY_TIME of 1 lies long in the past, so the next call reports the transaction as
        // expired and fails it.
        sql("UPDATE IDSFwState SET EXPIRY_TIME = ? WHERE UNIQUE_TOKEN = ?", 1L, expired);
        JSONObject expiredResult = alice.post("/api/ids/authenticate", "txn_id", expired);
        assertEquals(message("ids.authn.mfa.transaction.status_msg.transaction_expired"), expiredResult.getString("status_msg"));
        assertEquals("failure", expiredResult.getString("authn_result"));
    }

    @Test
    void readsAccessRuleSettings() throws Exception {
        JSONObject rule = new HostClient().get("/api/ids/settings").getJSONArray("data").getJSONObject(0);
        // The settings list begins with rule 2, which guards three resources, allows MFA trust and
        // has three factor configurations.
        assertEquals(2L, rule.getLong("ACCESS_RULE_ID"));
        assertEquals("[\"Reports.Export\",\"UserManagement\",\"AuditLogs\"]", rule.getJSONArray("RESOURCES").toString());
        assertTrue(rule.getJSONObject("AUTHN_SETTINGS").getBoolean("IS_MFA_TRUST_ALLOWED"));
        assertEquals(3, rule.getJSONArray("AUTHN_FACTOR_CONFIG_LIST").length());
    }

    @Test
    void updatesAccessRuleSettings() throws Exception {
        HostClient alice = HostClient.signedIn("alice");
        // ACCESS_TYPE_FLAG 1 lets alice reach /app/users without MFA. The finally block restores
        // 3, and the 401 checked after it shows MFA is asked again.
        JSONObject updated = alice.postJSON("/api/ids/settings", "{\"data\":{\"id\":2,\"attributes\":{\"ACCESS_TYPE_FLAG\":1}}}");
        try {
            assertEquals("success", updated.getString("status"));
            alice.get("/app/users");
            assertEquals(200, alice.status, "access type 1 asks for no MFA");
        } finally {
            alice.postJSON("/api/ids/settings", "{\"data\":{\"id\":2,\"attributes\":{\"ACCESS_TYPE_FLAG\":3}}}");
        }
        alice.get("/app/users");
        assertEquals(401, alice.status);
        // Updating rule 1, or giving rule 2 the unguarded Reports.View, both return error. The
        // count of 3 shows a failed update leaves rule 2's resources as they were.
        assertEquals("error", alice.postJSON("/api/ids/settings", "{\"data\":{\"id\":1,\"attributes\":{\"ACCESS_TYPE_FLAG\":1}}}").getString("status"));
        assertEquals("error", alice.postJSON("/api/ids/settings", "{\"data\":{\"id\":2,\"attributes\":{\"RESOURCES\":[\"Reports.View\"]}}}").getString("status"));
        assertEquals(3, sql("SELECT COUNT(*) FROM IDSFwEndpointAccessRuleVsResources WHERE ENDPOINT_ACCESS_RULE_ID = ?", 2));
    }

    @Test
    void cleanupRemovesExpiredStatesAndTokensOfEndedSessions() throws Exception {
        HostClient alice = HostClient.signedIn("alice");
        String txnId = alice.preAuth("UserManagement");
        // Expires alice's open state. bob then signs in, finishes MFA so one token is tied to his
        // session, and logs out, which ends that session.
        sql("UPDATE IDSFwState SET EXPIRY_TIME = ? WHERE UNIQUE_TOKEN = ?", 1L, txnId);
        HostClient bob = new HostClient();
        long sessionId = bob.post("/login", "user_name", "bob").getLong("session_id");
        bob.post("/api/ids/authenticate", "txn_id", bob.preAuth("UserManagement"), "totp", totp(0));
        assertEquals(1, sql("SELECT COUNT(*) FROM IDSAuthnFwAuthnToken WHERE AAA_SESSION_ID = ?", sessionId));
        bob.post("/logout");

        // One run of the cleanup task removes both the expired state and the token of the ended
        // session.
        new CleanupTask().executeTask(new TaskContext());
        assertEquals(0, sql("SELECT COUNT(*) FROM IDSFwState WHERE UNIQUE_TOKEN = ?", txnId));
        assertEquals(0, sql("SELECT COUNT(*) FROM IDSAuthnFwAuthnToken WHERE AAA_SESSION_ID = ?", sessionId));
    }
}
