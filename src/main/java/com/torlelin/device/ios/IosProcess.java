package com.torlelin.device.ios;

/**
 * A process running on an iOS device, as the instruments process list reports it.
 */
public class IosProcess {
   public int pid;
   public String name;
   /** The path of the process's executable on the device. */
   public String path;
   /** Whether the process is an application. */
   public boolean app;

   @Override
   public String toString() {
      return pid + " " + name + ( app ? " (application) " : " " ) + path;
   }
}
