/*
 * Anonymous GET endpoint at /proceed/generate that returns a JSON array of strings taken from an
 * external database. It reads the five settings that DBSelectAdvancedAction stores, from the same
 * property set. If any setting is empty it returns a server error. Otherwise it loads the driver,
 * runs the stored query with the mask bound as a %-wrapped pattern, and collects the first column
 * of each row. The reply always begins with an empty-string element, followed by each value
 * trimmed and escaped.
 */
package ru.welvato.jira.plugins;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/proceed")
@AnonymousAllowed
public class DBSelectRest {

    /**
     * Static and rebound by every constructor call, like the field in DBSelectAdvancedAction; both
     * point at entity "dbselect_entity.properties", id 1.
     */
    private static PropertySet ofbizPs;

    public DBSelectRest() {
        Map ofbizArgs = new HashMap();
        ofbizArgs.put("delegator.name", "default");
        ofbizArgs.put("entityName", "dbselect_entity.properties");
        ofbizArgs.put("entityId", new Long(1));
        ofbizPs = PropertySetManager.getInstance("ofbiz", ofbizArgs);
    }

    @Path("/generate")
    @GET
    @Produces("application/json")
    @AnonymousAllowed
    public Response getValues(@QueryParam("mask") String mask) {
                // The outer catch turns any exception not handled inside into a plain 500
                // response.
                try {

                    String driverName = "";
                    String urlName = "";
                    String userName = "";
                    String password = "";
                    String sqlQuery = "";

                    if (ofbizPs.exists(DBSelectAdvancedAction.DRIVER)){
                        driverName = ofbizPs.getString(DBSelectAdvancedAction.DRIVER);
                    }

                    if (ofbizPs.exists(DBSelectAdvancedAction.URL)){
                        urlName = ofbizPs.getString(DBSelectAdvancedAction.URL);
                    }

                    if (ofbizPs.exists(DBSelectAdvancedAction.USER_NAME)){
                        userName = ofbizPs.getString(DBSelectAdvancedAction.USER_NAME);
                    }

                    if (ofbizPs.exists(DBSelectAdvancedAction.PASSWORD)){
                        password = ofbizPs.getString(DBSelectAdvancedAction.PASSWORD);
                    }

                    if (ofbizPs.exists(DBSelectAdvancedAction.SQL_QUERY)){
                        sqlQuery = ofbizPs.getString(DBSelectAdvancedAction.SQL_QUERY);
                    }

                    // StringUtils.isEmpty is true for null and "", so a setting that exists but
                    // holds null also stops the request here; no connection is attempted with
                    // partial settings.
                    if (StringUtils.isEmpty(driverName) || StringUtils.isEmpty(urlName)
                            || StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)
                            || StringUtils.isEmpty(sqlQuery)){
                        return Response.serverError().build();
                    }

                    List<String> res = new ArrayList<>();
                    try {
                        // Loading the driver class runs its static initialiser, which lets
                        // DriverManager find the driver for the URL on the next line.
                        Class.forName(driverName).newInstance();
                        // try-with-resources closes the statement and then the connection, even
                        // when the query throws.
                        try (Connection conn = DriverManager.getConnection(urlName, userName, password);
                             PreparedStatement ps = conn.prepareStatement(sqlQuery)) {
                            try {
                                // With mask "ab" the bound value is "%ab%"; a null mask gives
                                // "%%". Any failure is swallowed, so a query with no placeholder
                                // still runs unfiltered.
                                ps.setString(1, "%" + (mask == null ? "" : mask) + "%");
                            } catch (Exception ex){
                                // the configured query may have no parameter
                            }
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()){
                                // Only the first column is read, and null values are skipped, so
                                // the list can be shorter than the row count.
                                Object obj = rs.getObject(1);
                                if (obj != null) {
                                    res.add(obj.toString());
                                }
                            }
                        }
                    } catch (Exception ex){
                        // Failures in driver loading, connecting or querying are logged to stderr
                        // and answered with 500, and no partial list is returned.
                        System.err.println(ex.getMessage());
                        ex.printStackTrace();
                        return Response.serverError().build();
                    }

                    StringBuilder resp = new StringBuilder();
                    resp.append("[");
                    // The empty-string element is always present, so zero rows yields [""].
                    resp.append("\"\"");
                    for (String val : res){
                        // Backslashes are escaped before quotes so the backslashes added for
                        // quotes are not doubled again; for example, the row value  a"b  becomes
                        // "a\"b".
                        resp.append(",\"" + val.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                    }
                    resp.append("]");

                    return Response.ok(resp.toString()).build();
                } catch (Exception e) {
                    e.printStackTrace();
                    return Response.serverError().build();
                }
            }

}
