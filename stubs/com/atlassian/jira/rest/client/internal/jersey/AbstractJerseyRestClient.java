// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): base of the REST clients: the server base URI and the Jersey 1 client that makes the calls.
package com.atlassian.jira.rest.client.internal.jersey;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractJerseyRestClient {
   protected final URI baseUri;
   protected final ApacheHttpClient client;

   protected AbstractJerseyRestClient( URI baseUri, ApacheHttpClient client ) {
      this.baseUri = baseUri;
      this.client = client;
   }

   /** The body of a successful response; a failed one throws with the server's error messages. */
   protected static String bodyOf( ClientResponse response ) {
      String body = response.hasEntity() ? response.getEntity( String.class ) : "";
      if ( response.getStatus() >= 300 ) {
         String message = body;
         try {
            JSONObject json = new JSONObject( body );
            StringBuilder sb = new StringBuilder();
            JSONArray messages = json.optJSONArray( "errorMessages" );
            for ( int i = 0; messages != null && i < messages.length(); i++ ) {
               sb.append( messages.getString( i ) ).append( ' ' );
            }
            JSONObject errors = json.optJSONObject( "errors" );
            if ( errors != null ) {
               for ( String key : errors.keySet() ) {
                  sb.append( key ).append( ": " ).append( errors.get( key ) ).append( ' ' );
               }
            }
            message = sb.toString().trim();
         } catch ( Exception e ) {
            // not JSON: the raw body is the message
         }
         throw new RuntimeException( "JIRA server answered " + response.getStatus() + ( message.isEmpty() ? "" : ": " + message ) );
      }
      return body;
   }
}
