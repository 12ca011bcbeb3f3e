// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an issue as the server names it: address, key and id.
package com.atlassian.jira.rest.client.domain;

import com.atlassian.jira.rest.client.AddressableEntity;
import com.atlassian.jira.rest.client.IdentifiableEntity;

import java.net.URI;

public class BasicIssue implements AddressableEntity, IdentifiableEntity<Long> {
   private final URI self;
   private final String key;
   private final Long id;

   public BasicIssue( URI self, String key, Long id ) {
      this.self = self;
      this.key = key;
      this.id = id;
   }

   @Override
   public URI getSelf() {
      return self;
   }

   public String getKey() {
      return key;
   }

   @Override
   public Long getId() {
      return id;
   }
}
