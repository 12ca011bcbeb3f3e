package com.torlelin.device.ios;

/**
 * The device is rebooting, so no connection to it is made now.
 */
public class DeviceInRebootException extends RuntimeException {
   public DeviceInRebootException( String message ) {
      super( message );
   }
}
