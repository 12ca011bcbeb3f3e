/*
 * Serializable holder pairing a Windows Phone device list message with an integer connectivity
 * status, which createConnectivityReport fills from the WPConnectivityUtil STATUS_ constants; both
 * fields stay 0 and null until set.
 */
package com.torlelin.device.wp.connectivity;

import com.torlelin.device.wp.messages.WPDeviceListMsg;

import java.io.Serializable;

public class ConnectivityReport implements Serializable {

	private static final long serialVersionUID = -6912109545595843850L;

	private int connectivityStatus;
	private WPDeviceListMsg deviceListMessage;

	public int getConnectivityStatus() {
		return connectivityStatus;
	}

	public void setConnectivityStatus(int connectivityStatus) {
		this.connectivityStatus = connectivityStatus;
	}

	public WPDeviceListMsg getDeviceListMessage() {
		return deviceListMessage;
	}

	public void setDeviceListMessage(WPDeviceListMsg deviceListMessage) {
		this.deviceListMessage = deviceListMessage;
	}

}
