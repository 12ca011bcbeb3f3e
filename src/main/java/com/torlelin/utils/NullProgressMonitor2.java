package com.torlelin.utils;

/**
 * Progress listener that ignores all updates and never reports cancellation; it is shared as a
 * single instance.
 */
public class NullProgressMonitor2 implements ProgressListener {
	private static NullProgressMonitor2 INSTANCE = new NullProgressMonitor2();
	
	public static NullProgressMonitor2 getInstance() {
		return INSTANCE;
	}
	private NullProgressMonitor2(){
		
	}
	@Override
	public void setMinMaxBounds(int min, int max) {
	}

	@Override
	public boolean setProgressStat(int stat, String message) {
		return isCancled();
	}

	@Override
	public void setProgressStat(int stat) {
	}

	@Override
	public boolean isCancled() {
		return false;
	}

	
	@Override
	public void dispose() {
	}
}
