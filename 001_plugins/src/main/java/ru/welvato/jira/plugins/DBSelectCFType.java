/*
 * Custom field type that stores and handles values exactly as a text field, with one addition:
 * each construction asks the web resource manager to require the plugin's "dbselect" web resource.
 */
package ru.welvato.jira.plugins;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.customfields.impl.TextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.plugin.webresource.WebResourceManager;

public class DBSelectCFType extends TextCFType {

    /**
     * Field initialisers run before the constructor body, so this manager is already set when the
     * constructor calls requireResource.
     */
    WebResourceManager webResourceManager = ComponentManager.getInstance().getWebResourceManager();

    public DBSelectCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
        webResourceManager.requireResource("ru.welvato.jira.plugins.db-select-custom-field:dbselect");
    }

}
