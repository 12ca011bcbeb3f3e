/*
 * Callback interface that receives each produced CaptureFrame.
 */
package com.torlelin.capture.listener;

import com.torlelin.capture.frame.CaptureFrame;

public interface FrameListener {
	void onFrame(CaptureFrame frame);
}
