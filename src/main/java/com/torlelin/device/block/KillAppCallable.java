/*
 * Executor task that kills a blocked app through the device's InstrumentsConnection, then records
 * springboard as the current bundle.
 */
package com.torlelin.device.block;

import com.torlelin.device.events.AppEvent;
import com.torlelin.device.ios.InstrumentsConnection;

import java.util.concurrent.Callable;

class KillAppCallable implements Callable<Void>{
	
	final AppEvent  app;
	final AppBlockManager manager;
	
	KillAppCallable(AppBlockManager manager, AppEvent  app ) {
		this.manager = manager;
		this.app = app;
	}

	@Override
	public Void call() {
		
		// A positive process id kills that process; a null or non-positive one falls back to
		// killing by bundle id.
		if (app.processId != null && app.processId.intValue() > 0)
			InstrumentsConnection.getConnection(app.deviceId).killProcess(app.processId);
		else
			InstrumentsConnection.getConnection(app.deviceId).killApplication(app.bundleId);
		InstrumentsConnection.getConnection(app.deviceId).setCurrentBundleId("com.apple.springboard");
		return null;
	}
}
