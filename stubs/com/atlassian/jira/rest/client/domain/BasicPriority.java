// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a priority offered for an issue.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

public class BasicPriority extends NamedValue {
   public BasicPriority( URI self, Long id, String name ) {
      super( self, id, name );
   }
}
