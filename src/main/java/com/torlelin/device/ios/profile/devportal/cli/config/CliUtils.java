/*
 * Static helpers shared by the commands: log4j setup with a console and a rolling file appender,
 * console prompts for Apple ID and password, argument checks, string encryption through
 * EncryptUtils, column padding, and parsing of the devices file into DeviceInfo records.
 */
package com.torlelin.device.ios.profile.devportal.cli.config;

import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.utils.EncryptUtils;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CliUtils {
	
	private static Logger _log = Logger.getLogger(CliUtils.class);

	/**
	 * Builds the whole log4j configuration in memory and applies it; a second call, as a verbose
	 * run makes, replaces the earlier setup. The file appender records debug output in both modes,
	 * while the console shows only errors unless verbose is set.
	 */
	public static void configureLogging(String logPath, boolean verbose) {
		if (logPath == null || logPath.isEmpty()) {
			throw new RuntimeException("LogPath must not be null or empty");
		}

		Properties properties = new Properties();
		properties.setProperty("log4j.rootLogger", "debug, stdout, R");
		properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");

		if (verbose) {
			properties.setProperty("log4j.appender.stdout.Threshold", "debug");
		} else {
			properties.setProperty("log4j.appender.stdout.Threshold", "error");
		}
		
		properties.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");

		properties.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
		properties.setProperty("log4j.appender.R.File", logPath);
		properties.setProperty("log4j.appender.R.MaxFileSize", "10MB");
		properties.setProperty("log4j.appender.R.MaxBackupIndex", "10");
		properties.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
		properties.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
		properties.setProperty("log4j.appender.R.Threshold", "debug");

		// patterns with an explicit maximum message length
	    final int MAX_MESSAGE_LENGTH = 10000000; 
        // These two settings replace the patterns set above, so only these versions take effect.
        properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + MAX_MESSAGE_LENGTH + "m%n");
        properties.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + MAX_MESSAGE_LENGTH + "m%n");
		PropertyConfigurator.configure(properties);

	}

	public static char[] readPasswordFromConsole() {
		// System.console() is null when no interactive terminal is attached, for example with
		// redirected input, so prompting fails with an exception instead of blocking.
		Console console = System.console();
		if (console != null) {
			return console.readPassword();
		}
		
		throw new RuntimeException("Failed to read password from console, console is null");
	}

	public static String readAppleIdFromConsole() {
		Console console = System.console();
		if (console != null) {
			return console.readLine();
		}
		
		throw new RuntimeException("Failed to read Apple ID from console, console is null");
		
	}

	/**
	 * Non-null values of any other type pass; only null, empty strings and missing files are
	 * rejected.
	 */
	public static void requireValid(Object obj, String message) {
		if (obj == null) {
			throw new RuntimeException(message);
		}
		if (obj instanceof String && ((String)obj).isEmpty()) {
			throw new RuntimeException(message);
		}
		if (obj instanceof File && !((File)obj).exists()) {
			throw new RuntimeException(message + " doesn't exist");
		}
	}
	
	public static String encrypt(String str) {
		if (str != null && !str.isEmpty()) {
			try {
				String key = "<encryption-key>";
				return EncryptUtils.encrypt(str, key);
				
			} catch (Exception e) {
				_log.error("Failed to process value", e);
				return str;
			}
		}
		throw new RuntimeException("Failed to encrypt, null value");
	}
	
	public static String decrypt(String str) {

		if (str != null && !str.isEmpty()) {
			try {
				String key = "<encryption-key>"; 
				return EncryptUtils.decrypt(str, key);
				
			} catch (Exception e) {
				_log.error("Failed to process value", e);
				return str;
			}
		}
		throw new RuntimeException("Failed to decrypt, null value");
	}

	public static String padRight(String str, int n) {
		// Left-aligns str in a field of n characters: padRight("ab", 5) gives "ab   ", and a
		// longer string is returned whole.
		return String.format("%1$-" + n + "s", str);
	}

	/**
	 * Returns null for an empty file and throws RuntimeException when the file cannot be read.
	 * Lines are split on \n and each must hold exactly one comma; both parts are trimmed, which
	 * also strips a trailing \r. Example: "abc123, My Phone" gives udid abc123 and name My Phone,
	 * while "a,b,c", "abc123," and blank lines are logged and skipped.
	 */
	public static List<DeviceInfo> readDevices(File file) {
		String text = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			// IOUtils.toString without a charset decodes with the platform default encoding.
			text = IOUtils.toString(fis);
		} catch (IOException e) {
			_log.error("Failed to process device file: " + file, e);
			throw new RuntimeException("Failed to process device file: " + file);
		}
		if (text == null || text.isEmpty()) {
			_log.error("Device file: " + file + " is empty");
			return null;
		}

		List<DeviceInfo> devices = new ArrayList<>();
		String[] lines = text.split("\n");
		for (String line: lines) {
			if (line == null) {
				continue;
			}
			String[] words = line.split(",");
			if (words == null || words.length != 2) {
				//skip the line and continue to the next one
				_log.error("Failed to process the line: " + line + " the format is udid'\\t'deviceName, continuing to next line");
				continue;
			}
			
			DeviceInfo device = new DeviceInfo(words[0].trim(), words[1].trim());
			devices.add(device);
		}
		
		return devices;
		
	}
	
}
