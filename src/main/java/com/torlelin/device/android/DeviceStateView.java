/*
 * Read access to a screen client's orientation, activities, app and running state, plus setters
 * for the screen mode and for screenshot enabling.
 */
package com.torlelin.device.android;

public interface DeviceStateView {

	int getOrientation();

	String getCurrentActivity();

	String getRestrictActivity();

	boolean isRunning();

	String getCurrentApp();

	void setScreenMode(ScreenRunMode mode);

	void setScreenshotEnabled(boolean enabled);
}
