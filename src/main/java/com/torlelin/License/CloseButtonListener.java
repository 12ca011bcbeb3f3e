/*
 * Handles the close button of a non-quitting message dialog: records the click with ActionTracker,
 * then closes the dialog and shows the next queued message.
 */
package com.torlelin.License;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseButtonListener implements ActionListener {

	final LicenseDialog owner;
	CloseButtonListener(LicenseDialog dialog) {
		owner = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("closeButton", this);
		owner.onDialogClose();
	}
}
