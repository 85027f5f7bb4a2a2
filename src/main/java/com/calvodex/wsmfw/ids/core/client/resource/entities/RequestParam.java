/*
 * Base for request parameters, holding a name and type read from a param element's attributes. The
 * no-argument form makes a placeholder named EMPTY_PARAM with a null type.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import org.w3c.dom.Element;

abstract class RequestParam {
    private String paramName;
    private String paramType;

    RequestParam(Element paramElement){
        initRequestParam(paramElement);
    }

    RequestParam() {
        this.paramName = "EMPTY_PARAM";
    }
    
    private void initRequestParam(Element paramElement) {
        this.paramName = paramElement.getAttribute("name");
        this.paramType = paramElement.getAttribute("type");
    }

    
    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

}
