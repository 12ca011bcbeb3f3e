// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the issue calls of the REST API.
package com.atlassian.jira.rest.client;

import com.atlassian.jira.rest.client.domain.BasicIssue;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.Comment;
import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.input.IssueInput;

import java.io.InputStream;
import java.net.URI;

public interface IssueRestClient {
   Iterable<CimProject> getCreateIssueMetadata( GetCreateIssueMetadataOptions options, ProgressMonitor progressMonitor );

   BasicIssue createIssue( IssueInput issue, ProgressMonitor progressMonitor );

   Issue getIssue( String issueKey, ProgressMonitor progressMonitor );

   void addAttachment( ProgressMonitor progressMonitor, URI attachmentsUri, InputStream in, String filename );

   void addComment( ProgressMonitor progressMonitor, URI commentsUri, Comment comment );
}
