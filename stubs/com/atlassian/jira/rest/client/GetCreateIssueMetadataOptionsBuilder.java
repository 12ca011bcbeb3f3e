// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): builds the options of a create-issue metadata request.
package com.atlassian.jira.rest.client;

public class GetCreateIssueMetadataOptionsBuilder {
   private String expand;

   /** Asks for the fields of every issue type of every project. */
   public GetCreateIssueMetadataOptionsBuilder withExpandedIssueTypesFields() {
      expand = "projects.issuetypes.fields";
      return this;
   }

   public GetCreateIssueMetadataOptions build() {
      return new GetCreateIssueMetadataOptions( expand );
   }
}
