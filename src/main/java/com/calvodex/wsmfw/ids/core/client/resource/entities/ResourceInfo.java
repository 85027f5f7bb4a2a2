/*
 * Bundles the idsURLId and idsURLSId values with an action and a permission. All four are set in
 * the constructor and only read afterwards, since there are no setters.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

public class ResourceInfo{

    private String idsURLId;
    private String idsURLSId;
    private Action parentAction;
    private Permission permission;

    public ResourceInfo(String idsURLId, String idsURLSId, Action parentAction, Permission permission) {
        this.idsURLId = idsURLId;
        this.idsURLSId = idsURLSId;
        this.parentAction = parentAction;
        this.permission = permission;
    }

    public String getIdsURLId() {
        return idsURLId;
    }

    public String getIdsURLSId() {
        return idsURLSId;
    }

    public Action getParentAction() {
        return parentAction;
    }

    public Permission getPermission() {
        return permission;
    }

}
