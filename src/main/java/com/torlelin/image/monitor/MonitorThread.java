package com.torlelin.image.monitor;

/**
 * Polling loop that starts one execute per interval and checks for stop about every second.
 */
class MonitorThread extends Thread {

	// The owner of this monitor thread
	final MonitorManager manager;

	// Creates a monitor thread with the provided name
	MonitorThread(MonitorManager monitor, String name) {
		super(name);
		this.manager = monitor;
	}

	// Executes the monitor thread.
	// the algorithm is running the manager's execute with
	// a time limit (timeout). if the execute does not finish
	// within the timeout, the loop stops waiting for it.
	@Override
	public void run() {
		MonitorManager.log.info("Monitor thread started");
		while (!manager.stop) {
			// Uses the manager's interval, not the interval of each monitor.
			if (System.currentTimeMillis() - manager.lastRunTime >= manager.intervalMillis) {
				MonitorTaskThread runningThread = new MonitorTaskThread(this);
				runningThread.start();
				try {
					// Waits at most 10 seconds. If execute is still running after that, the loop
					// may start another one, and both run at once.
					runningThread.join(10000);
				} catch (InterruptedException e) {
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				} 
			}
		}
		MonitorManager.log.info("Monitor thread stop");
	}
}
