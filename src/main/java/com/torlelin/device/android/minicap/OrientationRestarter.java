/*
 * Restarts minicap for a new orientation by resolving a command runner for the device and creating
 * a fresh client from the current session; if creation returns null, the device moves to STOPPED
 * with the change counter incremented.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.CommandRunner;

class OrientationRestarter implements StateRunnable {
	final RestartTask task;

	OrientationRestarter(RestartTask task) {
		this.task = task;
	}

	@Override
	public void run(int stateChanges) {
		MinicapClient.LOG.debugLazy(() -> "Will be restarting minicap of #" + task.device.deviceId + " for orientation="  + task.display);
	
		CommandRunner r = task.device.session.launcher.resolveDevice(task.device.deviceId, task.device.session.config);
		if(task.device.session.launcher.createClient(task.device.deviceId, task.device.reporter, task.device.settings, task.device.session.iDevice, r, task.device.session) == null)
			task.next.transitToState(DeviceState.STOPPED, ++stateChanges, task.device);
	}
}
