// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a progress monitor that ignores everything.
package com.atlassian.jira.rest.client;

public class NullProgressMonitor implements ProgressMonitor {
}
