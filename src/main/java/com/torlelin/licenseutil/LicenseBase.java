/*
 * Base for the license holder: getInstance builds one shared instance on first use, an
 * AppiumLicense in quiet mode and a LicenseManager otherwise. It gives fixed default answers to
 * the LicenseInfo queries and reads version data once from a build.number classpath resource into
 * cached fields. It also counts refresh calls, and on reset restarts the application in a new JVM
 * before exiting.
 */
package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class LicenseBase implements LicenseInfo {
	 
	 private static final Logger log = Log4jConfig.getLogger(LicenseBase.class);
	 
	private static LicenseBase instance = null;
	private String fullVersion = null;
	private String version = null;
	private String releaseDate = null;

	public static LicenseBase getInstance() {
		if (instance == null) {
			instance = LicenseBase.createInstance();
		}

		return instance;
	}

	private static LicenseBase createInstance() {
		LicenseBase base;

		if (ProductConfig.quietMode) { // Agent mode
			base = new AppiumLicense();
		} else { // Studio
			base = new LicenseManager();
		}
		
		return base;
	}

	/**
	 * Checks the licence through createLicense; only the licence source's own status decides the
	 * result.
	 */
	public LicenseCheckResult checkLicense(boolean exitOnFailed) {
		return createLicense(exitOnFailed);
	}

	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public Properties getProperties() {
		return null;
	}

	@Override
	public String getLicenseKey() {
		return null;
	}

	@Override
	public void save() {
	}

	/**
	 * Returns the release.date value from build info. It is empty if the resource lacks that key,
	 * and null if the resource is missing, in which case every call tries to load it again.
	 */
	@Override
	public String getHostName() {
		if (this.releaseDate != null) {
			return this.releaseDate;
		}
		
		loadBuildInfo();
		return this.releaseDate;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * The full version is version plus "." plus build.number, for example 21.4 and 512 give
	 * "21.4.512". If no version was loaded, it falls back to "20.999".
	 */
	@Override
	public String getBuildNumber() {
		if (fullVersion != null) {
			return fullVersion;
		}
		
		loadBuildInfo();
		if (version == null) {
			return "20.999";
		}
		return fullVersion;
	}
	
	@Override
	public String getId() {
		if (this.version != null) {
			return this.version;
		}
		
		loadBuildInfo();
		return this.version;
	}
	
	/**
	 * Fills version, releaseDate and fullVersion together; a missing resource leaves all three
	 * null, and read errors are only logged.
	 */
	private void loadBuildInfo() {
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream("build.number");
			
			if (is != null) {
				Properties buildNumberProp = new Properties();
				buildNumberProp.load(is);
				String buildNumber = buildNumberProp.getProperty("build.number");
				this.version = buildNumberProp.getProperty("version");
				this.releaseDate = buildNumberProp.getProperty("release.date", "");
				this.fullVersion = version+ "." + buildNumber;
			}
		} catch (Exception e) {
			log.warn("Could not read build number", e);
		}
	}

	/**
	 * The finally block runs even if the web server shutdown throws, and System.exit(0) there ends
	 * the process whether or not the new JVM started. After a 2-second pause, it launches
	 * SelfExecutor with the same class path and passes the product name in the pnamedir
	 * environment variable.
	 */
	@Override
	public void reset() {
		try {
			AgentManager.getInstance().shutDownWebServer();
		} finally {
			ThreadUtils.sleep(2000L);
			ReporterFacade.logInfo("Application will close now for the new license terms to take effect.", "License Activation");

			
			File java = getJavaExecutable();
			log.info("the user dir is : "+System.getProperty("user.dir"));
			log.info("the whole path is : " + java.getAbsolutePath());
			log.info("the class.path is : "+ System.getProperty("java.class.path"));
			final ProcessBuilder pb = new ProcessBuilder(java.getAbsolutePath(), "-classpath", System.getProperty("java.class.path"), SelfExecutor.class.getName()).inheritIO();
			try {
				pb.environment().put("pnamedir", StudioConfiguration.getProductName());
			} catch (Throwable e) {
				log.warn("Could not set pnamedir env variable", e);
			}
			
			try {
				pb.start();
			} catch (IOException e) {
				ReporterFacade.logInfo("SeeTest cannot be restarted automatically. Please start SeeTest again", "Automatic restart");
				log.error("could not start "+pb.command(),e);
			}
			
			System.exit(0);
		}
	}
	
	/**
	 * Outside macOS it prefers java.exe from a bundled jre folder under the working directory,
	 * then the running JVM's bin folder; on macOS it uses the running JVM's bin/java.
	 */
	private File getJavaExecutable() {
		File file;
		if (OperatingSystemUtil.isNotOsx()) {
			file = new File(new File(new File(new File(System.getProperty("user.dir")), "jre"), "bin"), "java.exe");
			if (!file.exists()) {
				file = new File(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java.exe");
			}
		} else {
			file = new File(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		}
		return file;
	}

	@Override
	public String[] getFeatures() {
		return  new String[]{};
	}

	@Override
	public boolean isOffline() {
		return false;
	}

	/**
	 * Drops the last dot-separated part: "21.4.512" becomes "21.4", and the fallback "20.999"
	 * becomes "20".
	 */
	@Override
	public String getVersion() {
		String version = getBuildNumber();
		return version.substring(0, version.lastIndexOf("."));
	}

	@Override
	public boolean isCloud() {
		return true;
	}

	/**
	 * Counts refresh calls; getMaxDuration reports this count.
	 */
	private AtomicLong usageCount = new AtomicLong(0);

	@Override
	public long getMaxDuration() {
		return usageCount.get();
	}

	@Override
	public void refresh() {
		usageCount.incrementAndGet();
	}


	@Override
	public void apply(CloudServerLicenseInfo licenseInfo) {

	}
}
