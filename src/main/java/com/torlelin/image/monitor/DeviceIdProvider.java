package com.torlelin.image.monitor;

/**
 * Supplies the device id that Monitor.addSample stamps on each new sample.
 */
public interface DeviceIdProvider {
	public String getDeviceId();
}
