/*
 * Base web action for the plugin's admin pages. It decides whether a license key is still needed
 * and saves keys that users enter. Licensing is checked in a fixed order: first a license held by
 * the plugin license storage manager, then a 31-day trial counted from a date stored at first
 * construction, then a stored key. That key is DES-decrypted and compared with the Jira server ID,
 * the Jira license organisation and an end date. One OFBiz property set per product is kept in a
 * static field that every constructor call reassigns, so all instances share the most recently
 * obtained sets.
 */
package ru.welvato.jira.plugins.werewolf.actions;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

public class TeamleadWerewolfBaseAction extends JiraWebActionSupport {
    public final static String KEY = "ru.welvato.jira.plugins.werewolf.key";
    public final static String LICENSE_ENTER_DATE = "ru.welvato.jira.plugins.werewolf.license.enter.date";
    public final static String TRIAL = "ru.welvato.jira.plugins.werewolf.trial";
    public final static String WEREWOLF_KEY = "ru.welvato.jira.plugins.werewolf.key";
    public final static String WEREWOLF_LICENSE_ENTER_DATE = "ru.welvato.jira.plugins.werewolf.license.enter.date";
    public final static String WEREWOLF_TRIAL = "ru.welvato.jira.plugins.werewolf.trial";
    public final static String FEEDBACK_KEY = "ru.welvato.jira.plugins.feedback.key";
    public final static String FEEDBACK_LICENSE_ENTER_DATE = "ru.welvato.jira.plugins.feedback.license.enter.date";
    public final static String GROUPS = "ru.welvato.confluence.plugins.interestreport.user.groups";

    /**
     * Separator between group names in the stored GROUPS string. String.split reads it as a regex,
     * but it has no metacharacters, so it matches literally.
     */
    public final static String GROUPS_DEL = "_;_";
    /**
     * fmt parses the end-date field inside a decrypted license; fmtDate formats the timestamp
     * saved when a key is accepted.
     */
    public static final SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat fmtDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    protected Key werewolfKey;
    protected Key feedbackKey;

    /**
     * Filled in through its setter from the submitted form before doSaveWerewolfCode reads it;
     * null until then.
     */
    protected String werewolfLisenceCode;
    protected String feedbackLicenseCode;

    /**
     * Static and replaced on every construction, so subclasses and other instances read whichever
     * set the latest constructor obtained.
     */
    protected static PropertySet ofbizPs;
    protected static PropertySet feedbackOfbizPs;

    protected JiraLicenseService jiraLicenseService;
    protected ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;

    protected final ThirdPartyPluginLicenseStorageManager licenseManager;

    public TeamleadWerewolfBaseAction(JiraLicenseService jiraLicenseService,
                                      ApplicationProperties applicationProperties,
                                      ThirdPartyPluginLicenseStorageManager licenseManager) {
        this.jiraLicenseService = jiraLicenseService;
        this.applicationProperties = applicationProperties;
        // Looked up from the component manager instead of being passed in with the other services.
        this.pluginAccessor = (PluginAccessor) ComponentManager.getComponentInstanceOfType(PluginAccessor.class);
        this.licenseManager = licenseManager;

        String werewolfKeyVal = "0123456789ABCDEF";

        // The 16 hex characters become 8 bytes through hexStringToByteArray, the key length DES
        // expects.
        werewolfKey = new SecretKeySpec(hexStringToByteArray(werewolfKeyVal), "DES");
        String feedbackKeyVal = "FEDCBA9876543210";

        feedbackKey = new SecretKeySpec(hexStringToByteArray(feedbackKeyVal), "DES");

        Map ofbizArgs = new HashMap();
        ofbizArgs.put("delegator.name", "default");
        ofbizArgs.put("entityName", "teamlead_werewolf_entity.properties");
        ofbizArgs.put("entityId", new Long(1));
        // Backed by a single OFBiz entity row with id 1, so every value for this product lives in
        // one record, keyed by the string constants above.
        ofbizPs = PropertySetManager.getInstance("ofbiz", ofbizArgs);
        Map feedbackOfbizArgs = new HashMap();
        feedbackOfbizArgs.put("delegator.name", "default");
        feedbackOfbizArgs.put("entityName", "feedback_entity.properties");
        feedbackOfbizArgs.put("entityId", new Long(1));
        feedbackOfbizPs = PropertySetManager.getInstance("ofbiz", feedbackOfbizArgs);

        // The trial start is written only when no date is stored yet, so later constructions keep
        // the first date and the trial counts from then.
        if (!ofbizPs.exists(WEREWOLF_TRIAL)) {
            ofbizPs.setDate(WEREWOLF_TRIAL, new Date());
        }
    }

