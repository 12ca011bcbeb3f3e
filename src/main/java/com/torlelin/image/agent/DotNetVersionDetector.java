/*
 * Scans the .NET Framework folder under WINDIR for directories named like "v4.0.30319" and returns
 * the highest major.minor pair found as a float, or -1.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DotNetVersionDetector {
	
	/*
	 * Returns the highest installed .NET Framework version, or -1 if none is found
	 */
	public static float getHighestVersion() {
		File basePath = new File(System.getenv("WINDIR") + "\\Microsoft.Net\\Framework");
		
		if (!basePath.exists()) return -1;
		
		File[] dirs = basePath.listFiles(new VersionDirFilter(
				));
		
		float highestVersion = -1;
		
		// Only the first two number groups are parsed, so "v4.0.30319" yields 4.0.
		Pattern pattern = Pattern.compile("v(\\d+\\.\\d+)");
		
		for (File folder : dirs) {
			Matcher matcher = pattern.matcher(folder.getName());
			
			if (matcher.find()) {
				float version = Float.parseFloat(matcher.group(1));
				
				if (version > highestVersion) {
					highestVersion = version;
				}
			}
		}
		
		return highestVersion;
	}

}
