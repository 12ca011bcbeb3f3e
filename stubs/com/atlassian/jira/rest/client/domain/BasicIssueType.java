// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an issue type: address, id and name.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

public class BasicIssueType extends NamedValue {
   private final boolean subtask;

   public BasicIssueType( URI self, Long id, String name, boolean subtask ) {
      super( self, id, name );
      this.subtask = subtask;
   }

   public boolean isSubtask() {
      return subtask;
   }
}
