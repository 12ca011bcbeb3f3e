/*
 * Chooses one of several license sources for the application and presents it behind the
 * LicenseBase interface: a Sentinel source, a legacy file source and a cloud fallback, or only a
 * no-op source in Mac grid mode. The constructor builds the sources and registers this object with
 * LicenseUtils. createLicense then runs loadLicense, which picks activeLicense and caches its
 * status. Most overridden queries forward to activeLicense, so outside grid mode they meet a null
 * source until createLicense has run. Two static helpers write and read a millisecond timestamp,
 * in octal, under a per-product registry key through the reg command-line tool.
 */
package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public final class LicenseManager extends LicenseBase {
	private static final Logger log = Log4jConfig.getLogger(LicenseManager.class);
	public static String lineSeparator = System.getProperty("line.separator");

	/**
	 * Stays Invalid until loadLicense copies the chosen source's status.
	 */
	private LicenseStatus status = LicenseStatus.Invalid;
	private SentinelLicenseMgr sentinelLicense;
	private LicenseManager2 legacyLicense;
	private CloudLicense fallbackLicense;

	/**
	 * The source that the forwarding methods call; it is null before loadLicense outside grid
	 * mode, and again after close.
	 */
	private LicenseInfoSource activeLicense;

	/**
	 * In grid mode sentinelLicense, legacyLicense and fallbackLicense stay null, which is why
	 * loadLicense returns early there and getSentinelLicense returns null.
	 */
	protected LicenseManager() {
		if (!ProductConfig.macGridMode) {
			sentinelLicense = new SentinelLicenseMgr();
			legacyLicense = new LicenseManager2();
			fallbackLicense = new CloudLicense();
		} else {
			activeLicense = new NoOpLicense();
		}

		LicenseUtils.setLicenseHolder(this);
	}

	public static void writeRegistryValue(String key) {
		String keyName;

		try {
			keyName = "HKLM\\Software\\ExampleVendor\\" + StudioConfiguration.getProductName() + "\\V1";

			// The data is the current time in base 8, so 8 milliseconds would be written as "10";
			// /f overwrites an existing value without prompting.
			String cmd[] = {"CMD.exe", "/C", "reg", "add", keyName, "/f", "/v", key, "/t", "REG_SZ", "/d", Long.toString(System.currentTimeMillis(), 8)};

			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			log.error("Got an exception.", e);
		}
	}

	public static long readRegistryValue(String key) {
		try {
			String keyName = "HKLM\\Software\\ExampleVendor\\" + StudioConfiguration.getProductName() + "\\V1";

			String cmd[] = {"CMD.exe", "/C", "reg", "query", keyName, "/v", key};

			Process process = Runtime.getRuntime().exec(cmd);

			// The output is read on its own thread, started before waitFor, so the child is not
			// left blocked on a full output pipe; join then waits until all of it is read.
			StreamCollector output = new StreamCollector(process.getInputStream());
			output.start();

			process.waitFor();
			output.join();

			String result = output.getResult().trim();

			// A successful query is expected to split into four whitespace-separated tokens, the
			// last holding the data, which is parsed back from base 8; any other token count gives
			// -1.
			String vals[] = result.split("\\s+");

			if (vals.length != 4)
				return -1;
			else
				return Long.parseLong(vals[3], 8);
		} catch (Exception e) {
			log.error("Got an exception.", e);
			return -1;
		}
	}

	public SentinelLicenseMgr getSentinelLicense() {
		return sentinelLicense;
	}

	@Override
	public boolean isTrial() {
		// True exactly when loadLicense settled on the legacy source; isSupported likewise marks
		// the cloud fallback.
		return activeLicense == legacyLicense;
	}

	@Override
	public boolean isSupported() {
		return activeLicense == fallbackLicense;
	}

	@Override
	public Properties getProperties() {
		// Callers get an empty Properties rather than null, both before loading and after close.
		if (activeLicense == null) {
			return new Properties();
		}

		Properties prop = activeLicense.getProperties();
		if (prop == null) {
			prop = new Properties();
		}

		return prop;
	}

	@Override
	public void close() {
		if (activeLicense != null) {
			activeLicense.close();
			activeLicense = null;
		}
		// Sentinel is closed even when another source won, because loadLicense may have
		// initialised it during the search.
		if (sentinelLicense != null) {
			sentinelLicense.close();
		}
	}

	@Override
	public LicenseType getConfig() {
		return LicenseType.SEETEST;
	}

	private void loadLicense() {
		if (ProductConfig.macGridMode) {
			status = activeLicense.getStatus();
			return;
		}

		String s = StudioConfiguration.getInstance2().getProperty("use.floating.license");
		// Only "true" after trimming and lower-casing counts, so " TRUE " enables it and "yes"
		// does not.
		boolean floating = s != null && s.trim().toLowerCase().equals("true");

		s = StudioConfiguration.getInstance2().getProperty("license.type");
		boolean sentinelHasp = s != null && s.trim().toLowerCase().equals("sentinel");

		activeLicense = null;
		boolean legacyLicInitialized = false;

	   /*
		* 1. If floating or sentinelHasp, try the Sentinel license first.
		* 2. Otherwise, or if Sentinel is not licensed or expired, check for legacy license.
		* A legacy license that is licensed, not expired, not temporary and not active is chosen.
		* 3. Else Sentinel is chosen if licensed, then a non-expired legacy license,
		* otherwise Sentinel.
		* 4. If active license is not licensed or expired, try fallback.
		*/
		if (floating || sentinelHasp) {
			sentinelLicense.init();
			activeLicense = sentinelLicense;

			// Here the flag means the legacy check is still needed, because Sentinel is unlicensed
			// or expired.
			legacyLicInitialized = !activeLicense.isLicensed() || activeLicense.isExpired();
		} else {
			legacyLicInitialized = true;
		}

		if (legacyLicInitialized) {
			legacyLicense.init();
			if (legacyLicense.isLicensed() && !legacyLicense.isExpired() && !legacyLicense.isTemporary() && !legacyLicense.isActive()) { //Old license file
				log.info("Found legacy license.");
				activeLicense = legacyLicense;
			} else {
				// For example, a licensed but temporary legacy file lands here; if Sentinel is
				// unlicensed, the unexpired legacy license is still chosen below.
				sentinelLicense.init();
				if (sentinelLicense.isLicensed()) {
					activeLicense = sentinelLicense;
				} else if (legacyLicense.isLicensed()) {
					if (legacyLicense.isExpired()) {
						log.error("Could not find non-expired license.");
						activeLicense = sentinelLicense;
					} else {
						log.info("Found legacy license (temporary or evaluation).");
						activeLicense = legacyLicense;
					}
				} else {
					log.error("Could not find valid license.");
					activeLicense = sentinelLicense;
				}
			}
		}

		// The fallback replaces the choice only if it is licensed; otherwise the earlier source
		// and its status stand.
		if (!activeLicense.isLicensed() || activeLicense.isExpired()) {
			fallbackLicense.init();
			if (fallbackLicense.isLicensed()) {
				activeLicense = fallbackLicense;
			}
		}

		status = activeLicense.getStatus();
	}

	@Override
	public boolean isActive() {
		return activeLicense.isActive();
	}

	private Boolean executionOnly = null;

	@Override
	public boolean isLocked() {
		// Computed once and cached, so later changes to activation or features are not seen;
		// DEVELOPER_MACHINE wins over EXECUTION_MACHINE.
		if (executionOnly == null) {
			if (isActive()) {
				executionOnly = false;
			} else {
				HashSet<?> activeFeatutreIds = FeatureLicenseManager.getInstance().getActiveFeatureIds();
				if (activeFeatutreIds.contains(LicenseFeature.DEVELOPER_MACHINE)) {
					executionOnly = false;
				} else {
					executionOnly = activeFeatutreIds.contains(LicenseFeature.EXECUTION_MACHINE);
				}
			}
		}
		return executionOnly;
	}

	@Override
	public boolean isTemporary() {
		return "temporary".equals(LicenseBase.getInstance().getProperties().getProperty("licenseType"));
	}

	@Override
	public int getMaxDevices() {
		return activeLicense.getMaxDevices();
	}

	@Override
	public String[] getFeatures() {
		// A license type of "a;b" yields ["a", "b"], and a null or empty type yields an empty
		// array.
		String join = ";";
		String licenseType = activeLicense.getLicenseType();
		if (licenseType == null || licenseType.isEmpty()) {
			return new String[0];
		} else {
			return licenseType.split(join);
		}
	}

	@Override
	public void apply(CloudServerLicenseInfo licenseInfo) {
		activeLicense.apply(licenseInfo);
	}

	@Override
	public void loadFromFile(File file) {
		// .v2c and .license files go to Sentinel. Otherwise a trial install or a .lic name sends
		// the file to the legacy source, and everything else goes to Sentinel.
		if (file.getPath().toLowerCase().endsWith(".v2c") || file.getPath().toLowerCase().endsWith(".license")) {
			sentinelLicense.loadFromFile(file);
		} else if (LicenseBase.getInstance().isTrial() || file.getName().toLowerCase().endsWith(".lic")) {
			legacyLicense.loadFromFile(file);
		} else {
			sentinelLicense.loadFromFile(file);
		}
	}

	@Override
	public void setListener(CustomerInfo input) {
		sentinelLicense.activate(input);
	}

	@Override
	public String getServerName() {
		if (LicenseUtils.isHaspInstalled()) {
			// The key is read only when HASP is installed; otherwise the user is told and null is
			// returned.
			return SentinelLicenseMgr.loadEncryptedKey();
		} else {
			ReporterFacade.logInfo("Licensing service (Sentinel HASP) seems to be not installed.\nPlease reinstall the application with administrative rights.", "Licensing Error");
			return null;
		}

	}

	@Override
	public LicenseCheckResult createLicense(boolean exitOnFailed) {
		log.info("Version: " + getBuildNumber());
		log.info(System.getProperty("java.class.path"));
		log.info("Load license");
		loadLicense();

		FeatureLicenseManager.getInstance().init();

		if (status == null) {
			log.warn("License status wasn't initialized");
		}

		// A valid license returns OK and clears dialogShown, so isOffline reports false and
		// isRemote true.
		if (status != null && status == LicenseStatus.Valid) {
			dialogShown = false;
			return LicenseCheckResult.OK;
		}

		log.warn("License is not valid: " + status);

		long expiryTime = getExpiryTime();
		log.info("License time to go: " + expiryTime);
		// Integer division drops partial days, so 172,800,000 ms remaining logs as 2 days.
		log.info("License time to go: " + (expiryTime / (24 * 60 * 60 * 1000)) + " days");

		if (status != null && LicenseStatus.Expired == status) {
			log.warn("License is expired");
			if (exitOnFailed) {
				System.exit(0);
			}

			dialogShown = false;
			return LicenseCheckResult.EXIT;
		} else if (status != null && status == LicenseStatus.Valid) {
			dialogShown = true;
			return LicenseCheckResult.SHOW_DIALOG;
		} else {
			log.warn("License is not valid: " + status);
			if (exitOnFailed) {
				System.exit(0);
			}

			dialogShown = false;
			return LicenseCheckResult.EXIT;
		}
	}

	@Override
	public long getExpiryTime() {
		return activeLicense.getExpiryTime();
	}

	@Override
	public void setEnabled(boolean valid) {
		ReporterFacade.logConditional(valid, activeLicense.getLicenseKey());

		// The feature set is rebuilt after the key is reported.
		FeatureLicenseManager.getInstance().init();
	}

	@Override
	public LicenseStatus getStatus() {
		return status;
	}

	@Override
	public String getLicenseKey() {
		return activeLicense.getLicenseKey();
	}

	@Override
	public boolean isRemote() {
		return !isOffline();
	}

	/**
	 * The only state behind isOffline and isRemote, set by each outcome of createLicense.
	 */
	private boolean dialogShown = false;

	@Override
	public boolean isOffline() {
		return dialogShown;
	}

}
