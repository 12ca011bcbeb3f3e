package com.torlelin.device.ios.profile.devportal;

/**
 * An Apple developer account could not be added.
 */
public class AccountNotAddedException extends RuntimeException {
   public AccountNotAddedException( String message ) {
      super( message );
   }
}
