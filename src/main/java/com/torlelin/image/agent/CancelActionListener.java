/*
 * Handles the Cancel button: records the action, marks the dialog as cancelled through isCancel,
 * then disposes it so the modal dialog closes.
 */
package com.torlelin.image.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import imagestudio.actions.ActionTracker;

class CancelActionListener implements ActionListener {
	final ConfigurationDialog dialog;
	CancelActionListener(ConfigurationDialog dialog){
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Cancel", CancelActionListener.this);
		dialog.isCancel = true;
		dialog.dispose();
	}
}
