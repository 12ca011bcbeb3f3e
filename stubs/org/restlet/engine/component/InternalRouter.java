/*
 * Stand-in for org.restlet.engine.component.InternalRouter (Restlet framework, not served by
 * Maven Central): a Router whose templates match a beginning of the URI and which picks the
 * route that scores best.
 */
package org.restlet.engine.component;

import org.restlet.Context;
import org.restlet.routing.Router;
import org.restlet.routing.Template;

public class InternalRouter extends Router {

   public InternalRouter( Context context ) {
      super( context );
      setDefaultMatchingMode( Template.MODE_STARTS_WITH );
      setRoutingMode( MODE_BEST_MATCH );
   }
}
