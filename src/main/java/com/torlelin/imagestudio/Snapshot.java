package com.torlelin.imagestudio;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The values measured at one time, by graph type and then by package (or series) name.
 */
public class Snapshot {
	private final Date date;
	private final Map<GraphType, Map<String, Metric>> measurements = new EnumMap<>(GraphType.class);

	public Snapshot(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public Map<String, Metric> getMeasurements(GraphType type) {
		return measurements.computeIfAbsent(type, t -> new HashMap<>());
	}

	public Map<String, Metric> getCpuMeasurements() {
		return getMeasurements(GraphType.cpu);
	}

	public Map<String, Metric> getMemMeasurements() {
		return getMeasurements(GraphType.mem);
	}
}
