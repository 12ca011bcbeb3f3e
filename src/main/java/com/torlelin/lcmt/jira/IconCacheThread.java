/*
 * Runs on its own thread and asks the connector to cache each project's 16x16 avatar and each
 * issue type's icon, so later lookups are served from JiraConnector's cache. Every fetch is tried
 * on its own: a failure is logged as a warning and the loop moves on.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;

class IconCacheThread extends Thread {
    final Iterable projects;
    final JiraConnector connector;

    IconCacheThread(JiraConnector connector, Iterable projects) {
        this.connector = connector;
        this.projects = projects;
    }

    @Override
    public void run() {
        for (Object p : projects) {
            CimProject project = (CimProject) p;

            try {
                // A missing 16x16 entry passes null, which is not a URI and does not equal the
                // session key, so nothing is loaded for it.
                connector.getCachedResource(project.getAvatarUris().get("16x16"));
            } catch (Exception e) {
                JiraConnector.log.warn("Could not cache avatar for project " + project.getName(), e);
            }

            for (Object ti : project.getIssueTypes()) {
                CimIssueType issueType = (CimIssueType) ti;
                try {
                    connector.getCachedResource(issueType.getIconUri());
                } catch (Exception e) {
                    JiraConnector.log.warn("Could not cache icon for issue type " + issueType.getName(), e);
                }
            }
        }
    }
}
