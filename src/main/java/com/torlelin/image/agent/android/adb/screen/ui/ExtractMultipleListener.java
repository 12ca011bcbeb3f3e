/*
 * Logs the action, then hands the work to the PropertiesDialog reached through the device's proxy
 * settings, which runs extractMultipleElements.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractMultipleListener implements ActionListener {

	final DeviceScreenPanel panel;

	ExtractMultipleListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog held by the proxy settings is cast to PropertiesDialog, so it must be one.
		ActionTracker.externalActionPerformed("Extract Multiple Element", this);
		((PropertiesDialog) panel.device.getProxySettings().getDialog())
				.extractMultipleElements();
	}
	
}
