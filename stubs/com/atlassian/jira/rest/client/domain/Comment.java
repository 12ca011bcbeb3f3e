// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a comment to add to an issue.
package com.atlassian.jira.rest.client.domain;

public class Comment {
   private final String body;

   public Comment( String body ) {
      this.body = body;
   }

   public static Comment valueOf( String body ) {
      return new Comment( body );
   }

   public String getBody() {
      return body;
   }
}
