package com.torlelin.device.ios;

/***
 * The watcher watches the connection to instruments; if monitoring fails it closes the connection.
 *
 */
class ConnectionWatcher implements Runnable {
   /**
    * Closes the owner only if the native monitor throws; a normal return leaves the connection
    * open.
    */
   final InstrumentsConnection owner;

   ConnectionWatcher(InstrumentsConnection owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      try {
         ExperideviceLibrary.monitor_instruments_connection(owner.instrumentsHandle);
      } catch (Throwable t) {
         InstrumentsConnection._log.warn(t.getMessage(), t);
         owner.close();
      }
   }
}
