// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the set of REST clients of one server.
package com.atlassian.jira.rest.client;

public interface JiraRestClient {
   IssueRestClient getIssueClient();
}
