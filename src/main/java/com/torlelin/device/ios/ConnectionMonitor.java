/*
 * Background task that blocks in monitor_instruments_connection on the owner's handle. If that
 * call returns while the owner is still open, a warning is logged; a throwable is logged too. In
 * either case, finally closes the owner.
 */
package com.torlelin.device.ios;

class ConnectionMonitor implements Runnable {
   final InstrumentsConnection owner;

   ConnectionMonitor(InstrumentsConnection owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      try {
         ExperideviceLibrary.monitor_instruments_connection(owner.instrumentsHandle);
         if(!owner.isClosed()) {
            InstrumentsConnection._log.warn("InstrumentsConnectionWrapper: monitor_instruments_connection exited. Probably due to dtservicehub restart.");
         }
      } catch (Throwable t) {
         InstrumentsConnection._log.warn(t.getMessage(), t);
      } finally {
         owner.close();
      }
   }
}
