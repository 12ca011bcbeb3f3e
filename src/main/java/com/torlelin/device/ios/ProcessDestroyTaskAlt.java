/*
 * Wraps a process so that it can be destroyed later as a Runnable.
 */
package com.torlelin.device.ios;

final class ProcessDestroyTaskAlt implements Runnable {
	final Process process;

	ProcessDestroyTaskAlt(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		process.destroy();
	}
}
