/*
 * Listener that collects screen indices at or above minIndex into a queue, so another thread can
 * wait on that queue for a recent enough screen. Stopping only logs.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

import java.util.Queue;

class NewScreenWaiter implements IMinicapClientListener {
	final MinicapClient device;
	final int minIndex;
	final Queue queue;

	NewScreenWaiter(MinicapClient device, int minIndex, Queue queue) {
		this.device = device;
		this.minIndex = minIndex;
		this.queue = queue;
	}

	@Override
	public void onNewScreen(int idx, ScreenDraw draw) {
		// Example: with minIndex 7, index 6 is ignored and index 7 is queued.
		if (minIndex <= idx) {
			queue.offer(idx);
		}
	}

	@Override
	public void onStop() {
		MinicapClient.LOG.debugLazy(() -> "I've suddenly terminated (device#" + device.deviceId + ')');
	}

	@Override
	public String toString() {
		return "new-screen-waiter";
	}
}
