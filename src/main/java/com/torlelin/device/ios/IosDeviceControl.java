package com.torlelin.device.ios;

/**
 * Control of an iOS device attached to this machine. A reboot is tracked from its request (see
 * DeviceUtils.isInRebootPhase) until it ends.
 *
 * The native device library (ExperideviceLibrary) restarts the device; its error is a
 * device-interaction InternalException. The reboot ends when the library call returns.
 */
public class IosDeviceControl {

   public static void reboot( String udid ) {
      RebootMonitor monitor = new RebootMonitor();
      DeviceUtils.rebootMonitors.put( udid, monitor );
      try {
         DeviceUtils.failOn( ExperideviceLibrary.experi_restart( udid ), "restart the device", udid );
      } finally {
         monitor.markRebootEnded();
      }
   }
}
