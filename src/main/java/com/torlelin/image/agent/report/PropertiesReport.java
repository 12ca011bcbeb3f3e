/*
 * Reporter that keeps only a run summary rather than individual steps: start time, devices seen,
 * pass/fail status and a failure message. generateReport fills a Properties object from that
 * summary and from ReportWriter.fillProperties, and returns the report file path without writing
 * any file. The properties can then be read as Properties or as a String map.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.commands.Parameter;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertiesReport implements Reporter {
	private File reportFile = null;
	private long startTime = System.currentTimeMillis();
	/**
	 * -1 until addStep or generateReport measures the elapsed time since construction.
	 */
	private long totalTime = -1;
	private String applicationTitle = null;
	private String testName = null;
	private Properties prop = new Properties();
	/**
	 * Insertion order is kept, so generateReport uses the first device added. A device with a
	 * repeated name replaces the stored entry but keeps its original place.
	 */
	private Map<String, DeviceGenericInfo> devices = new LinkedHashMap<String, DeviceGenericInfo>();
	private String reportDir;
	private String reportName;
	private String errorMessage = null;
	private boolean status = true;

	
	@Override
	public double getTotalTime() {
		return totalTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}
	
	@Override
	public int addStep(Map<String, Object> ret, DeviceGenericInfo device, Date ts, List<Parameter> parsedArgs) {
		totalTime = System.currentTimeMillis() - startTime;
		// mechanism to insert report data into PropertiesReport object
		// populating devices map
		if (device != null)
			devices.put(device.getName(), device);
		// checking if error occur
		if (ret.containsKey("status") && ret.get("status") instanceof Boolean) {
			if (!((Boolean)ret.get("status"))) {
				status = false;
				try {
					errorMessage = (String) ret.get("errorMessage");
				} catch (Exception e) {}
				if (errorMessage == null)
					errorMessage = "Unknown error message";
			}
		}
		
		return 0;		
	}

	@Override
	public File getReportFile() {
		return null;
	}

	@Override
	public List<Map<String, Object>> getSteps() {
		return null;
	}

	@Override
	public void setReportFile(File reportFile) {
		this.reportFile = reportFile;
	}

	@Override
	public void setApplicationTitle(String applicationTitle) {
		this.applicationTitle = applicationTitle;
	}

	@Override
	public void setProjectPath(String projectPath) {

	}

	@Override
	public void setTestName(String testName) {
		this.testName = testName;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		
	}

	@Override
	public void setAuthor(String author){
		
	}

	@Override
	public void setId(String id) {
		
	}

	@Override
	public String getOutputPath() {
		return null;
	}

	@Override
	public String getLogPath() {
		return null;
	}
	
	@Override
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	@Override
	public void setReportDir(String reportDir) {
		this.reportDir = reportDir;
	}
	
	@Override
	public void setStatus(boolean success) {
		status = success;
	}
	
	@Override
	public String generateReport() {
		// fill properties with all relevant information
		DeviceGenericInfo device = null;
		if (devices.size() > 0)
			device = devices.values().iterator().next();
		
		ReportWriter.fillProperties(device, prop, reportDir, reportName);
		
		totalTime = System.currentTimeMillis() - startTime;
		prop.setProperty("duration", String.valueOf(totalTime));
		prop.setProperty("name", testName != null ? testName : "Untitled");
		prop.setProperty("status", status ? "PASS" : "FAIL");
		if (!status && errorMessage != null)
			prop.setProperty("cause", errorMessage);
		
		return reportFile != null ? reportFile.getAbsolutePath() : null;
	}
	
	public java.util.Properties getProperties() {
		return prop;
	}
	
	public Map<String, String> getPropertiesMap() {
		// Copies every entry using toString on both key and value.
		Map<String, String> ret = new HashMap<String, String>();
		Properties props = getProperties();
		for (Map.Entry<Object, Object> prop : props.entrySet())
			ret.put(prop.getKey().toString(), prop.getValue().toString());
		return ret;
	}

}
