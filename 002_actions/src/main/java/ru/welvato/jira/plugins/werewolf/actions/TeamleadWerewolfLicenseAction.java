/*
 * Admin page action for entering and viewing license keys for both products. When it displays an
 * end date, it re-runs checkLicense and then decrypts the stored key again to read its third
 * field. For this plugin without a valid key, it works out the trial end date instead. Page
 * submissions through doExecute and doSave store only this plugin's code; the feedback code is
 * saved through doSaveFeedback.
 */
package ru.welvato.jira.plugins.werewolf.actions;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TeamleadWerewolfLicenseAction extends TeamleadWerewolfBaseAction {

    private WebResourceManager webResourceManager = ComponentManager.getInstance().getWebResourceManager();

    public TeamleadWerewolfLicenseAction(JiraLicenseService jiraLicenseService,
                                         ApplicationProperties applicationProperties,
                                         ThirdPartyPluginLicenseStorageManager licenseManager) {
        super(jiraLicenseService, applicationProperties, licenseManager);
        // Asks for the autocomplete web resource on every construction, so it is included in the
        // rendered page.
        webResourceManager.requireResource("jira.webresources:autocomplete");
    }

    public String getFeedbackDateEndVal() {
        String licenseCodeVal = "";
        if (feedbackOfbizPs.exists(FEEDBACK_KEY)) {
            licenseCodeVal = feedbackOfbizPs.getString(FEEDBACK_KEY);
        }
        // checkLicense logs an error for an invalid stored key, so each page render with a bad key
        // writes to the log. The value returned is the license's own end-date text, not
        // reformatted.
        if (feedbackOfbizPs.exists(FEEDBACK_KEY) && checkLicense(licenseCodeVal, feedbackKey)) {
            try {
                String dec = decrypt(licenseCodeVal, feedbackKey);
                String[] parts = dec.split("\\|");
                Date endDate = fmt.parse(parts[2]);
                if (endDate == null) {
                    return "";
                }
                return parts[2];
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public String getFeedbackLicenseCodeVal() {
        if (!getFeedbackHere()) {
            return "";
        }
        if (feedbackOfbizPs.exists(FEEDBACK_KEY)) {
            return feedbackOfbizPs.getString(FEEDBACK_KEY);
        }
        return "";
    }

    /**
     * Unlike getLicenceCodeVal, this returns a stored key even when it is empty or invalid. The
     * trial text appears only when no key is stored at all.
     */
    public String getWerewolfLisenceCodeVal() {
        if (ofbizPs.exists(WEREWOLF_KEY)) {
            return ofbizPs.getString(WEREWOLF_KEY);
        } else {
            if (ofbizPs.exists(WEREWOLF_TRIAL)) {
                Date startDate = ofbizPs.getDate(WEREWOLF_TRIAL);
                Date now = new Date();
                Long daysDiff = (now.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
                if (daysDiff > -1 && daysDiff < 31) {
                    return getI18nHelper().getText("messages.trial");
                }
            }
        }
        return "";
    }

    /**
     * Uses slashes, unlike fmt, so a trial end shows as dd/MM/yyyy while a license end keeps the
     * license's dotted text.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public String getWerewolfDateEndVal() {
        String licenseCodeVal = "";
        if (ofbizPs.exists(WEREWOLF_KEY)) {
            licenseCodeVal = ofbizPs.getString(WEREWOLF_KEY);
        }
        if (ofbizPs.exists(WEREWOLF_KEY) && checkLicense(licenseCodeVal, werewolfKey)) {
            try {
                String dec = decrypt(licenseCodeVal, werewolfKey);
                String[] parts = dec.split("\\|");
                Date endDate = fmt.parse(parts[2]);
                if (endDate == null) {
                    return "";
                }
                return parts[2];
            } catch (Exception e) {
                return "";
            }
        } else {
            if (ofbizPs.exists(WEREWOLF_TRIAL)) {
                Date startDate = ofbizPs.getDate(WEREWOLF_TRIAL);
                Date now = new Date();
                Long daysDiff = (now.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
                if (daysDiff > -1 && daysDiff < 31) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(now);
                    // Adds the remaining trial days to today, which places the end about 30 days
                    // after the trial start. For example, daysDiff 10 adds 20 days, and daysDiff 0
                    // adds 30.
                    c.add(Calendar.DAY_OF_MONTH, 30 - daysDiff.intValue());
                    return sdf.format(c.getTime());
                }
            }
        }
        return "";
    }

    /**
     * Only renders the page; no key is read from or written to storage here.
     */
    @Override
    public String doDefault() throws Exception {
        return SUCCESS;
    }

    @Override
    public String doExecute() throws Exception {
        // A plain submit saves only this plugin's key, through doSave.
        return doSave();
    }

    public String doSaveWerewolf() throws Exception {
        return doSaveWerewolfCode();
    }

    public String doSaveFeedback() throws Exception {
        return doSaveFeedbackCode();
    }

    public String doSave() throws Exception {
        return doSaveWerewolfCode();
    }

}
