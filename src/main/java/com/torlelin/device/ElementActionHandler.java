package com.torlelin.device;

/**
 * Handles the result of an action on an element.
 */
public interface ElementActionHandler {

	public void handleAction(Device device, DeviceProperty2 elem, Object actionResult);
}
