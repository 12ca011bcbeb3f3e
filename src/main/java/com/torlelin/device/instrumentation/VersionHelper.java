/*
 * Fills in a missing app version name and saves it, and runs external commands with a bounded
 * wait. updateVersionName first reads the version from the item's properties file. If that is
 * empty it falls back to readVersion, which reads an Android package or unzips an iOS archive and
 * takes CFBundleVersion from Info.plist. The result is written back as versionName and also set on
 * the item. runProcess starts a CommandRunner and waits through RunnerWaiter before returning
 * whatever it has collected.
 */
package com.torlelin.device.instrumentation;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.k.util.TimedExecution;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VersionHelper {
	static Logger _log = Logger.getLogger(VersionHelper.class);

	public static void updateVersionName(AppItem info) {
		String version = "";
		if (info == null) {
			return;
		}

		// A non-empty name already on the item ends the call early, so the properties file is
		// neither read nor rewritten.
		if (info.getVersionName() != null && !info.getVersionName().isEmpty()) {
			return;
		}
		
		// Only IOS, IOS_APP and ANDROID are handled; for any other type the version stays empty,
		// and that empty value is still stored below.
		switch (info.getType()) {
		case IOS:
		case IOS_APP:
			try {
				Properties cfg = new Properties();
				cfg.load(new FileInputStream(info.getPropertiesFile()));
				version = cfg.getProperty("versionName");
				if (version == null || version.isEmpty()) {
					version = readVersion(info.getFile(), info.getType());
				}
				break;
			} catch (Exception e) {
				_log.error("Can't load version name", e);
			}
			break;
		case ANDROID:
			try {
				Properties androidProps = new Properties();
				androidProps
						.load(new FileInputStream(info.getPropertiesFile()));
				version = androidProps.getProperty("applicationVersion");
				if (version == null || version.isEmpty()) {
					version = readVersion(info.getFile(), info.getType());
				}
			} catch (Exception e) {
				_log.error("Can't load version name", e);
			}

			break;
		}
		// The file is loaded again so that every other key survives when the whole file is
		// rewritten with the new versionName.
		Properties cfg = new Properties();
		try {

			cfg.load(new FileInputStream(info.getPropertiesFile()));

			cfg.setProperty("versionName", version);

			FileWriter f = new FileWriter(info.getPropertiesFile());

			cfg.store(f, null);
			f.close();

		} catch (Exception e) {
			_log.error("Can't store property", e);
		}

		info.setVersionName(version);
	}
	

	public static ProcessResult runProcess(File userDir, long millis, String... args) {
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(userDir);
		pb.environment().putAll(Collections.emptyMap());
		CommandRunner runner = new CommandRunner(pb);

		runner.start();

		// Returns when the runner ends, when its first stderr appears or when the wait limit
		// passes, so the result may be partial while the process still runs.
		TimedExecution.timeRunNamed("runCodedUITest() waited ", new RunnerWaiter(runner));
		return runner.getResult();
	}

	public static String readVersion(File apk, DeviceType type) {
		switch (type) {
		case ANDROID:
			return InstrumentationUtils.getAppVersionName(apk);

		case IOS_APP:
			// extract the archive to a temp directory
			File tempDir = TempFileManager.getInstance().createTempDirectory("temp",
					Long.toString(System.nanoTime()), null);
			FileUtils.unzip(apk, tempDir, true);

			// find app directory
			File infolist = DeviceUtils.findAppBundle(tempDir);
			infolist = new File(infolist, "Info.plist");

			if (!infolist.exists()) {
				throw new RuntimeException("Failed to identify Info.plist");
			}

			NSDictionary plutilobj = null;

			try {
				plutilobj = (NSDictionary) (PropertyListParser.parse(infolist));
			} catch (Exception e) {
				throw new RuntimeException("Could not parse " + infolist.getName(), e);
			}

			// String.valueOf turns a missing key into the text "null" rather than a null
			// reference.
			return String.valueOf(plutilobj.objectForKey("CFBundleVersion"));
		}
		return null;
	}
	
}
