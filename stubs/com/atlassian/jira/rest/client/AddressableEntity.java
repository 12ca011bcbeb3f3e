// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an entity with its own REST address.
package com.atlassian.jira.rest.client;

import java.net.URI;

public interface AddressableEntity {
   URI getSelf();
}
