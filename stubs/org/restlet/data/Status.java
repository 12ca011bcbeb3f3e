/*
 * Stand-in for org.restlet.data.Status (Restlet framework, not served by Maven Central):
 * the HTTP status of a response.
 */
package org.restlet.data;

public final class Status {
   public static final Status SUCCESS_OK = new Status( 200, "OK" );
   public static final Status SUCCESS_NO_CONTENT = new Status( 204, "No Content" );
   public static final Status REDIRECTION_SEE_OTHER = new Status( 303, "See Other" );
   public static final Status CLIENT_ERROR_BAD_REQUEST = new Status( 400, "Bad Request" );
   public static final Status CLIENT_ERROR_NOT_FOUND = new Status( 404, "Not Found" );
   public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status( 405, "Method Not Allowed" );
   public static final Status SERVER_ERROR_INTERNAL = new Status( 500, "Internal Server Error" );
   public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status( 501, "Not Implemented" );

   private final int code;
   private final String reasonPhrase;
   private final String description;

   public Status( int code, String reasonPhrase ) {
      this( code, reasonPhrase, null );
   }

   public Status( Status status, String description ) {
      this( status.code, status.reasonPhrase, description );
   }

   private Status( int code, String reasonPhrase, String description ) {
      this.code = code;
      this.reasonPhrase = reasonPhrase;
      this.description = description;
   }

   public static Status valueOf( int code ) {
      for( Status s : new Status[]{ SUCCESS_OK, SUCCESS_NO_CONTENT, REDIRECTION_SEE_OTHER, CLIENT_ERROR_BAD_REQUEST,
            CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, SERVER_ERROR_INTERNAL, SERVER_ERROR_NOT_IMPLEMENTED } ) {
         if( s.code == code ) {
            return s;
         }
      }
      return new Status( code, null );
   }

   public int getCode() {
      return code;
   }

   public String getReasonPhrase() {
      return reasonPhrase;
   }

   public String getDescription() {
      return description;
   }

   public boolean isSuccess() {
      return code >= 200 && code < 300;
   }

   public boolean isError() {
      return code >= 400;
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
