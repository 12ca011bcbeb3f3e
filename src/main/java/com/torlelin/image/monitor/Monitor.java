package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
* Defines the Monitor object, Data and State
*/
public abstract class Monitor {
	
	protected static Logger log = Logger.getLogger(Monitor.class
			.getName());
	
	public static final String MEMORY_TYPE = "memory";
	public static final String CPU_TYPE = "cpu";
	public static final String BATTERY_TYPE = "battery";
	protected Device device;
	/**
	 * Default sampling interval of 30 seconds, in milliseconds.
	 */
	private long interval = 30 * 1000;
	protected MonitorSample lastSample = null;
	protected String config = null;
	
	// a sample buffer of the data until the monitors are drained.
	// if the buffer passes a certain size the oldest samples will be dropped
	protected ArrayList<MonitorSample> samples = new ArrayList<MonitorSample>();		
	protected DeviceIdProvider owner = null;
	
	private Integer maxRows = 1000;

	public Monitor(Device device, String config, DeviceIdProvider owner) {
		this.device = device;
		this.config = config;
		this.owner = owner;
		
		try {
			// Reads the buffer cap from configuration; a missing value is written back as 1000 so
			// it appears in the configuration.
			String st = StudioConfiguration.getInstance2().getProperty("MonitorsDataFile.maxRows");
			if (st == null){				
				// default value of maximal rows that 
				// will be kept in the memory until drained
				maxRows = 1000; 
				StudioConfiguration.getInstance2().setProperty("MonitorsDataFile.maxRows", maxRows.toString());
			} else {
				maxRows = Integer.parseInt(st);
				// Zero or negative caps fall back to 1000, since any sample would otherwise be
				// dropped on arrival.
				if (maxRows <= 0){
					log.warn("cannot define MonitorsDataFile.maxRows < 0");
					maxRows = 1000;
				}
			}
		} catch (Exception e){
			log.warn("cannot read MonitorsDataFile.maxRows property",e);
			maxRows = 1000;
		}
		
		log.info("MonitorsDataFile.maxRows : " + maxRows);
	}
	
	/**
	 * Stamps the sample with the owner's current device id, which may be null once the manager has
	 * stopped.
	 */
	public void addSample(MonitorSample sample){
		
		if (owner != null) {
			sample.deviceId = owner.getDeviceId();
		}
		samples.add(sample);
		// Keeps at most maxRows samples by dropping the oldest; with the default of 1000, the
		// 1001st sample evicts the first.
		if (samples.size() > maxRows){
			samples.remove(0);
		}
		this.lastSample = sample;
		log.info("Log data was added to " + toString());
	}
	
	// The name of the monitor
	public abstract String getName();

	// The description of the monitor
	public abstract String getDescription();
	
	// In ms
	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public abstract Object readValue();
	
	public abstract void recordValue(Object val, long time, long startTime);

	public abstract String group();
	
	public abstract DeviceType getDeviceType();
	
	public MonitorSample getLastSample() {
		return lastSample;
	}
	
	/**
	 * Returns the live buffer, not a copy, so callers see later additions and removals.
	 */
	public ArrayList<MonitorSample> getSamples(){
		return this.samples;
	}
	
	@Override
	public String toString(){
		return "monitor: " + getName() + "\\" + config;
	}

}
