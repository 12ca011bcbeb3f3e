/*
 * Shutdown worker started by ShutdownThread that calls AgentFactory.shutdown on its own thread, in
 * parallel with the other workers.
 */
package com.torlelin;

import com.torlelin.device.android.minicap.AgentFactory;

class MinicapPerishThread extends Thread {
   final ShutdownThread shutdown;

   MinicapPerishThread( ShutdownThread shutdown, String name ) {
      super( name );
      this.shutdown = shutdown;
   }

   @Override
   public void run() {
      AgentFactory.shutdown();
   }
}
