package com.torlelin.cloudserver.api;

/**
 * Thrown by the cloud server when the user's licence tokens do not cover a device reservation.
 */
public class NotEnoughTokensException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public NotEnoughTokensException( String message ) {
      super( message );
   }
}
