package com.torlelin.ios.simulator;

import java.util.HashMap;

/**
 * The environment SpringBoard is restarted with on a simulator so that the injected hook library
 * writes each change of the frontmost application to the notification file.
 */
class FrontmostEnvironment extends HashMap<String, String> {
   /** The variable that names the notification file to the hook library. */
   static final String NOTIFICATION_FILE = "FRONTMOST_NOTIFICATION_FILE";

   final IosSimulatorControl control;

   FrontmostEnvironment( IosSimulatorControl control, String notificationFile ) {
      this.control = control;
      put( NOTIFICATION_FILE, notificationFile );
   }
}
