/*
 * Admin web action that saves five external-database settings (JDBC driver class, URL, user name,
 * password and SQL query) into an OfBiz-backed property set and reads them back for display. The
 * constructor binds the property set to entity "dbselect_entity.properties" with id 1. The form
 * values arrive through the plain setters, and doSave writes them. The ...Val getters read the
 * stored values back, giving "" for anything absent. A plain execute runs doSave, doDefault runs
 * doList, and both end with the "success" result.
 */
package ru.welvato.jira.plugins;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.HashMap;
import java.util.Map;

public class DBSelectAdvancedAction extends JiraWebActionSupport {

    /**
     * Property-set keys; DBSelectRest reads the stored settings through these same constants, so
     * changing a key string affects both the writer here and that reader.
     */
    public static final String DRIVER = "ru.welvato.jira.plugins.dbselect.driver";
    public static final String URL = "ru.welvato.jira.plugins.dbselect.url";
    public static final String USER_NAME = "ru.welvato.jira.plugins.dbselect.user.name";
    public static final String PASSWORD = "ru.welvato.jira.plugins.dbselect.password";
    public static final String SQL_QUERY = "ru.welvato.jira.plugins.dbselect.sql.query";

    private String action;
    private String driverName;
    private String urlName;
    private String userName;
    private String password;
    private String sqlQuery;

    private ApplicationProperties applicationProperties;

    /**
     * Static, so each construction rebinds the single field shared by every instance; since
     * DBSelectRest opens the same entity name and id, both classes see the same stored values.
     */
    private static PropertySet ofbizPs;

    private WebResourceManager webResourceManager;

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Exposes isSystemAdministrator() as a bean property named "permissions".
     */
    public boolean getPermissions() {
        return isSystemAdministrator();
    }

    public DBSelectAdvancedAction(ApplicationProperties applicationProperties) {
        Map ofbizArgs = new HashMap();
        ofbizArgs.put("delegator.name", "default");
        ofbizArgs.put("entityName", "dbselect_entity.properties");
        ofbizArgs.put("entityId", new Long(1));
        ofbizPs = PropertySetManager.getInstance("ofbiz", ofbizArgs);
        this.applicationProperties = applicationProperties;
    }

    /**
     * Returns "" both when the key was never stored and when the stored value is null, so callers
     * never receive null; the four getters below follow the same pattern for their keys.
     */
    public String getSqlQueryVal(){
        String val = null;
        if (ofbizPs.exists(SQL_QUERY)){
            val = ofbizPs.getString(SQL_QUERY);
        }
        return val == null ? "" : val;
    }

    public String getDriverNameVal(){
        String val = null;
        if (ofbizPs.exists(DRIVER)){
            val = ofbizPs.getString(DRIVER);
        }
        return val == null ? "" : val;
    }
    public String getUrlNameVal(){
        String val = null;
        if (ofbizPs.exists(URL)){
            val = ofbizPs.getString(URL);
        }
        return val == null ? "" : val;
    }
    public String getPasswordVal(){
        String val = null;
        if (ofbizPs.exists(PASSWORD)){
            val = ofbizPs.getString(PASSWORD);
        }
        return val == null ? "" : val;
    }
    public String getUserNameVal(){
        String val = null;
        if (ofbizPs.exists(USER_NAME)){
            val = ofbizPs.getString(USER_NAME);
        }
        return val == null ? "" : val;
    }

    /**
     * Only userName is refreshed from storage; the other fields keep whatever was bound from the
     * request.
     */
    public String doList() {
        if (ofbizPs.exists(USER_NAME)){
            userName = ofbizPs.getString(USER_NAME);
        }
        return "success";
    }

    public String doDefault() throws Exception {
        return doList();
    }

    /**
     * Submitting the action without a named command saves.
     */
    protected String doExecute() throws Exception {
        return doSave();
    }

    /**
     * All five field values are written unconditionally, so a field not bound from the request
     * overwrites its saved setting with null before doList returns "success".
     */
    public String doSave() throws Exception {
        ofbizPs.setString(DRIVER, driverName);
        ofbizPs.setString(URL, urlName);
        ofbizPs.setString(USER_NAME, userName);
        ofbizPs.setString(PASSWORD, password);
        ofbizPs.setString(SQL_QUERY, sqlQuery);
        return doList();
    }

}
