// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a project of the create-issue metadata, with its avatars and issue types.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CimProject extends BasicProject {
   private final Map<String, URI> avatarUris;
   private final List<CimIssueType> issueTypes;

   public CimProject( URI self, String key, String name, Map<String, URI> avatarUris, List<CimIssueType> issueTypes ) {
      super( self, key, name );
      this.avatarUris = avatarUris;
      this.issueTypes = issueTypes;
   }

   /** Reads a project of the "projects" array of the create-issue metadata. */
   public static CimProject parse( JSONObject json ) {
      Map<String, URI> avatars = new HashMap<>();
      JSONObject urls = json.optJSONObject( "avatarUrls" );
      if ( urls != null ) {
         for ( String size : urls.keySet() ) {
            avatars.put( size, URI.create( urls.getString( size ) ) );
         }
      }
      List<CimIssueType> types = new ArrayList<>();
      JSONArray array = json.optJSONArray( "issuetypes" );
      for ( int i = 0; array != null && i < array.length(); i++ ) {
         types.add( CimIssueType.parse( array.getJSONObject( i ) ) );
      }
      return new CimProject( NamedValue.uri( json, "self" ), json.optString( "key", null ), json.optString( "name", null ), avatars, types );
   }

   public Map<String, URI> getAvatarUris() {
      return avatarUris;
   }

   public Iterable<CimIssueType> getIssueTypes() {
      return issueTypes;
   }
}
