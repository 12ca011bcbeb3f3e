/*
 * Installs the bundled Mayfly package on the iOS device with the given UDID, then launches it. A
 * static map remembers which UDIDs have had it installed, so later calls in the same run skip the
 * install.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.DeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MayflyInstaller {

	private static Map<String, Boolean> installedApps = new HashMap<>();
	public static final String MAYFLY_PACKAGE_NAME = "com.torlelin.Mayfly";
	
	public static void installAndLaunch(String udid) {
		installIfMissing(udid);
		DeviceUtils.launchApplication(MAYFLY_PACKAGE_NAME, udid);
	}
	
	public static void installIfMissing(String udid) {		
		File mayflyIpa = new File("./bin/native/Mayfly.ipa");
		// A missing or false entry triggers an install. The entry is set only after
		// installApplication returns, so if it throws, the next call tries again.
		if (!Boolean.TRUE.equals(installedApps.get(udid))) {
			DeviceUtils.installApplication(mayflyIpa.getAbsolutePath(), udid);
			installedApps.put(udid, true);
		}
	}
	
	
}
