/*
 * Holds one permission belonging to an action: its name, URL id, re-authentication flags and
 * operation params. Flags are inherited from the parent action when the element leaves them blank.
 * One constructor reads a permission element; the other builds the catch-all ALL_PERMISSION with
 * no params. validate decides whether a request satisfies the permission's params.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;
import com.calvodex.wsmfw.ids.core.client.resource.utils.IDSAgentUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractPermission implements Permission {

    private Action parentAction;
    private String permissionName;
    private String idsURLId;
    private List<OperationParam> operationParams = null;
    private Boolean reAuthn;
    private Boolean reAuthnBypassNotEnrolled;

    AbstractPermission(Element permissionElement, Action parentAction) {
        this.parentAction = parentAction;
        this.permissionName = permissionElement.getAttribute("name");
        
        // An empty or missing attribute inherits the parent action's flag, so the parent must
        // already hold its flags. For example, action reauthn="true" with a blank permission
        // attribute gives true, while reauthn="false" on the permission gives false.
        this.reAuthn = permissionElement.getAttribute("reauthn").isEmpty() ? this.parentAction.isReAuthn() : Boolean.parseBoolean(permissionElement.getAttribute("reauthn"));
        this.reAuthnBypassNotEnrolled = permissionElement.getAttribute("reauthn_bypass_notenrolled").isEmpty() ? this.parentAction.isReAuthnBypassNotEnrolled() : Boolean.parseBoolean(permissionElement.getAttribute("reauthn_bypass_notenrolled"));
        this.idsURLId = permissionElement.getAttribute("ids-url-id");
        setOperationParamDetails(permissionElement);

    }

    /**
     * Builds the catch-all permission: named ALL_PERMISSION, no URL id, flags copied from the
     * parent, and an empty param list. validate accepts any request for it.
     */
    AbstractPermission(Action parentAction) {
        this.parentAction = parentAction;
        this.permissionName = "ALL_PERMISSION";
        this.reAuthn = this.parentAction.isReAuthn();
        this.reAuthnBypassNotEnrolled = this.parentAction.isReAuthnBypassNotEnrolled();
        this.idsURLId = null;
        operationParams = new ArrayList<OperationParam>();

    }

    @Override
    public Action getParentAction() {
        return parentAction;
    }

    @Override
    public boolean validate(HttpServletRequest request) {
        // For a named permission the result is true unless some non-EMPTY_PARAM param fails, and
        // the loop stops at that failure. An empty param list accepts any request, while params
        // with a parameterless request give false. With params [a=1, EMPTY_PARAM], request a=2
        // gives false and a=1 gives true. Unlike AbstractAction.validate, no params plus a
        // non-empty request is accepted.
        boolean isValidated = false;
        if (getPermissionName().equals("ALL_PERMISSION") == false) {
            if (getOperationParams().isEmpty() == false && request.getParameterMap().isEmpty() == false) {
                for (int i = 0; i < getOperationParams().size(); i++) {

                    String operationParamName = getOperationParams().get(i).getParamName();
                    if (!operationParamName.equals("EMPTY_PARAM")) {
                        isValidated = getOperationParams().get(i).validate(request);
                        if (!isValidated) {
                            break;
                        }
                    } else {
                        isValidated = true;
                    }
                }
            } else if (getOperationParams().isEmpty() && request.getParameterMap().isEmpty() == false) {
                isValidated = true;
            } else if (getOperationParams().isEmpty() == false && request.getParameterMap().isEmpty()) {
                isValidated = false;
            } else if (getOperationParams().isEmpty() && request.getParameterMap().isEmpty()) {
                isValidated = true;
            }
        } else {
            isValidated = true;
        }
        return isValidated;

    }

    @Override
    public String getPermissionName() {
        return permissionName;
    }

    protected List<OperationParam> getOperationParams() {
        return operationParams;
    }

    @Override
    public String getIdsURLId() {
        return idsURLId;
    }

    @Override
    public Boolean isReAuthnBypassNotEnrolled() {
        return reAuthnBypassNotEnrolled;
    }

    @Override
    public Boolean isReAuthn() {
        return reAuthn;
    }

    /**
     * Takes the node after the permission's first child, skipping the leading text node, as the
     * operation-param container. Each param child becomes one OperationParam, in order, after
     * being passed to IDSAgentUtils.validateOperationParamXML. With no first child, or no param
     * children, operationParams ends up an empty list, never null.
     */
    private void setOperationParamDetails(Element permissionElement) {
        Element operationParamElement = null;
        if (permissionElement.getFirstChild() != null) {
            operationParamElement = (Element) permissionElement.getFirstChild().getNextSibling();
            List<Element> paramList = ResourceXMLParser.getChildNodesByTagName(operationParamElement, ResourceXMLParser.URIResources.PARAM.getValue());
            if (paramList.isEmpty()) {
                operationParams = new ArrayList<OperationParam>();
            }
            if (paramList.size() > 0) {
                operationParams = new ArrayList<OperationParam>();
                for (int i = 0; i < paramList.size(); i++) {
                    Element paramElement = paramList.get(i);

                    if (operationParamElement.getNodeType() == Node.ELEMENT_NODE) {
                        if (paramElement != null) { 
                            IDSAgentUtils.validateOperationParamXML(operationParamElement, paramElement);
                            operationParams.add(new OperationParam(paramElement));
                        } else {
                            IDSAgentUtils.validateOperationParamXML(operationParamElement, null);
                            operationParams.add(new OperationParam());
                        }
                    }
                }
            }
        } else {
            operationParams = new ArrayList<OperationParam> ();
        }
    }

}
