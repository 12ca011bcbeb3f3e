package com.torlelin.image.monitor;

import com.torlelin.device.Device;

abstract public class CommandMonitor extends Monitor {

	public CommandMonitor(Device device, String config, DeviceIdProvider owner) {
		super(device, config, owner);
	}
	
	@Override
	public Object readValue() {
		// The value is fetched by data type, so monitors with the same data type get the same
		// reading.
		return device.getMonitorData(getDataType());
	}

	/**
	 * The value is passed as text, and null becomes "null" through String.valueOf.
	 */
	@Override
	public void recordValue(Object val, long time, long startTime) {
		
		// build the data string from the value
		String json = device.formatStatistic(getDataType(), String.valueOf(val));
		
		// create the monitor sample and add it to the samples
		MonitorSample sample = new MonitorSample();
		
		sample.data 		= json;
		sample.time 		= time;
		sample.startTime	= startTime;
		
		addSample(sample);
	}
	
	public abstract String getDataType();
}
