/*
 * Runs adb commands and returns their output, with an optional millisecond timeout (default 10000)
 * and a progress listener.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ProgressListener;

public interface AdbExecutor {

	int DEFAULT_TIMEOUT_MS = 10000;

	String executeWithTimeoutAndListener(long timeoutMs, ProgressListener listener, String... commands);

	String execute(String... commands);
	String executeWithTimeout(long timeoutMs, String... commands);
}
