// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): signs every request in with HTTP basic authentication.
package com.atlassian.jira.rest.client.auth;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;

public class BasicHttpAuthenticationHandler implements AuthenticationHandler {
   private final String username;
   private final String password;

   public BasicHttpAuthenticationHandler( String username, String password ) {
      this.username = username;
      this.password = password;
   }

   @Override
   public void configure( ApacheHttpClientConfig config ) {
   }

   @Override
   public void configure( Client client ) {
      client.addFilter( new HTTPBasicAuthFilter( username, password == null ? "" : password ) );
   }
}
