package com.torlelin.imagestudio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The values a device's graphs have shown, by time, so a graph made later shows them too and they
 * can be exported as CSV.
 */
public class MonitorHistory {
	private final TreeMap<Date, Snapshot> snapshots = new TreeMap<>();

	public synchronized void addSample(double value, Date date, String packageName, GraphType type) {
		snapshots.computeIfAbsent(date, Snapshot::new).getMeasurements(type).put(packageName, new Metric(value));
	}

	public synchronized Collection<Snapshot> getSnapshots() {
		return new ArrayList<>(snapshots.values());
	}

	/** One line per value: time, graph type, package and value, under a header line. */
	public synchronized String toCsv() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		StringBuilder csv = new StringBuilder("Time,Type,Package,Value\n");
		for (Snapshot s : snapshots.values()) {
			for (GraphType type : GraphType.values()) {
				for (Map.Entry<String, Metric> e : s.getMeasurements(type).entrySet()) {
					csv.append(format.format(s.getDate())).append(',').append(type).append(',').append(e.getKey()).append(',')
							.append(e.getValue().getValue()).append('\n');
				}
			}
		}
		return csv.toString();
	}
}
