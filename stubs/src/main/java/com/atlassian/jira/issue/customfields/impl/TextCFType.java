/* Stands in for JIRA, the host that loads the plugins: a plain stand-in with the members that they call. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

public class TextCFType {
    public TextCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
    }
}
