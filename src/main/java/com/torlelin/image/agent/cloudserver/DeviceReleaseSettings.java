package com.torlelin.image.agent.cloudserver;

/**
 * Device release settings that the cloud server configuration gives; process-wide statics.
 */
public class DeviceReleaseSettings {

	/**
	 * Whether a device may be released without cleaning it up first.
	 */
	public static boolean releaseWithoutCleanupEnabled = false;

	public static void setReleaseWithoutCleanupEnabled(boolean enabled) {
		releaseWithoutCleanupEnabled = enabled;
	}
}
