/*
 * Stand-in for org.restlet.resource.ServerResource (Restlet framework, not served by Maven
 * Central): a resource made for one request. Only its type is named here (as a Finder's target
 * class); no resource is made (see Finder).
 */
package org.restlet.resource;

public abstract class ServerResource {
}
