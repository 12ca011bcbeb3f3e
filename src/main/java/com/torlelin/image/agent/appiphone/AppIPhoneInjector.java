package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.automation.IosDevice;

/**
 * An injector that drives the device's applications through a UI automation session.
 */
public interface AppIPhoneInjector {

	public IosDevice getUiAutomation();
}
