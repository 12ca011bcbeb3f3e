/*
 * Aggregates the timings of one named transaction: run count, minimum, average and maximum
 * duration in seconds, and the latest start time. An instance is built either from a line of the
 * summary CSV or from one TransactionRecord. Instances are combined with mergeWith and written
 * back by toCsvLine in the same six-field layout the CSV constructor parses. The owning writer
 * supplies the logger.
 */
package com.torlelin.report.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class TransactionSummary {
	
	/**
	 * The six fields are name, count, min, avg, max and last run.
	 */
	private final static int MAX_FIELDS = 6;
	
	public final String name;
	private long count;
	private double minSec;
	private double avgSec;
	private double maxSec;
	private long lastRunMillis;
	private final SimpleDateFormat dateFormat;
	final TransactionSummaryWriter owner;
	
	
	public double roundSeconds(double d) {
		// Rounds to two decimals. For example, 2.346 becomes 234.6, rounds to 235, and gives 2.35.
		return Math.round(d * 100.0) / 100.0;
	}

	public TransactionSummary(TransactionSummaryWriter writer, String csvLine) {
		this.owner = writer;
		count = 0;
		minSec = Double.MAX_VALUE;
		avgSec = 0;
		maxSec = Double.MIN_VALUE;
		lastRunMillis = 0;
		dateFormat = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd");
		
		if (csvLine == null || csvLine.trim().isEmpty()) {
			throw new IllegalArgumentException(String.format("Transactions-summary-line '%s' is of an invalid format", csvLine));
		}
		String line = csvLine.trim();
		
		// split drops trailing empty strings, so a line ending in an empty field, or a name
		// containing a comma, fails the six-part check.
		String[] parts = line.split(",");
		if (parts.length != MAX_FIELDS) {
			throw new IllegalArgumentException(String.format("Transactions-summary-line '%s' has %d parts instead of %d", 
					line, parts.length, MAX_FIELDS));
		}
		
		name = parts[0].trim();
		// A count or seconds field that cannot be parsed becomes 0 instead of rejecting the line.
		count = parseCount(parts[1].trim());
		minSec = parseSeconds(parts[2].trim());
		avgSec = parseSeconds(parts[3].trim());
		maxSec = parseSeconds(parts[4].trim());
		try {
			// Uses the same pattern toCsvLine writes. A date that cannot be parsed is logged
			// through the owner and stored as 0.
			lastRunMillis = dateFormat.parse(parts[5].trim()).getTime();
		} catch (ParseException e) {
			lastRunMillis = 0;
			owner.mLog.warn("Unable to parse transaction start run date", e);
		}
	}

	public TransactionSummary(TransactionSummaryWriter writer, TransactionRecord tx)  {
		this.owner = writer;
		count = 0;
		minSec = Double.MAX_VALUE;
		avgSec = 0;
		maxSec = Double.MIN_VALUE;
		lastRunMillis = 0;
		dateFormat = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd");
		
		name = tx.name;
		count = 1;
		// Start 1000 ms and end 3500 ms give 2.5 s, so min, avg and max all become 2.5 with a
		// count of 1.
		double durationSec = (double)(tx.endTime - tx.startTime) / 1000.0;
		minSec = durationSec;
		avgSec = durationSec;
		maxSec = durationSec;
		lastRunMillis = tx.startTime;
	}
	
	private long parseCount(String countString) {
		long result = 0;
		try {
			result = countString == null ? 0 : Long.parseLong(countString.trim());
		} catch (NumberFormatException e) {
			// Ignore
		}
		return result;
	}
	
	private double parseSeconds(String secondsString) {
		double result = 0;
		try {
			result = secondsString == null ? 0 : Double.parseDouble(secondsString.trim());
		} catch (NumberFormatException e) {
			// Ignore
		}
		return result;
		
	}

	public void mergeWith(TransactionSummary other) {
		minSec = Math.min(minSec, other.minSec);
		maxSec = Math.max(maxSec, other.maxSec);
		// This is a count-weighted mean and must run before count is updated. For example, avg 2.0
		// over 3 runs merged with 4.0 over 1 run gives (6 + 4) / 4 = 2.5. If both counts are 0,
		// the result is NaN.
		avgSec = (avgSec * count + other.avgSec * other.count) / (count + other.count);
		// Keeps the later of the two start times.
		lastRunMillis = lastRunMillis > other.lastRunMillis ? lastRunMillis : other.lastRunMillis;
		count += other.count;
	}
	
	public String toCsvLine() {
		StringBuilder builder = new StringBuilder();
		builder.append(name);
		builder.append(", ");
		builder.append(count);
		builder.append(", ");
		builder.append(roundSeconds(minSec));
		builder.append(", ");
		builder.append(roundSeconds(avgSec));
		builder.append(", ");
		builder.append(roundSeconds(maxSec));
		builder.append(", ");
		// DateFormat.format accepts the long as epoch milliseconds.
		builder.append(dateFormat.format(lastRunMillis));
		builder.append(System.lineSeparator());
		
		return builder.toString();
	}
}
