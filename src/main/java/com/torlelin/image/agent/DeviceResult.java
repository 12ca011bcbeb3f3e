/*
 * Mutable result of a device request: success flag, error text, device name, serial number,
 * readiness and an optional remote device entry, which toMap turns into a map for the reply.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;

import java.util.HashMap;
import java.util.Map;

public class DeviceResult {
	private String clientID;
	private boolean success;
	private String errorMessage;
	private String serialNumber = null;
	private String deviceName;
	private boolean ready = false;
	private CloudDeviceEntry remoteDevice = null;
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getClientID() {
		return this.clientID;
	}
	
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns only the serial number, so it is null until one is set.
	 */
	@Override
	public String toString() {
		return serialNumber;
	}

	/**
	 * Always contains "status"; other keys are added only for non-null fields, and the error text
	 * goes in under both "error" and "errorMessage". The ready flag, client ID and remote device
	 * are left out. Example: success false with message "x" and nothing else gives three keys.
	 */
	public Map<String, ?> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("status", success);
		if (errorMessage != null) {
			map.put("error", errorMessage);
			map.put("errorMessage", errorMessage);
		}
		if (deviceName != null) map.put("name", deviceName);
		if (serialNumber != null) map.put("sn", serialNumber);
		return map;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public CloudDeviceEntry getRemoteDevice() {
		return remoteDevice;
	}

	public void setRemoteDevice(CloudDeviceEntry remoteDevice) {
		this.remoteDevice = remoteDevice;
	}

}
