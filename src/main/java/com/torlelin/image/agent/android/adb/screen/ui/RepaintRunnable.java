/*
 * Wraps a panel repaint in a Runnable so it can be handed to a thread or event queue.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class RepaintRunnable implements Runnable {
	
	final DeviceScreenPanel panel;

	RepaintRunnable(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		panel.repaint();						
	}
	
}
