package ru.welvato.jira.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Scanner;

import jira.standin.JiraStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The settings page and the REST list, through JiraStandIn as it serves the plugin. */
public class DBSelectTest {
    private static final String DRIVER = "org.h2.Driver";
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
     * plugin's own connections see the table made through this class's connection.
     */
    private static final String URL = "jdbc:h2:mem:items;DB_CLOSE_DELAY=-1";
    private static JiraStandIn jira;
    private static int port;
    private static Connection db;

    @BeforeClass
    public static void start() throws Exception {
        // Set before start, so every property-set file is written into a fresh, empty temporary
        // home.
        System.setProperty("jira.home", Files.createTempDirectory("jira-home").toString());
        jira = new JiraStandIn();
        // Port 0 lets start pick any free port; http() builds its URLs from the port returned
        // here.
        port = jira.start(0);
        // This connection stays open until stop, so it is the one session the sessions check
        // expects to remain.
        db = DriverManager.getConnection(URL, "sa", "secret");
        db.createStatement().execute("create table items (name varchar(50))");
        // The double quote and the backslash exercise JSON escaping, 'zzz' never contains the
        // mask, and the null row exercises skipping.
        db.createStatement().execute("insert into items values ('abz'), ('ab\"c'), ('x\\yab'), ('zzz'), (null)");
    }

    @AfterClass
    public static void stop() throws Exception {
        db.close();
        jira.stop();
    }

    /**
     * Writing a form turns the request into a POST. From 400 up the body comes from the error
     * stream, which can be null when there is no body, so an empty stream stands in for it. The \A
     * delimiter reads the whole body as one token; a bodiless 500 gives "500 ".
     */
    static String http(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/jira" + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner body = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        return status + " " + (body.hasNext() ? body.next() : "");
    }

    /**
     * Only the URL and the query are URL-encoded, so the driver, user and password passed here
     * must not contain &, = or other characters that need encoding.
     */
    private static String save(String driver, String url, String user, String password, String query) throws Exception {
        return http("/secure/admin/DBSelectAdvancedAction.jspa", "driverName=" + driver + "&urlName=" + URLEncoder.encode(url, "UTF-8")
                + "&userName=" + user + "&password=" + password + "&sqlQuery=" + URLEncoder.encode(query, "UTF-8"));
    }

    @Test
    public void makesTheFieldTypeWhoseWebResourceIsThere() {
        String plugin = "ru.welvato.jira.plugins.db-select-custom-field";
        assertTrue(jira.customFieldTypes.get(plugin + ":dbselect-field") instanceof DBSelectCFType);
        assertEquals(Arrays.asList(plugin + ":dbselect"), jira.requiredResources);
        for (String location : jira.webResources.get(plugin + ":dbselect")) {
            assertNotNull(location, getClass().getClassLoader().getResource(location));
        }
    }

    @Test
    public void savesTheSettingsThroughThePage() throws Exception {
        assertTrue(save("org.example.Driver", "jdbc:example:db", "reader", "pw1", "select a from b").startsWith("200 "));
        String page = http("/secure/admin/DBSelectAdvancedAction!default.jspa", null);
        for (String value : new String[]{"org.example.Driver", "jdbc:example:db", "reader", "pw1", "select a from b"}) {
            // Each saved value must come back either as an input's value attribute or as a
            // textarea's text.
            assertTrue(value, page.contains("value=\"" + value + "\"") || page.contains(">" + value + "</textarea>"));
        }
    }

    @Test
    public void listsTheValuesThatMatchTheMask() throws Exception {
        save(DRIVER, URL, "sa", "secret", "select name from items where name like ? order by name");
        // With mask ab, 'zzz' and null don't match, while 'x\yab' matches with ab at its end. The
        // rest sort as ab"c, abz, x\yab, escaped as \" and \\, and an empty string comes ahead of
        // them.
        assertEquals("200 [\"\",\"ab\\\"c\",\"abz\",\"x\\\\yab\"]", http("/rest/dbselect/1.0/proceed/generate?mask=ab", null));
    }

    @Test
    public void answersServerErrorWhileASettingIsEmptyOrTheQueryFails() throws Exception {
        save(DRIVER, URL, "sa", "", "select name from items where name like ?");
        // An empty password makes the endpoint answer 500 with no body.
        assertEquals("500 ", http("/rest/dbselect/1.0/proceed/generate?mask=ab", null));
        save(DRIVER, URL, "sa", "secret", "select name from missing where name like ?");
        assertEquals("500 ", http("/rest/dbselect/1.0/proceed/generate?mask=ab", null));
        ResultSet sessions = db.createStatement().executeQuery("select count(*) from information_schema.sessions");
        sessions.next();
        // A count of 1 means only this class's connection is open, so the plugin closed its
        // connections after both failures.
        assertEquals("sessions left open", 1, sessions.getInt(1));
    }

    @Test
    public void runsASavedQueryWithNoParameterAndSkipsNullValues() throws Exception {
        // This query has no ? placeholder, so the mask has nothing to bind. The null row is left
        // out, giving an empty string and then "zzz".
        save(DRIVER, URL, "sa", "secret", "select name from items where name = 'zzz' or name is null");
        assertEquals("200 [\"\",\"zzz\"]", http("/rest/dbselect/1.0/proceed/generate?mask=ab", null));
    }
}
