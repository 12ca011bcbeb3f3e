// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an issue type of the create-issue metadata, with its icon and fields.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CimIssueType extends BasicIssueType {
   private final URI iconUri;
   private final Map<String, CimFieldInfo> fields;

   public CimIssueType( URI self, Long id, String name, boolean subtask, URI iconUri, Map<String, CimFieldInfo> fields ) {
      super( self, id, name, subtask );
      this.iconUri = iconUri;
      this.fields = fields;
   }

   static CimIssueType parse( JSONObject json ) {
      Map<String, CimFieldInfo> fields = new LinkedHashMap<>();
      JSONObject all = json.optJSONObject( "fields" );
      if ( all != null ) {
         for ( String id : all.keySet() ) {
            fields.put( id, CimFieldInfo.parse( id, all.getJSONObject( id ) ) );
         }
      }
      return new CimIssueType( NamedValue.uri( json, "self" ), NamedValue.id( json ), json.optString( "name", null ),
            json.optBoolean( "subtask" ), NamedValue.uri( json, "iconUrl" ), fields );
   }

   public URI getIconUri() {
      return iconUri;
   }

   public Map<String, CimFieldInfo> getFields() {
      return fields;
   }
}
