// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): watches the progress of a REST call (the calls here report none).
package com.atlassian.jira.rest.client;

public interface ProgressMonitor {
}
