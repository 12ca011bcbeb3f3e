package com.torlelin.device.ios;

/**
 * A javascript expression could not be evaluated in the device's browser.
 */
public class CannotEvaluateJSException extends RuntimeException {
   public CannotEvaluateJSException( String message ) {
      super( message );
   }
}
