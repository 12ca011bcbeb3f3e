/*
 * Builds a JFreeChart time-series line chart with one TimeSeries per package and keeps it in step
 * with a MonitorHistory. initialize creates the chart with series 0, initFromConfig adds a series
 * for each further package and replays the history's snapshots, and addSample passes every sample
 * to the history but plots only packages that have a series. The value axis starts at a given
 * range and widens whenever a sample falls outside it.
 */
package com.torlelin.imagestudio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleAnchor;

public class ChartGraph {

	private static Logger _log = Logger.getLogger(ChartGraph.class);
	private static final float STROKE_WIDTH = 2.0f;
	private ChartPanel chartPanel = null;
	private JFreeChart chart = null;
	/**
	 * Current value-axis bounds; addSample widens them so every plotted value stays visible.
	 */
	private double minValue = -1;
	private double maxValue = -1;
	private boolean initialized = false;
	private ArrayList<TimeSeries> series = new ArrayList<TimeSeries>();
	/**
	 * Package name to position in series; the same position is the package's dataset and renderer
	 * index in the plot.
	 */
	private HashMap<String,Integer> seriesIndexes = new HashMap<String,Integer>();
	/**
	 * Set by initFromConfig and passed to the history with every sample.
	 */
	private GraphType type = GraphType.mem;
	private MonitorHistory collector;
	
	/**
	 * Shows a fixed domain window of 60000 ms, the last minute of data.
	 */
	public ChartGraph(String title, String subtitle, String xName, String yName, double minValue, double maxValue, MonitorHistory collector){
		initialize(title, xName, yName, minValue, maxValue, 60000L, collector);	
	}

	public ChartGraph(GraphSettings config, MonitorHistory collector) {
		initFromConfig(config, collector);
	}
	
	/**
	 * Creates the chart around series 0, applies the plot settings and styling, then wraps it in a
	 * panel; chart must exist before addSeries or addSample is called.
	 */
	public void initialize(String title, String xName, String yName,
			double minValue, double maxValue, long maxIntervalDomain, MonitorHistory collector) {
		this.collector = collector;
		series.add(new TimeSeries(title));
		TimeSeriesCollection dataset = new TimeSeriesCollection(series.get(0));
		chart = createChart(dataset, "", xName, yName);

		// Set before configurePlot, which copies these bounds onto the range axis.
		this.minValue = minValue;
		this.maxValue = maxValue;

		configurePlot(maxIntervalDomain);
		styleSeries(0, GraphSettings.getSeriesColor(0), dataset);
		chartPanel = new ChartPanel(chart);
		seriesIndexes.put(title, 0);
		initialized = true;
	}

	/**
	 * Renders the chart's current state at a fixed 400 by 300 pixels.
	 */
	public BufferedImage createImage() {
		return chart.createBufferedImage(400, 300);
	}

	/**
	 * Returns the history's CSV form; synchronized on this graph like addSample, so it does not
	 * run while a sample is being added.
	 */
	public synchronized String getTitle() {
		return collector.toCsv();
	}

	/**
	 * The first package names series 0 and the range starts at 0 to 100; an empty package list
	 * makes get(0) throw.
	 */
	public void initFromConfig(GraphSettings config, MonitorHistory collector) {
		initialize(config.getPackages().get(0), config.getXName(), config.getYName(), 0.0, 100.0, config.getMaxIntervalDomain(), collector);
		type = config.getType();
		// Package i gets color i and position i, which matches the index addSeries returns because
		// series 0 already exists.
		for (int i = 1, len = config.getPackages().size(); i < len; i++) {
			String packageName = config.getPackages().get(i);
			addSeries(packageName, GraphSettings.getSeriesColor(i));
			seriesIndexes.put(packageName, i);
		}
		
		// Iterates over a copy of the snapshot list, since each replayed sample is also handed
		// back to the history through addSample.
		for (Snapshot s : new ArrayList<Snapshot>(collector.getSnapshots())) {
			// Only cpu and mem graphs are replayed; for any other type each snapshot just logs an
			// error.
			switch (type) {
			case cpu:
				// Packages with no measurement in a snapshot are skipped.
				for (String pkg : config.getPackages()) {
					Metric cpuUsage = s.getCpuMeasurements().get(pkg);
					if (cpuUsage != null) {
						addSample(cpuUsage.getValue(), s.getDate(), pkg);
					}
				}
				break;
			case mem: 
				for (String pkg : config.getPackages()) {
					Metric memoryUsage = s.getMemMeasurements().get(pkg);
					if (memoryUsage != null) {
						addSample(memoryUsage.getValue(), s.getDate(), pkg);
					}
				}
				break;
			case net:
				_log.error("Network graph is not yet supported");
				break;
			default:
				_log.error("Graph of type " + type + " is not yet supported");
				break;
			}
		}
	}
	
