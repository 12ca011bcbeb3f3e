/*
 * Stand-in for org.restlet.resource.Finder (Restlet framework, not served by Maven Central): a
 * restlet that stands for a ServerResource class. Routes here are attached to restlets only (see
 * Router.setFinderClass), so no finder handles a request and none makes a resource.
 */
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Restlet;

public class Finder extends Restlet {

   public Finder() {
      this( null );
   }

   public Finder( Context context ) {
      this( context, null );
   }

   public Finder( Context context, Class<? extends ServerResource> targetClass ) {
      super( context );
   }
}
