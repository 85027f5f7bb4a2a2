/*
 * Concrete permission that passes either a permission element plus its parent action, or only the
 * parent, to AbstractPermission.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import org.w3c.dom.Element;

public class DefaultPermission extends AbstractPermission {

    public DefaultPermission(Element element, Action parentAction) {
        super(element, parentAction);

    }

    public DefaultPermission(Action parentAction) {
        super(parentAction);
    }
}
