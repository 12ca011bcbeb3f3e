package com.torlelin.device;

import org.apache.log4j.Logger;

/**
 * Common base of the device controllers (Android, iOS, BlackBerry, unsupported): holds the
 * device's description and the shared state.
 */
public abstract class AbstractDevice implements Device {

   protected static final Logger _log = Logger.getLogger(AbstractDevice.class);

   protected DeviceInfo deviceInfo;

   protected AbstractDevice() {
   }

   protected AbstractDevice(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
   }

   @Override
   public DeviceInfo getDeviceInfo() {
      return deviceInfo;
   }
}
