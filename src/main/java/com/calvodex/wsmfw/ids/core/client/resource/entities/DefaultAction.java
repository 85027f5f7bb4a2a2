/*
 * Builds a named action from XML and registers its permissions with the shared IDSFilterResources:
 * one DefaultPermission per permission element, or a single catch-all one when there are none.
 * Actions needing re-authentication, or having permissions that need it, are also registered with
 * the names of those permissions.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;
import com.calvodex.wsmfw.ids.core.client.resource.utils.IDSAgentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultAction extends AbstractAction {

    private String actionName;
    private HashMap<String, Permission> actionPermissions = new HashMap<String, Permission>();

    public DefaultAction(Element defaultActionElement, IDSFilterResources idsFilterResources) throws Exception {
        // super runs first, so this action's reauthn flags are set before the permissions built
        // below read them through their parent reference. actionName is also set before
        // registration uses it.
        super(defaultActionElement);
        this.actionName = defaultActionElement.getAttribute("name");
        setActionPermissionDetails(defaultActionElement, idsFilterResources);

    }

    @Override
    public String getActionName() {
        return actionName;
    }

    private void setActionPermissionDetails(Element actionElement, IDSFilterResources idsFilterResources) throws Exception {

        List<String> reAuthnPermissionsList = new ArrayList<String>();
        List<Element> permissionNodeList = ResourceXMLParser.getChildNodesByTagName(actionElement, ResourceXMLParser.URIResources.PERMISSION.getValue());

        if (permissionNodeList.isEmpty()) {

            // The catch-all permission goes only to idsFilterResources; actionPermissions stays
            // empty.
            DefaultPermission allPermission = new DefaultPermission(this);
            idsFilterResources.addToPermission(allPermission);
        }

        if (permissionNodeList.size() > 0) {
            int emptyPermissionCount = 0;
            for (int i = 0; i < permissionNodeList.size(); i++) {

                Element permissionElement = permissionNodeList.get(i);

                if (permissionElement.getNodeType() == Node.ELEMENT_NODE) {
                    // Running count of nameless permissions so far, including this one; the second
                    // nameless element is validated with 2.
                    emptyPermissionCount += permissionElement.getAttribute("name").isEmpty() ? 1 : 0;
                    IDSAgentUtils.validatePermissionXML(permissionElement, emptyPermissionCount);
                    DefaultPermission defaultPermission = new DefaultPermission(permissionElement, this);
                    idsFilterResources.addToPermission(defaultPermission);
                    // Keyed by name, so a later permission with a repeated name replaces the
                    // earlier one here, though both were registered above.
                    this.actionPermissions.put(defaultPermission.getPermissionName(), defaultPermission);
                    if (defaultPermission.isReAuthn()) {
                        reAuthnPermissionsList.add(defaultPermission.getPermissionName());
                    }
                }
            }
        }
        // An empty list is still registered when only the action itself has reauthn set.
        if (isReAuthn() || reAuthnPermissionsList.size() > 0) {
            idsFilterResources.addReAuthnActionPermissions(this.actionName, reAuthnPermissionsList);
        }

    }
}
