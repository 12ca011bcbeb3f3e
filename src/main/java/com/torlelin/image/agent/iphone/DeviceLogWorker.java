/*
 * Saves the device log off the event thread. doInBackground builds a file name for the device,
 * writes the log under the given folder and opens that folder. done then disposes the progress
 * dialog that DeviceLogAction created.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.MainWindow;
import imagestudio.panels.PanelHelper;

import java.io.IOException;

import javax.swing.SwingWorker;

class DeviceLogWorker extends SwingWorker<Void, Void> {
	final String		path;
	final MainWindow	progressDialog;
	final DeviceLogAction action;

	DeviceLogWorker(DeviceLogAction action, String path, MainWindow progressDialog) {
		
		this.action = action;
		this.path = path;
		this.progressDialog = progressDialog;
	}

	@Override
	public Void doInBackground() {

		try {
			String logFile = PanelHelper.createLogFileName(action.window.device);
			PanelHelper.saveLog(path, logFile);
			PanelHelper.openFileExplorer(path);
		} catch (IOException ex) {
			// An IOException from any step is reported and skips the steps after it; done still
			// runs and closes the dialog.
			PanelHelper.reportError(ex);
		}
		return null;
	}

	@Override
	public void done() {
		progressDialog.dispose();
	}
}
