/*
 * Routes each request by exact URI and method. POST /login finds the AaaLogin row by name and
 * domain ("-" when none is given), adds an ACTIVE AaaAccSession row and keeps a Credential in the
 * session for HostSecurityFilter to bind. POST /logout marks that row INACTIVE and invalidates the
 * session. The /api/ids routes go to MFAAPI and SettingsAPI, and a settings body that does not
 * parse is read as an empty object. Any /app/ path gets fixed JSON, and other paths get 404.
 */
package com.calvodex.ads.fw.host;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.wsmfw.ids.authn.base.common.AuthnConstants;
import com.calvodex.wsmfw.ids.authn.base.common.apis.MFAAPI;
import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the host's web application: its sign-in, the module's API routes, the
 * post-authentication callback and the host's own pages under /app/.
 */
public class HostServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String CREDENTIAL = "credential";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getRequestURI();
        boolean isPost = "POST".equals(request.getMethod());
        try {
            if ("/login".equals(path) && isPost) {
                login(request, response);
            } else if ("/logout".equals(path) && isPost) {
                logout(request, response);
            } else if ("/api/ids/preauth".equals(path) && isPost) {
                MFAAPI.getInstance().preAuth(request, response);
            } else if ("/api/ids/authenticate".equals(path)) {
                MFAAPI.getInstance().authenticate(request, response);
            } else if ("/api/ids/settings".equals(path)) {
                JSONObject responseJSON = isPost ? SettingsAPI.getInstance().updateAccessRuleSettings(readBody(request))
                    : SettingsAPI.getInstance().getAccessRuleSettings(new JSONObject());
                CommonUtil.setResponseJSON(response, responseJSON);
            } else if ("/ids/postauthn".equals(path)) {
                CommonUtil.setResponseJSON(response, (JSONObject) request.getAttribute(AuthnConstants.MFATransaction.POST_AUTHN_DATA));
            } else if (path.startsWith("/app/")) {
                CommonUtil.setResponseJSON(response, new JSONObject().put("page", path).put("status", "served"));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /** Finds the AaaLogin row, adds an ACTIVE AaaAccSession row and keeps the Credential in the session. */
    private void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String loginName = request.getParameter(AuthnConstants.USER_NAME);
        String domainName = request.getParameter(AuthnConstants.DOMAIN_NAME) != null ? request.getParameter(AuthnConstants.DOMAIN_NAME) : "-";
        Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        loginCrit = loginCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        Row loginRow = DBUtil.getRowFromTable("AaaLogin", loginCrit);
        if (loginRow == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            CommonUtil.setResponseJSON(response, new JSONObject().put("status", "failure"));
            return;
        }
        Row sessionRow = new Row("AaaAccSession");
        sessionRow.set("USER_ID", loginRow.get("USER_ID"));
        sessionRow.set("STATUS", "ACTIVE");
        DataObject sessionDO = new WritableDataObject();
        sessionDO.addRow(sessionRow);
        CommonUtil.getPersistence().add(sessionDO);
        Credential credential = new Credential((Long) loginRow.get("USER_ID"), (String) loginRow.get("NAME"), (String) loginRow.get("DOMAINNAME"), (Long) sessionRow.get("SESSION_ID"));
        request.getSession(true).setAttribute(CREDENTIAL, credential);
        CommonUtil.setResponseJSON(response, new JSONObject().put("status", "success").put("user_id", credential.getUserId()).put("session_id", credential.getSessionId()));
    }

    private void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession(false);
        Credential credential = session != null ? (Credential) session.getAttribute(CREDENTIAL) : null;
        if (credential != null) {
            UpdateQuery sessionUpdate = new UpdateQueryImpl("AaaAccSession");
            sessionUpdate.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), credential.getSessionId(), QueryConstants.EQUAL));
            sessionUpdate.setUpdateColumn("STATUS", "INACTIVE");
            CommonUtil.getPersistence().update(sessionUpdate);
        }
        if (session != null) {
            session.invalidate();
        }
        CommonUtil.setResponseJSON(response, new JSONObject().put("status", "success"));
    }

    private static JSONObject readBody(HttpServletRequest request) throws IOException {
        try {
            return new JSONObject(new JSONTokener(request.getReader()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
