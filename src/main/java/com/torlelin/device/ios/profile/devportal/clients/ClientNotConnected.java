package com.torlelin.device.ios.profile.devportal.clients;

/**
 * The account has no live portal session.
 */
public class ClientNotConnected extends RuntimeException {
   public ClientNotConnected( String message ) {
      super( message );
   }
}
