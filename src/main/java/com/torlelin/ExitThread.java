/*
 * Shutdown worker started by ShutdownThread that closes the license holder on its own thread.
 */
package com.torlelin;

import com.torlelin.licenseutil.LicenseUtils;

class ExitThread extends Thread {
   final ShutdownThread shutdown;

   ExitThread( ShutdownThread shutdown, String name ) {
      super( name );
      this.shutdown = shutdown;
   }

   @Override
   public void run() {
      LicenseUtils.getLicenseHolder().close();
   }
}
