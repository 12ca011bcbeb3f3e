/*
 * Runs one device command on its own thread. It sends commandName with commandData through the
 * WPDeviceManager singleton and logs the reply at debug level through the logger of the stored
 * manager.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.Device;
import com.torlelin.device.wp.messages.WPGeneralMsg;

class WPCommandThread extends Thread {
	final WPDeviceManager deviceManager;
	final Device device;
	final String commandName;
	final WPCommandData commandData;
	
	WPCommandThread(WPDeviceManager deviceManager, Device device, String commandName, WPCommandData commandData) {
		this.device = device;
		this.deviceManager = deviceManager;
		this.commandName = commandName;
		this.commandData = commandData;
	}
	
	@Override
	public void run() {
		WPDeviceManager manager = WPDeviceManager.getInstance();
		WPGeneralMsg msg = manager.sendCommand(device, commandName, commandData);
		deviceManager.log.debug(msg);
	}
}
