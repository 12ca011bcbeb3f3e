/*
 * Stores license properties in a licenseInfo.dat file inside the directory from
 * AppConfiguration.getConfigurationFile(), read and written through EncryptedProperties. A single
 * shared instance is used. drop replaces it so the file location is resolved again. Reads return
 * null on a missing or unreadable file. Writes rewrite the whole file and rethrow any failure
 * unchanged.
 */
package com.torlelin.licenseutil;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

public class LicenseStore {
	@SuppressWarnings("FieldCanBeLocal")
	private File licenseDir = AppConfiguration.getConfigurationFile();
	/**
	 * Resolved once when the instance is built. A changed configuration location takes effect only
	 * after drop().
	 */
	private File licenseFile = new File(this.licenseDir + File.separator + "licenseInfo.dat");
	private String password = "password";
	private static LicenseStore instance = new LicenseStore();

	public static LicenseStore getInstance() {
		return instance;
	}

	public static void drop() {
		instance = new LicenseStore();
	}

	private LicenseStore() {
	}

	/**
	 * Loads the whole file on every call. It returns null when the file is absent, the property is
	 * missing or decryption or reading fails. A failure is reported only on stdout.
	 */
	public String readProperty(String propertyName) {
		if (this.licenseFile.exists()) {
			try {
				Properties properties = new EncryptedProperties(this.password);
				FileReader reader = new FileReader(this.licenseFile);
				try {
					properties.load(reader);
				} finally {
					reader.close();
				}
				return properties.getProperty(propertyName);
			} catch (Exception e) {
				System.out.println("License: failed reading property " + propertyName + ". Using defaults.");
			}
		}

		return null;
	}

	/**
	 * Read-modify-write: existing entries are loaded first so the rewrite keeps them, and only
	 * propName changes. Concurrent writers are not coordinated.
	 */
	public void writeProperty(String propName, String propValue) {
		try {
			EncryptedProperties properties = new EncryptedProperties(this.password);
			if (this.licenseFile.exists()) {
				FileReader reader = new FileReader(this.licenseFile);
				try {
					properties.load(reader);
				} finally {
					reader.close();
				}
			}

			properties.setProperty(propName, propValue);
			FileWriter writer = null;
			try {
				writer = new FileWriter(this.licenseFile);
				properties.store(writer, null);
			} finally {
				if (writer != null) {
					writer.close();
				}

			}

		} catch (Throwable t) {
			// Rethrows the original Throwable, including checked IOExceptions, without wrapping or
			// declaring it. The throw keyword only satisfies the compiler, since sneakyThrow never
			// returns.
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to T is erased at runtime, so t itself is thrown whatever its type.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
