package com.torlelin.image.monitor;

/**
 * Runs one manager.execute pass so that MonitorThread can join it with a timeout.
 */
class MonitorTaskThread extends Thread {
	
	final MonitorThread owner;
	
	MonitorTaskThread(MonitorThread owner){
		this.owner = owner;
	}

	@Override
	public void run(){
		owner.manager.execute();
	}
}
