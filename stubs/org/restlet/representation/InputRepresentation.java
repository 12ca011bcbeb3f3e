/*
 * Stand-in for org.restlet.representation.InputRepresentation (Restlet framework, not served by
 * Maven Central): an entity read once from a stream, such as the body of an incoming request.
 */
package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

public class InputRepresentation extends Representation {
   private InputStream stream;

   public InputRepresentation( InputStream stream, MediaType mediaType, long expectedSize ) {
      super( mediaType );
      this.stream = stream;
      setSize( expectedSize );
   }

   public InputStream getStream() {
      InputStream result = stream;
      stream = null;
      return result;
   }

   @Override
   public void write( OutputStream outputStream ) throws IOException {
      InputStream in = getStream();
      if( in != null ) {
         try {
            in.transferTo( outputStream );
         } finally {
            in.close();
         }
      }
   }
}
