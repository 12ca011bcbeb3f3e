/*
 * Forwards a button action to the device as a keydown then keyup press of one key code, first
 * reporting the screen id to the frame's screen listener if it has one. It does nothing without a
 * device. If a press fails, the device's connection is set to null and the error is logged.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.logging.Log4jConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class KeyPressListener implements ActionListener {
	protected BlackBerryFrame device;
	int key;
	int screenId;
	public KeyPressListener(BlackBerryFrame _device, int _key, int _screenId) {
		device = _device;
		key = _key;
		screenId = _screenId;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (device.getDevice() == null) {
			return;
		}
		if(device.getScreenListener()!=null){
			device.getScreenListener().recordKey(screenId, null);
		}
		try {
			device.getDevice().getConnection().pressButton("keydown", key);
			device.getDevice().getConnection().pressButton("keyup", key);
		} catch (Exception e1) {
			device.getDevice().setConnection(null);
			Log4jConfig.getLogger(this).warn("", e1);
		}
	}
}
