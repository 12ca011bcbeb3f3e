package com.torlelin.device.instrumentation.android;

/**
 * Kills the given process when run (scheduled when a command's time is up).
 */
class ProcessKiller implements Runnable {
	private final Process process;

	ProcessKiller(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		if (process.isAlive()) {
			process.destroyForcibly();
		}
	}
}
