package ru.welvato.jira.plugins.werewolf.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.ComponentManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.util.Option;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;

import jira.standin.JiraStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The licence page through JiraStandIn as it serves the plugin, then the rules of the base action. */
public class TeamleadWerewolfLicenseTest {
    private static final String PAGE = "/secure/admin/TeamleadWerewolfLicenseAction";
    private static final String NOT_ACCEPTED = "The licence code was not accepted.";
    /**
     * The long suffix matters for the products below: 31 * DAY is 2,678,400,000, more than the
     * largest int, 2,147,483,647.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static JiraStandIn jira;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        jira = new JiraStandIn();
        port = jira.start(0);
    }

    @AfterClass
    public static void stop() {
        jira.stop();
    }

    @Before
    public void newHome() throws Exception {
        // Runs before every test, so the trial and saved codes of one test never reach the next.
        System.setProperty("jira.home", Files.createTempDirectory("jira-home").toString());
    }

    @After
    public void loadedPluginsOnly() {
        // Undoes alsoEnabled, whose accessor would otherwise stay in the shared static map.
        ComponentManager.addComponent(PluginAccessor.class, jira);
    }

    /**
     * The body is read without a hasNext check, so every answer asserted on here must have a body.
     */
    static String http(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/jira" + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * With the file-backed property sets, entity "feedback_entity.properties" and id 1 map to the
     * file "<jira.home>/feedback_entity.properties-1", read afresh on each call.
     */
    private static PropertySet settings(String entityName) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("delegator.name", "default");
        args.put("entityName", entityName);
        args.put("entityId", new Long(1));
        return PropertySetManager.getInstance("ofbiz", args);
    }

    private static void alsoEnabled(final String pluginKey) {
        ComponentManager.addComponent(PluginAccessor.class, key -> key.equals(pluginKey) ? new Plugin() { } : jira.getEnabledPlugin(key));
    }

    @Test
    public void showsTheTrialAndItsEndDateOnANewHome() throws Exception {
        String page = http(PAGE + "!default.jspa", null);
        assertTrue(page, page.startsWith("200 ") && page.contains("<td id=\"werewolf-code\">Trial licence</td>"));
        // On a new home the page shows a date 30 days from now, as dd/MM/yyyy.
        assertTrue(page, page.contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 30 * DAY))));
    }

    @Test
    public void answersTheErrorViewForAFailingCodeAndKeepsIt() throws Exception {
        assertTrue(http(PAGE + "!saveWerewolf.jspa", "werewolfLisenceCode=MADE-UP-CODE").contains(NOT_ACCEPTED));
        String page = http(PAGE + "!default.jspa", null);
        // The rejected code is still stored and shown, while the default view no longer shows the
        // error.
        assertTrue(page, page.contains("<td id=\"werewolf-code\">MADE-UP-CODE</td>") && !page.contains(NOT_ACCEPTED));
        // An empty code is rejected as well.
        assertTrue(http(PAGE + "!saveWerewolf.jspa", "werewolfLisenceCode=").contains(NOT_ACCEPTED));
    }

    @Test
    public void savesAFeedbackCodeOnlyWhereTheFeedbackPluginIsEnabled() throws Exception {
        String page = http(PAGE + "!saveFeedback.jspa", "feedbackLicenseCode=FEEDBACK-CODE");
        // Without the feedback plugin, saving neither shows the error nor the feedback row.
        assertFalse(page, page.contains(NOT_ACCEPTED) || page.contains("feedback-code"));
        // Nothing is stored under FEEDBACK_KEY in that case.
        assertFalse(settings("feedback_entity.properties").exists(TeamleadWerewolfBaseAction.FEEDBACK_KEY));

        alsoEnabled("ru.welvato.jira.plugins.JIRA-Feedback");
        // Once the plugin counts as enabled, the code is rejected and then shown as stored.
        assertTrue(http(PAGE + "!saveFeedback.jspa", "feedbackLicenseCode=FEEDBACK-CODE").contains(NOT_ACCEPTED));
        assertTrue(http(PAGE + "!default.jspa", null).contains("<td id=\"feedback-code\">FEEDBACK-CODE</td>"));
    }

    @Test
    public void needsAKeyAfterTheTrialUnlessTheMarketplaceLicenceHasNoError() {
        // A new home has no stored trial date and no Marketplace licence, so no key is needed.
        assertFalse(new TeamleadWerewolfBaseAction(jira, jira, Option::none).getKeyNeeded());
        // Puts the stored trial date 31 days in the past, beyond the 30 days the page shows on a
        // new home.
        settings("teamlead_werewolf_entity.properties").setDate(TeamleadWerewolfBaseAction.WEREWOLF_TRIAL, new Date(System.currentTimeMillis() - 31 * DAY));
        assertTrue(new TeamleadWerewolfBaseAction(jira, jira, Option::none).getKeyNeeded());
        // A Marketplace licence whose getError gives none removes the need for a key despite the
        // expired trial.
        assertFalse(new TeamleadWerewolfBaseAction(jira, jira, () -> Option.some(Option::none)).getKeyNeeded());
        // A licence that reports an error, here "EXPIRED", does not.
        assertTrue(new TeamleadWerewolfBaseAction(jira, jira, () -> Option.some(() -> Option.some("EXPIRED"))).getKeyNeeded());
    }

    @Test
    public void splitsTheGroupsOnTheirDelimiter() {
        // The delimiter is "_;_". The blank last part after it is dropped, leaving two groups.
        settings("teamlead_werewolf_entity.properties").setString(TeamleadWerewolfBaseAction.GROUPS, "developers_;_jira-administrators_;_ ");
        assertEquals(new HashSet<String>(Arrays.asList("developers", "jira-administrators")),
                new TeamleadWerewolfBaseAction(jira, jira, Option::none).getGroups());
    }

    @Test
    public void sendsToTheCalendarLicencePageWhereTheCalendarPluginIsEnabled() {
        String admin = jira.getString("jira.baseurl") + "/secure/admin/";
        assertEquals(admin + "TeamleadWerewolfLicenseAction!default.jspa", new TeamleadWerewolfBaseAction(jira, jira, Option::none).getTeamleadLicenseUrl());
        alsoEnabled("ru.welvato.jira.plugins.JIRA-Teamlead-Calendar");
        // Only after the calendar plugin counts as enabled does the link point at the calendar's
        // licence page.
        assertEquals(admin + "TeamleadCalendarLicenseAction!default.jspa", new TeamleadWerewolfBaseAction(jira, jira, Option::none).getTeamleadLicenseUrl());
    }
}
