// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the VersionRestClient over Jersey 1 (no call of it is used here).
package com.atlassian.jira.rest.client.internal.jersey;

import com.atlassian.jira.rest.client.VersionRestClient;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.net.URI;

public class JerseyVersionRestClient extends AbstractJerseyRestClient implements VersionRestClient {
   public JerseyVersionRestClient( URI baseUri, ApacheHttpClient client ) {
      super( baseUri, client );
   }
}
