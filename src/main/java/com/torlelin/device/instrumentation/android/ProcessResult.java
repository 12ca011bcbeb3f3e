package com.torlelin.device.instrumentation.android;

/**
 * A started external process and the output read from it; the runners fill both fields.
 */
public class ProcessResult {
	public Process process;
	public String result = "";
}
