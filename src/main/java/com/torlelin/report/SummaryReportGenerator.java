package com.torlelin.report;

/**
 * The report writer a report session uses for its summary index and report pages.
 */
public class SummaryReportGenerator extends ReportWriter {

	public SummaryReportGenerator(String templatePath, String outputDir) {
		super(templatePath, outputDir);
	}
}
