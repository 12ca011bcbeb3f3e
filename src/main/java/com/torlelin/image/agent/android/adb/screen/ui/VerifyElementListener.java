/*
 * Logs the Verify Element action and clears the panel's isAlt flag; nothing else happens in this
 * handler.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VerifyElementListener implements ActionListener {

	final DeviceScreenPanel panel;

	VerifyElementListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Verify Element", this);
		panel.isAlt = false;
	}
	
}
