/*
 * Device settings that the reader reads to build its initial request and acks and to choose raw or
 * decoded frames.
 */
package com.torlelin.device.ios;

public interface ScreenSettings
{
	long getRefreshPeriod();
	int getColorMode();
	int getFilterMode();
	byte getFlags();
	int getSessionId();
	String getDeviceSerialNumber();
	void setRefreshPeriod(long refreshPeriod);
	boolean usesRawFrames();
}
