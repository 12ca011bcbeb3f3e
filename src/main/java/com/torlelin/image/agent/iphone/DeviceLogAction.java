/*
 * Handles the Device Log button: it records the action, gets a log folder for the window's device,
 * and starts a DeviceLogWorker with a new progress dialog. A null folder ends the action before
 * any dialog is made.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.actions.ActionTracker;
import imagestudio.MainWindow;
import imagestudio.panels.PanelHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeviceLogAction implements ActionListener {
	final IPhoneScreenWindow window;

	DeviceLogAction(IPhoneScreenWindow window) {
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent ex) {
		ActionTracker.externalActionPerformed("Device Log", this);

		String tempDir = PanelHelper.createLogPath(this.window.device);
		if (tempDir == null) {
			return;
		}
		MainWindow progressDialog = PanelHelper.createProgressDialog();

		DeviceLogWorker w = new DeviceLogWorker(this, tempDir, progressDialog);
		w.execute();
	}
}
