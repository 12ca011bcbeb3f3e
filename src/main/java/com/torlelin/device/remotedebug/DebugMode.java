package com.torlelin.device.remotedebug;

/**
 * The kind of remote debug session a device is in: none, or serving Appium.
 */
public enum DebugMode {
	NON,
	APPIUM
}
