// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the SessionRestClient over Jersey 1 (no call of it is used here).
package com.atlassian.jira.rest.client.internal.jersey;

import com.atlassian.jira.rest.client.SessionRestClient;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.net.URI;

public class JerseySessionRestClient extends AbstractJerseyRestClient implements SessionRestClient {
   public JerseySessionRestClient( ApacheHttpClient client, URI serverUri ) {
      super( serverUri, client );
   }
}
