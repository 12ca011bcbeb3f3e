/*
 * Lists device states, each with a display name that is the constant's own name, except InUse,
 * which displays as "In Use".
 */
package com.torlelin.device;

public enum DeviceStatus {

	Open, Ready, Unknown, Unreserved, InUse("In Use"), Offline, Locked, Error, Unauthorized;

	private final String statusName;

	DeviceStatus(String statusName) {
		this.statusName = statusName;
	}

	DeviceStatus() {
		this.statusName = this.name();
	}

	public String getStatusName() {
		return statusName;
	}
}
