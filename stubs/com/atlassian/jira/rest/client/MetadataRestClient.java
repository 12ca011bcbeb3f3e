// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the metadata calls of the REST API. None is called by this program.
package com.atlassian.jira.rest.client;

public interface MetadataRestClient {
}
