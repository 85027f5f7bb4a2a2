/*
 * Contract for a configured action: its URL ids, name, re-authentication flags and a check of a
 * request's parameters.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import javax.servlet.http.HttpServletRequest;

public interface Action {

    String getIdsURLSId();

    String getIdsURLId();

    String getActionName();

    Boolean isReAuthnBypassNotEnrolled();

    Boolean isReAuthn();

    boolean validate(HttpServletRequest request);

}
