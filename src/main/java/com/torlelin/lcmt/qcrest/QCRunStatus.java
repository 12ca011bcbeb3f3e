package com.torlelin.lcmt.qcrest;

/**
 * The statuses a test run can be given.
 */
final class QCRunStatus {
	static final String PASSED = "Passed";
	static final String FAILED = "Failed";
	static final String BLOCKED = "Blocked";
	static final String N_A = "N/A";
	static final String NO_RESOULT = "No Run";

	private QCRunStatus() {
	}
}
