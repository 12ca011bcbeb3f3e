/*
 * Callback contract for reporting device-open progress, warnings, errors, detail values and
 * connection events without tying callers to a display.
 */
package com.torlelin.device;

public interface DeviceLogger {

	public void logInfo(String info);

	public void logWarning(String warningTitle, String warningDescription, String resolution);

	public void logException(String exceptionTitle, String exceptionDescription, java.lang.Exception e);
	
	public void logDetails(String property, String value);

	public void fireNewConnectionEvent(boolean isFullConnection);
}
