/*
 * Forwards samples to a chart graph after recording each sample's package in the graph settings,
 * logging any failure instead of propagating it.
 */
package com.torlelin.imagestudio;

import java.util.Date;

import org.apache.log4j.Logger;

public class ChartDataSink
{

	private static final Logger _log = Logger.getLogger(ChartDataSink.class);
	private ChartGraph graph;
	private GraphSettings config;
	
	ChartDataSink(ChartGraph graph, GraphSettings config)
	{
		this.graph = graph;
		this.config = config;
	}
	
	public void addSample(double value, Date date, String packageName)
	{
		try
		{
			config.addSelectedPackage(packageName);
			graph.addSample(value, date, packageName);
		} catch (Exception e) {
			_log.error("There was an error while adding data " + value + " of package " + packageName, e);
		}
	}
}
