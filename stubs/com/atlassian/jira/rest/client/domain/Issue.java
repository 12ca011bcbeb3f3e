// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an issue read back from the server, with the addresses of its attachments and comments.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

public class Issue extends BasicIssue {
   private final String summary;
   private final URI attachmentsUri;
   private final URI commentsUri;

   public Issue( URI self, String key, Long id, String summary, URI attachmentsUri, URI commentsUri ) {
      super( self, key, id );
      this.summary = summary;
      this.attachmentsUri = attachmentsUri;
      this.commentsUri = commentsUri;
   }

   public String getSummary() {
      return summary;
   }

   public URI getAttachmentsUri() {
      return attachmentsUri;
   }

   public URI getCommentsUri() {
      return commentsUri;
   }
}
