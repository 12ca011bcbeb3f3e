/*
 * Wraps a process so that it can be destroyed later as a Runnable.
 */
package com.torlelin.device.ios;

final class ProcessDestroyTask implements Runnable {
	final Process process;

	ProcessDestroyTask(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		process.destroy();
	}
}
