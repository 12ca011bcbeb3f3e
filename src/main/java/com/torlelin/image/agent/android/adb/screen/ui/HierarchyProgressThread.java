/*
 * Shows the progress dialog; because it is passed to invokeLater, run executes on the event
 * thread.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.MainWindow;

class HierarchyProgressThread extends Thread{
	final HierarchyToggleListener toggleListener;
	final MainWindow progressDialog;
	HierarchyProgressThread(HierarchyToggleListener toggleListener,
			String name, MainWindow progressDialog){
		super(name);
		this.toggleListener = toggleListener;
		this.progressDialog = progressDialog;
	}
	@Override
	public void run() {
		progressDialog.setVisible(true);
	}
}
