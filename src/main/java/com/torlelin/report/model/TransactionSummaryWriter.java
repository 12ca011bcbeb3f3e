/*
 * Maintains transactions_summary.csv in a results directory. Callers add records, which are merged
 * by name into an in-memory map. save() then reads the existing file, merges its lines into the
 * same map, rewrites the whole file with the header, and clears the map. The LinkedHashMap keeps
 * names added here first, followed by names found only in the file, in file order.
 */
package com.torlelin.report.model;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Handler of the transaction summary file
 */
public class TransactionSummaryWriter {

	/**
	 * Fixed name for the summary file
	 */
	public static final String SUMMARY_FILE_NAME = "transactions_summary.csv";
	
	private static final String HEADER = "Name, Count, Min (sec), Avg (sec), Max (sec), Last-Run" + System
			.lineSeparator();
	/**
	 * Package-private so TransactionSummary can log through its owner.
	 */
	final Logger mLog = Logger.getLogger(TransactionSummaryWriter.class);
	private final File summaryFile;
	
	private Map<String, TransactionSummary> summariesByName = new LinkedHashMap<>();

	public TransactionSummaryWriter(File resultsDir) {
		// Rejects a null, missing or non-directory path at construction, before any record is
		// added.
		if (resultsDir == null || !resultsDir.exists() || !resultsDir.isDirectory()) {
			throw new IllegalArgumentException("Folder of transactions summary file doesnt exists");
		}
		this.summaryFile = new File(resultsDir, SUMMARY_FILE_NAME);
	}

	/**
	 * A null record is ignored. A repeated name is wrapped in its own summary and merged, so two
	 * runs of 1 s and 3 s give count 2, min 1, avg 2 and max 3.
	 */
	public void addRecord(TransactionRecord record) {
		if (record == null) return;
		TransactionSummary summary = summariesByName.get(record.name);
		if (summary == null) {
			summary = new TransactionSummary(this, record);
			summariesByName.put(record.name, summary);
		} else {
			TransactionSummary secondSummary = new TransactionSummary(this, record);
			summary.mergeWith(secondSummary);
		}
	}
	
	private void mergeSummary(TransactionSummary other) {
		TransactionSummary summary = summariesByName.get(other.name);
		if (summary == null) {
			// The parsed summary object itself is stored when the name is not yet present.
			summariesByName.put(other.name, other);
		} else {
			summary.mergeWith(other);
		}
	}
	
	private void read(File summaryFile) {
		if (summaryFile == null) {
			mLog.error("Failed to read empty transactions file name");
			return;
		}
		// A missing file is created empty so the read can go on. If creation fails, reading stops,
		// and write still tries to save the in-memory entries.
		if (!summaryFile.exists() ||
				!summaryFile.isFile()) {
			try {
				if (!summaryFile.createNewFile()) {
					mLog.error("Failed to create transaction summary file at " + summaryFile.getAbsolutePath());
					return;
				}
			} catch (IOException e) {
				mLog.error("Failed to create transaction summary file at " + summaryFile.getAbsolutePath());
				return;
			}
		}
		List<String> content;
		try {
			content = FileUtils.readLines(summaryFile);
		} catch (IOException e) {
			mLog.error("Failed to read transactions summary file", e);
			return;
		}
		if (content.isEmpty()) return;
		// The first line is always dropped as the header, whatever it contains.
		content.remove(0);   // Ignore header
		
		for (String line : content) {
			// A malformed line is logged and skipped, and the remaining lines are still merged.
			try {
				TransactionSummary summary = new TransactionSummary(this, line);
				mergeSummary(summary);
			} catch (Exception e) {
				mLog.warn("Failed to parse transactions-summary-line", e);
			}
		}
		
	}
	
	private void write(File summaryFile) {
		// Nothing is written when there are no summaries, so the existing file is kept.
		if (summariesByName.isEmpty() || summaryFile == null) {
			return;
		}
		
		StringBuilder builder = new StringBuilder(HEADER);
		for (TransactionSummary summary : summariesByName.values()) {
			builder.append(summary.toCsvLine());
		}
		
		try {
			// Overwrites the whole file with the header plus one line per summary.
			FileUtils.writeStringToFile(summaryFile, builder.toString());
		} catch (IOException e) {
			mLog.error("Failed to save transactions summary to file: " + summaryFile, e);
		}
	}
	
	/**
	 * Merge the new summary info with the old summary info, if exists.
	 * Save all to the summary file
	 */
	public void save() {
		// Locks the class object, so saves from any instances in this JVM run one at a time, each
		// doing its read and write together.
		synchronized (TransactionSummaryWriter.class) {
			 read(summaryFile);
			 write(summaryFile);
			 // Clearing stops a later save from merging the same records again on top of a file
			 // that already contains them, which would double their counts.
			 summariesByName.clear();
		}
	}
}
