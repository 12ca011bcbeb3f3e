/*
 * Mutable holder for a launched app's package name, version and activity name; each setter returns
 * this so calls can be chained, and unset fields stay null.
 */
package com.torlelin.device;

public class AppLaunchInfo {
	private String packageName = null;
	private String version = null;
	private String activityName = null;
	public String getPackageName() {
		return packageName;
	}
	public AppLaunchInfo setPackageName(String packageName) {
		this.packageName = packageName; return this;
	}
	public String getVersion() {
		return version;
	}
	public AppLaunchInfo setVersion(String version) {
		this.version = version; return this;
	}
	public String getActivityName() {
		return activityName;
	}
	public AppLaunchInfo setActivityName(String activityName) {
		this.activityName = activityName; return this;
	}


}
