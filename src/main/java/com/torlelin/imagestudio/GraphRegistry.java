package com.torlelin.imagestudio;

import java.util.HashMap;
import java.util.Map;

/**
 * The monitor graphs of each device, one per graph type, with their settings and history.
 */
public class GraphRegistry {
	private static final GraphRegistry instance = new GraphRegistry();

	private final Map<String, ChartGraph> graphs = new HashMap<>();
	private final Map<String, GraphSettings> settings = new HashMap<>();
	private final Map<String, MonitorHistory> histories = new HashMap<>();

	private GraphRegistry() {
	}

	public static GraphRegistry getInstance() {
		return instance;
	}

	/** A kind of measured series (such as "DownloadRate"); no graph chooser lists the kinds, so nothing is kept. */
	public static void registerMonitorType(String name) {
	}

	private static String key(String serialNumber, GraphType type) {
		return serialNumber + ":" + type;
	}

	public synchronized GraphSettings getGraphSettings(String serialNumber, GraphType type) {
		return settings.computeIfAbsent(key(serialNumber, type), k -> new GraphSettings(type, "Time", yName(type), 60000L));
	}

	/** The device's graph of that type, made with the current settings when there is none yet. */
	public synchronized ChartGraph getGraph(String serialNumber, GraphType type) {
		ChartGraph graph = graphs.get(key(serialNumber, type));
		if (graph == null && !getGraphSettings(serialNumber, type).getPackages().isEmpty()) {
			graph = setGraphSettings(getGraphSettings(serialNumber, type), serialNumber, type);
		}
		return graph;
	}

	/** Takes new settings and makes the graph again from them, keeping the history of values. */
	public synchronized ChartGraph setGraphSettings(GraphSettings config, String serialNumber, GraphType type) {
		String key = key(serialNumber, type);
		settings.put(key, config);
		ChartGraph graph = new ChartGraph(config, histories.computeIfAbsent(serialNumber, s -> new MonitorHistory()));
		graphs.put(key, graph);
		return graph;
	}

	private static String yName(GraphType type) {
		switch (type) {
		case cpu:
			return "CPU (%)";
		case mem:
			return "Memory (MB)";
		default:
			return "Rate (KB/s)";
		}
	}
}
