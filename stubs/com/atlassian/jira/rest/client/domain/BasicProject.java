// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a project: address, key and name.
package com.atlassian.jira.rest.client.domain;

import com.atlassian.jira.rest.client.AddressableEntity;
import com.atlassian.jira.rest.client.NamedEntity;

import java.net.URI;

public class BasicProject implements AddressableEntity, NamedEntity {
   private final URI self;
   private final String key;
   private final String name;

   public BasicProject( URI self, String key, String name ) {
      this.self = self;
      this.key = key;
      this.name = name;
   }

   @Override
   public URI getSelf() {
      return self;
   }

   public String getKey() {
      return key;
   }

   @Override
   public String getName() {
      return name;
   }
}
