package com.torlelin.image.agent;

/**
 * Receives frame index notifications.
 */
public interface ImageCallback {
	/**
	 * Called with the index of a frame.
	 */
	void onFrameIndex(int i);
}
