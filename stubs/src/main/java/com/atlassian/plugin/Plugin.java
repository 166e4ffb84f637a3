/* Stands in for JIRA, the host that loads the plugins: a plain stand-in with the members that they call. */
package com.atlassian.plugin;

public interface Plugin {
}
