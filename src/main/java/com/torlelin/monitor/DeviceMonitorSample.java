package com.torlelin.monitor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The resource use of a device at one time: for each package ("total" for the whole device), its
 * metrics.
 */
public class DeviceMonitorSample {
	private Date time;
	private Map<String, Map<MonitorMetric, Double>> packages = new HashMap<>();

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Map<MonitorMetric, Double> getPackageMeasurements(String packageName) {
		return packages.get(packageName);
	}

	public void setPackagesMeasurements(Map<String, Map<MonitorMetric, Double>> packages) {
		this.packages = packages;
	}

	/** Sets the CPU load (percent) and memory (MB) of a package. */
	public void addCpuAndMemoryMeasurement(String packageName, double cpu, double memory) {
		Map<MonitorMetric, Double> measurements = packages.computeIfAbsent(packageName, k -> new HashMap<>());
		measurements.put(MonitorMetric.CPU, cpu);
		measurements.put(MonitorMetric.MEMORY, memory);
	}
}
