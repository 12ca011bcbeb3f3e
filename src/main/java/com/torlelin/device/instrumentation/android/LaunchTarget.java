package com.torlelin.device.instrumentation.android;

/**
 * The package name and launcher activity read from an APK; either may be null when not found.
 */
public class LaunchTarget {
	public final String packageName;
	public final String activityName;

	public LaunchTarget(String packageName, String activityName) {
		this.packageName = packageName;
		this.activityName = activityName;
	}

	@Override
	public String toString() {
		return packageName + '/' + activityName;
	}
}
