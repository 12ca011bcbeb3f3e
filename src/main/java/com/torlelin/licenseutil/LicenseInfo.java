package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;

import java.io.File;
import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

/**
 * License state as seen by the application.
 */
public interface LicenseInfo {

	boolean isActive();

	int getMaxDevices();

	boolean isTrial();

	boolean isSupported();

	Properties getProperties();

	String getLicenseKey();

	/**
	 * The cloudServer flag selects the cloud-server form of the license.
	 */
	LicenseCheckResult createLicense(boolean cloudServer);

	boolean isTemporary();

	LicenseStatus getStatus();

	long getExpiryTime();

	String getBuildNumber();

	void reset();

	boolean isLocked();

	boolean isOffline();

	boolean isRemote();

	void loadFromFile(File licenseFile);

	void setListener(CustomerInfo customer);

	void setEnabled(boolean aTrue);

	String getHostName();

	void close();

	String getVersion();

	LicenseType getConfig();

	String getServerName();

    String getId();

    String[] getFeatures();

    boolean isCloud();

    void save();

	void apply(CloudServerLicenseInfo licenseInfo);

	long getMaxDuration();

	void refresh();

	/**
	 * Whether the licence source reports a valid licence.
	 */
	default boolean isLicensed() {
		return getStatus() == LicenseStatus.Valid;
	}

	/**
	 * Names its callers use for the members above.
	 */
	default boolean hasValidLicense() {
		return isLicensed();
	}

	default boolean isEvaluationVersion() {
		return isActive();
	}

	default boolean isEvaluationMode() {
		return isActive();
	}

	default boolean isExecutor() {
		return isLocked();
	}

	default long getOperationCount() {
		return getMaxDuration();
	}

	default String[] getOptions() {
		return getFeatures();
	}

	default String getProductVersion() {
		return getVersion();
	}

	/**
	 * Whether an expired licence left a limited free version; no licence source here offers one.
	 */
	default boolean isExpiredToFree() {
		return false;
	}

	/**
	 * True when the license turns the hierarchy view (object spy) off, by its "hierarchy.disabled"
	 * property.
	 */
	default boolean isHierarchyDisabled() {
		Properties properties = getProperties();
		return properties != null && Boolean.parseBoolean(properties.getProperty("hierarchy.disabled"));
	}

	/**
	 * Whether the license keeps the hierarchy view (object spy) off the device toolbar: whenever it
	 * disables it.
	 */
	default boolean isHierarchyRestricted() {
		return isHierarchyDisabled();
	}
}
