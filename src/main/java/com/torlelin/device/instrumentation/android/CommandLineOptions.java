package com.torlelin.device.instrumentation.android;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

/**
 * Options of the APK instrumentation tool (see the usage text of {@link AndroidInstrumentation}):
 * the signing configuration, the input and output APK and the instrumentation switches.
 */
public class CommandLineOptions {
	@Parameter(names = "-defaultKeystore")
	private boolean defaultKeystore;
	@Parameter(names = "-keystore")
	private String keystoreFile;
	@Parameter(names = "-storepass")
	private String keystorePassword;
	@Parameter(names = "-keypass")
	private String keyPassword;
	@Parameter(names = "-alias")
	private String alias;
	@Parameter(names = "-appApk", required = true)
	private String appApk;
	@Parameter(names = "-bundleFile")
	private String bundleFile;
	@Parameter(names = "-outApk")
	private String outApk;
	@Parameter(names = "-camera")
	private boolean camera;
	@Parameter(names = "-disableSecurityMode")
	private boolean disableSecurityMode;
	@Parameter(names = "-debug")
	private boolean debug;
	private boolean service;

	/**
	 * Reads the arguments of the command line; a wrong or missing argument ends the program.
	 */
	public void parseArgs(String[] args) {
		try {
			JCommander.newBuilder().addObject(this).build().parse(args);
			if (!defaultKeystore && (keystoreFile == null || keystorePassword == null || keyPassword == null || alias == null)) {
				throw new ParameterException("Either -defaultKeystore or all of -keystore, -storepass, -keypass and -alias are required");
			}
		} catch (ParameterException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	public boolean isDefaultKeystore() {
		return defaultKeystore;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getAlias() {
		return alias;
	}

	public void setKeyAlias(String alias) {
		this.alias = alias;
	}

	public String getAppApk() {
		return appApk;
	}

	public void setAppApk(String appApk) {
		this.appApk = appApk;
	}

	public String getBundleFile() {
		return bundleFile;
	}

	public String getOutApk() {
		return outApk;
	}

	public boolean isCamera() {
		return camera;
	}

	public void setCamera(boolean camera) {
		this.camera = camera;
	}

	public boolean isDisableSecurityMode() {
		return disableSecurityMode;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isService() {
		return service;
	}

	public void setService(boolean service) {
		this.service = service;
	}
}
