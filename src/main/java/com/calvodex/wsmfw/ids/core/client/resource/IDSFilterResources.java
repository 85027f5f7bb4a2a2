/*
 * Holds the access rules from one web application's resource XML: each instance hands itself to
 * ResourceXMLParser to be filled, then indexes permissions by URL id and by URLS id. A request is
 * matched by taking the list for its id and picking the first permission that validates it.
 * Instances are registered per context path in a static map, and the matched entry for the running
 * request lives in a thread-local.
 */
package com.calvodex.wsmfw.ids.core.client.resource;

import com.calvodex.wsmfw.ids.core.client.resource.entities.Permission;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;
import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * This Util class is used to load all the data from resources.xml for the client applications which use IDSFilter.<br>
 * Each client application can have it's own resources.xml file which should be defined in web.xml as init-param["resource-config"]
 *
 */
public final class IDSFilterResources {

    public static final Logger LOGGER = Logger.getLogger(IDSFilterResources.class.getName());
    private static final Map<String, IDSFilterResources> IDS_FILTER_RESOURCE_INSTANCES = new HashMap<>(); //Keyed by the web context path.
    /**
     * Set by IDSFilter for the request on the current thread and removed in its finally block;
     * null when nothing matched or no lookup ran.
     */
    private static final ThreadLocal<ResourceInfo> RESOURCE_INFO_THREAD_LOCAL = new ThreadLocal<>();
    /**
     * Static, so entries added through any instance are seen by all, in insertion order.
     */
    private static final LinkedHashMap<String, List<String>> REAUTHN_ACTION_PERMISSIONS = new LinkedHashMap<>();
    /**
     * Keyed by the URLS id of a permission's parent action. Lists keep the order permissions were
     * added, which is the order matches are tried.
     */
    private final Map<String, List<Permission>> urlsVsPermission = new HashMap<String, List<Permission>>();
    private final Map<String, List<Permission>> urlVsPermission = new HashMap<>();
    private Properties properties = new Properties();
    /**
     * The resource-config param is appended to WEB-INF with no separator, so it needs a leading
     * slash: "/resources.xml" resolves to WEB-INF/resources.xml. The resources.xsd schema is
     * looked up beside this class.
     */
    public IDSFilterResources(FilterConfig filterConfig)  throws Exception
    {
        //Reading Resource XMLS
        String resourceXMLPath = filterConfig.getServletContext().getRealPath("WEB-INF" +filterConfig.getInitParameter("resource-config"));
        URL resourceXSDInfo = getClass().getResource("resources.xsd");
        ResourceXMLParser.initIDMFilterResources(resourceXMLPath, resourceXSDInfo, this);
    }

    public void addProperties(Properties prop)
    {
        if(prop != null)
        {
            // Each key is cast to String, so the given set must hold only string keys; keys
            // already present are overwritten.
            for(Iterator<?> keys = prop.keySet().iterator(); keys.hasNext();)
            {
                String key = (String)keys.next();
                this.properties.put(key, prop.getProperty(key));
            }

        }
    }
    public String getProperty(String propertyName)
    {
        return this.properties.getProperty(propertyName);
    }
    public ResourceInfo getMatchingResourceDetails(HttpServletRequest request,String urlID, String urlsID)
    {
        if(urlsID == null && urlID == null)
        {
            return null;
        }
        List<Permission> permissionList = null;
        if(urlID != null)
        {
            permissionList =  urlVsPermission.get(urlID);
        }
        // When both ids are given, the URLS id list replaces the URL id list even if it has no
        // entry: ids "a" and "b" use only the list for "b".
        if(urlsID != null)
        {
            permissionList =  urlsVsPermission.get(urlsID);
        }
        return initResourceInfo(permissionList,request,urlID,urlsID);
    }

    private ResourceInfo initResourceInfo(List<Permission> permissionList,HttpServletRequest request,String urlId,String urlsId)
    {
        if(permissionList != null)
        {
            // The first permission whose validate accepts the request wins; null when the id has
            // no list or nothing validates.
            for(Iterator<Permission> permissionIterator = permissionList.iterator(); permissionIterator.hasNext();)
            {
                Permission permission = permissionIterator.next();
                if(permission.validate(request))
                {
                    return new ResourceInfo(urlId,urlsId,permission.getParentAction(),permission);
                }
            }
            return null;
        }

        return null;
    }

    public static void setCurrentResourceInfo(ResourceInfo resourceInfo)
    {
        RESOURCE_INFO_THREAD_LOCAL.set(resourceInfo);
    }

    public static ResourceInfo getCurrentResourceInfo()
    {
        return RESOURCE_INFO_THREAD_LOCAL.get();
    }

    /**
     * A permission can land in up to three lists: under its own URL id, its parent action's URLS
     * id and its parent action's URL id. When its own URL id equals the parent's, it is stored
     * twice in one list. The permission needs a parent action.
     */
    public void addToPermission(Permission permission)
    {
        if(permission.getIdsURLId() != null && !permission.getIdsURLId().isEmpty())
        {
            addToURLVsPermission(permission,permission.getIdsURLId());
        }

        if(permission.getParentAction().getIdsURLSId() != null && !permission.getParentAction().getIdsURLSId().isEmpty())
        {
            addToURLSVsPermission(permission,permission.getParentAction().getIdsURLSId());
        }

        if(permission.getParentAction().getIdsURLId() != null && !permission.getParentAction().getIdsURLId().isEmpty())
        {
            addToURLVsPermission(permission,permission.getParentAction().getIdsURLId());
        }

    }

    private void addToURLVsPermission(Permission permission,String idsURLId)
    {

        List<Permission> permissionList = new ArrayList<>();
        if(urlVsPermission.containsKey(idsURLId))
        {
            permissionList = urlVsPermission.get(idsURLId);
        }

        permissionList.add(permission);
        urlVsPermission.put(idsURLId, permissionList);
    }

    private void addToURLSVsPermission(Permission permission,String idsURLSId)
    {
        List<Permission> permissionList = new ArrayList<Permission>();
        if(urlsVsPermission.containsKey(idsURLSId))
        {
            permissionList = urlsVsPermission.get(idsURLSId);
        }

        permissionList.add(permission);
        urlsVsPermission.put(idsURLSId, permissionList);
    }

    /**
     * Writes to the static map, so a later call with the same action name replaces the earlier
     * permissions for every instance.
     */
    public void addReAuthnActionPermissions(String actionName, List<String> permissions){
        REAUTHN_ACTION_PERMISSIONS.put(actionName, permissions);
    }

    /**
     * Returns the shared map itself, so callers see and can change the live entries.
     */
    public static LinkedHashMap<String, List<String>> getReAuthnActionPermissions(){
        return REAUTHN_ACTION_PERMISSIONS;
    }

    public static void addResourceInstance(String contextPath, IDSFilterResources filterResource){
        IDS_FILTER_RESOURCE_INSTANCES.put(contextPath, filterResource);
    }

    public static IDSFilterResources getInstance(String webContext) {
        // Tries the path as given, then with a trailing separator, so a caller matches a
        // registered real path that ends in one.
        if(IDS_FILTER_RESOURCE_INSTANCES.containsKey(webContext)){
            return IDS_FILTER_RESOURCE_INSTANCES.get(webContext);
        } else if(IDS_FILTER_RESOURCE_INSTANCES.containsKey(webContext + File.separator)){
            return IDS_FILTER_RESOURCE_INSTANCES.get(webContext + File.separator);
        }else{
            return null;
        }
    }

    public static void clearCurrentResourceInfo()
    {
        RESOURCE_INFO_THREAD_LOCAL.remove();
    }
}
