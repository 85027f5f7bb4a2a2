/*
 * Checks a request's access through ProductEndpoint.verifyAccess and reports the outcome as a JSON
 * result. On denial the result also carries the endpoint's details and a 401 status code.
 */
package com.calvodex.wsmfw.ids.authn.base.common.filters;

import com.calvodex.wsmfw.ids.authn.base.common.endpoints.ProductEndpoint;
import com.calvodex.wsmfw.ids.core.client.filters.IDSSubFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AuthnSubFilter implements IDSSubFilter
{
	private static final Logger LOGGER = Logger.getLogger(AuthnSubFilter.class.getName());
	private static final int HTTP_RESPONSE_STATUS_CODE_UNAUTHORIZED = 401;

	@Override
	public JSONObject doFilter(HttpServletRequest request)
    {
    	JSONObject responseJSON = new JSONObject();

    	try
        {
    		responseJSON.put("IS_JSON_RESPONSE", true);
    		// Starts false, so an exception from the access check leaves the request rejected.
    		responseJSON.put("FILTER_STATUS", false);

    		JSONObject authnResponse = new JSONObject();
    		// verifyAccess fills authnResponse, which is passed back only when access is denied.
    		boolean isAccessAuthenticated = ProductEndpoint.verifyAccess(request, authnResponse);
    		if(!isAccessAuthenticated)
    		{
    			responseJSON.put("RESPONSE", authnResponse);
    			responseJSON.put("FILTER_STATUS", false);
    			responseJSON.put("RESPONSE_STATUS_CODE", HTTP_RESPONSE_STATUS_CODE_UNAUTHORIZED);
    		}
    		else
    		{
    			responseJSON.put("FILTER_STATUS", true);
    		}
        }
        catch(Exception e)
        {
        	// The exception is logged and swallowed, leaving FILTER_STATUS false with no RESPONSE
        	// or status code set.
        	LOGGER.log(Level.SEVERE, "AuthnSubFilter.doFilter(): Exception - ", e);
        }

        return responseJSON;
    }
}
