package com.torlelin.image.agent.iphone;

import com.torlelin.image.agent.AbstractInputEventHandler;

import java.util.Date;

/**
 * The agent through which an iOS device is driven and its input handled: the jailbreak
 * connection or the instrumentation injector.
 */
public abstract class DeviceAgent extends AbstractInputEventHandler implements IphoneInputDriver {

	public abstract boolean isLandscape();

	public abstract void close();

	/** When the agent last sent an input event to the device. */
	public Date getLastActionTime() {
		return getLastEventTime();
	}
}
