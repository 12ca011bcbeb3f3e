// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the MetadataRestClient over Jersey 1 (no call of it is used here).
package com.atlassian.jira.rest.client.internal.jersey;

import com.atlassian.jira.rest.client.MetadataRestClient;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.net.URI;

public class JerseyMetadataRestClient extends AbstractJerseyRestClient implements MetadataRestClient {
   public JerseyMetadataRestClient( URI baseUri, ApacheHttpClient client ) {
      super( baseUri, client );
   }
}
