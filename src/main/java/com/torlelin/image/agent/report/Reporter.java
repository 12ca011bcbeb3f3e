package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.commands.Parameter2;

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
	public abstract int updateProgress(Map<String, Object> params, DeviceGenericInfo deviceInfo, Date runStartTime, List<Parameter2> caps);
	public abstract void setReportDirectory(File dir);
	public abstract void setApplicationTitle(String intervalTitle);
	public abstract void setProjectPath(String projectPath);
	public abstract void setTestName(String name);
	public abstract void setEnabled(boolean enable);
	public abstract void setAuthor(String author);
	public abstract void setId(String id);
	public abstract void setReportTitle(String intervalTitle);
	public abstract void setProjectPath2(String projectPath);
	public abstract void setStatus(boolean status);
	/**
	 * Writes the report and returns its location path.
	 */
	public abstract String generateReport();
	public abstract String getDetails();
	public abstract String getSummary();
	public abstract File getReportDirectory();
	public abstract List<Map<String, Object>> getEntries();
	
	/**
	 * Optional hook; implementations that do not need capabilities ignore it.
	 */
	default void setCapabilities(Map<String, Object> caps) {};
	
}
