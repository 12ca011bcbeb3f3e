/*
 * Callback that receives the device, the tunable property and the result of an action performed on
 * it.
 */
package com.torlelin.device;

public interface ElementActionHandler {

	public void handleAction(Device device, TunableDeviceProperty elem, Object actionResult);
}
