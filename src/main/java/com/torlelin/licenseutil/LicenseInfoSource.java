/*
 * Contract for a source of licence state: init and close bracket its use. In between, it reports
 * status, expiry, device counts, key and properties, and loads a licence from a file or from cloud
 * server licence info.
 */
package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.io.File;
import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

public interface LicenseInfoSource {

	void init();

	void close();

	boolean isLicensed();

	Properties getProperties();

	long getExpiryTime();

	String getLicenseName();

	boolean isExpired();

	boolean isActive();

	int getMaxDevices();

	LicenseStatus getStatus();

	void loadFromFile(File licenseFile);

	int getUsedDevices();

	String getLicenseType();

	String getLicenseKey();

	void apply(CloudServerLicenseInfo licenseInfo);
}
