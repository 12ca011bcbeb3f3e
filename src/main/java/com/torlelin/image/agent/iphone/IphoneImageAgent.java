package com.torlelin.image.agent.iphone;

import com.torlelin.device.AppInfoKey;

/**
 * A device agent that also delivers the device's screen images.
 */
public interface IphoneImageAgent extends DeviceAgent {

	int getInstrumentationVersion();

	String getAppInfo(AppInfoKey key);
}
