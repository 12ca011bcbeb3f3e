/*
 * Stand-in for org.restlet.representation.Representation (Restlet framework, not served by
 * Maven Central): the entity (body) of a request or response, with its media type, character
 * set, content codings and size.
 */
package org.restlet.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.CharacterSet;
import org.restlet.data.Encoding;
import org.restlet.data.MediaType;

public abstract class Representation {
   public static final long UNKNOWN_SIZE = -1L;

   private MediaType mediaType;
   private CharacterSet characterSet;
   private final List<Encoding> encodings = new ArrayList<Encoding>();
   private long size = UNKNOWN_SIZE;

   protected Representation( MediaType mediaType ) {
      this.mediaType = mediaType;
   }

   public abstract void write( OutputStream outputStream ) throws IOException;

   /** Reads the whole entity as text in its character set (UTF-8 when none is set). */
   public String getText() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write( out );
      return new String( out.toByteArray(), characterSet == null ? StandardCharsets.UTF_8 : characterSet.toCharset() );
   }

   public long getSize() {
      return size;
   }

   public void setSize( long size ) {
      this.size = size;
   }

   public boolean hasKnownSize() {
      return getSize() >= 0;
   }

   public List<Encoding> getEncodings() {
      return encodings;
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   public CharacterSet getCharacterSet() {
      return characterSet;
   }

   public void setCharacterSet( CharacterSet characterSet ) {
      this.characterSet = characterSet;
   }
}
