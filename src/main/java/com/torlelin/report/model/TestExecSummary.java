/*
 * Holds execution metadata for a report: the tested application, project path, user, a device
 * summary and the capabilities. Capabilities are stored as strings in a key-sorted map.
 */
package com.torlelin.report.model;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class TestExecSummary extends ReportBase{
	private String testedApplication;
	private String projectPath;
	private String user;
	private DeviceSummary deviceSummary;
	/**
	 * A TreeMap keeps capability keys in sorted order for display.
	 */
	private Map<String, String> mCapabilities = new TreeMap<>();

	public TestExecSummary(){
		deviceSummary = new DeviceSummary();
	}
	
	public String getTestedApplication() {
		return testedApplication;
	}
	public void setTestedApplication(String testedApplication) {
		this.testedApplication = testedApplication;
	}
	public String getProjectPath() {
		return projectPath;
	}
	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	public Map<String,String> getCapabilities(){
		return mCapabilities;
	}
	
	public void setCapabilities(Map<String,Object> capabilities){
		// A null argument leaves the current capabilities unchanged.
		if (capabilities == null) return;
		
		// Replaces the map rather than merging into it. Each value is turned into a string with
		// String.valueOf, so a null value becomes "null", and the result is a new TreeMap.
		mCapabilities = capabilities.entrySet().stream().collect(
				Collectors.toMap(entry -> entry.getKey(), entry -> String.valueOf(entry.getValue()), 
						(k, v) -> k, TreeMap::new));
	}

	@Override
	public String toString() {
		// Capabilities and the device summary are not included.
		return "TestExecSummary [testedApplication=" + testedApplication
				+ ", projectPath=" + projectPath + ", user=" + user
				+ ", ReportBase.toString()=" + super.toString() + "]";
	}

	/**
	 * @return the deviceSummary
	 */
	public DeviceSummary getDeviceSummary() {
		return deviceSummary;
	}

	/**
	 * @param deviceSummary the deviceSummary to set
	 */
	public void setDeviceSummary(DeviceSummary deviceSummary) {
		this.deviceSummary = deviceSummary;
	}		
	
}
