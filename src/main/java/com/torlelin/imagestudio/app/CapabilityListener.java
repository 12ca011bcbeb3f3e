package com.torlelin.imagestudio.app;

import com.torlelin.image.agent.appium.AppCapabilities;

/**
 * Told when the capabilities of the selected application change; both may be null.
 */
public interface CapabilityListener {
	void capabilitiesModified(AppItem selectedApp, AppCapabilities capabilities);
}
