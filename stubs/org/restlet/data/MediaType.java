/*
 * Stand-in for org.restlet.data.MediaType (Restlet framework, not served by Maven Central):
 * the media type (Content-Type) of an HTTP entity.
 */
package org.restlet.data;

public final class MediaType {
   public static final MediaType TEXT_XML = new MediaType( "text/xml" );
   public static final MediaType APPLICATION_JSON = new MediaType( "application/json" );

   private final String name;

   public MediaType( String name ) {
      this.name = name;
   }

   /** Parses a Content-Type header value, dropping its parameters (such as the charset). */
   public static MediaType valueOf( String contentType ) {
      if( contentType == null || contentType.trim().isEmpty() ) {
         return null;
      }
      return new MediaType( contentType.split( ";" )[0].trim().toLowerCase() );
   }

   public String getName() {
      return name;
   }
}
