package com.torlelin.cloudagent.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Tells that a device connected to or left the cloud agent, or changed state there.
 */
@Getter
@AllArgsConstructor
public class DeviceConnectionMessage implements Serializable {
   private static final long serialVersionUID = 1L;

   public enum STATUS {
      CONNECT,
      DISCONNECT,
      UNAUTHORIZED,
      ERROR
   }

   private final String deviceID;
   private final STATUS status;
}
