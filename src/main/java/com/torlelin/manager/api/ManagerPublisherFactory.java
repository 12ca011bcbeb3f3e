package com.torlelin.manager.api;

/**
 * Opens a {@link ManagerPublisher} for a test session, creating the test on the server when the
 * session has no test id yet.
 */
public class ManagerPublisherFactory {

	private ManagerPublisherFactory() {
	}

	public static ManagerPublisher create(TestSession session) {
		ManagerPublisher publisher = new ManagerPublisher(session);
		publisher.open();
		return publisher;
	}
}
