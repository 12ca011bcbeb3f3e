/*
 * Base for platform handlers: start clears and stop sets a volatile stop flag that other threads
 * can read, and collectSample returns null, which DeviceMonitor treats as no sample.
 */
package com.torlelin.monitor;

public abstract class DeviceMonitorBase implements MonitorHandler {
	protected final String deviceId;

	protected volatile boolean stop = false;

	public DeviceMonitorBase(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public DeviceMonitorSample collectSample(Object data) {
		return null;
	}

	@Override
	public void start() {
		stop = false;
	}

	@Override
	public void stop() {
		stop = true;
	}
}
