package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Timeout;

/** Supplies parameters required to manage device's lifecycle. */
public interface DeviceLifecycleConfig {
   /**
    * All lifecycle timing values for one device.
    */
   Timeout getStartTimeout();
   Timeout getStopTimeout();
   Timeout getCaptureTimeout();
   Timeout getRestartTimeout();
   Timeout getPollInterval();
   Timeout getRetryInterval();

   double getImageScale();
   boolean isScaled();
   /**
    * Scales a time value for this device.
    */
   long scaleTime(long value);
   boolean isEnabled();
   long getTimestamp();
}
