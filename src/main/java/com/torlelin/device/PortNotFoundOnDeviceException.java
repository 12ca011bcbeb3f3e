package com.torlelin.device;

import java.io.IOException;

/**
 * The device refused a connection to the requested port (usbmux result 3): the service behind it
 * is not running on the device.
 */
public class PortNotFoundOnDeviceException extends IOException {

   public PortNotFoundOnDeviceException() {
      super( "The port was not found on the device" );
   }
}
