/*
 * Receives PD4ML progress callbacks, turns known state codes into short texts, and logs each
 * update at debug level. When enabled, it also mirrors progress in a MainWindow that opens at
 * state 0 and is disposed at state 100.
 */
package com.torlelin.image.agent.report;

import imagestudio.MainWindow;
import imagestudio.app.controller.ApplicationController;

import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ProgressListener;

 class PdfProgressListener implements PD4ProgressListener {

	private static final Logger log = Logger.getLogger(PdfProgressListener.class);
	/**
	 * Null when showDialog is false; every use is guarded by that flag.
	 */
	private final MainWindow progressDialog;
	private final boolean showDialog;

	public PdfProgressListener(final boolean showDialog) {
		this.showDialog = showDialog;
		if (showDialog) {
			progressDialog = new MainWindow(ApplicationController.getInstance().getFrame(), false, false);
			// The 0..100 bounds match the percentage values PD4ML reports.
			progressDialog.setMinMaxBounds(0, 100);
			progressDialog.setTitle("Rendering PDF Report");
		} else {
			progressDialog = null;
		}
	}

	public void progressUpdate(int state, final int percentage, final String stateInfo, final long time) {
		// Pads the percentage to three characters, so 7 becomes "  7" and log lines line up.
		final String percentageText = String.format("%3d", percentage);
		String stateText = "";

		// A state code not listed here leaves stateText empty. The update is still logged and,
		// with the dialog on, still passed to it.
		switch (state) {
		case 0:
			stateText = "conversion begin";
			if (showDialog)
				progressDialog.setVisible(true);
			break;
		case 10:
			stateText = "html parsed";
			break;
		case 30:
			stateText = "document tree structure built";
			break;
		case 40:
			stateText = "layouting...";
			break;
		case 50:
			stateText = "layout done";
			break;
		case 60:
			stateText = "TOC generated";
			break;
		case 80:
			stateText = "generating PDF...";
			break;
		case 90:
			stateText = "proceed to new source document";
			break;
		case 100:
			stateText = "done.";
			if (showDialog) {
				progressDialog.setVisible(false);
				progressDialog.dispose();
			}
			break;
		}

		if (showDialog)
			progressDialog.setProgressStat(percentage, stateText);
		log.debug(percentageText + " " + stateText + " " + stateInfo);
	}
}
