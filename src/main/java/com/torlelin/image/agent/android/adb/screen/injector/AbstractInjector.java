/*
 * Keeps a ScreenSleepManager watching a device's screen, with this injector passed in as its
 * ScreenModeSetter. Subclasses set device and then call startMonitor. After stopMonitor stops the
 * manager and clears the field, checkConnection throws InternalException instead of waking the
 * screen.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.ScreenModeSetter;
import com.torlelin.device.ScreenSleepManager;
import com.torlelin.image.agent.InternalException;

public abstract class AbstractInjector implements ScreenModeSetter{
	
	protected AbstractDeviceInfo device;
	protected ScreenSleepManager monitor;
	
	protected void startMonitor() {
		monitor = new ScreenSleepManager(device).startWakeMonitor(this);
	}
	
	public void stopMonitor() {
		if (monitor != null) {
			monitor.stop();
			monitor = null;
		}
	}
	
	public void checkConnection() {
		if (monitor != null) {
			monitor.wakeScreen();
		} else {
			throw new InternalException(null, "The connection to device's screen monitor was lost", InternalException.OPERATION_FAILURE);
		}
	}
}
