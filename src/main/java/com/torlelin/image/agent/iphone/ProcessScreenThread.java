/*
 * Holds the runnable that shows the spy progress dialog; ObjectSpyAction hands it to invokeLater,
 * so the dialog is shown on the event thread.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.MainWindow;

class ProcessScreenThread extends Thread {
	final MainWindow dialog;
		final ObjectSpyAction spyAction;

		ProcessScreenThread(ObjectSpyAction spyAction, String title, MainWindow dialog) {
			super(title);
			this.spyAction = spyAction;
			this.dialog = dialog;
		}
		
		@Override public void run(){
			dialog.setVisible(true);
		}
	}
