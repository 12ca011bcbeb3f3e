package com.torlelin.image.agent.report;

import imagestudio.MainWindow;
import imagestudio.app.controller.ApplicationController;

import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ProgressListener;

 /**
  * Logs PD4ML progress and can optionally show a dialog with a 0 to 100 range.
  */
 class PdfProgressListener implements PD4ProgressListener {

	private static final Logger log = Logger.getLogger(PdfProgressListener.class);
	private final MainWindow progressDialog;
	private final boolean showDialog;

	public PdfProgressListener(final boolean showDialog) {
		this.showDialog = showDialog;
		if (showDialog) {
			progressDialog = new MainWindow(ApplicationController.getInstance().getFrame(), false, false);
			progressDialog.setMinMaxBounds(0, 100);
			progressDialog.setTitle("Rendering PDF Report");
		} else {
			progressDialog = null;
		}
	}

	/**
	 * Unknown states leave the label empty but still update the progress.
	 */
	public void progressUpdate(int state, final int percentage, final String stateInfo, final long time) {
		final String percentage2 = String.format("%3d", percentage);
		String state2 = "";

		switch (state) {
		case 0:
			state2 = "conversion begin";
			if (showDialog)
				progressDialog.setVisible(true);
			break;
		case 10:
			state2 = "html parsed";
			break;
		case 30:
			state2 = "document tree structure built";
			break;
		case 40:
			state2 = "layouting...";
			break;
		case 50:
			state2 = "layout done";
			break;
		case 60:
			state2 = "TOC generated";
			break;
		case 80:
			state2 = "generating PDF...";
			break;
		case 90:
			state2 = "proceed to new source document";
			break;
		case 100:
			state2 = "done.";
			if (showDialog) {
				progressDialog.setVisible(false);
				// The dialog is disposed at state 100, yet setProgressStat is still called on it
				// right after.
				progressDialog.dispose();
			}
			break;
		}

		if (showDialog)
			progressDialog.setProgressStat(percentage, state2);
		log.debug(percentage2 + " " + state2 + " " + stateInfo);
	}
}