	public MonitorHistory getCollector() {
		return collector;
	}
	public boolean isInit() {
		return initialized;
	}

	public ChartPanel getChartPanel() {
		return chartPanel;
	}

	private JFreeChart createChart(XYDataset dataset, String title, String xName, String yName) {   
	    return ChartFactory.createTimeSeriesChart(title, xName, yName, dataset, true, true, false);  
    }


	public boolean hasSeries(String packageName) {
		return seriesIndexes.containsKey(packageName);
	}


	/**
	 * Example: with the range at 0 to 100, a value of 130 sets maxValue to 130 and resets the axis
	 * to 0 to 130, while -5 lowers minValue instead.
	 */
	public synchronized void addSample(double cpuUsage, Date date, String packageName) {
		collector.addSample(cpuUsage, date, packageName, type);
		
		// Packages without a series are still recorded in the history above but are not plotted.
		if (!seriesIndexes.containsKey(packageName)) {
			return;
		}
		double value = cpuUsage;
		// addOrUpdate replaces an existing value at the same millisecond instead of adding a
		// second point.
		series.get(seriesIndexes.get(packageName)).addOrUpdate(new Millisecond(date), value);
		if(value > maxValue){
			maxValue = value;
			chart.getXYPlot().getRangeAxis().setRange(minValue, maxValue);
		}
		else if (value < minValue){
			minValue = value;
			chart.getXYPlot().getRangeAxis().setRange(minValue, maxValue);
		}
		
	}

	/**
	 * The domain axis auto-ranges over a sliding window of maxIntervalDomain milliseconds, so
	 * older points scroll off; the range axis is fixed to the current bounds and only addSample
	 * changes it afterward.
	 */
	private void configurePlot(long maxIntervalDomain) {
		chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		XYPlot xyPlot = chart.getXYPlot();
		ValueAxis domainAxis = xyPlot.getDomainAxis();
		domainAxis.setAutoRange(true);
		domainAxis.setFixedAutoRange(maxIntervalDomain);
		xyPlot.getRangeAxis().setRange(minValue, maxValue);
		xyPlot.setDomainGridlinePaint(new Color(239, 239, 239));
		xyPlot.setDomainGridlineStroke(new BasicStroke(1));
		xyPlot.setDomainGridlinesVisible(true);
		xyPlot.setRangeGridlinePaint(new Color(239, 239, 239));
		xyPlot.setRangeGridlineStroke(new BasicStroke(1));
		//change border   
		chart.setBorderPaint(Color.WHITE); 
		chart.setBorderVisible(false); 
		xyPlot.setOutlineVisible(false);
		// getLegend is non-null because createChart requests a legend.
		chart.getLegend().setBorder(0, 0, 0,0);
		chart.getLegend().setLegendItemGraphicLocation(RectangleAnchor.TOP);
		
		
		
	}

	
	/**
	 * Installs a new line renderer at seriesIndex and then finds it through the dataset, so the
	 * dataset must already sit at that index; shapes are hidden so only the 2-pixel line shows.
	 */
	private  void styleSeries(int seriesIndex, Color color, TimeSeriesCollection dataset) { 
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		chart.getXYPlot().setRenderer(seriesIndex, renderer);
		chart.getXYPlot().getRendererForDataset(dataset).setPaint(color);
		chart.getXYPlot().getRendererForDataset(dataset).setStroke(new BasicStroke(STROKE_WIDTH));
		((XYLineAndShapeRenderer) chart.getXYPlot().getRendererForDataset(dataset)).setShapesVisible(false);
	}


	/**
	 * Appends a series whose index equals the previous series count; the caller must map that
	 * index in seriesIndexes, as initFromConfig does, or addSample will not plot the package.
	 */
	public synchronized int addSeries(String packageName, Color color) {
		int index = series.size();
		series.add(new TimeSeries(packageName));
		TimeSeriesCollection dataset = new TimeSeriesCollection(series.get(index));
		// Must come before styleSeries, which locates the renderer through this dataset.
		chart.getXYPlot().setDataset(index, dataset);
		styleSeries(index, color, dataset);
		return index;
	}
}
