// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a value the server offers for a field (a version, component, user...): address, id and name, read from its JSON.
package com.atlassian.jira.rest.client.domain;

import com.atlassian.jira.rest.client.AddressableEntity;
import com.atlassian.jira.rest.client.IdentifiableEntity;
import com.atlassian.jira.rest.client.NamedEntity;

import java.net.URI;

import org.json.JSONObject;

public class NamedValue implements AddressableEntity, IdentifiableEntity<Long>, NamedEntity {
   private final URI self;
   private final Long id;
   private final String name;

   public NamedValue( URI self, Long id, String name ) {
      this.self = self;
      this.id = id;
      this.name = name;
   }

   static URI uri( JSONObject json, String key ) {
      String s = json.optString( key, null );
      return s == null ? null : URI.create( s );
   }

   static Long id( JSONObject json ) {
      String s = json.optString( "id", null );
      try {
         return s == null ? null : Long.valueOf( s );
      } catch ( NumberFormatException e ) {
         return null;
      }
   }

   @Override
   public URI getSelf() {
      return self;
   }

   @Override
   public Long getId() {
      return id;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }
}
