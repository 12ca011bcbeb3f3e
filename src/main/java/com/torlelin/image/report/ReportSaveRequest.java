/*
 * Bundles the manager, user name, application name and target archive that SaveReportWorker reads
 * when writing a report.
 */
package com.torlelin.image.report;

import java.io.File;

class ReportSaveRequest {
	final ManualReportManager manager;
	String user;
	String application;
	File target;
	public ReportSaveRequest(ManualReportManager manager,String user, String application, File target) {
		this.manager = manager;
		this.user = user;
		this.application = application;
		this.target = target;
	}
}
