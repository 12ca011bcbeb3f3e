// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the ids of the standard issue fields.
package com.atlassian.jira.rest.client.domain;

public enum IssueFieldId {
   AFFECTS_VERSIONS_FIELD( "versions" ),
   ASSIGNEE_FIELD( "assignee" ),
   ATTACHMENT_FIELD( "attachment" ),
   COMMENT_FIELD( "comment" ),
   COMPONENTS_FIELD( "components" ),
   CREATED_FIELD( "created" ),
   DESCRIPTION_FIELD( "description" ),
   DUE_DATE_FIELD( "duedate" ),
   FIX_VERSIONS_FIELD( "fixVersions" ),
   ISSUE_TYPE_FIELD( "issuetype" ),
   LABELS_FIELD( "labels" ),
   PRIORITY_FIELD( "priority" ),
   PROJECT_FIELD( "project" ),
   REPORTER_FIELD( "reporter" ),
   SUMMARY_FIELD( "summary" );

   public final String id;

   IssueFieldId( String id ) {
      this.id = id;
   }
}
