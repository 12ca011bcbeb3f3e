package com.torlelin.utils;

/**
 * Progress reporting callbacks; the min and max bounds set the range for stat values.
 */
public interface ProgressListener {
	void setMinMaxBounds(int min, int max);

	boolean setProgressStat(int stat, String message);

	void setProgressStat(int stat);

	boolean isCancled();

	void dispose();
}
