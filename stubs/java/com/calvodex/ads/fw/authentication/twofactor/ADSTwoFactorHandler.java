package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's two-factor handler: the user's two-factor mode from the
 * host's HostUser table, and the mail stand-in that sends codes.
 */
public class ADSTwoFactorHandler {

    /** USER_ID and MODE_NAME of the user; empty for an unknown user. */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception {
        Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        loginCrit = loginCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        SelectQuery query = DBUtil.getJoinQuery("AaaLogin", "HostUser", "USER_ID", "USER_ID", 1, loginCrit);
        query.addSelectColumn(Column.getColumn("HostUser", "*"));
        DataObject userDO = CommonUtil.getPersistence().get(query);
        JSONObject userDetails = new JSONObject();
        if (!userDO.isEmpty()) {
            userDetails.put("USER_ID", userDO.getFirstRow("HostUser").get("USER_ID"));
            userDetails.put("MODE_NAME", userDO.getFirstRow("HostUser").get("TFA_MODE"));
        }
        return userDetails;
    }

    public static String getTwoFactorAuthClassName(String modeName) {
        return "TFA_MAIL_AUTHENTICATOR".equals(modeName) ? MailAuthenticator.class.getName() : null;
    }
}
