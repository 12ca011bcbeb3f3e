package com.torlelin.image.monitor;

//Sample details of a monitor
public class MonitorSample {

	/**
	 * A value of -1 means the field was never set.
	 */
	public long time 		= -1; // time in millis when the value was read
	public String data		= null;  // the data string as built by the device
	public long startTime	= -1; // the time that the monitoring started
	public String deviceId	= null;  // the id of the device that the monitor sample was read from		
}
