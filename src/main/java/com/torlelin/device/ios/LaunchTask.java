/*
 * Wraps one native debug-server launch of an app, so that it can run on AppLauncher's executor and
 * be waited on with a timeout.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

class LaunchTask implements Callable<Integer> {
   final AppLauncher launcher;
   final String bundleId;
   final String executablePath;
	final boolean debug;

   LaunchTask(AppLauncher launcher, String bundleId, String executablePath, boolean debug) {
       this.launcher = launcher;
       this.bundleId = bundleId;
       this.executablePath = executablePath;
	   this.debug = debug;
   }

   @Override
   public Integer call() {
       // The debug flag becomes 1 or 0, and the last flag is always 0. The native return code is
       // passed through; the launcher treats 0 as success.
       return ExperideviceLibrary.launch_via_debugserver(this.bundleId, this.executablePath, launcher.deviceId, launcher.messageListener, debug ? 1 : 0, 0);
   }
}
