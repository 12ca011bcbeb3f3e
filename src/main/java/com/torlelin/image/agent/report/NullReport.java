/*
 * Implements Reporter by doing nothing: every setter discards its input, and every getter returns
 * a fixed value. Code that needs a Reporter can then run without producing any report.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.commands.Parameter;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NullReport implements Reporter {

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public int addStep(Map<String, Object> ret, DeviceGenericInfo device, Date ts, List<Parameter> parsedArgs) {
		// Records no step and always returns 0.
		return 0;
	}

	@Override
	public File getReportFile() {
		return null;
	}

	@Override
	public List<Map<String, Object>> getSteps() {
		// Returns null rather than an empty list, so callers iterating the steps must check for
		// null.
		return null;
	}

	@Override
	public void setReportFile(File reportFile) {
	}

	@Override
	public void setApplicationTitle(String applicationTitle) {
	}

	@Override
	public void setProjectPath(String projectPath) {
	}

	@Override
	public void setTestName(String testName) {
	}
	
	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void setAuthor(String author) {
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
	public double getTotalTime() {
		// -1 is the "not measured" value, the same as PropertiesReport's initial total time.
		return -1;
	}

	@Override
	public String generateReport() {
		return "";
	}

	@Override
	public void setReportName(String reportName) {
	}

	@Override
	public void setReportDir(String reportDir) {
	}

	@Override
	public void setStatus(boolean success) {
	}

}
