// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an option of a custom select field.
package com.atlassian.jira.rest.client.domain;

public class CustomFieldOption {
   private final Long id;
   private final String value;

   public CustomFieldOption( Long id, String value ) {
      this.id = id;
      this.value = value;
   }

   public Long getId() {
      return id;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      return value;
   }
}
