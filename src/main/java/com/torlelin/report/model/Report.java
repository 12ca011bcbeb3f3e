package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of one test's report page, handed to the report templates as "report": the test's
 * title, status and duration, its execution summary, the step results in order and the device
 * monitoring samples taken during the test.
 */
public class Report {
	private String title;
	private String status;
	private String duration;
	private final TestExecSummary testExecSummary = new TestExecSummary();
	private final List<ReportResult> reportResults = new ArrayList<>();
	private List<?> monitoringSamples = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public TestExecSummary getTestExecSummary() {
		return testExecSummary;
	}

	public List<ReportResult> getReportResults() {
		return reportResults;
	}

	public List<?> getMonitoringSamples() {
		return monitoringSamples;
	}

	public void setMonitoringSamples(List<?> monitoringSamples) {
		this.monitoringSamples = monitoringSamples;
	}
}
