/*
 * Stand-in for org.restlet.representation.StringRepresentation (Restlet framework, not served by
 * Maven Central): an entity holding a text, encoded in its character set (UTF-8 when none is set).
 */
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation {
   private final String text;

   public StringRepresentation( CharSequence text, MediaType mediaType ) {
      super( mediaType );
      this.text = text == null ? null : text.toString();
   }

   private byte[] bytes() {
      if( text == null ) {
         return new byte[0];
      }
      return text.getBytes( getCharacterSet() == null ? StandardCharsets.UTF_8 : getCharacterSet().toCharset() );
   }

   @Override
   public String getText() {
      return text;
   }

   @Override
   public long getSize() {
      return bytes().length;
   }

   @Override
   public void write( OutputStream outputStream ) throws IOException {
      outputStream.write( bytes() );
   }
}
