package com.torlelin.device.ios.usbmux;

/**
 * Told of the devices that a usbmux daemon reports attached or detached.
 */
public interface DeviceEventListener {
   void deviceAttached( MuxDeviceListener listener, UsbDeviceInfo device );

   void deviceDetached( MuxDeviceListener listener, Integer deviceId );

   /** The listener lost its daemon or was closed: its devices are gone. */
   void listenerStopped( MuxDeviceListener listener );
}
