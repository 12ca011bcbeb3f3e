// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an entity with an id.
package com.atlassian.jira.rest.client;

public interface IdentifiableEntity<T> {
   T getId();
}
