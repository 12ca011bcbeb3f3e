/*
 * Records which devices the added steps ran on and, when the report is generated, writes run
 * properties into test.properties in the report directory. addStep fixes the start time on its
 * first call and updates the elapsed seconds on every call. generateReport passes whichever
 * recorded device the map's iterator yields first, plus the project path and title from
 * setReportDir and setReportName, to ReportWriter.fillProperties and then stores the result.
 * setReportFile must run before generateReport, because the directory is used there.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.commands.Parameter;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class PropertiesReporter implements Reporter {
	private static Logger _log = Logger.getLogger(PropertiesReporter.class);
	private File reportDirectory = null;
	/**
	 * totalTime holds whole elapsed seconds since the first step; startTime is epoch milliseconds.
	 */
	private long totalTime = 0, startTime = 0;
	private boolean startPending = true;
	private Map<String, DeviceGenericInfo> devices = new ConcurrentHashMap<String, DeviceGenericInfo>();
	private Properties properties = new Properties();

	private String projectPath = null;
	private String reportTitle = null;

	@Override
	public double getTotalTime() {
		return totalTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public int addStep(Map<String, Object> parameters, DeviceGenericInfo deviceInfo, Date runStartTime,
			List<Parameter> caps) {
		// Only the first step sets the start time; later steps keep it.
		if (startPending) {
			startTime = System.currentTimeMillis();
			startPending = false;
		}
		if (deviceInfo != null) {
			// Keyed by device name, so repeated steps from one device replace its entry rather
			// than adding one.
			devices.put(deviceInfo.getName(), deviceInfo);
		}
		// Integer division truncates, e.g. start 10,000 ms and now 12,500 ms give 2 seconds.
		totalTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
		return 0;
	}

	@Override
	public void setReportFile(File dir) {
		this.reportDirectory = dir;
		if (!this.reportDirectory.exists()) {
			this.reportDirectory.mkdirs();
		}
	}

	@Override
	public void setApplicationTitle(String intervalTitle) {
	}

	@Override
	public void setProjectPath(String projectPath) {
	}

	@Override
	public void setTestName(String name) {
	}

	@Override
	public void setEnabled(boolean enable) {
	}

	@Override
	public void setAuthor(String author) {
	}

	@Override
	public void setId(String id) {
	}

	@Override
	public String generateReport() {
		// With no device recorded, nothing is filled and an empty properties file is still
		// written.
		if (devices.size() > 0) {
			ReportWriter.fillProperties(devices.values().iterator().next(), properties, projectPath, reportTitle);
		}
		writeProperties();
		// Returns the directory path, not the path of test.properties.
		return reportDirectory.getPath();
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
	public File getReportFile() {
		return reportDirectory;
	}

	@Override
	public List<Map<String, Object>> getSteps() {
		return null;
	}

	private void writeProperties() {
		FileWriter writer;
		try {
			writer = new FileWriter(new File(reportDirectory, "test.properties"));
			properties.store(writer, null);
			writer.close();
		} catch (Exception e) {
			// Write failures are only logged, so generateReport still returns the directory path.
			_log.warn("Failed to write test.properties", e);
		}
	}

	@Override
	public void setReportName(String intervalTitle) {
		this.reportTitle = intervalTitle;
	}

	@Override
	public void setReportDir(String projectPath) {
		this.projectPath = projectPath;
	}

	@Override
	public void setStatus(boolean status) {
	}

}
