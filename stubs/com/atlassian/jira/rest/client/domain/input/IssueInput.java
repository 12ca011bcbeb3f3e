// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the fields of an issue to create, as sent to the server.
package com.atlassian.jira.rest.client.domain.input;

import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class IssueInput {
   private final Map<String, Object> fields;

   public IssueInput( Map<String, Object> fields ) {
      this.fields = fields;
   }

   /** The request body: {"fields": {...}}. */
   public JSONObject toJson() {
      JSONObject json = new JSONObject();
      for ( Map.Entry<String, Object> e : fields.entrySet() ) {
         json.put( e.getKey(), toJson( e.getValue() ) );
      }
      return new JSONObject().put( "fields", json );
   }

   private static Object toJson( Object value ) {
      if ( value instanceof ComplexIssueInputFieldValue ) {
         JSONObject o = new JSONObject();
         for ( Map.Entry<String, Object> e : ( (ComplexIssueInputFieldValue) value ).getValuesMap().entrySet() ) {
            o.put( e.getKey(), toJson( e.getValue() ) );
         }
         return o;
      }
      if ( value instanceof Iterable ) {
         JSONArray a = new JSONArray();
         for ( Object v : (Iterable<?>) value ) {
            a.put( toJson( v ) );
         }
         return a;
      }
      if ( value instanceof DateTime ) {
         return ( (DateTime) value ).toString( "yyyy-MM-dd" );
      }
      return value == null ? JSONObject.NULL : value;
   }
}
