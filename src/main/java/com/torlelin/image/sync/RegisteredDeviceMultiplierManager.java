/*
 * Sole instance is DeviceMultiplierManager.INSTANCE; construction subscribes it to device events.
 */
package com.torlelin.image.sync;

import com.torlelin.device.DeviceManager;

final class RegisteredDeviceMultiplierManager extends DeviceMultiplierManager{
	RegisteredDeviceMultiplierManager(){
		super();
		DeviceManager.getInstance().addDeviceListener(this);
	}
	

}
