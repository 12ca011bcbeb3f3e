/*
 * Message destination paths: one fixed path for all devices and a prefix for per-device topics.
 */
package com.torlelin.image.agent.cloudserver;

enum DeviceDestination
{
	ALL_DEVICES("/app/devices-sta"),
	SINGLE_DEVICE("/topic/devices-serial-");

	public final String destination;

	DeviceDestination(String destination)
	{
		this.destination = destination;
	}

}
