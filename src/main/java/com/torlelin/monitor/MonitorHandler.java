/*
 * Sampling and lifecycle contract that DeviceMonitor drives for each platform handler.
 */
package com.torlelin.monitor;

public interface MonitorHandler {
	DeviceMonitorSample collectSample(Object data);
	void start();
	void stop();
	void close();
}
