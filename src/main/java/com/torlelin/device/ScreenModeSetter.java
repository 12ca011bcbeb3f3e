/*
 * Callback that switches a screen to a given run mode and may fail with IOException.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;

import java.io.IOException;

public interface ScreenModeSetter {
	void setScreenMode(ScreenRunMode mode) throws IOException;
}
