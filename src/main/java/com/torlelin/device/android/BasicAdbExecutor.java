package com.torlelin.device.android;

import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.ProgressListener;

import org.apache.log4j.Logger;

/**
 * 
 * Basic adb command executor
 * 
 *
 */

public class BasicAdbExecutor implements AdbExecutor {
	private static Logger _log = Logger.getLogger(BasicAdbExecutor.class);

	private String serialNumber;
	private String adbPath;

	public BasicAdbExecutor(String serialNumber, String adbPath) {
		this.serialNumber = serialNumber;
		this.adbPath = adbPath;
	}

	@Override
	public String executeWithTimeoutAndListener(long timeout, ProgressListener listener, String... adbCmd){
		if (adbCmd != null) {
			StringBuffer buffer = new StringBuffer();
			for (String string2 : adbCmd) {
				buffer.append(string2);
				buffer.append(" ");
			}
			_log.info("execute: " + buffer.toString());
		}
		return AndroidDeviceUtils.runAdbForDevice(adbPath, serialNumber, timeout, adbCmd);
	}

	@Override
	public String execute(String... adbCmd){
		// Default timeout is 10 seconds, expressed in milliseconds.
		return executeWithTimeout(10 * 1000, adbCmd);
	}

	@Override
	public String executeWithTimeout(long timeout, String... adbCmd){
		return executeWithTimeoutAndListener(timeout, NullProgressListener.getInstance(), adbCmd);
	}
}
