/*
 * Receives the serial number of each device that starts or stops remote forwarding.
 */
package com.torlelin.device.remotedebug.handler;

public interface RemoteDebugListener {
	void onStarted(String serialNumber);

	void onStopped(String serialNumber);
}
