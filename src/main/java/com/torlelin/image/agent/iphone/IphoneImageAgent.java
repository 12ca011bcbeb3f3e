package com.torlelin.image.agent.iphone;

import com.torlelin.device.AppInfoKey;

import java.awt.Point;

/**
 * A device agent that also delivers the device's screen images.
 */
public interface IphoneImageAgent extends DeviceAgent {

	int getInstrumentationVersion();

	String getAppInfo(AppInfoKey key);

	Point toDeviceCoords(Point point);
}
