/*
 * Compares version properties files and tracks whether the installed build matches the version
 * recorded in the APK directory. needsUpdate compares the version key in that file with the
 * license holder's build number, and writeVersionFile records the current build number there.
 * Missing files, missing keys and read errors all count as a difference or a needed update.
 */
package com.torlelin.imagestudio;

import com.torlelin.device.DeviceUtils;
import com.torlelin.licenseutil.LicenseUtils;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class VersionUtils {
	private static final String VERSION_KEY = "version";
	private static final String VERSION_FILE_SUFFIX = ".version";

	private static Logger _log = Logger.getLogger(VersionUtils.class);

	/**
	 * Returns false only when both files exist and hold the same non-null version value.
	 */
	public static boolean differs(File fileA, File fileB) {
		if (fileA == null || fileB == null || !fileA.exists() || !fileB.exists()) {
			return true;
		}

		_log.debug("Compare versions. First file: " + fileA.getAbsolutePath() + " Second file: " + fileB.getAbsolutePath());
		String propertyName = VERSION_KEY;
		
		Properties propertiesA = new Properties();
		Properties propertiesB = new Properties();
		
		try (FileReader readerA = new FileReader(fileA); FileReader readerB = new FileReader(fileB)) {
			propertiesA.load(readerA);
			propertiesB.load(readerB);

			String versionA = propertiesA.getProperty(propertyName);
			String versionB = propertiesB.getProperty(propertyName);

			_log.debug("Version in first file: " + versionA + " Version in second file: " + versionB);
			
			if (versionB == null || versionA == null
					|| !versionB.equals(versionA)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			_log.error("Error: Can't compare demo application versions", e);
			return true;
		}
	}

	public static File replaceExtension(File file, String newSuffix) {
		// Keeps everything up to and including the last dot and appends newSuffix, so /a/b.apk
		// with txt gives /a/b.txt; with no dot in the path, lastIndexOf returns -1 and only
		// newSuffix remains.
		return new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".") + 1).concat(newSuffix));
	}

	public static boolean needsUpdate() {
		File versionFile = getVersionFile();
		String buildNumber = LicenseUtils.getLicenseHolder().getBuildNumber();

		if (!versionFile.exists()) {
			return true;
		}

		String propertyName = VERSION_KEY;
		Properties properties = new Properties();
		
		try (FileReader reader = new FileReader(versionFile)) {
			properties.load(reader);
			
			String fileVersion = properties.getProperty(propertyName);
			_log.debug("Version in file: " + fileVersion + " Version installed: " + buildNumber);
			
			// A null build number or missing version key counts as needing an update.
			if (buildNumber == null || fileVersion == null
					|| !buildNumber.equals(fileVersion)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			_log.error("Error: Can't compare demo application versions", e);
			return true;
		}

	}

	public static void writeVersionFile() {
		File versionFile = getVersionFile();
		String buildNumber = LicenseUtils.getLicenseHolder().getBuildNumber();
		try {
			versionFile.getParentFile().mkdirs();
			// The old file is deleted and recreated before writing; any failure is logged without
			// the exception and is not rethrown.
			versionFile.delete();
			versionFile.createNewFile();
			// Writes the version key in properties form, which needsUpdate reads back.
			FileUtils.writeStringToFile(versionFile, "version=" + buildNumber);
		} catch (Exception ex) {
			_log.error("Faild to update version file");
		}
	}

	public static File getVersionFile() {
		// The file is named just .version inside the APK directory.
		return new File(DeviceUtils.getApkDirectory(), VERSION_FILE_SUFFIX);
	}
	
	
}
