package com.torlelin.imagestudio;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * How a monitor graph is drawn: its type, axis names, time span and the packages (series) it
 * shows, the first one included when the graph is made.
 */
public class GraphSettings {
	private static final Color[] SERIES_COLORS = { new Color(0, 114, 198), new Color(232, 72, 85), new Color(38, 166, 91),
			new Color(243, 156, 18), new Color(142, 68, 173), new Color(52, 73, 94) };

	private final GraphType type;
	private final String xName;
	private final String yName;
	private final long maxIntervalDomain;
	private List<String> packages = new ArrayList<>();

	public GraphSettings(GraphType type, String xName, String yName, long maxIntervalDomain) {
		this.type = type;
		this.xName = xName;
		this.yName = yName;
		this.maxIntervalDomain = maxIntervalDomain;
	}

	public static Color getSeriesColor(int index) {
		return SERIES_COLORS[index % SERIES_COLORS.length];
	}

	public GraphType getType() {
		return type;
	}

	public String getXName() {
		return xName;
	}

	public String getYName() {
		return yName;
	}

	public long getMaxIntervalDomain() {
		return maxIntervalDomain;
	}

	public synchronized List<String> getPackages() {
		return packages;
	}

	public synchronized void setPackages(List<String> packages) {
		this.packages = new ArrayList<>(packages);
	}

	public synchronized void addSelectedPackage(String packageName) {
		if (!packages.contains(packageName)) {
			packages.add(packageName);
		}
	}
}
