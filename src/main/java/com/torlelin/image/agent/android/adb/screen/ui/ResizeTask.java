package com.torlelin.image.agent.android.adb.screen.ui;

/**
 * Fits the screen window to its new preferred size after the device image changed size.
 */
class ResizeTask implements Runnable {
	final AbstractDeviceScreen screen;

	ResizeTask(AbstractDeviceScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		screen.pack();
	}
}
