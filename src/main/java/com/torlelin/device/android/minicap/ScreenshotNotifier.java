/*
 * Notifies each registered listener that is due about one screenshot, taking the time separately
 * for each check; an error from one listener is logged with its zero-based index without stopping
 * the rest, and the client's notifying flag is cleared at the end.
 */
package com.torlelin.device.android.minicap;

class ScreenshotNotifier implements Runnable {
	final int screenshotNumber;
	final MinicapClient controller;

	ScreenshotNotifier(MinicapClient controller, int screenshotNumber) {
		this.controller = controller;
		this.screenshotNumber = screenshotNumber;
	}

	@Override
	public void run() {
		try {
			int i = 0;
			for(RefreshListener l : controller.listeners) {
				i++;
				try {
					long now = System.currentTimeMillis();
					if(l.isDue(now)) {
						controller.deliverFrame(l, screenshotNumber, now, true);
					}
				} catch(Throwable e) {
					MinicapClient.LOG.error(e, "An error occurred while notifying listener#", (i-1), " about screenshot#", screenshotNumber, " of ", controller.deviceId);
				}
			}
		} finally {
			controller.notifying.set(false);
		}
	}
}
