/*
 * Pluggable check that IDSFilter loads from its authn-filter init param; the returned JSON decides
 * whether the request continues.
 */
package com.calvodex.wsmfw.ids.core.client.filters;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface IDSSubFilter {

    /*
     *
     * {
     *    FILTER_STATUS: boolean,
     *    RESPONSE_STATUS_CODE : int,
     *    RESPONSE : JSONObject
     * }
     *
     * */
    JSONObject doFilter(HttpServletRequest request);
}
