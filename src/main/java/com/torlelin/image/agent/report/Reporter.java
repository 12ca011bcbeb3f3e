package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.commands.Parameter;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Contract for one report output format; instances are created by ReporterRegistry through a
 * no-argument constructor.
 */
public interface Reporter {

	/**
	 * Elapsed run time; the properties reporter reports whole seconds.
	 */
	public abstract double getTotalTime();
	public abstract long getStartTime();
	/**
	 * Called for each step; the first call may also start the reporter's clock.
	 */
	public abstract int addStep(Map<String, Object> params, DeviceGenericInfo deviceInfo, Date runStartTime, List<Parameter> caps);
	public abstract void setApplicationTitle(String intervalTitle);
	public abstract void setProjectPath(String projectPath);
	public abstract void setTestName(String name);
	public abstract void setId(String id);
	public abstract void setStatus(boolean status);
	/**
	 * Writes the report and returns its location path.
	 */
	public abstract String generateReport();
	public abstract List<Map<String, Object>> getSteps();

	/**
	 * The directory the report is written to. Reporters keep it under one of two names
	 * (getReportFile/setReportFile or getOutputDir/setOutputDir) and override one pair, so each
	 * pair falls back to the other.
	 */
	default File getReportFile() { return getOutputDir(); }
	default void setReportFile(File dir) { setOutputDir(dir); }
	default File getOutputDir() { return getReportFile(); }
	default void setOutputDir(File dir) { setReportFile(dir); }

	default void setEnabled(boolean enable) {}
	default void setAuthor(String author) {}
	/**
	 * The first failed step and its error message, which the report session records; reporters
	 * name them getOutputPath/getLogPath or getFailedStepName/getFailedErrorMessage.
	 */
	default String getOutputPath() { return getFailedStepName(); }
	default String getLogPath() { return getFailedErrorMessage(); }
	default void setReportName(String reportName) {}
	default void setReportDir(String reportDir) {}
	default void setImageAsLink(boolean imageAsLink) {}

	default void setCompactMode(boolean compactMode) {}
	default void setDevices(String devices) {}
	default void setSummary(String summary) {}
	default void setNotes(String notes) {}
	default void setGenerateHtml(boolean generateHtml) {}
	default void setDescription(String description) {}
	default void setAppPackage(String appPackage) {}
	default void setAppVersion(String appVersion) {}
	default String getFailedStepName() { return null; }
	default String getFailedErrorMessage() { return null; }

	/**
	 * Optional hook; implementations that do not need capabilities ignore it.
	 */
	default void setCapabilities(Map<String, Object> caps) {};
	
}
