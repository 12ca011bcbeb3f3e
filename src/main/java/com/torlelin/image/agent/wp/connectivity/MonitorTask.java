/*
 * Runnable that calls the monitor's updateDeviceStatuses on each executor tick.
 */
package com.torlelin.image.agent.wp.connectivity;

class MonitorTask implements Runnable {
	final ConnectivityMonitor monitor;

	MonitorTask(ConnectivityMonitor monitor) {
		this.monitor = monitor;
	}

	public void run() {
			monitor.updateDeviceStatuses();
	}	
}
