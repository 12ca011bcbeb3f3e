/*
 * Stand-in for org.restlet.representation.OutputRepresentation (Restlet framework, not served by
 * Maven Central): an entity that writes itself to the output stream it is given.
 */
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

public abstract class OutputRepresentation extends Representation {

   public OutputRepresentation( MediaType mediaType ) {
      super( mediaType );
   }

   public OutputRepresentation( MediaType mediaType, long expectedSize ) {
      super( mediaType );
      setSize( expectedSize );
   }

   /** The bytes that write() gives, for readers that want a stream. */
   @Override
   public InputStream getStream() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write( out );
      return new ByteArrayInputStream( out.toByteArray() );
   }
}
