/* Stands in for JIRA, the host that loads the plugins: a plain stand-in, not JIRA itself. */
package jira.standin;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads every atlassian-plugin.xml on the classpath, makes their custom field types, and serves on
 * http://localhost:{jira.port}/jira their webwork1 actions under /secure/admin/ and their REST modules under /rest/.
 */
public class JiraStandIn implements ApplicationProperties, JiraLicenseService, LicenseDetails, PluginAccessor,
        WebResourceManager, I18nHelper {
    private static final Pattern ACTION_PATH = Pattern.compile("/jira/secure/admin/(\\w+)(?:!(\\w+))?\\.jspa");

    public final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    public final Map<String, Object> customFieldTypes = new LinkedHashMap<String, Object>();
    /** The resource locations of each web resource, by its complete key. */
    public final Map<String, List<String>> webResources = new HashMap<String, List<String>>();
    public final List<String> requiredResources = new ArrayList<String>();
    private final Map<String, Element> actions = new HashMap<String, Element>();
    private final Map<String, String> configureUrls = new LinkedHashMap<String, String>();
    private final List<ResourceBundle> i18n = new ArrayList<ResourceBundle>();
    private final Properties settings = new Properties();
    private final VelocityEngine velocity = new VelocityEngine();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        JiraStandIn jira = new JiraStandIn();
        int port = jira.start(Integer.parseInt(jira.getString("jira.port")));
        for (String key : jira.plugins.keySet()) {
            System.out.println("Loaded plugin " + key);
        }
        System.out.println("JIRA stand-in serving http://localhost:" + port + "/jira");
    }

    public JiraStandIn() throws IOException {
        settings.load(JiraStandIn.class.getResourceAsStream("/jira-stand-in.properties"));
    }

    /** Loads the plugins and serves them on the port (0 for any free one); answers the port. */
    public int start(int port) throws Exception {
        ComponentManager.addComponent(ApplicationProperties.class, this);
        ComponentManager.addComponent(JiraLicenseService.class, this);
        ComponentManager.addComponent(PluginAccessor.class, this);
        ComponentManager.addComponent(WebResourceManager.class, this);
        ComponentManager.addComponent(I18nHelper.class, this);
        ComponentManager.addComponent(CustomFieldValuePersister.class, new CustomFieldValuePersister() { });
        ComponentManager.addComponent(GenericConfigManager.class, new GenericConfigManager() { });
        // The Marketplace can't be had here: no plugin has a licence from it.
        ComponentManager.addComponent(ThirdPartyPluginLicenseStorageManager.class, Option::none);
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.init();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/jira", this::serveHome);
        server.createContext("/jira/secure/admin/", this::serveAction);

        List<Element> descriptors = new ArrayList<Element>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("atlassian-plugin.xml"))) {
            Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getDocumentElement();
            String key = plugin.getAttribute("key");
            descriptors.add(plugin);
            plugins.put(key, new Plugin() { });
            for (Element param : elements(plugin, "param")) {
                if ("configure.url".equals(param.getAttribute("name"))) {
                    configureUrls.put(key, param.getTextContent().trim());
                }
            }
            for (Element resource : elements(plugin, "resource")) {
                if ("i18n".equals(resource.getAttribute("type"))) {
                    i18n.add(ResourceBundle.getBundle(resource.getAttribute("location")));
                }
            }
            for (Element webResource : elements(plugin, "web-resource")) {
                List<String> locations = new ArrayList<String>();
                for (Element resource : elements(webResource, "resource")) {
                    locations.add(resource.getAttribute("location"));
                }
                webResources.put(key + ":" + webResource.getAttribute("key"), locations);
            }
            for (Element action : elements(plugin, "action")) {
                actions.put(action.getAttribute("alias"), action);
            }
            for (Element rest : elements(plugin, "rest")) {
                List<String> packages = new ArrayList<String>();
                for (Element pkg : elements(rest, "package")) {
                    packages.add(pkg.getTextContent().trim());
                }
                PackagesResourceConfig config = new PackagesResourceConfig(packages.toArray(new String[0]));
                config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
                HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, config);
                server.createContext("/jira/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"), jersey);
            }
        }
        // as JIRA does when it enables the plugins
        for (Element plugin : descriptors) {
            for (Element type : elements(plugin, "customfield-type")) {
                customFieldTypes.put(plugin.getAttribute("key") + ":" + type.getAttribute("key"),
                        make(Class.forName(type.getAttribute("class"))));
            }
        }
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /** Makes a plugin's class with its constructor's components. */
    private static Object make(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] parameters = constructor.getParameterTypes();
        Object[] components = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            components[i] = ComponentManager.getComponentInstanceOfType(parameters[i]);
        }
        return constructor.newInstance(components);
    }

    private void serveHome(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/jira/?")) {
            respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>JIRA stand-in</h1><ul>");
        for (String key : plugins.keySet()) {
            String url = configureUrls.get(key);
            page.append("<li>").append(key).append(url == null ? "" : " <a href=\"/jira" + url + "\">configure</a>").append("</li>");
        }
        respond(exchange, 200, "text/html; charset=UTF-8", page.append("</ul></body></html>").toString());
    }

    /** /secure/admin/alias[!command].jspa: sets the form fields, runs do<command>() or execute(), renders the result's view. */
    private void serveAction(HttpExchange exchange) throws IOException {
        Matcher path = ACTION_PATH.matcher(exchange.getRequestURI().getPath());
        Element action = path.matches() ? actions.get(path.group(1)) : null;
        if (action == null) {
            respond(exchange, 404, "text/plain", "No such action");
            return;
        }
        try {
            Object instance = make(Class.forName(action.getAttribute("name")));
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String form = StringUtils.defaultString(exchange.getRequestURI().getRawQuery()) + "&" + (body.hasNext() ? body.next() : "");
            for (String field : form.split("&")) {
                String[] nameValue = field.split("=", 2);
                try {
                    instance.getClass().getMethod("set" + StringUtils.capitalize(URLDecoder.decode(nameValue[0], "UTF-8")), String.class)
                            .invoke(instance, nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                } catch (NoSuchMethodException e) {
                    // not a field of this action
                }
            }
            String command = path.group(2) == null ? "execute" : "do" + StringUtils.capitalize(path.group(2));
            String result = (String) instance.getClass().getMethod(command).invoke(instance);
            String view = null;
            for (Element candidate : elements(action, "view")) {
                if (candidate.getAttribute("name").equals(result)) {
                    view = candidate.getTextContent().trim();
                }
            }
            if (view == null) {
                throw new IllegalStateException("No view for the result " + result);
            }
            VelocityContext context = new VelocityContext();
            context.put("action", instance);
            context.put("i18n", this);
            StringWriter page = new StringWriter();
            velocity.mergeTemplate(view.substring(1), "UTF-8", context, page);
            respond(exchange, 200, "text/html; charset=UTF-8", page.toString());
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public String getString(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    @Override
    public LicenseDetails getLicense() {
        return this;
    }

    @Override
    public String getOrganisation() {
        return getString("jira.license.organisation");
    }

    @Override
    public int getMaximumNumberOfUsers() {
        return Integer.parseInt(getString("jira.license.users"));
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        // Every plugin loaded from a descriptor counts as enabled here, unlike JIRA, where
        // getEnabledPlugin gives null for a plugin that is installed but disabled.
        return plugins.get(pluginKey);
    }

    @Override
    public void requireResource(String moduleCompleteKey) {
        if (webResources.containsKey(moduleCompleteKey)) {
            requiredResources.add(moduleCompleteKey);
        } else {
            System.err.println("ERROR: no web resource " + moduleCompleteKey + " in the loaded plugins");
        }
    }

    @Override
    public String getText(String key) {
        for (ResourceBundle bundle : i18n) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return key;
    }
}
