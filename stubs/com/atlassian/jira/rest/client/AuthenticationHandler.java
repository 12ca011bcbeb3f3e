// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): sets up how the client signs in to the server.
package com.atlassian.jira.rest.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;

public interface AuthenticationHandler {
   /** Called on the client configuration before the client is built. */
   void configure( ApacheHttpClientConfig config );

   /** Called on the built client. */
   void configure( Client client );
}
