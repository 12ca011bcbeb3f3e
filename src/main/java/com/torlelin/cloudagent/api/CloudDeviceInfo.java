package com.torlelin.cloudagent.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Ownership record of a device, kept by the cloud agent: which user on which host holds it.
 */
@AllArgsConstructor
public class CloudDeviceInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String deviceType;
   @Getter
   private final String deviceId;
   @Getter
   private final String ownerUsername;
   @Getter
   private final String ownerHost;
   private final String deviceName;
}
