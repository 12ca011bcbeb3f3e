/*
 * Carries an app's bundle id, foreground flag, pid and device name as fixed fields, while the app
 * name can still be filled in later through setAppNameIfUnknown.
 */
package com.torlelin.device.ios;

public class AppStateNotification
{

	public final String bundleId;
	public final Boolean foreground;
	public final Integer pid;
	public final String deviceName;
	private String appName;

	public AppStateNotification(String aBundleId, Boolean aForeground, Integer aPid, String anAppName, String aDeviceName)
	{
		bundleId = aBundleId;
		foreground = aForeground;
		pid = aPid;
		deviceName = aDeviceName;
		appName = anAppName;
	}

	public String getBundleId()
	{
		return bundleId;
	}

	/**
	 * Unboxes foreground, so a null foreground throws NullPointerException here and in toString.
	 */
	public boolean isForeground()
	{
		return foreground;
	}

	public Integer getPid()
	{
		return pid;
	}

	@Override
	public String toString()
	{
		return "Notification: App became " + (foreground ? "foreground" : "background") + ": {" +
		"bundleId: " + bundleId + ", pid: " + pid + ", appName: " + appName + "}";
	}

	public boolean setAppNameIfUnknown(String appName)
	{
		// Only a null name or the placeholder unknown, in any letter case, is replaced; the result
		// tells the caller whether it was.
		if (this.appName == null || "unknown".equalsIgnoreCase(this.appName))
		{
			this.appName = appName;
			return true;
		}

		return false;
	}

	public String getAppName()
	{
		return appName;
	}
}
