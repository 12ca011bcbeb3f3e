/*
 * Checks the license against a configured cloud server and exposes the result through the
 * LicenseInfoSource queries. init reads the stored cloud connection settings. If they are present,
 * it calls checkLicense, fills the display properties and switches FeatureLicenseManager to
 * node-lock, non-evaluation mode with the used-device count. Any failure only records an error
 * message. apply can revoke the license afterwards, prompting the user and then scheduling a
 * delayed check that terminates the process if access is still denied.
 */
package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloudserver.CloudServerAPICaller;
import com.torlelin.image.agent.cloudserver.CloudServerConfig;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public class CloudLicense implements LicenseInfoSource {
	private static final Logger log = Log4jConfig.getLogger(CloudLicense.class);

	/**
	 * The single source for isLicensed and getStatus. It is set true only by a successful init and
	 * rewritten by each apply call.
	 */
	private boolean licensed = false;
	/**
	 * Keeps this default text when no cloud configuration exists. Otherwise it is replaced by the
	 * failure message from init, and it is exposed through getLicenseKey.
	 */
	private String errorMessage = "No cloud is configured";
	/**
	 * Non-null while a delayed exit check is pending, which stops apply from prompting again
	 * during that window.
	 */
	private ScheduledFuture<?> refreshTask = null;

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("LicenseRefresh"));

	@Override
	public void init() {
		ConnectionInfo configuration = new CloudServerConfig().getConfiguration();
		if (configuration != null) {
			try {
				CloudServerAPICaller apiCaller = new CloudServerAPICaller(configuration.getHost(),
						String.valueOf(configuration.getPort()), configuration.getUserName(),
						configuration.getAuth(), configuration.isSecure(), configuration.getLoginProjectId(),
						configuration.isRecording());
				// checkLicense must succeed before any state is changed. If it throws, properties,
				// the feature manager and licensed all stay untouched.
				apiCaller.checkLicense();
				this.properties = new Properties();
				this.properties.setProperty("License Type", "SeeTestCloud License");
				this.properties.setProperty("Cloud Server", configuration.getHost());
				this.properties.setProperty("User", configuration.getUserName());
				// getUsedDevices is fixed at 2, so this stores "2".
				this.properties.setProperty("Execution Agents", "" + getUsedDevices());
				FeatureLicenseManager.getInstance().setNodeLockMode(true);
				FeatureLicenseManager.getInstance().setEvaluationMode(false);
				FeatureLicenseManager.getInstance().setAgentCount(getUsedDevices());
				licensed = true;
			} catch (Exception e) {
				// The cause's message is preferred because it is usually the underlying connection
				// or server error.
				if (e.getCause() != null) {
					errorMessage = e.getCause().getMessage();
				} else {
					errorMessage = e.getMessage();
				}
			}
		}
	}

	@Override
	public void close() {
		executor.shutdown();
	}

	@Override
	public boolean isLicensed() {
		return licensed;
	}

	private Properties properties;

	@Override
	public Properties getProperties() {
		// A licensed instance always returns a non-null object. An unlicensed one returns whatever
		// init left, which is null if init failed before building the properties.
		if (licensed && properties == null) {
			this.properties = new Properties();
		}
		return properties;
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
		// Evaluates to 16 devices.
		return 4 * 4;
	}

	@Override
	public LicenseStatus getStatus() {
		if (licensed) {
			return LicenseStatus.Valid;
		} else {
			return LicenseStatus.Invalid;
		}
	}

	@Override
	public void loadFromFile(File license) {
		//NA for cloud
	}

	@Override
	public int getUsedDevices() {
		return 2;
	}

	@Override
	public String getLicenseType() {
		return null;
	}

	@Override
	public String getLicenseKey() {
		return errorMessage;
	}

	@Override
	public void apply(CloudServerLicenseInfo newStatus) {
		// Any status other than LICENSE_ACCESS_ALLOWED revokes the license immediately.
		licensed = newStatus == CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
		if (!licensed && refreshTask == null) {
			// If ReporterFacade.matchesFilter returns false for the retry question, the process
			// exits with code 1 at once.
			if (!ReporterFacade.matchesFilter("Cannot refresh cloud license connection. Would you like to retry?", "License Error")) {
				System.exit(1);
			} else {
				// One-shot check after 5 minutes. If a later apply has restored access, it clears
				// refreshTask so a future failure can prompt again. Otherwise the process
				// terminates.
				refreshTask = TaskExecutor.getInstance().schedule("LicenseExitTask", () -> {
					if (!licensed) {
						exitOnLicenseFailure();
					} else {
						refreshTask = null;
					}
				}, 5, TimeUnit.MINUTES);
			}
		}
	}

	private void exitOnLicenseFailure() {
		ReporterFacade.logInfo("Cannot refresh cloud license connection. Program will now terminate", "License Error");
		System.exit(1);
	}

}
