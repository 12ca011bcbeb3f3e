package com.torlelin.device.events;

/**
 * Listener for device events.
 */
public abstract interface DeviceEventListener
{
	/**
	 * Called with an event type and its data as plain strings.
	 */
	public abstract void onEvent(String eventType, String eventData);
}
