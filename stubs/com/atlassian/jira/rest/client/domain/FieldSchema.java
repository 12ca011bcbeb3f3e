// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the type of a field: its JSON type, item type, system name or custom type.
package com.atlassian.jira.rest.client.domain;

import org.json.JSONObject;

public class FieldSchema {
   private final String type;
   private final String items;
   private final String system;
   private final String custom;

   public FieldSchema( String type, String items, String system, String custom ) {
      this.type = type;
      this.items = items;
      this.system = system;
      this.custom = custom;
   }

   static FieldSchema parse( JSONObject json ) {
      return json == null ? null : new FieldSchema( json.optString( "type", null ), json.optString( "items", null ),
            json.optString( "system", null ), json.optString( "custom", null ) );
   }

   public String getType() {
      return type;
   }

   public String getItems() {
      return items;
   }

   public String getSystem() {
      return system;
   }

   public String getCustom() {
      return custom;
   }

   public boolean isCustom() {
      return custom != null;
   }
}
