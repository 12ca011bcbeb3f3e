/*
 * Stand-in for org.restlet.data.Status (Restlet framework, not served by Maven Central):
 * the HTTP status of a response.
 */
package org.restlet.data;

public final class Status {
   public static final Status SUCCESS_OK = new Status( 200 );
   public static final Status CLIENT_ERROR_NOT_FOUND = new Status( 404 );
   public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status( 405 );
   public static final Status SERVER_ERROR_INTERNAL = new Status( 500 );

   private final int code;

   public Status( int code ) {
      this.code = code;
   }

   public static Status valueOf( int code ) {
      return new Status( code );
   }

   public int getCode() {
      return code;
   }
}
