/*
 * Repaints the screen window when the WebDumpWorker started by ObjectSpyThread calls complete.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.CompletionCallback;

class SpyCompleteCallback implements CompletionCallback {
	final ObjectSpyThread thread;
	
	SpyCompleteCallback(ObjectSpyThread thread) {
		this.thread = thread;
	}

	@Override
	public void complete() {
		thread.spyAction.window.repaint();
	}
}
