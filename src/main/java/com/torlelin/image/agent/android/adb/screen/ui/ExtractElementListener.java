/*
 * Logs the Extract Element action and clears the panel's isAlt flag, which
 * KeyboardShortcutDispatcher sets while Alt is held.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractElementListener implements ActionListener {

	final DeviceScreenPanel panel;

	ExtractElementListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Extract Element", this);
		panel.isAlt = false;
	}
	
}
