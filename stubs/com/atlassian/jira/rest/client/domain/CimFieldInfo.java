// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a field of an issue type in the create-issue metadata, with the values it allows.
package com.atlassian.jira.rest.client.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CimFieldInfo {
   private final String id;
   private final String name;
   private final boolean required;
   private final FieldSchema schema;
   private final List<Object> allowedValues;

   public CimFieldInfo( String id, String name, boolean required, FieldSchema schema, List<Object> allowedValues ) {
      this.id = id;
      this.name = name;
      this.required = required;
      this.schema = schema;
      this.allowedValues = allowedValues;
   }

   /** Priorities become BasicPriority, custom options CustomFieldOption, other named values NamedValue. */
   static CimFieldInfo parse( String id, JSONObject json ) {
      JSONArray array = json.optJSONArray( "allowedValues" );
      List<Object> allowed = null;
      if ( array != null ) {
         allowed = new ArrayList<>();
         for ( int i = 0; i < array.length(); i++ ) {
            Object v = array.get( i );
            if ( !( v instanceof JSONObject ) ) {
               allowed.add( v );
               continue;
            }
            JSONObject o = (JSONObject) v;
            if ( "priority".equals( id ) ) {
               allowed.add( new BasicPriority( NamedValue.uri( o, "self" ), NamedValue.id( o ), o.optString( "name", null ) ) );
            } else if ( o.has( "value" ) && !o.has( "name" ) ) {
               allowed.add( new CustomFieldOption( NamedValue.id( o ), o.optString( "value", null ) ) );
            } else {
               allowed.add( new NamedValue( NamedValue.uri( o, "self" ), NamedValue.id( o ), o.optString( "name", o.optString( "key", null ) ) ) );
            }
         }
      }
      return new CimFieldInfo( id, json.optString( "name", id ), json.optBoolean( "required" ), FieldSchema.parse( json.optJSONObject( "schema" ) ), allowed );
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public boolean isRequired() {
      return required;
   }

   public FieldSchema getSchema() {
      return schema;
   }

   public Iterable<Object> getAllowedValues() {
      return allowedValues;
   }
}
