package com.torlelin.device.wp.messages;

import java.io.Serializable;

/**
 * One phone or emulator of a "devList" answer. An emulator is named by its id and name, a phone
 * by the id and name it has in the connectivity layer (coreCon).
 */
public class WPDeviceMsg implements Serializable {

   private static final long serialVersionUID = 1L;

   private String id;
   private String name;
   private boolean isEmulator;
   private String coreConGuid;
   private String coreConName;
   private WPDeviceStatusMsg status;

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public boolean isEmulator() {
      return isEmulator;
   }

   public String getCoreConGuid() {
      return coreConGuid;
   }

   public String getCoreConName() {
      return coreConName;
   }

   /**
    * Present only when the list was asked for with the IP addresses.
    */
   public WPDeviceStatusMsg getStatus() {
      return status;
   }
}
