package com.torlelin.image.agent.iphone;

import java.util.Date;

/**
 * The agent through which an iOS device is driven: the jailbreak connection or the
 * instrumentation injector.
 */
public interface DeviceAgent extends IphoneInputDriver {

	Date getLastActionTime();

	boolean isLandscape();

	boolean closed();

	void close();
}
