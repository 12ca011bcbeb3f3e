/*
 * On each mouse click of the component it is attached to (the Home button in
 * AbstractDeviceScreen), sends the "{wake}" key sequence to the device.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class WakeOnClickListener extends MouseAdapter{
	final AbstractDeviceScreen screen;
	WakeOnClickListener(AbstractDeviceScreen screen){
		this.screen = screen;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		screen.device.sendKeys("{wake}",null,-1,false,-1,-1);
	}
}
