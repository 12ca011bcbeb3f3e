package com.torlelin.device.instrumentation.ios;

import com.torlelin.device.instrumentation.android.ProcessResult;

/**
 * A process that the instrumentation ran, and its merged output.
 */
public class CommandResult extends ProcessResult {
}
