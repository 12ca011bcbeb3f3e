package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports of one test run on several devices, rendered together on one page.
 */
public class MultiDeviceReport {
	private final List<Report> reports = new ArrayList<>();

	public List<Report> getReports() {
		return reports;
	}
}
