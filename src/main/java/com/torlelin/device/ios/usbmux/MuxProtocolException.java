package com.torlelin.device.ios.usbmux;

/**
 * The usbmux daemon sent something the protocol doesn't allow, or refused a request.
 */
public class MuxProtocolException extends Exception {
   public MuxProtocolException( String message ) {
      super( message );
   }
}
