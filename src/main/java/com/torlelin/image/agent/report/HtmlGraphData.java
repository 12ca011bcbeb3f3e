/*
 * Tallies the records of a TestRecordHistory by pass/fail status, optionally keeping only recent
 * ones; every public counter goes through one private loop.
 */
package com.torlelin.image.agent.report;

/**
 * Counts passed and failed tests of a test history
 */
public class HtmlGraphData {

	private TestRecordHistory testQ;

	public HtmlGraphData(TestRecordHistory testQ) {
		super();
		this.testQ = testQ;
	}
	
	public int getTotalFailedTests() {
		return testFailedSince(-1);
	}
		
	public int getTotalPassedTests() {
		return testPassedSince(-1);
	}
	
	public int testPassedSince(final int daysSince) {
		return testSince(daysSince, true);
	}
	
	public int testFailedSince(final int daysSince) {
		return testSince(daysSince, false);
	}

	/**
	 * A daysSince of -1 counts every record. Otherwise only records with a nonzero startDate whose
	 * age in whole days, cut down by integer division, is below daysSince count. For example,
	 * daysSince 1 keeps records started less than 24 hours ago. A null status counts both
	 * outcomes.
	 */
	private int testSince(final int daysSince, final Boolean status) {
		int count = 0;
		for (TestRecord testRecord1 : testQ) {
			if (daysSince == -1) {
				if (status == null || testRecord1.status == status.booleanValue()){
					count++;
				}
			} else {
				if (testRecord1.startDate != 0 && (System.currentTimeMillis() - testRecord1.startDate) / 1000 / 60 /60 / 24 < daysSince) {
					if (status == null || testRecord1.status == status.booleanValue()) {
						count++;
					}
				}
			}
		}
		return count;
	}          

}
