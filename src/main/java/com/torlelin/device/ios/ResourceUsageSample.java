package com.torlelin.device.ios;

import java.util.Date;

/**
 * One resource usage message from a device, with the time it was received.
 */
public class ResourceUsageSample implements Cloneable {
   final Date time;
   private final String info;

   public ResourceUsageSample( Date time, String info ) {
      this.time = time;
      this.info = info;
   }

   public Date getTime() {
      return time;
   }

   /** The message as the device sent it. */
   public String getInfo() {
      return info;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
