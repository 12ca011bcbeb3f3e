/*
 * Wraps the Android debug bridge library behind the DeviceBridge contract. The constructor
 * initializes the library and creates the bridge. getDevices wraps each reported device as a
 * DdmAndroidDevice. Status checks report false while no bridge exists. Host and port setters do
 * nothing, because the host always comes from the library's own socket address.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.DdmAndroidDevice;

import java.io.File;

import org.apache.log4j.Logger;

public class AdbDeviceBridge implements DeviceBridge {
	
	 private static Logger _log = Logger.getLogger(
			 AdbDeviceBridge.class);
	 
	 AndroidDebugBridge debugBridge;

	/**
	 * The library is initialized only if needed, then the bridge is created from the file's
	 * absolute path, with the flag passed unchanged to createBridge.
	 */
	public AdbDeviceBridge(File file, boolean flag) {
		AndroidDebugBridge.initIfNeeded(false);
		debugBridge = AndroidDebugBridge.createBridge(file.getAbsolutePath(), flag);
	}

	@Override
	public void terminate() {
		// terminate and disconnectBridge are static library calls; the field check only skips them
		// when no bridge was ever created.
		if (this.debugBridge != null) {
			AndroidDebugBridge.terminate();
		}
	}

	@Override
	public void disconnectBridge() {
		if (this.debugBridge != null) {
			AndroidDebugBridge.disconnectBridge();
		}
	}

	@Override
	public AndroidDevice[] getDevices() {
		// Builds one wrapper per reported device, in the same order; an empty device list yields
		// an empty array.
		IDevice[] devices = debugBridge.getDevices();
		AndroidDevice[] androidDevices = new AndroidDevice[devices.length];
		for(int i = 0; i < devices.length; i++) {
			androidDevices[i] = new DdmAndroidDevice(devices[i]);
		}
		
		return androidDevices;
	}

	@Override
	public boolean hasInitialDeviceList() {
		return debugBridge != null && this.debugBridge.hasInitialDeviceList();
	}

	@Override
	public boolean isConnected() {
		return debugBridge != null && this.debugBridge.isConnected();
	}

	@Override
	public String getHost() {
		// Reads the host from the library's socket address, so values given to setHostAddress
		// never affect it.
		return AndroidDebugBridge.getSocketAddress().getHostName();
	}

	@Override
	public void setHostAddress(String hostAddress) {
		//ignore
	}

	@Override
	public void setPortNumber(String port) {
		//ignore
	}
	
	public static String getBridgeAddress() {
		return AndroidDebugBridge.getSocketAddress().getAddress().toString();
	}

}
