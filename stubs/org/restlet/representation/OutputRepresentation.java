/*
 * Stand-in for org.restlet.representation.OutputRepresentation (Restlet framework, not served by
 * Maven Central): an entity that writes itself to the output stream it is given.
 */
package org.restlet.representation;

import org.restlet.data.MediaType;

public abstract class OutputRepresentation extends Representation {

   public OutputRepresentation( MediaType mediaType ) {
      super( mediaType );
   }
}
