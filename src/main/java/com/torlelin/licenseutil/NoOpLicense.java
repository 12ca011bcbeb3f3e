package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.io.File;
import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

/**
 * The licence source used in Mac grid mode, where no local licence is read: it holds no licence,
 * so its status is Invalid and it grants no devices.
 */
public class NoOpLicense implements LicenseInfoSource {

	@Override
	public void init() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isLicensed() {
		return false;
	}

	@Override
	public Properties getProperties() {
		return new Properties();
	}

	@Override
	public long getExpiryTime() {
		return -1;
	}

	@Override
	public String getLicenseName() {
		return null;
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public int getMaxDevices() {
		return 0;
	}

	@Override
	public LicenseStatus getStatus() {
		return LicenseStatus.Invalid;
	}

	@Override
	public void loadFromFile(File licenseFile) {
	}

	@Override
	public int getUsedDevices() {
		return 0;
	}

	@Override
	public String getLicenseType() {
		return null;
	}

	@Override
	public String getLicenseKey() {
		return null;
	}

	@Override
	public void apply(CloudServerLicenseInfo licenseInfo) {
	}
}
