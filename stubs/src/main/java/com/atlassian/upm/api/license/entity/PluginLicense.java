/* Stands in for JIRA, the host that loads the plugins: a plain stand-in with the members that they call. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<String> getError();
}
