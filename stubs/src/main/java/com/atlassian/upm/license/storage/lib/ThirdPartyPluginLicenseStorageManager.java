/* Stands in for JIRA, the host that loads the plugins: a plain stand-in with the members that they call. */
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The Marketplace licence of a plugin. */
public interface ThirdPartyPluginLicenseStorageManager {
    Option<PluginLicense> getLicense() throws PluginLicenseStoragePluginUnresolvedException;
}
