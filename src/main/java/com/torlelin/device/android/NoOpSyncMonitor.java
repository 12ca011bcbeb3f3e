/*
 * A sync progress monitor that ignores every callback and never reports cancellation, for ddmlib
 * transfers that need no progress tracking.
 */
package com.torlelin.device.android;

import com.android.ddmlib.SyncService.ISyncProgressMonitor;

public class NoOpSyncMonitor implements ISyncProgressMonitor {

	@Override
	public void advance(int arg0) {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void start(int arg0) {
	}

	@Override
	public void startSubTask(String arg0) {	
	}

	@Override
	public void stop() {

	}

}
