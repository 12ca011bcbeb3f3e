/*
 * State step that restarts minicap. It stops the client through a MinicapRestarter that shares a
 * result holder. If the stop is accepted, it asks the state machine to run ALMOST_STOPPED next,
 * with an OrientationRestarter that carries this task.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartTask implements StateRunnable {
	final MinicapClient device;
	final Orientation display;
	final DeviceStateMachine next;

	RestartTask(MinicapClient device, Orientation display, DeviceStateMachine next) {
		this.device = device;
		this.display = display;
		this.next = next;
	}

	@Override
	public void run(final int index) {
		MinicapRegistry.stage("Restart 1");
		MutableObject result = new MutableObject();
		MinicapRestarter restarter = new MinicapRestarter(this, result);
		if (device.stopClient(restarter, result)) {
			// The next step gets index + 1, so each transition in the chain carries a higher
			// index.
			next.requestTransitRun(DeviceState.ALMOST_STOPPED, index + 1, device,
					new OrientationRestarter(this));
		} else {
			MinicapClient.LOG.debugLazy(() -> "Restart of minicap of device#" + device.deviceId + " did not take place");
		}
	}
}
