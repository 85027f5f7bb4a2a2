/*
 * Builds an action's settings from its XML element: two URL ids, two re-authentication flags, and
 * a list of operation params with one per operation-param child. validate then checks an incoming
 * servlet request's parameters against that list. Subclasses supply the action name and reuse
 * getOperationParams.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractAction implements Action {

    private String idsURLSId;
    private String idsURLId;
    private Boolean reAuthn;
    private Boolean reAuthnBypassNotEnrolled;
    private List<OperationParam> operationParams = null;

    /**
     * Package-private, so only subclasses in this package can build an action.
     */
    AbstractAction(Element actionElement) {

        if (actionElement.getAttribute("ids-urls-id") != null) {
            this.idsURLSId = actionElement.getAttribute("ids-urls-id");
        }
        if (actionElement.getAttribute("ids-url-id") != null) {
            this.idsURLId = actionElement.getAttribute("ids-url-id");
        }
        // parseBoolean yields true only for "true" in any letter case, so a missing reauthn
        // attribute, read as an empty string, gives false.
        this.reAuthn = Boolean.parseBoolean(actionElement.getAttribute("reauthn"));
        this.reAuthnBypassNotEnrolled = Boolean.parseBoolean(actionElement.getAttribute("reauthn_bypass_notenrolled"));
        setOperationParamDetails(actionElement);

    }

    /**
     * Always assigns a fresh list, so operationParams is never null after construction; with no
     * operation-param children it stays empty. Each child yields one param, in document order.
     */
    private void setOperationParamDetails(Element actionElement) {
        
        List<Element> operationParamList = ResourceXMLParser.getChildNodesByTagName(actionElement, ResourceXMLParser.URIResources.OPERATION_PARAM.getValue() );
        if(operationParamList.isEmpty()){
            operationParams = new ArrayList<OperationParam> ();
        }
        if (operationParamList.size() > 0) {
            operationParams = new ArrayList<OperationParam> ();
            for (int i = 0; i < operationParamList.size(); i++) {
                Element operationParamElement = operationParamList.get(i);
                if(operationParamElement.getNodeType() == Node.ELEMENT_NODE){
                    // Reads the first child's next sibling, skipping the leading text node. With
                    // no child or no such sibling, the param becomes EMPTY_PARAM.
                    Element paramElement = operationParamElement.getFirstChild() != null ? (Element) operationParamElement.getFirstChild().getNextSibling() : null;
                    OperationParam operationParam;
                    if(paramElement != null) {
                        operationParam = new OperationParam(paramElement);     
                    }
                    else{
                        operationParam = new OperationParam();
                    }
                    operationParams.add(operationParam);   
                }
            }
        }
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    protected List<OperationParam> getOperationParams() {
        return operationParams;
    }

    @Override
    public boolean validate(HttpServletRequest request) {
        // Every operation param must match, stopping at the first mismatch. EMPTY_PARAM passes
        // any request. Both sides empty gives true; exactly one side empty gives false.
        if (getOperationParams().isEmpty() == false && request.getParameterMap().isEmpty() == false) {
            for (int i = 0; i < getOperationParams().size(); i++) {
                String operationParamName = getOperationParams().get(i).getParamName();
                // EMPTY_PARAM is skipped because its value is null, so OperationParam.validate
                // would always reject it. Request parameters not named in the list are never
                // checked: params [a=1] with request a=1&b=2 gives true.
                if (!operationParamName.equals("EMPTY_PARAM") && !getOperationParams().get(i).validate(request)) {
                    return false;
                }
            }
        } else if (getOperationParams().isEmpty() == false || request.getParameterMap().isEmpty() == false) {
            return false;
        }
        return true;
    }

    @Override
    public Boolean isReAuthnBypassNotEnrolled() {
        return reAuthnBypassNotEnrolled;
    }

    @Override
    public Boolean isReAuthn() {
        return reAuthn;
    }

    @Override
    public String getIdsURLSId() {
        return idsURLSId;
    }

    @Override
    public String getIdsURLId() {
        return idsURLId;
    }
}
