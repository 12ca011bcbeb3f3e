/*
 * Lists tracked metrics. value() is the metric prefix in raw sample keys read by
 * PackageSampleBuilder; keyName() gives its energy-prefixed name, e.g. energy.WiFi for
 * BATTERY_WIFI.
 */
package com.torlelin.monitor;

public enum MonitorMetric {
	CPU("cpu", "CPU"),
	MEMORY("mem", "memory"),
	BATTERY_WIFI("wifi", "WiFi"),
	BATTERY_SCREEN("screen", "screen"),
	BATTERY_REST("rest", "rest_system_units"),
	BATTERY_TOTAL("total", "total_usage");

	private final String val;
	private final String keyName;

	MonitorMetric(String val, String keyName) {
		this.val = val;
		this.keyName = keyName;
	}

	public String value() {
		return val;
	}
	public String keyName() { return "energy." + keyName; }

}
