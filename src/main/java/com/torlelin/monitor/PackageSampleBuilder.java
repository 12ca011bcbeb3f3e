/*
 * Turns a raw map of "metric:package" keys and numeric string values into a DeviceMonitorSample
 * stamped with the current time. Only cpu, mem and the three battery parts are kept, grouped per
 * package, with package-less keys filed under "total". System packages are skipped, and each
 * battery part is also added into a per-package BATTERY_TOTAL.
 */
package com.torlelin.monitor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PackageSampleBuilder {
	private static final Logger _log = Logger.getLogger(PackageSampleBuilder.class);

	public static DeviceMonitorSample buildSample(Object data) {
		DeviceMonitorSample sample = new DeviceMonitorSample();
		sample.setTime(new Date());
		// The raw data must be a HashMap with String keys and String values; other types fail the
		// casts with ClassCastException.
		HashMap tempPackages = (HashMap)data;
		Map<String, Map<MonitorMetric, Double>> packages = new HashMap<String, Map<MonitorMetric, Double>>();

		for (Map.Entry pair : (Set<Map.Entry>)tempPackages.entrySet()) {
			Map<MonitorMetric, Double> measurements = null;
			// Only the first two colon-separated parts are used; e.g. "cpu:com.app:x" yields
			// metric cpu and package com.app.
			String[] parts = ((String)pair.getKey()).split(":");

			String metric = parts[0];
			if (!isTrackedKey(metric))
				continue; // we dont want to see all of that

			String appName = "total";
			if (parts.length > 1) {
				appName = parts[1];
			}
			// A package of "0" counts as the device total, the same as a key with no package part.
			if (appName.equals("0"))
				appName = "total";

			// Any name starting with these prefixes is dropped, including the total key's own
			// package if it matches.
			if (appName.startsWith("com.google.android") || appName.startsWith("android"))
				continue; // skip system packages

			measurements = packages.get(appName);
			if (measurements == null) {
				measurements = new HashMap<MonitorMetric, Double>();
			}

			// A value that is not numeric throws NumberFormatException and aborts the whole
			// sample.
			Double value = Double.valueOf((String)pair.getValue());
			Double prevTotal = measurements.getOrDefault(MonitorMetric.BATTERY_TOTAL, 0.0);

			if (MonitorMetric.CPU.value().equals(metric)) {
				// CPU percentages above 100 are logged and clamped to 100.
				if (value > 100.0) {
					_log.warn("Got CPU usage illegal value for app " + appName + "+ : " + value);
					value = 100.0;
				}
				measurements.put(MonitorMetric.CPU, value);
			} else if (MonitorMetric.MEMORY.value().equals(metric)) {
				measurements.put(MonitorMetric.MEMORY, value);
			} else if (MonitorMetric.BATTERY_WIFI.value().equals(metric)) {
				measurements.put(MonitorMetric.BATTERY_WIFI, value);
				// The battery parts add up per package: wifi 1.5 and screen 2.0 for one package
				// give BATTERY_TOTAL 3.5.
				measurements.put(MonitorMetric.BATTERY_TOTAL, prevTotal + value);
			} else if (MonitorMetric.BATTERY_SCREEN.value().equals(metric)) {
				measurements.put(MonitorMetric.BATTERY_SCREEN, value);
				measurements.put(MonitorMetric.BATTERY_TOTAL, prevTotal + value);
			} else if (MonitorMetric.BATTERY_REST.value().equals(metric)) {
				measurements.put(MonitorMetric.BATTERY_REST, value);
				measurements.put(MonitorMetric.BATTERY_TOTAL, prevTotal + value);
			}
			// Written back each time because a new measurement map is created on a package's first
			// key.
			packages.put(appName, measurements);
		}

		sample.setPackagesMeasurements(packages);
		return sample;
	}

	private static boolean isTrackedKey(String key) {
		return (MonitorMetric.CPU.value().equals(key)
					|| MonitorMetric.MEMORY.value().equals(key)
					|| isBatteryKey(key));
	}

	private static boolean isBatteryKey(String val) {
		return (MonitorMetric.BATTERY_WIFI.value().equals(val)
				|| MonitorMetric.BATTERY_SCREEN.value().equals(val)
				|| MonitorMetric.BATTERY_REST.value().equals(val));
	}
}
