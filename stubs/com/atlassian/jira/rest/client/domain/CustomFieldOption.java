// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an option of a custom select field.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

public class CustomFieldOption {
   private final Long id;
   private final URI self;
   private final String value;

   public CustomFieldOption( Long id, URI self, String value ) {
      this.id = id;
      this.self = self;
      this.value = value;
   }

   public Long getId() {
      return id;
   }

   public URI getSelf() {
      return self;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      return value;
   }
}
