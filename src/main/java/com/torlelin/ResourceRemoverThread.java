/*
 * Releases resources during JVM shutdown, started by ShutdownThread alongside the other shutdown
 * workers. In order, it stops the agent web server, the studio configuration, the device manager,
 * the controller manager (skipped in manual mode) and temporary files.
 */
package com.torlelin;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.TempFileManager;

class ResourceRemoverThread extends Thread {
   final ShutdownThread shutdown;

   ResourceRemoverThread( ShutdownThread shutdown, String name ) {
      super( name );
      this.shutdown = shutdown;
   }

   @Override
   public void run() {
      // Each step has its own try, so one failure is logged and the remaining steps still run.
      try {
         AgentManager.getInstance().shutDownWebServer();
      }
      catch ( Exception e ) {
         Headless._log.error( e );
      }
      try {
         StudioConfiguration.getInstance().stop();
      }
      catch ( Exception e ) {
         Headless._log.error( e );
      }
      try {
         DeviceManager.getInstance().close();
      }
      catch ( Exception e ) {
         Headless._log.error( e );
      }
      try {
         if ( !ProductConfig.manualMode ) {
            ControllerManager.getInstance().close();
         }
      }
      catch ( Exception e ) {
         Headless._log.error( e );
      }
      // Catches Throwable here, so even errors from temp file cleanup are only logged.
      try {
         TempFileManager.getInstance().cleanup();
      }
      catch ( Throwable e ){
         Headless._log.error( e );
      }
   }
}
