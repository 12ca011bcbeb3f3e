/*
 * Immutable device record holding a UDID and a display name, built from a portal device, from a
 * UDID alone, or from both values.
 */
package com.torlelin.device.ios.profile.devportal.accounts.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import xign.client.entity.device.ADPDevice;

public class DeviceInfo {

	final private String udid;
	final private String deviceName;

	/**
	 * Returns only the UDID, so joined lists and logs show identifiers without names.
	 */
	@Override
	public String toString() {
		return udid;
	}

	public DeviceInfo(ADPDevice adpDevice) {
		udid = adpDevice.deviceNumber;
		deviceName = adpDevice.name;
	}

	public DeviceInfo(String udid) {
		this.udid = udid;
		String format = "dd-MM-yy";
		// The generated name is the UDID, an underscore and today's date in dd-MM-yy form.
		String date = new SimpleDateFormat(format).format(Calendar.getInstance().getTime());
		deviceName = udid + "_" + date;
	}

	public DeviceInfo(String udid, String deviceName) {
		this.udid = udid;
		this.deviceName = deviceName;
	}

	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getUdid() {
		return udid;
	}


}
