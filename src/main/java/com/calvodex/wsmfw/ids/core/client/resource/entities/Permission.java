/*
 * Contract for a permission under an action: its name, parent action, URL id, re-authentication
 * flags and a request check.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import javax.servlet.http.HttpServletRequest;

public interface Permission {

    public String getPermissionName();
     
    public Action getParentAction();
    
    public boolean validate(HttpServletRequest request);

    public String getIdsURLId();

    public Boolean isReAuthnBypassNotEnrolled();

    public Boolean isReAuthn();

}
