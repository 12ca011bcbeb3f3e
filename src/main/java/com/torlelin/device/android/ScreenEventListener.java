/*
 * Callbacks reporting start, failure with a reason, and finish for a device.
 */
package com.torlelin.device.android;

public interface ScreenEventListener
{	
	void onStart(AndroidDevice device);
	void onFailure(AndroidDevice device, String reason);
	void onFinish(AndroidDevice device);
}
