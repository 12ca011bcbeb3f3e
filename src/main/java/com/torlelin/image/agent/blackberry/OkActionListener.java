/*
 * Records the ok action, sets the dialog's isApproved flag, and only then disposes the dialog.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkActionListener implements ActionListener {
	final AddDeviceDialog dialog;
	
	OkActionListener(AddDeviceDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("ok", this);
		dialog.isApproved = true;
		dialog.dispose();		
	}
}