    /**
     * Returns true only when the storage manager holds a license and that license reports no
     * error. If the storage plugin is unresolved, the error is logged and the result is
     * unlicensed.
     */
    public boolean checkThirdPartyLicense() {
        try {
            if (licenseManager.getLicense().isDefined()) {
                final PluginLicense pluginLicense = licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (PluginLicenseStoragePluginUnresolvedException e) {
            log.error("Cannot find required resources. Please speak to a system administrator.");
            return false;
        }
    }


    /**
     * Returns false as soon as one source grants access: the storage-manager license, then the
     * trial window, then a stored key that passes checkLicense. The day count uses integer
     * division, which truncates. A trial started 30 days and 23 hours ago gives 30 and still
     * passes; one started 31 days ago gives 31 and needs a key. A start date less than a day in
     * the future truncates to 0 and also passes.
     */
    public boolean getKeyNeeded() {
        if (checkThirdPartyLicense()) {
            return false;
        }

        if (ofbizPs.exists(WEREWOLF_TRIAL)) {
            Date startDate = ofbizPs.getDate(WEREWOLF_TRIAL);
            Date now = new Date();
            Long daysDiff = (now.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
            if (daysDiff > -1 && daysDiff < 31) {
                return false;
            }
        }
        if (!ofbizPs.exists(WEREWOLF_KEY)) {
            return true;
        }
        String licenceCode = ofbizPs.getString(WEREWOLF_KEY);
        if (!checkLicense(licenceCode, werewolfKey)) {
            return true;
        }
        return StringUtils.isEmpty(licenceCode);
    }

    public String getWerewolfLisenceCode() {
        return werewolfLisenceCode;
    }

    public void setWerewolfLisenceCode(String werewolfLisenceCode) {
        this.werewolfLisenceCode = werewolfLisenceCode;
    }

    public String getFeedbackLicenseCode() {
        return feedbackLicenseCode;
    }

    public void setFeedbackLicenseCode(String value) {
        this.feedbackLicenseCode = value;
    }

    /**
     * Blank entries are dropped, but the names that are kept are not trimmed. For example, "a_;_
     * _;_b" splits into "a", " " and "b", and the result is {"a", "b"}. A missing or null value
     * gives an empty set.
     */
    public Set<String> getGroups() {
        Set<String> groups = new HashSet<String>();
        if (ofbizPs.exists(GROUPS)) {
            String groupsVal = ofbizPs.getString(GROUPS);
            if (groupsVal == null) {
                return groups;
            }
            String[] groupsNames = groupsVal.split(GROUPS_DEL);
            for (String val : groupsNames) {
                if (StringUtils.isNotEmpty(val.trim())) {
                    groups.add(val);
                }
            }
        }
        return groups;
    }

    public Boolean getNeededPermissions() {
        return isHasPermission(44);
    }

    public String getJiraServerIdVal() {
        return applicationProperties.getString("jira.sid.key");
    }

    public String getOrganisationVal() {
        final LicenseDetails licenseDetails = jiraLicenseService.getLicense();
        return licenseDetails.getOrganisation();
    }

    /**
     * Each byte is masked to 0..255 and values below 16 get a leading zero, so every byte gives
     * exactly two characters. For example, byte -1 becomes 255, "ff", and finally "FF"; byte 10
     * becomes "0a", then "0A".
     */
    protected static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Reads two characters per byte, so an odd-length input drops its last character. "FF" parses
     * to 255, which the cast stores as byte -1. Any non-hex pair throws NumberFormatException.
     */
    protected static byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }


    /**
     * The key is rebuilt as a DES spec from its encoded bytes. The MIME Base64 decoder skips line
     * breaks and other characters outside the alphabet, so pasted keys that wrap across lines
     * still decode. The clear text is read as UTF-8.
     */
    protected String decrypt(String encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        SecretKeySpec sks = new SecretKeySpec(key.getEncoded(), "DES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        byte[] raw = Base64.getMimeDecoder().decode(encrypted);
        byte[] stringBytes = cipher.doFinal(raw);
        String clear = new String(stringBytes, "UTF8");
        return clear;
    }

    public int getMaximumNumberOfUsersVal() {
        final LicenseDetails licenseDetails = jiraLicenseService.getLicense();
        return licenseDetails.getMaximumNumberOfUsers();
    }

    public String getLicenseEnterDate() {
        if (!ofbizPs.exists(WEREWOLF_LICENSE_ENTER_DATE)) {
            return "";
        }
        return ofbizPs.getString(WEREWOLF_LICENSE_ENTER_DATE);
    }


    /**
     * The decrypted text is split on "|". The first field must equal the Jira server ID, the
     * fourth must equal the Jira license organisation, and the third is an end date in dd.MM.yyyy;
     * a fifth field is optional. The checks do not stop at the first failure: each failing check
     * overwrites mess, so only the last failure is logged. Bad Base64, the wrong key, or fewer
     * than four fields throws and lands in the outer catch, giving false.
     */
    protected boolean checkLicense(String licenseCodeVal, Key key) {
        boolean checkres = true;
        String mess = null;
        if (StringUtils.isEmpty(licenseCodeVal)) {
            checkres = false;
            mess = "<div>" + getI18nHelper().getText("messages.calendar.enter.teamlead.license.key") + "</div>";

        }
        try {
            String dec = decrypt(licenseCodeVal, key);
            String[] parts = dec.split("\\|");

            String sid = applicationProperties.getString("jira.sid.key");
            String licSid = parts[0];
            String licMac = parts[1];
            String licDateEnd = parts[2];
            String licOrgName = parts[3];
            String licCreatedDate;
            if (parts.length > 4) {
                licCreatedDate = parts[4];
            }


            if (StringUtils.isEmpty(sid)) {
                checkres = false;
                mess = "<div>" + getI18nHelper().getText("messages.calendar.could.not.get.jira.server.id") + "</div>";

            }

            if (!sid.equals(licSid)) {
                log.error(licSid);
                log.error(sid);
                checkres = false;
                mess = "<div>" + getI18nHelper().getText("messages.calendar.jira.server.id.mismatch") + "</div>";
            }

            final LicenseDetails licenseDetails = jiraLicenseService.getLicense();
            String orgName = licenseDetails.getOrganisation();

            if (!orgName.equals(licOrgName)) {
                log.error(licOrgName);
                log.error(orgName);
                checkres = false;
                mess = "<div>" + getI18nHelper().getText("messages.calendar.organisation.mismatch") + "</div>";
            }

            Date now = new Date();

            Date dateEnd = null;
            try {
                dateEnd = fmt.parse(licDateEnd);
            } catch (Exception e) {
                dateEnd = null;
            }
            // An end date that fails to parse leaves dateEnd null, and then no expiry test is
            // applied. An end date earlier than the current moment fails the check.
            if ((dateEnd != null) && (dateEnd.before(now))) {
                log.error(licDateEnd);
                checkres = false;
                mess = "<div>" + getI18nHelper().getText("messages.calendar.license.key.expired") + "</div>";
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            checkres = false;
            mess = "<div>" + getI18nHelper().getText("messages.calendar..wrong.license.key") + "</div>";
        }
        if (!checkres) {
            log.error(mess);
        }
        return checkres;
    }

    public String getWerewolfLicenseEnterDate() {
        if (!ofbizPs.exists(WEREWOLF_LICENSE_ENTER_DATE)) {
            return "";
        }
        return ofbizPs.getString(WEREWOLF_LICENSE_ENTER_DATE);
    }


    public String getFeedbackLicenseEnterDate() {
        if (!feedbackOfbizPs.exists(FEEDBACK_LICENSE_ENTER_DATE)) {
            return "";
        }
        return feedbackOfbizPs.getString(FEEDBACK_LICENSE_ENTER_DATE);
    }

    /**
     * The submitted code is stored whether it is valid or not, but the entry timestamp is only
     * written when it passes. The returned strings are the action result names used to choose the
     * view.
     */
    public String doSaveWerewolfCode() throws Exception {
        if (checkLicense(werewolfLisenceCode, werewolfKey)) {
            ofbizPs.setString(WEREWOLF_KEY, werewolfLisenceCode);
            ofbizPs.setString(WEREWOLF_LICENSE_ENTER_DATE, fmtDate.format(new Date()));

            return "success";
        } else {
            ofbizPs.setString(WEREWOLF_KEY, werewolfLisenceCode);
        }
        return "error";
    }

    /**
     * If the feedback plugin is not enabled, nothing is checked or stored and the result is still
     * "success".
     */
    public String doSaveFeedbackCode() throws Exception {
        if (getFeedbackHere()) {

            if (checkLicense(feedbackLicenseCode, feedbackKey)) {
                feedbackOfbizPs.setString(FEEDBACK_KEY, feedbackLicenseCode);
                feedbackOfbizPs.setString(FEEDBACK_LICENSE_ENTER_DATE, fmtDate.format(new Date()));

                return "success";
            } else {
                feedbackOfbizPs.setString(FEEDBACK_KEY, feedbackLicenseCode);
            }
            return "error";
        }
        return "success";
    }

    /**
     * Shows the stored key. When that key is missing, null or empty and the trial is within its 0
     * to 30 day window, it shows the localized trial text instead; otherwise it returns an empty
     * string.
     */
    public String getLicenceCodeVal() {
        String code = "";
        if (ofbizPs.exists(WEREWOLF_KEY)) {
            code = ofbizPs.getString(WEREWOLF_KEY);
            if (code == null) {
                code = "";
            }
        }

        if (StringUtils.isEmpty(code)) {
            if (ofbizPs.exists(WEREWOLF_TRIAL)) {
                Date startDate = ofbizPs.getDate(WEREWOLF_TRIAL);
                Date now = new Date();
                Long daysDiff = (now.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
                if (daysDiff > -1 && daysDiff < 31) {
                    code = getI18nHelper().getText("messages.trial");
                }
            }
        }
        return code;
    }

    public boolean getFeedbackHere() {
        final Plugin feedbackPlugin = pluginAccessor.getEnabledPlugin("ru.welvato.jira.plugins.JIRA-Feedback");
        return feedbackPlugin != null;
    }

    public String getJiraBaseUrl() {
        return applicationProperties.getString("jira.baseurl");
    }

    /**
     * Points to the calendar plugin's license page when that plugin is enabled, otherwise to this
     * plugin's page. The result is always the base URL followed by "/secure/admin/", the action
     * name and "!default.jspa".
     */
    public String getTeamleadLicenseUrl() {
        String licenseUrl = getJiraBaseUrl();
        licenseUrl += "/secure/admin/";
        final Plugin calendarPlugin = pluginAccessor.getEnabledPlugin("ru.welvato.jira.plugins.JIRA-Teamlead-Calendar");
        if (calendarPlugin != null) {
            licenseUrl += "TeamleadCalendarLicenseAction";
        } else {
            licenseUrl += "TeamleadWerewolfLicenseAction";
        }
        licenseUrl += "!default.jspa";
        return licenseUrl;
    }

    public String getLicenseUrl() {
        String licenseUrl = getJiraBaseUrl();
        licenseUrl += "/secure/admin/";
        final Plugin calendarPlugin = pluginAccessor.getEnabledPlugin("ru.welvato.jira.plugins.JIRA-Teamlead-Calendar");
        if (calendarPlugin != null) {
            licenseUrl += "TeamleadCalendarLicenseAction";
        } else {
            licenseUrl += "TeamleadWerewolfLicenseAction";
        }
        licenseUrl += "!default.jspa";
        return licenseUrl;
    }
}
