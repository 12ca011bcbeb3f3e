/*
 * Holds one test run's entry in a history, with public fields filled by ReportSession and by
 * TestRecordHistory when loading.
 */
package com.torlelin.image.agent.report;

public class TestRecord {
	public String name = null;
	public boolean status = true;
	public String location = null;

	public String time = "Unknown";
	public String startTimeText = "";
	public long startDate = 0;

	public String failedStep = null;
	public String errorMessage = null;

	public TestRecord() {
		super();
	}
	
	/**
	 * Loaded records lacking a location or start text fail this check and are dropped.
	 */
	public boolean isValid() {
		return location != null && startTimeText != null;
	}

}
