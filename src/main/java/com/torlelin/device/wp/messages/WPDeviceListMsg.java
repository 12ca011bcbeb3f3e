package com.torlelin.device.wp.messages;

/**
 * Answer of the "devList" command: the phones and emulators the Windows Phone tool sees.
 */
public class WPDeviceListMsg extends WPGeneralMsg {

   private static final long serialVersionUID = 1L;

   private WPDeviceMsg[] devices;

   public WPDeviceMsg[] getDevices() {
      return devices;
   }
}
