/*
 * Stand-in for org.restlet.data.Status (Restlet framework, not served by Maven Central):
 * the HTTP status of a response.
 */
package org.restlet.data;

public final class Status {
   public static final Status SUCCESS_OK = new Status( 200, "OK" );
   public static final Status CLIENT_ERROR_NOT_FOUND = new Status( 404, "Not Found" );
   public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status( 405, "Method Not Allowed" );
   public static final Status SERVER_ERROR_INTERNAL = new Status( 500, "Internal Server Error" );

   private final int code;
   private final String reasonPhrase;

   public Status( int code, String reasonPhrase ) {
      this.code = code;
      this.reasonPhrase = reasonPhrase;
   }

   public static Status valueOf( int code ) {
      for( Status s : new Status[]{ SUCCESS_OK, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, SERVER_ERROR_INTERNAL } ) {
         if( s.code == code ) {
            return s;
         }
      }
      return new Status( code, null );
   }

   public int getCode() {
      return code;
   }

   @Override
   public boolean equals( Object o ) {
      return o instanceof Status && ( (Status) o ).code == code;
   }

   @Override
   public int hashCode() {
      return code;
   }

   @Override
   public String toString() {
      return code + ( reasonPhrase == null ? "" : " " + reasonPhrase );
   }
}
