/*
 * Lists desktop phone sync applications, each with a folder path relative to Program Files and a
 * display name.
 */
package com.torlelin.device.android;

/**
 * 
 * Enumeration of sync manager applications
 * 
 */
public enum SyncManagerApp {
	/**
	 * Paths use escaped Windows backslashes; WindowsAppFinder joins each one to a Program Files
	 * folder.
	 */
	HTC("HTC\\HTC Sync Manager", "HTC Sync"),
	SAMSUNG3("Samsung\\Kies3", "Samsung Kies3"),
	SAMSUNG("Samsung\\kies", "Samsung Kies");

	private String path;
	private String appName;
	
	private SyncManagerApp(String path, String appName) {
		this.path = path;
		this.appName = appName;
	}

	public String getPath() {
		return path;
	}

	public String getAppName() {
		return appName;
	}
}
