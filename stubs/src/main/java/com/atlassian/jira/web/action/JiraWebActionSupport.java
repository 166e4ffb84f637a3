/* Stands in for JIRA, the host that loads the plugins: a plain stand-in with the members that they call. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The base of the webwork actions that JiraStandIn serves under /secure/admin/. */
public class JiraWebActionSupport {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    protected final Log log = LogFactory.getLog(getClass());

    public String execute() throws Exception {
        return doExecute();
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public I18nHelper getI18nHelper() {
        return ComponentManager.getComponentInstanceOfType(I18nHelper.class);
    }

    /** The stand-in's logged-in user is an administrator. */
    public boolean isSystemAdministrator() {
        return true;
    }

    public boolean isHasPermission(int permissionType) {
        return true;
    }
}
