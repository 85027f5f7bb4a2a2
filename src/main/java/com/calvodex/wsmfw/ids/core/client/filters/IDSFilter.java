/*
 * Servlet filter that finds the resource entry configured for each request's URL rule, keeps it on
 * the current thread, and asks a pluggable IDSSubFilter whether the request may go on. Resources
 * and the sub filter are built once in init and held in static fields shared by every instance in
 * the class loader. On rejection, the sub filter's JSON supplies the status code and body. The
 * per-thread entry is cleared after every request.
 */
package com.calvodex.wsmfw.ids.core.client.filters;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Filter that resolves the resource details of the request and passes it on
 * only when the configured authentication sub filter allows it.
 *
 */
public class IDSFilter implements Filter{

    public static final Logger LOGGER = Logger.getLogger(IDSFilter.class.getName());
    /**
     * Built by the first init call and also registered under the context's real path, so
     * IDSFilterResources.getInstance can return it.
     */
    private static IDSFilterResources filterResources = null;
    /**
     * Created by reflection from the authn-filter init param, which must name an IDSSubFilter
     * class with a public no-argument constructor.
     */
    private static IDSSubFilter authnFilterInstance = null;


   /* Loads the filter resources and the authentication sub filter given in the init params.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            if(filterResources == null){
                synchronized(IDSFilter.class){
                    if(filterResources == null){
                        filterResources = new IDSFilterResources(filterConfig);
                        IDSFilterResources.addResourceInstance(filterConfig.getServletContext().getRealPath(""), filterResources);
                        LOGGER.log(Level.INFO, "IDSFilter.init(): XML Parsing and, loading of resources are completed for Context : {0}", filterConfig.getServletContext().getRealPath(""));
                    }
                }
            }
            // When the authn-filter param is missing, no sub filter is set up, and doFilter then
            // never passes a request down the chain.
            if(authnFilterInstance == null && filterConfig.getInitParameter("authn-filter") != null){
                synchronized(IDSFilter.class){
                    if(authnFilterInstance == null){
                        authnFilterInstance = (IDSSubFilter) Class.forName(filterConfig.getInitParameter("authn-filter")).getConstructor().newInstance();
                    }
                }
            }

        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        boolean isFilterPassed = false;
        try {
            // Runs first so the matched entry is already on the thread when the sub filter runs.
            parseResourceInfo(request);
            if(authnFilterInstance != null) {
                JSONObject authnFilterResponse = authnFilterInstance.doFilter(request);
                // optBoolean yields false when FILTER_STATUS is absent, so a response lacking it
                // counts as a rejection.
                isFilterPassed = authnFilterResponse.optBoolean("FILTER_STATUS");
                if(!isFilterPassed)
                {
                    // The status is set only when the sub filter supplies one; otherwise the
                    // container's default stands.
                    if (authnFilterResponse.has("RESPONSE_STATUS_CODE")) {
                        response.setStatus(authnFilterResponse.optInt("RESPONSE_STATUS_CODE"));
                    }
                    CommonUtil.setResponseJSON(response, authnFilterResponse.optJSONObject("RESPONSE"));
                }
            }

            if (isFilterPassed){
                filterChain.doFilter(servletRequest, servletResponse);
            }
        } catch(Exception e) {
            // Exceptions, including those thrown further down the chain, are logged and passed on
            // to the container, which answers with an error status.
            LOGGER.log(Level.SEVERE, "IDSFilter.doFilter(): Exception - ", e);
            throw new ServletException(e);
        }finally {
            // Cleared even on exceptions because container threads are reused, and a stale entry
            // would otherwise be seen by the next request on the same thread.
            IDSFilterResources.clearCurrentResourceInfo();
		}
     
    }
    @Override
    public void destroy()
    {
    	
    }

    private void parseResourceInfo(HttpServletRequest request) {
        // Only requests wrapped by the security framework carry a URL action rule; others leave no
        // entry on the thread.
        if (filterResources != null && request instanceof SecurityRequestWrapper) {
            SecurityRequestWrapper secureRequest = (SecurityRequestWrapper)request;
            ActionRule actionRule = secureRequest.getURLActionRule();
            String idsURLId = actionRule.getCustomAttribute("ids-url-id");
            String idsURLSId = actionRule.getCustomAttribute("ids-urls-id");
            // Either attribute is enough. The lookup can still return null when no permission
            // validates the request, and that null is stored.
            if (SecurityUtil.isValid(idsURLSId) || SecurityUtil.isValid(idsURLId)) {
                ResourceInfo resourceInfo = filterResources.getMatchingResourceDetails(request, idsURLId, idsURLSId);
                IDSFilterResources.setCurrentResourceInfo(resourceInfo);
            }
        }
    }
}
