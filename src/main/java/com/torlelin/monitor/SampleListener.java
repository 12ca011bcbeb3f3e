/*
 * Receives each sample DeviceMonitor stores, right after it is added to history.
 */
package com.torlelin.monitor;

public interface SampleListener {
	void onNewSample(final DeviceMonitorSample sample);
}
