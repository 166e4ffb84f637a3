/* Stands in for JIRA, the host that loads the plugins: a plain stand-in with the members that they call. */
package com.atlassian.jira;

import com.atlassian.plugin.webresource.WebResourceManager;

import java.util.HashMap;
import java.util.Map;

/** The host's components by type; JiraStandIn puts them here, and a test may put its own. */
public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();
    private static final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    public static <T> T getComponentInstanceOfType(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static <T> void addComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    public WebResourceManager getWebResourceManager() {
        return getComponentInstanceOfType(WebResourceManager.class);
    }
}
