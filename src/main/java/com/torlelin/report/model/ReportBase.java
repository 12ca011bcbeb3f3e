package com.torlelin.report.model;

/**
 * Run data shared by the report summary and each step result.
 */
public class ReportBase {
	private String status;
	private String timezone;
	private String runStarted;
	private String runCompleted;
	private String totalDuration;
	private String machineName;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(String runStarted) {
		this.runStarted = runStarted;
	}

	public String getRunCompleted() {
		return runCompleted;
	}

	public void setRunCompleted(String runCompleted) {
		this.runCompleted = runCompleted;
	}

	public String getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(String totalDuration) {
		this.totalDuration = totalDuration;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	@Override
	public String toString() {
		return "ReportBase [status=" + status + ", timezone=" + timezone + ", runStarted=" + runStarted
				+ ", runCompleted=" + runCompleted + ", totalDuration=" + totalDuration + ", machineName="
				+ machineName + "]";
	}
}
