package com.torlelin.utils;

/**
 * Progress listener that ignores all updates and never reports cancellation; it is shared as a
 * single instance.
 */
public class NullProgressListener implements ProgressListener {
	private static NullProgressListener INSTANCE = new NullProgressListener();
	
	public static NullProgressListener getInstance() {
		return INSTANCE;
	}
	private NullProgressListener(){
		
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
