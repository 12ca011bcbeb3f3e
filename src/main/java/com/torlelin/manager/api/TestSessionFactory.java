package com.torlelin.manager.api;

/**
 * Starts a {@link TestSession} for a test name.
 */
public class TestSessionFactory {

	private TestSessionFactory() {
	}

	public static TestSession create(String testName) {
		return new TestSession(testName);
	}
}
