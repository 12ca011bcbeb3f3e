package com.torlelin.image.agent.blackberry;

import imagestudio.ProgressDialog;

class ProgressDialogThread extends Thread {
	final ProgressDialog dialog;
	final HierarchyToggleListener toggleListener;
	ProgressDialogThread(HierarchyToggleListener toggleListener,String name,
			ProgressDialog dialog) {
		super(name);
		this.toggleListener=toggleListener;
		this.dialog = dialog;
	}

	public void run() {
		dialog.setVisible(true);
	}
}
