/*
 * Makes the given progress window visible when run. ShowWebViewAction queues it with invokeLater,
 * so this happens on the event dispatch thread.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.MainWindow;

class ShowProgressRunnable implements Runnable {

	final ShowWebViewAction parent;
	final MainWindow progressDialog;

	ShowProgressRunnable(ShowWebViewAction parent, MainWindow progressDialog) {
		this.parent = parent;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		progressDialog.setVisible(true);

	}

}
