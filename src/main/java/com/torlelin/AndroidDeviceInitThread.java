/*
 * Named background thread that creates the device bridge manager singleton, so its setup runs off
 * the caller's thread.
 */
package com.torlelin;

import com.torlelin.device.DeviceBridgeManager;

class AndroidDeviceInitThread extends Thread {
   final DeviceInitializer initializer;

   AndroidDeviceInitThread( DeviceInitializer initializer,  final String name ) {
      super( name );
      this.initializer = initializer;
   }

   @Override
   public void run() {
      DeviceBridgeManager.getInstance();
   }
}
