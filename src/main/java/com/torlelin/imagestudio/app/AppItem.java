/*
 * Extends the inherited application description with local state such as id, size, timestamps,
 * notes and a cached package check. It also turns that data into the strings that device commands
 * and the UI need. When the cloud flag is set, the name, app-name, bundle and package getters all
 * add the "cloud:" prefix, while the base getters return the raw values. getTargetFor picks the
 * string for a given command. delete removes the item's files from disk. equals compares many raw
 * fields, and hashCode uses three of those same fields.
 */
package com.torlelin.imagestudio.app;

import com.torlelin.device.AppInfo;
import com.torlelin.device.AppPaths;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.imagestudio.TextProvider;
import com.torlelin.imagestudio.commands.ParameterType;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AppItem extends AppInfo implements TextProvider {
	public final static String CLOUD_PREFIX = "cloud:";
	/**
	 * Each of id, size and timestamp starts at -1 until its setter runs.
	 */
	private long id = -1;
	private long size = -1;
	private long timestamp = -1;
	private boolean cloudApp = false;
	/**
	 * Caches the result of isPackageValid; null means it has not been computed yet.
	 */
	private Boolean packageFlag = null;
	private Boolean flag = null;
	private String notes = null;
	private String label = null;
	private Boolean cameraSupport = null;
	private long creationTime = -1;
	private String cloudBundleIdentifier = null;
	private File iconFile = null;
	private String injectorId = null;
	
	public boolean isPackageValid() {
		// Computed only on the first call; setPackageName and setCloudApp do not clear the cache,
		// so later changes are not reflected.
		if (packageFlag == null) {
			packageFlag = AppUtils.isKnownAppName(getPackageName());
		}
		return packageFlag;
	}

	
	public String getDisplayName() {
		// For a cloud Android app, getName gives a prefixed name; for a local one, the package
		// name is used instead.
		switch (getType()) {
		case ANDROID:
			return isCloudApp() ? getName() : getPackageName();
		case IOS:
			return getPackageName();
		case IOS_APP:
			return getPackageName();
		case WP8:
			return getAppName();
		default:
			return appName;
		}
	}

	public boolean isRunnable() {
		return isIosDeviceOrBundle();
	}

	/** The installed (instrumented) file of the application; the original is getOriginalFile(). */
	public File getInstrumentationFile() {
		return getFile();
	}

	/** True when the application has no instrumented file to launch. */
	public boolean isInstrumentationDisabled() {
		return getInstrumentationFile() == null;
	}

	public File getOriginalFile() {
		if (getOriginalName() == null) {
			return null;
		}
		return new File(AppPaths.getOriginalAppsDirectory(), getOriginalName());
	}

	/**
	 * Null, an empty string and the "???" placeholder all count as having no version, so getText
	 * leaves the version out.
	 */
	private boolean hasVersion() {
		return ((versionName != null) && !versionName.isEmpty() && !versionName
				.equals("???"));
	}

	public String getInstallName() {
		return toString();
	}

	public String getUninstallName() {
		return getIdentifier();
	}

	public String getIdentifier() {
		// The WP8 case uses toString, which gives appName, or "cloud:" plus appName for a cloud
		// app.
		switch (type) {
		case ANDROID:
			return getPackageName();
		case IOS:
			return getBundleIdentifier();
		case IOS_APP:
			return getBundleIdentifier();
		case WP8:
			return toString();
		default:
			return getName();
		}
	}

	public String getTargetFor(ParameterType command) {
		// Example: a local Android app with package "pkg" and activity ".Main" maps install and
		// launch to "pkg/.Main", and maps uninstall, appClose and clearData to "pkg".
		switch (command) {
		case install:
			return getInstallName();
		case uninstall:
			return getUninstallName();
		case appClose:
			return getIdentifier();
		case clearData:
			return getClearDataName();
		case launch:
			return getLaunchName();
		default:
			return toString();
		}
	}

	public void delete() {
		// The sibling "__wp_emulator." copy is removed first. The return values of every delete
		// call are ignored, so a failed delete is silent.
		File origFile = new File(file.getParentFile(), "__wp_emulator." + file.getName());
		origFile.delete();
		deleteFileOrApp(file);
		if (originalName != null) {
			// The original is looked up under DeviceUtils.getOriginalApksDirectory(), not under
			// the AppPaths directory that getOriginalFile uses.
			File originalFile = new File(DeviceUtils.getOriginalApksDirectory(), originalName);
			if (originalFile.exists()) {
				deleteFileOrApp(originalFile);
			}
		}
		
		if (propertiesFile != null) {
			propertiesFile.delete();
		}
		if (resourceFile != null) {
			deleteFileOrApp(resourceFile);
		}
		// The provisioning profile entry is removed last, and only for iOS items that still have a
		// file.
		if (AppUtils.isIos(this) && file != null) {
			ProvisioningProfileManager mgr = ProvisioningProfileManager.getInstance();
			mgr.removeAppFromProfile(this, false);
		}
	}
	
	@Override
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	@Override
	public void setPropertiesFile(File propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public void setResourceFile(File resourceFile) {
		this.resourceFile = resourceFile;
	}

	@Override
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Switching this flag changes the output of every prefixed getter and of toString.
	 */
	public void setCloudApp(boolean cloudApp) {
		this.cloudApp = cloudApp;
	}


	@Override
	public void setType(DeviceType type) {
		this.type = type;		
	}
	
	@Override
	public String getProductId() {
		return productId;
	}
	
	public String getClearDataName() {
		return getPackageName();
	}

	public String getLaunchName() {
		return toString();
	}
	
	public String getLabel() {
		return label;
	}
	
	public boolean isCloudApp() {
		return cloudApp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Alias of setSize.
	 */
	public void setFileSize(long size) {
		setSize(size);
	}

	/**
	 * Takes a version name string, unlike the inherited setVersion(int).
	 */
	public void setVersion(String versionName) {
		setVersionName(versionName);
	}

	public void setCameraSupport(Boolean cameraSupport) {
		this.cameraSupport = cameraSupport;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setCloudBundleIdentifier(String cloudBundleIdentifier) {
		this.cloudBundleIdentifier = cloudBundleIdentifier;
	}

	public void setIconFile(File iconFile) {
		this.iconFile = iconFile;
	}

	public void setInjectorId(String injectorId) {
		this.injectorId = injectorId;
	}

	/** An unpacked iOS application: a ".app" directory rather than an ".ipa" archive. */
	public boolean isAppBundle() {
		return file != null && file.isDirectory() && file.getName().endsWith(".app");
	}

	public boolean isIosDeviceOrBundle() {
		return type == DeviceType.IOS || type == DeviceType.IOS_APP;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Boolean getFlag() {
		return flag;
	}

	/** True when the application is flagged (see getFlag); an unset flag counts as not flagged. */
	public boolean isPackageFlagged() {
		return Boolean.TRUE.equals(flag);
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	@Override
	public String getName() {
		// Falls back to the raw packageName field, so the prefix is added only once. Example: a
		// null name with package "pkg" on a cloud app gives "cloud:pkg".
		String appName = super.getName() != null ? super.getName() : packageName;
		if (isCloudApp()) {
			appName = CLOUD_PREFIX + appName;
		}
		return appName;
	}


	@Override
	public String getAppName() {
		if (isCloudApp()) {
			return CLOUD_PREFIX + super.getAppName();
		}
		return super.getAppName();
	}
	
	@Override
	public String getBundleIdentifier() {
		if (isCloudApp()) {
			return CLOUD_PREFIX + super.getBundleIdentifier();
		}
		return super.getBundleIdentifier();
	}
	
	/**
	 * Bundle identifier without the cloud prefix.
	 */
	public String getBaseBundleIdentifier() {
		return super.getBundleIdentifier();
	}

	@Override
	public String getPackageName() {
		if (isCloudApp()) {
			return CLOUD_PREFIX + super.getPackageName();
		}
		return super.getPackageName();
	}
	
	/**
	 * Package name without the cloud prefix.
	 */
	public String getBasePackageName() {
		return super.getPackageName();
	}
	
	@Override
	public String toString() {
		// The browser check comes first, so a browser's lowercased name wins even for a cloud app.
		// Cloud apps then return before the per-type cases run.
		if (AppUtils.isBrowser(this)) {
			return appName.toLowerCase();
		}
		if (isCloudApp()) {
			return CLOUD_PREFIX + appName;
		}
		if (type == DeviceType.ANDROID) {
			return packageName + "/" + mainActivity;
		}
		if (type == DeviceType.BB) {
			return appName;
		}
		if (type == DeviceType.WP8) {
			return appName;
		}
		// Reached only by non-cloud items, so the bundle identifier here never carries the prefix.
		return getBundleIdentifier();
	}

	@Override
	public String getText() {
		String text = "";
		String suffix = toString();
		// Example: a 50-character name keeps its first 44 characters plus "...", which gives 47
		// characters.
		if (suffix.length() > 45) {
			suffix = suffix.substring(0, 44) + "...";
		}
		text += "<html><font color=\"gray\">" + suffix + "</font>";
		text += hasVersion() ? "<font color=\"black\"> - v." + versionName
				+ "</font>" : "";
		text += "</html>";
		return text;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AppItem)) {
			return false;
		}
		AppItem other = (AppItem) obj;
		if (other.type != type) {
			return false;
		}
		if (!isEqual(other.appName, appName)) {
			return false;
		}
		if (!isEqual(other.bundleIdentifier, bundleIdentifier)) {
			return false;
		}
		if (!isEqual(other.file, file)) {
			return false;
		}
		if (!isEqual(other.originalName, originalName)) {
			return false;
		}
		if (!isEqual(other.resourceFile, resourceFile)) {
			return false;
		}
		if (!isEqual(other.mainActivity, mainActivity)) {
			return false;
		}
		if (!isEqual(other.md5, md5)) {
			return false;
		}
		if (!isEqual(other.packageName, packageName)) {
			return false;
		}
		if (!isEqual(other.notes, notes)) {
			return false;
		}
		if (!isEqual(other.flag, flag)) {
			return false;
		}
		// The long values are boxed, so isEqual compares them by value.
		if (!isEqual(other.timestamp, timestamp)) {
			return false;
		}
		if (!isEqual(other.id, id)) {
			return false;
		}
		if (!isEqual(other.version, version)) {
			return false;
		}
		return true;
	}

	private boolean isEqual(Object o1, Object o2) {
		// Two nulls count as equal, and a null never equals a non-null.
		if (o1 == null && o2 == null) {
			return true;
		}
		if (o1 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	@Override
	public int hashCode() {
		// All three hashed fields are also checked in equals, so equal items always produce equal
		// hashes.
		int hash = 0;
		hash = hash * 31
				+ (appName != null ? appName.hashCode() : 0);
		hash = hash * 31
				+ (bundleIdentifier != null ? bundleIdentifier.hashCode() : 0);
		hash = hash * 31 + (originalName != null ? originalName.hashCode() : 0);
		return hash;
	}

	/** Deletes .app bundle directories recursively, plain files directly. */
	public static void deleteFileOrApp(File file) {
		// A directory whose name does not end in ".app" goes to File.delete, which removes it only
		// if it is empty.
		if (file.isDirectory() && file.getName().endsWith(".app")) {
			FileUtils.deleteQuietly(file);
		} else {
			file.delete();
		}
	}

}
