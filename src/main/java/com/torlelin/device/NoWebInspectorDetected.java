package com.torlelin.device;

/**
 * No web inspector connection could be made to the device's browser, so web content can't be
 * dumped or scripted.
 */
public class NoWebInspectorDetected extends RuntimeException {

   public NoWebInspectorDetected( Throwable cause ) {
      super( "No web inspector detected: " + cause.getMessage(), cause );
   }
}
