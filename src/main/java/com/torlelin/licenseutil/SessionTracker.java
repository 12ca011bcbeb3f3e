package com.torlelin.licenseutil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The usage session reported in licence pings: one id per run and whether it is running.
 */
public class SessionTracker {

	private static final SessionTracker instance = new SessionTracker();

	public static SessionTracker getInstance() {
		return instance;
	}

	private final String sessionID = UUID.randomUUID().toString();
	private final List<String> packageInfos = new ArrayList<>();
	private int eventCount;
	private boolean running;

	private SessionTracker() {
	}

	public String getSessionID() {
		return sessionID;
	}

	public synchronized void start(String userId) {
		this.running = true;
	}

	/**
	 * Called after each ping; the pings read nothing that changes with it.
	 */
	public synchronized void update() {
	}

	public synchronized void stop() {
		running = false;
	}

	public synchronized List<String> getPackageInfos() {
		return new ArrayList<>(packageInfos);
	}

	public synchronized int getEventCount() {
		return eventCount;
	}

	public synchronized boolean isUserActive() {
		return running;
	}
}
