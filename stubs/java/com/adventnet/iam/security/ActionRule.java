package com.adventnet.iam.security;

import java.util.Map;

/**
 * Stand-in for the host's security layer: the URL rule that matched a request, with its custom
 * attributes.
 */
public class ActionRule {
    private final Map<String, String> customAttributes;

    public ActionRule(Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }
}
