/*
 * Implements Reporter on a log4j Logger. logInfo, logWarning and reportError write "tag:message"
 * at info, warn and error level, logConditional and resetState log at error level, and
 * formatReport logs at info level. The query methods answer false or 0, and the session,
 * recording, image, buffer, verbose and quiet methods do nothing.
 */
package com.torlelin.utils;

import com.torlelin.image.ToastLength;

import org.apache.log4j.Logger;

public class LoggingReporter implements Reporter {

	Logger _log = Logger.getLogger(LoggingReporter.class);
	
	@Override
	public void logInfo(String message, String tag) {
		_log.info(tag + ":" + message);	
	}

	@Override
	public void logWarning(String message, String tag) {
		_log.warn(tag + ":" + message);
	}

	@Override
	public void reportError(String message, String tag) {
		_log.error(tag + ":" + message);
	}

	@Override
	public boolean matchesFilter(String message, String tag) {
		// No filtering is done by this reporter.
		return false;
	}

	@Override
	public void logConditional(boolean isError, String message) {
		_log.error("License error: " + message);
	}

	@Override
	public boolean isFlagged() {
		return false;
	}

	@Override
	public void resetState() {
		_log.error("Floating license dialog input is required. You should disable dialog open.");
	}

	@Override
	public void startSession() {
		
	}

	@Override
	public void track(Object payload) {
		
	}

	@Override
	public void stopSession() {
		
	}

	@Override
	public void attachImage(String imageData, ToastLength toastLength) {
		
	}

	@Override
	public String formatReport(String message, String componentName, boolean includeComponentName) {
		// Logs componentName:message whatever includeComponentName is, and hands callers null
		// rather than a formatted string.
		_log.info(componentName + ":" + message);
		return null;
	}

	@Override
	public void logQuietly(String message) {
		
	}

	@Override
	public int countEntries(String message, String tag) {
		return 0;
	}

	@Override
	public void flushBuffer() {	
	}

	@Override
	public void logVerbose(String message, String tag) {
		
	}

	@Override
	public void pauseRecording() {
		
	}

	@Override
	public void resumeRecording() {
		
	}
}
