/*
 * Provides a license holder that wraps a CommunityLicense and reports fixed answers for most
 * license queries. Creating it registers the instance with LicenseUtils and initialises the
 * FeatureLicenseManager singleton. createLicense runs the delegate's server ping, and that outcome
 * decides OK or EXIT. save and close are forwarded to the delegate as an asynchronous ping and as
 * a shutdown of its scheduled checks.
 */
package com.torlelin.licenseutil;

import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;

import java.io.File;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public class AppiumLicense extends LicenseBase {

	private static final Logger log = Log4jConfig.getLogger(AppiumLicense.class);
	private CommunityLicense delegate;
	private LicenseCheckResult mode = LicenseCheckResult.SHOW_DIALOG;

	/**
	 * The order matters: the delegate must exist before this object is registered as holder,
	 * because later calls such as getMaxDevices and save dereference it.
	 */
	protected AppiumLicense() {
		this.delegate = new CommunityLicense();
		LicenseUtils.setLicenseHolder(this);
		FeatureLicenseManager.getInstance().init();
	}

	@Override
	public int getMaxDevices() {
		return delegate.getMaxDevices();
	}

	@Override
	public LicenseCheckResult createLicense(boolean refresh) {
		delegate.init();
		if (delegate.getStatus() != LicenseStatus.Valid) {
			return LicenseCheckResult.EXIT;
		}
		return LicenseCheckResult.OK;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public LicenseStatus getStatus() {
		// A constant, independent of the delegate's own status.
		return LicenseStatus.Valid;
	}

	@Override
	public long getExpiryTime() {
		return -1;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public void loadFromFile(File license) {

	}

	@Override
	public void setListener(CustomerInfo listener) {
	}

	@Override
	public void setEnabled(boolean value) {
		ReporterFacade.logConditional(false, "Appium Studio Community License");
	}

	@Override
	public void close() {
		this.delegate.close();
	}

	@Override
	public LicenseType getConfig() {
		return LicenseType.APPIUM;
	}

	@Override
	public String getServerName() {
		return null;
	}

	@Override
	public boolean isCloud() {
		return LicenseApi.isUseCloud();
	}

	@Override
	public void save() {
		// Saving sends one extra license-server ping on the LicenseApi executor rather than
		// writing any file.
		this.delegate.pingAsync();
	}
}
