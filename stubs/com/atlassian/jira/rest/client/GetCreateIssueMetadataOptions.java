// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): what the create-issue metadata request asks the server to expand.
package com.atlassian.jira.rest.client;

public class GetCreateIssueMetadataOptions {
   public final String expand;

   public GetCreateIssueMetadataOptions( String expand ) {
      this.expand = expand;
   }
}
