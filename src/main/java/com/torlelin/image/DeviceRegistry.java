/*
 * Holds the single registry that chooses the DeviceControl for a feature's device URL and lists
 * the names of available devices. A URL with a known prefix is looked up by serial in
 * DeviceManager; null and every other URL get the Windows desktop device.
 */
package com.torlelin.image;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.agent.blackberry.BlackBerryDevice;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class DeviceRegistry {

	private static Logger _log = Logger.getLogger(DeviceRegistry.class);

	private static DeviceRegistry instance = null;
	/**
	 * Created on first call with the desktop device bound at once, so the fallback exists before
	 * any lookup.
	 */
	public static DeviceRegistry getInstance() {
		if ( instance == null ) {
			instance = new DeviceRegistry();
			instance.deviceControl = WindowsDesktopDevice.getInstance();
		}
		return instance;
	}
	
	private DeviceControl deviceControl = null; 
	private DeviceRegistry() {
	}
	
	public DeviceControl getControlFor(final String featureDeviceUrl) {
		if ( featureDeviceUrl == null )
			return deviceControl;
		if ( isDeviceUrl(featureDeviceUrl) ) {
			// The whole URL, prefix included, is passed as the serial, and the lookup result is
			// returned as is, with no desktop fallback.
			return DeviceManager.getInstance().findDeviceBySerial(featureDeviceUrl);
		}
		return deviceControl;
	}
	
	public boolean isDeviceUrl(final String featureDeviceUrl) {
		if ( featureDeviceUrl == null ) 
			return false;
		final String lowerUrl = featureDeviceUrl.toLowerCase();
		// Case-insensitive, so "ADB:x" qualifies; "ios_app:" needs its own test because "ios:"
		// requires a colon right after "ios".
		return lowerUrl.startsWith("adb:")
				|| lowerUrl.startsWith(BlackBerryDevice.PREFIX)
				|| lowerUrl.startsWith("ios:")
				|| lowerUrl.startsWith("wp:")
				|| lowerUrl.startsWith("ios_app:");
	}
	
	public ArrayList<String> listDevices(boolean isRemoteAgent) {
		Collection<Device> devices = DeviceManager.getInstance().getDevices();
		
		ArrayList<String> result = new ArrayList<String>();

		if (devices == null || devices.isEmpty()) {
			for (String deviceName : deviceControl.listDeviceNames()) {
				if (!result.contains(deviceName)) {
					result.add(deviceName);
				}
			}
		} else {
			// Four passes order the names by state: Open, Ready, Unknown, then Offline only for a
			// remote agent; other states are left out.
			for (Device device : devices) {
				if (device.getState() == DeviceStatus.Open)
					result.add(device.getDeviceInfo().toString());
			}
			for (Device device : devices) {
				if (device.getState() == DeviceStatus.Ready)
					result.add(device.getDeviceInfo().toString());
			}
			for (Device device : devices) {
				if (device.getState() == DeviceStatus.Unknown)
					result.add(device.getDeviceInfo().toString());
			}
			if ( isRemoteAgent ) {
				for (Device device : devices) {
					if (device.getState() == DeviceStatus.Offline)
						result.add(device.getDeviceInfo().toString());
				}				
			}
		}
		return result;
	}
	
}
