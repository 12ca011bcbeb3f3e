/*
 * Mutable holder for per-app settings filled in by callers; ApkPreparer reads packageName from it
 * to set the manifest package.
 */
package com.torlelin.device.instrumentation.android;

public class AppInfo {
	
	public String packageName = null;
	public String activityName = null;
	public boolean debuggable = true;
	public boolean hardwareAccelerated = true;
	public boolean keepOriginal = true;
	public boolean testOnly = false;
	public boolean enabled = false;
	
	public String launcherName = null;

	public boolean multiProcess = false;
	
	public String applicationName = null;

}
