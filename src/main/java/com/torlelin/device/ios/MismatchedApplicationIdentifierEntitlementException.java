/*
 * Install failure flagged as MismatchedApplicationIdentifierEntitlement, with OPERATION_FAILURE as
 * its code. It stores the device info and path for callers. Its message is built from the path,
 * device name and serial number, so deviceInfo must be non-null.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.InternalException;

public class MismatchedApplicationIdentifierEntitlementException extends InternalException {
   private final DeviceInfo deviceInfo;
   private final String path;

   public MismatchedApplicationIdentifierEntitlementException(DeviceInfo deviceInfo, String path, Exception causeForLog) {
      super(causeForLog,  "Failed to install " + path + " on " + deviceInfo.getName() + ":" + deviceInfo.getSerialNumber() + " MismatchedApplicationIdentifierEntitlement", InternalException.OPERATION_FAILURE);
      this.deviceInfo = deviceInfo;
      this.path = path;
   }

   public DeviceInfo getDeviceInfo() {
      return deviceInfo;
   }

   public String getPath() {
      return path;
   }
}
