/*
 * A request parameter constraint: a name from RequestParam plus the value the request must carry.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class OperationParam extends RequestParam {

    String paramValue;

    OperationParam(Element paramElement) {
        super(paramElement);
        this.paramValue = paramElement.getAttribute("value");
    }
    
    OperationParam(){
         super();  
    }

    /**
     * True only when the request has the parameter and its value (the first, if repeated) equals
     * paramValue exactly, case included; a missing parameter gives false.
     */
    public boolean validate(HttpServletRequest request) {
        if (request.getParameter(getParamName()) != null) {
            if (request.getParameter(getParamName()).equals(getParamValue())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public String getParamValue() {
        return paramValue;
    }

}
