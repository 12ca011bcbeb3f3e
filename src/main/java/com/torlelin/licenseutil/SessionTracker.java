package com.torlelin.licenseutil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The usage session reported in licence pings: one id per run, the user it started for and the
 * time of its last update.
 */
public class SessionTracker {

	private static final SessionTracker instance = new SessionTracker();

	public static SessionTracker getInstance() {
		return instance;
	}

	private final String sessionID = UUID.randomUUID().toString();
	private final List<String> packageInfos = new ArrayList<>();
	private String userId;
	private long startTime;
	private long lastUpdate;
	private int eventCount;
	private boolean running;

	private SessionTracker() {
	}

	public String getSessionID() {
		return sessionID;
	}

	public synchronized void start(String userId) {
		this.userId = userId;
		this.startTime = System.currentTimeMillis();
		this.lastUpdate = startTime;
		this.running = true;
	}

	public synchronized void update() {
		lastUpdate = System.currentTimeMillis();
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
