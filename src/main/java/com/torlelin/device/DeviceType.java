/*
 * Enumerates device platform kinds, including DUMMY, VNC and UNKNOWN entries.
 */
package com.torlelin.device;

public enum DeviceType {

	DUMMY,

	ANDROID,

	IOS,

	IOS_APP,

	BB,

	VNC,

	WP8,

	WINDOWS, UNKNOWN;

}
