/*
 * Records the Cancel action and disposes the add-device dialog, leaving its isApproved flag
 * untouched.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelActionListener implements ActionListener {
	final AddDeviceDialog dialog;
	
	CancelActionListener(AddDeviceDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Cancel", this);
		dialog.dispose();
	}
}
