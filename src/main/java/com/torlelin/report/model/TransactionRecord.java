package com.torlelin.report.model;

/**
 * One finished transaction: its name and start and end times in epoch milliseconds.
 */
class TransactionRecord {
	final String name;
	final long startTime;
	final long endTime;

	TransactionRecord(String name, long startTime, long endTime) {
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
