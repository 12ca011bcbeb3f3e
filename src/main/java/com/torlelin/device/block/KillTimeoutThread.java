/*
 * Thread that waits a bounded number of seconds on the kill task's Future and logs an error if the
 * task throws, the wait is interrupted or it times out.
 */
package com.torlelin.device.block;

import com.torlelin.device.events.AppEvent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class KillTimeoutThread extends Thread	{
	
	final Future killFuture;
	final  long timeout;
	final AppEvent app;
	final AppBlockManager manager;
	
	KillTimeoutThread(AppBlockManager manager, Future killFuture, long timeout, AppEvent app) {
		this.manager = manager;
		this.killFuture = killFuture;
		this.timeout = timeout;
		this.app = app;
	}
	

	@Override
	public void run() {
		try{
			// Blocks for up to timeout seconds. On timeout the task is not cancelled and may still
			// finish later.
			killFuture.get(timeout, TimeUnit.SECONDS);	
		}catch(InterruptedException | ExecutionException | TimeoutException e){
			AppBlockManager._log.error("Failed to kill the app with bundleId: " + app.bundleId + " .");
		}
	}
	

}
