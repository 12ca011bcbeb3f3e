/*
 * Contract for a connection to a device debug bridge: lifecycle calls, device listing, connection
 * status and host settings.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

public interface DeviceBridge {
	
	void terminate();
	
	void disconnectBridge();
	
	AndroidDevice[] getDevices();
	
	boolean hasInitialDeviceList();
	
	boolean isConnected();
	
	String getHost();
	
	void setHostAddress(String hostAddress);
	
	void setPortNumber(String port);
	
}
