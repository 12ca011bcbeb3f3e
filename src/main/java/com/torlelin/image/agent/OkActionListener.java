/*
 * Handles the OK button: records the action, sets isCancel to false so the dialog counts as
 * accepted, then disposes it.
 */
package com.torlelin.image.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import imagestudio.actions.ActionTracker;

class OkActionListener implements ActionListener {
	final ConfigurationDialog dialog;
	OkActionListener(ConfigurationDialog dialog) { this.dialog = dialog; }
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("OK", OkActionListener.this);
		dialog.isCancel=false;
		dialog.dispose();
	}
}
