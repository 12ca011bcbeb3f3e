/*
 * Holds an application's metadata, filled through setters or read from a properties file by
 * loadProperties. getPackageName picks the identifier field that fits the platform type.
 * hasCompatibleArchitecture checks the architecture set parsed from that file.
 */
package com.torlelin.device;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class AppInfo {
	protected File resourceFile = null;
	protected String mainActivity = null;
	protected String productId = null;
	protected String md5 = null;
	private boolean watchSupport = false;
	private boolean service = false;
	
	protected File file = null;
	protected String originalName = null;
	protected File propertiesFile = null;
	protected String packageName = null;
	protected String bundleIdentifier = null;
	protected String appName = null;
	/**
	 * An instance that is never loaded reports version 1 and the Android type; loadProperties
	 * overwrites the type in every case.
	 */
	protected int version = 1;
	protected DeviceType type = DeviceType.ANDROID;
	protected String versionName = null;
	protected boolean archFlag = false;
	/**
	 * Null until loadProperties or setArchitectures sets it; a loaded file without an
	 * architectures key gives an empty set instead.
	 */
	private Set<Architecture> architectures;
	private String productName = null;
	private Long projectId = null;
	private String versionKey = null;
	private String defaultProfile = null;

	/** The version that names the application's uploaded build (its "applicationVersion" property). */
	public String getVersionKey() {
		return versionKey;
	}

	/** The UUID of the provisioning profile the application is signed with, or null for any. */
	public String getDefaultProfile() {
		return defaultProfile;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public DeviceType getType() {
		return type;
	}

	public String getVersionName() {
		return versionName;
	}

	public File getFile() {
		return file;
	}

	public String getOriginalName() {
		// Falls back to the stored file's name when no original name is set, and to null when
		// neither exists.
		if (originalName != null) return originalName;
		if (getFile() != null) return getFile().getName();
		return null;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	public File getResourceFile() {
		return resourceFile;
	}

	public void setResourceFile(File resourceFile) {
		this.resourceFile = resourceFile;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * @return package name or bundle ID
	 */
	public String getPackageName() {
		// The identifier depends on type: WP8 returns appName, IOS and IOS_APP return
		// bundleIdentifier, and every other type, Android included, returns packageName.
		if (type == DeviceType.WP8) {
			return appName;
		} else if (type == DeviceType.IOS || type == DeviceType.IOS_APP) {
			return bundleIdentifier;
		}
		return packageName;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return appName;
	}
	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public void setPropertiesFile(File propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setType(DeviceType type) {
		this.type = type;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public boolean loadProperties() throws IOException {
		// propertiesFile must be set before this call. A missing file returns false and leaves
		// every field unchanged.
		if (!propertiesFile.exists())
			return false;
		FileReader reader = new FileReader(propertiesFile);
		Properties properties = new Properties();
		properties.load(reader);
		reader.close();
		// Only lower-case "ios" selects iOS, while BB and WP8 must match the enum's toString
		// exactly. Any other or absent type becomes ANDROID, and IOS_APP is never chosen here.
		if ("ios".equals(properties.getProperty("type")))
			type = DeviceType.IOS;
		else if (DeviceType.BB.toString().equals(properties.getProperty("type")))
			type = DeviceType.BB;
		else if (DeviceType.WP8.toString().equals(properties.getProperty("type")))
			type = DeviceType.WP8;
		else
			type = DeviceType.ANDROID;
		String version = properties.getProperty("version");
		// A version that is not an integer is ignored and the earlier version stays.
		if (version != null) {
			try {
				setVersion(Integer.parseInt(version));
			} catch (Exception ignored) { }
		}
		String versionName = properties.getProperty("versionName");
		// versionName and productId change only when present. packageName, md5, mainActivity,
		// appName, originalName, bundleIdentifier, versionKey and defaultProfile are set to null
		// when their keys are absent.
		if (versionName != null) {
			setVersionName(versionName);
		}
		String productId = properties.getProperty("productId");
		if (productId != null)
			setProductId(productId);
		
		String flag = properties.getProperty("isWatchSupport");
		// Both the watch and service flags are true only for the text "true" in any letter case;
		// any other value, or an absent key, gives false.
		setWatchSupport(flag != null && flag.equalsIgnoreCase("true"));
		
		setPackageName(properties.getProperty("packageName"));
		
		setMd5(properties.getProperty("md5"));
		
		setMainActivity(properties.getProperty("mainActivity"));
		
		String serviceFlag = properties.getProperty("isService");
		setService(serviceFlag != null && serviceFlag.equalsIgnoreCase("true"));
		
		appName = properties.getProperty("appName");
		originalName = properties.getProperty("file.name");
		bundleIdentifier = properties.getProperty("bundleIdentifier");
		versionKey = properties.getProperty("applicationVersion");
		defaultProfile = properties.getProperty("defaultProfile");

		architectures = parseArchitectures(properties);
		return true;
	}
	
	public boolean hasCompatibleArchitecture() {
		// For iOS types the set must contain I386 or X86_64, so a null or empty set fails; every
		// other type passes.
		if (EnumSet.of(DeviceType.IOS_APP, DeviceType.IOS).contains(getType())) {
			return getArchitectures() != null && (getArchitectures().contains(Architecture.I386) || getArchitectures().contains(Architecture.X86_64));
		}
		return true;
	}

	/**
	 * does the app supports running on watches 
	 */
	protected boolean isWatchSupport() {
		return watchSupport;
	}

	protected void setWatchSupport(boolean watchSupport) {
		this.watchSupport = watchSupport;
	}

	public void setService(boolean isService) {
		this.service = isService;
	}
	
	public boolean isService() {
		return service;
	}

	public void setArchFlag(boolean archFlag) {
		this.archFlag = archFlag;
	}

	public boolean isArchFlag() {
		return archFlag;
	}

	private Set<Architecture> parseArchitectures(Properties properties) {
		String archs = properties.getProperty("architectures");
		if (null == archs) {
			return Collections.emptySet();
		}
		// Entries are split on commas without trimming, so "x86_64,arm64" gives X86_64 and ARM64,
		// but " arm64" with a leading space maps to UNKNOWN. Repeated names collapse in the set.
		return Arrays.stream(archs.split(","))
				.map(arch -> Architecture.convert(arch))
				.collect(Collectors.toSet());
	}

	public Set<Architecture> getArchitectures() {
		return architectures;
	}

    public void setArchitectures(Set<Architecture> architectures) {
        this.architectures = architectures;
    }
}
