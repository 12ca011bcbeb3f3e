/*
 * Runs one test report at a time and keeps the run histories and HTML summary pages up to date.
 * Static state is shared by every session under the class lock: the global history in the base
 * directory, the default summary generator and one history per tester directory. startReport picks
 * the tester directory and a numbered run directory and opens a TestRecord. updateStatus folds
 * step results into allPassed, and stopReport fills in timing and failure details. finishReport
 * then adds the record to the global and directory-local histories, and writeSummary rebuilds each
 * summary and saves its history.
 */
package com.torlelin.image.agent.report;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.clientfiles.ExternalClientFileMapping;
import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.report.SummaryReportGenerator;
import com.torlelin.report.model.SummaryReportInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ReportSession {
	private static Logger log = Logger.getLogger(ReportSession.class);
	/**
	 * Loaded at class initialisation from reports.properties in the base directory.
	 */
	private static final TestRecordHistory history = new TestRecordHistory(getBaseDirectory());
	private static SummaryReportGenerator defaultReporter = null;
	private static File templatesDirectory = new File(new File(new File(AppConfiguration.getApplicationBaseDir(), "bin"), "report_resources"), "templates");
	private static File themeDirectory = new File(new File(new File(AppConfiguration.getApplicationBaseDir(), "bin"), "report_resources"), "theme");
	/**
	 * Keyed by the absolute path of a tester directory other than the base directory; accessed
	 * under the class lock.
	 */
	private static Map<String, TestRecordHistory> historyByDirectory = new HashMap<String, TestRecordHistory>();
	private long startTime = -1;
	private File reportDirectory = null;
	private boolean started = false;
	private boolean allPassed = true;
	private TestRecord currentRecord = null;
	private SummaryReportGenerator customReporter = null;
	private ExternalClientFileMapping externalClientFileMapping;
	static {
		try {
			FileUtils.copyDirectory(themeDirectory, getBaseDirectory());
		} catch (IOException e) {
			log.warn(e.getMessage());
		}
		defaultReporter = new SummaryReportGenerator(templatesDirectory.getAbsolutePath(), getBaseDirectory().getAbsolutePath());

	}

	public ReportSession() {
		this(null);
	}

	public ReportSession(ExternalClientFileMapping externalClientFileMapping) {
		this.externalClientFileMapping = externalClientFileMapping;
	}

	public static List<TestRecord> getHistory() {
		synchronized (ReportSession.class) {
			return history.getRecords();
		}
	}

	/**
	 * Defaults to <user.home>/<product>-reports, overridden by the default.report.path setting,
	 * and is created on every call; the result is null if mkdirs throws.
	 */
	public static File getBaseDirectory() {
		File result = new File(System.getProperty("user.home"), StudioConfiguration.getProductName().toLowerCase() + "-reports");

		if (StudioConfiguration.getInstance2().getProperty("default.report.path") != null) {
			try {
				result = new File(StudioConfiguration.getInstance2().getProperty("default.report.path"));
				result.mkdirs();
			} catch (Exception e) {
				result = null;
			}
		}
		try {
			result.mkdirs();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public File startReport(String title, String testerName, File reportDir) {
		startTime = System.currentTimeMillis();
		// A run that was never finished is closed first, with status null, so its result comes
		// from the current allPassed.
		if (started) {
			stopReport(null, null, -1, null);
		}
		started = true;
		// The tester name is used as a directory; a relative name such as qa resolves to
		// <base>/qa.
		if (testerName != null) {
			reportDirectory = new File(testerName);
			if (!reportDirectory.isAbsolute()) {
				reportDirectory = new File(getBaseDirectory(), testerName);
			}
			if (!reportDirectory.exists()) {
				reportDirectory.mkdirs();
			}
		}

		// Falls back to the base directory when no usable tester directory exists; with a null
		// tester name, the previous call's directory is reused if it still exists.
		if (reportDirectory == null || !reportDirectory.exists()) {
			reportDirectory = getBaseDirectory();
		}

		File finalReportDirectory;
		if (reportDir != null) {
			finalReportDirectory = reportDir;
		} else {
			finalReportDirectory = createTestDirectory();
		}
		allPassed = true;

		currentRecord = new TestRecord();
		currentRecord.name = title;
		currentRecord.startDate = System.currentTimeMillis();
		currentRecord.startTimeText = ReportWriter.runDateFormat.format(new Date(currentRecord.startDate));
		// The record points at index.html in the run directory whether or not that file exists
		// yet.
		String reportPath = new File(finalReportDirectory, "index.html").getAbsolutePath();

		currentRecord.location = reportPath;

		synchronized (ReportSession.class) {
			// The base directory uses the static global history; any other tester directory gets
			// its own history on first use, loaded from that directory's reports.properties.
			if (!getBaseDirectory().equals(reportDirectory)) {
				String key = reportDirectory.getAbsolutePath();
				if (!historyByDirectory.containsKey(key)) {
					historyByDirectory.put(key, new TestRecordHistory(reportDirectory));
				}
			}
		}
		return finalReportDirectory;
	}

	/**
	 * In mac grid mode the path comes from the external mapping, so the session must be built with
	 * a non-null mapping. Otherwise the first unused testN is claimed under the class lock, so
	 * concurrent sessions never take the same index: with test0 and test1 present, test2 is
	 * created.
	 */
	private File createTestDirectory() {
		File finalReportDirectory = null;
		if (ProductConfig.macGridMode) {
			return new File(externalClientFileMapping.getReportTestDirectory());
		}
		synchronized (ReportSession.class) {
			for (int i = 0; i < Integer.MAX_VALUE; ++i) {
				finalReportDirectory = new File(reportDirectory, "test" + i);

				if (finalReportDirectory.exists()) {
					continue;

				} else {
					finalReportDirectory.mkdirs();
					break;
				}
			}
		}

		return finalReportDirectory;
	}

	/**
	 * Does nothing to the histories when no report was started; otherwise the record goes to the
	 * front of the global history, and of the tester directory's history when one exists.
	 */
	public void finishReport(String startTime, String time, boolean status) {
		started = false;

		if (currentRecord != null) {
			currentRecord.status = status;
			currentRecord.time = time;
			currentRecord.startTimeText = startTime;
			synchronized (ReportSession.class) {
				history.addRecord(currentRecord);
				writeSummary(null, history);
				if (!getBaseDirectory().equals(reportDirectory)) {
					TestRecordHistory directoryLocalHistory = historyByDirectory.get(reportDirectory.getAbsolutePath());
					if (directoryLocalHistory != null) {
						directoryLocalHistory.addRecord(currentRecord);
						writeSummary(reportDirectory, directoryLocalHistory);
					}
				}
			}
		}
	}

	public TestRecord getCurrentRecord() {
		return currentRecord;
	}
	
	/**
	 * Needs a prior startReport, since currentRecord is dereferenced. Elapsed time is formatted in
	 * seconds, e.g. 4,250 ms becomes "4.25 Seconds"; a duration other than -1 replaces it. A null
	 * status records the failure details and then uses allPassed as the result.
	 */
	public void stopReport(String reason, String errorStep, double duration, Boolean status) {
		currentRecord.time = ((System.currentTimeMillis() - startTime) / 1000.0) + " Seconds";
		if (status == null || !status) {
			currentRecord.failedStep = reason;
			currentRecord.errorMessage = errorStep;

		}
		if (duration != -1) {
			currentRecord.time = String.valueOf(duration) + " Seconds";
		}
		finishReport(currentRecord.startTimeText, currentRecord.time, status == null ? allPassed : status.booleanValue());
	}

	/**
	 * The parameter history shadows the static field, so the history saved at the end is the one
	 * passed in.
	 */
	private synchronized void writeSummary(File directory, TestRecordHistory history) {
		SummaryReportGenerator summaryReporter = null;
		// The global summary always uses the shared default generator; a tester directory reuses
		// customReporter only while its output directory matches, and otherwise a new generator is
		// built.
		if (directory == null || directory.equals(getBaseDirectory())) {
			summaryReporter = defaultReporter;
			defaultReporter.setOutputDir(getBaseDirectory().getAbsolutePath());
		} else {
			if (customReporter == null || !customReporter.getOutputDir().equals(directory.getAbsolutePath())) {
				customReporter = new SummaryReportGenerator(templatesDirectory.getAbsolutePath(), directory.getAbsolutePath());
			}
			summaryReporter = customReporter;
		}
		try {
			FileUtils.copyDirectory(themeDirectory, new File(summaryReporter.getOutputDir()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		List<SummaryReportInfo> infos = new ArrayList<SummaryReportInfo>();
		// The list is taken from the map for a tester directory, which is the same object
		// finishReport passes in.
		TestRecordHistory contextHistory = (directory == null) ? ReportSession.history : historyByDirectory.get(directory.getAbsolutePath());
		HtmlGraphData graphData = new HtmlGraphData(contextHistory);
		for (TestRecord testRecord : contextHistory) {
			File testDirectory = new File(testRecord.location);
			File pdfFile = new File(testDirectory.getParent(), "index.pdf");
			// When index.html is missing but index.pdf sits beside it, the record is repointed to
			// the PDF, and saveRecords persists that change.
			if (!testDirectory.isFile() && pdfFile.isFile()) {
				testRecord.location = pdfFile.getAbsolutePath();
			}
			String testRecordPath = new File(testRecord.location).getParentFile().getAbsolutePath();
			String relativeReportPath = null;
			if (directory != null) {
				String directoryPath = directory.getAbsolutePath();
				String reportPath = testRecordPath;
				File directoryFile = new File(directoryPath);
				File reportFile = new File(reportPath);
				URI directoryURI = directoryFile.toURI();
				URI reportURI = reportFile.toURI();
				// For a tester directory the link path is derived by relativising the record's run
				// directory against it; the prefix check below then replaces it for runs under the
				// output directory, e.g. output /r/qa and run /r/qa/test3 give test3.
				URI relativeURI = directoryURI.relativize(reportURI);
				File relativeFile = new File(relativeURI.getPath());
				relativeReportPath = relativeFile.getParent();
			}

			if (testRecordPath.startsWith(summaryReporter.getOutputDir()) && !testRecordPath.equals(summaryReporter.getOutputDir())) {
				relativeReportPath = testRecordPath.substring(summaryReporter.getOutputDir().length() + 1);
			}

			SummaryReportInfo summaryInfo = new SummaryReportInfo();
			summaryInfo.setRunStarted(testRecord.startTimeText);
			summaryInfo.setTitle(testRecord.name);
			summaryInfo.setStatus(testRecord.status ? "Success" : "Failed");
			summaryInfo.setDuration(testRecord.time);
			// Backslashes become forward slashes so Windows paths work as links in the HTML.
			summaryInfo.setPath(relativeReportPath != null ? relativeReportPath.replace("\\", "/") : testRecordPath.replace("\\", "/"));
			summaryInfo.setFileName(new File(testRecord.location).getName());
			summaryInfo.setFailedStep(testRecord.failedStep == null ? "" : testRecord.failedStep);
			summaryInfo.setErrorMessage(testRecord.errorMessage == null ? "" : testRecord.errorMessage);
			infos.add(summaryInfo);
		}
		try {
			// The CSV always goes to the base directory, whichever summary is being written.
			summaryReporter.writeSummaryIndex(new File(getBaseDirectory(), "transactions_summary.csv").getAbsolutePath(), infos, graphData, "summary_report.vm");
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().logException(e);
		}
		history.saveRecords();
	}

	public void updateStatus(HashMap<String, Object> params) {

		// A single false keeps allPassed false until the next startReport; params must hold a
		// Boolean under status, because a missing value fails when it is unboxed.
		allPassed &= (boolean) params.get("status");
	}

}
