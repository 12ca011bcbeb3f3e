/*
 * Maps device kinds to and from their names; toDeviceCategory matches case-insensitively, and null
 * or any unrecognised name gives UNKNOWN.
 */
package com.torlelin.device;

public enum DeviceCategory {
	PHONE, TABLET, WATCH, UNKNOWN;

	public String toString() {
		switch (this) {
		case PHONE:
			return "PHONE";
		case TABLET:
			return "TABLET";
		case WATCH:
			return "WATCH";
		default:
			return "UNKNOWN";
		}
	}
	
	public static DeviceCategory toDeviceCategory(String name) {
		if(name == null)
			return UNKNOWN;
		
		// For example, "Tablet" and "TABLET" both give TABLET.
		switch (name.toLowerCase()) {
		case "phone":
			return PHONE;
		case "tablet":
			return TABLET;
		case "watch":
			return WATCH;
		default:
			return UNKNOWN;
		}		
	}
}
