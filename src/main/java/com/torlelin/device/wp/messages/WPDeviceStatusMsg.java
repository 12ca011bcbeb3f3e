package com.torlelin.device.wp.messages;

import java.io.Serializable;

/**
 * Run state of a device in a "devList" answer: how long it has been on and its network addresses.
 */
public class WPDeviceStatusMsg implements Serializable {

   private static final long serialVersionUID = 1L;

   private long msOnTime;
   private String[] switchIPs;
   private String[] otherIPs;

   public long getMsOnTime() {
      return msOnTime;
   }

   public String[] getSwitchIPs() {
      return switchIPs;
   }

   public String[] getOtherIPs() {
      return otherIPs;
   }
}
