package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

/**
 * Control of an iOS device attached to this machine. A reboot is tracked from its request (see
 * DeviceUtils.isInRebootPhase) until it ends.
 *
 * The native device library that restarts the device is not part of this build (see
 * ExperideviceLibrary), so the request fails with a device-interaction InternalException and the
 * reboot ends at once.
 */
public class IosDeviceControl {

   public static void reboot( String udid ) {
      RebootMonitor monitor = new RebootMonitor();
      DeviceUtils.rebootMonitors.put( udid, monitor );
      try {
         throw new InternalException( null, "Local iOS device access is not available in this build (device " + udid + ")",
               InternalException.DEVICE_INTERACTION );
      } finally {
         monitor.markRebootEnded();
      }
   }
}
