/*
 * Each lookup reads the HostUser row by USER_ID and gives null when there is none.
 */
package com.calvodex.ads.fw.common.user;

import com.calvodex.ads.fw.common.db.DBUtil;
import com.adventnet.persistence.Row;

/**
 * Stand-in for the host framework's user adapter: reads the host's HostUser table.
 */
public class UserAdapter {

    public String getUserMail(Long userId) throws Exception {
        Row userRow = DBUtil.getRowFromTable("HostUser", "USER_ID", userId);
        return userRow == null ? null : (String) userRow.get("EMAIL_ADDRESS");
    }

    public String getUserDisplayName(Long userId) throws Exception {
        Row userRow = DBUtil.getRowFromTable("HostUser", "USER_ID", userId);
        return userRow == null ? null : (String) userRow.get("DISPLAY_NAME");
    }
}
