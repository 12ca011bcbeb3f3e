/*
 * Final restart step: advances the session's index offset by the device's lag at the previous
 * offset, at least 1, applies the requested rotation, snapshots the current listeners as
 * refreshers and completes the pending stop.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang3.mutable.MutableObject;

class MinicapRestarter implements Runnable {
	final MutableObject stopFuture;
	final RestartTask task;

	MinicapRestarter(RestartTask task, MutableObject stopFuture) {
		this.task = task;
		this.stopFuture = stopFuture;
	}

	@Override
	public void run() {
		MinicapRegistry.stage("Restart 2");
		int aLag = Math.max(task.device.getIndexLag(task.device.session.indexOffset - 1), 1);
		task.device.session.indexOffset += aLag;
		MinicapRegistry.stage("Restart 3");
		task.device.session.setRotation(task.display);
		task.device.session.refreshers = task.device.listenersSnapshot();
		task.device.finishStop(stopFuture);
		MinicapClient.LOG.debugLazy(() -> "Restart of minicap of device#" + task.device.deviceId + " is done");
	}
}
