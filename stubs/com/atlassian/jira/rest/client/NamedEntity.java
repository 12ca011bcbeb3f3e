// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): an entity with a name.
package com.atlassian.jira.rest.client;

public interface NamedEntity {
   String getName();
}
