/*
 * Keeps one shared list of known applications and, per application name, its cloud versions, and
 * imports new application files by platform. Lists start from the files and cached .properties
 * entries in the device APK directory, and cloud version maps are merged in through
 * refreshApplications. An import instruments or copies the file, records the resulting file name
 * for the calling thread, reloads the directory, and returns the entry whose file carries that
 * name. Changes are pushed to an optional table controller, and cloud server add or remove events
 * trigger a re-sort and a change notice.
 */
package com.torlelin.imagestudio.app;

import com.torlelin.device.Architecture;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.blackberry.AppPackager;
import com.torlelin.device.instrumentation.VersionHelper;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.ApkInfo;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.ios.SimulatorAppUtils;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudApplicationsCache;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerListener;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.wp.WPAppInstrumenter;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.ios.simulator.SimulatorApplicationManager;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.config.ProductConfig;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.utils.ProgressListener;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Registered as a cloud server listener when the singleton is built, so cloud add and remove
 * events can re-sort the list and notify the table.
 */
public class ApplicationManager implements CloudServerListener {
	
    private Logger log = Log4jConfig.getLogger(ApplicationManager.class);
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * manager.
	 */
	private static volatile ApplicationManager instance;
	private ApplicationTableController applicationTableController;
	/**
	 * Copy-on-write, so the streams over this list work on a snapshot and don't throw when another
	 * thread adds or removes entries.
	 */
	private List<AppItem> applications = new CopyOnWriteArrayList<>();
    /**
     * Each importing thread's resulting file name, so concurrent imports don't overwrite each
     * other's result before findImportedApplication reads it.
     */
    private Map<Thread, String> threadFileNames = new ConcurrentHashMap<>();
	/**
	 * Maps an application name to its list of versions; getLatestApplication treats the last
	 * element of a list as the newest.
	 */
	private Map<String, List<AppItem>> applicationVersions 
									= new ConcurrentHashMap<>();
	/**
	 * License options read once at construction and returned by getOptions.
	 */
	private String[] options;

	/**
	 * The cloud listener is registered last, so cloud callbacks that sort or notify only see a
	 * list that has already been loaded and sorted.
	 */
	private ApplicationManager() {
        options = LicenseUtils.getLicenseHolder().getOptions();
		applications.addAll(loadApplications());
		sortApplications();
        
        CloudServerManager.getInstance().addCloudServerListener(this);
	}

	public static ApplicationManager getInstance() {
        // The first check avoids taking the lock on every call; the second, inside the lock, stops
        // two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized(ApplicationManager.class) {
                if (instance == null)
                    instance = new ApplicationManager();
            }
		}
		return instance;
	}

	/**
	 * Placeholder entries for Android, iOS and iOS app, plus Chrome and Safari, added to the list
	 * only in only-mode.
	 */
	private List<AppItem> createDefaultApplications() {
		List<AppItem> result = new ArrayList<>(4);
		result.add(AppUtils.createPlaceholderApp(DeviceType.ANDROID, false));
		result.add(AppUtils.createPlaceholderApp(DeviceType.IOS, false));
		result.add(AppUtils.createPlaceholderApp(DeviceType.IOS_APP, true));
		result.add(AppUtils.createChromeApp());
		result.add(AppUtils.createSafariApp());
		return result;
	}

	public static void setInstance(ApplicationManager instance) {
		ApplicationManager.instance = instance;
	}

	/**
	 * Re-sorts and, when cloud versions were already received, pushes them to the new controller
	 * at once, so a controller attached late still shows the current versions.
	 */
	public void setApplicationTableController(
			ApplicationTableController controller) {
		this.applicationTableController = controller;
		sortApplications();
		if (applicationVersions != null && !applicationVersions.isEmpty()) {
			updateController(applicationVersions);
		}
	}

	/**
	 * Reloads the applications from disk, and the returned entry is the one whose file name equals
	 * the name recorded for this thread by the last import, or null if no name was recorded or
	 * none matches.
	 */
	public AppItem findImportedApplication() {
		AppItem result = null;
		List<AppItem> apps = loadApplications();
		String fileName = getCurrentFileName();
		if (fileName != null) {
			result = apps.stream().
					filter(a -> a.getFile().getName().equals(fileName))
					.findFirst().orElse(null);
		}
		// Remove uninstalled applications
		removeUninstalled();
		applications.addAll(apps);
		sortApplications();
		return result;
	}

	/**
	 * Creates the APK directory if it is missing, then merges entries built from application files
	 * (.apk, .cod and WP files) with entries built from cached .properties files.
	 */
	private List<AppItem> loadApplications() {
        File appDir = DeviceUtils.getApkDirectory();
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File[] files = appDir.listFiles(getApplicationFileFilter());
        FilenameFilter filter = (dir, name) -> name.endsWith(".properties");
		File[] cached = appDir.listFiles(filter);
        List<AppItem> result = loadApplicationFiles(files);
        result.addAll(loadCachedApplications(cached));
		if (ProductConfig.onlyMode) {
			result.addAll(createDefaultApplications());
		}
		return result;
	}

    /**
     * Chooses an importer by the lower-cased extension, so "Game.APK" is handled as ".apk"; each
     * importer returns whether it succeeded.
     */
    public AppItem importApplication(File file, ProgressListener listener) 
    								 	throws IOException {
        AppItem result = null;
        boolean imported;
        switch (AppUtils.getFileExtensionOf(file).toLowerCase()) {
            case ".apk":
                imported = importAndroidApp(file, listener);
                break;
            case ".ipa":
                imported = importIosApp(file, listener);
                break;
            case ".app":
                imported = importIosSimulatorApp(file);
                break;
            case ".xap": case ".appx": case ".appxbundle":
                imported = importWinPhoneApp(file);
                break;
            case ".cod":
                imported = AppPackager.packCodFile(file);
                break;
            case ".zip":
                // A .zip is only accepted when it ends in ".bundle.zip"; any other .zip falls
                // through to default and throws.
                if (file.getName().toLowerCase().endsWith(".bundle.zip")) {
                    imported = importBundleApp(file);
                    break;
                }
            default:
                throw new RuntimeException("Unknown application: " + 
                		file.getAbsolutePath());
        }
        if (imported) {
            // The imported entry is found by reloading the directory and matching the file name
            // the importer stored for this thread.
            result = findImportedApplication();
            VersionHelper.updateVersionName(result);
            if (result != null) {
				// Listeners get the app identifier and platform name, an instrumented or debug
				// event depending on the product mode, and 0.
				ListenerRegistry.notifyListeners(
						result.getIdentifier(), 
						result.getType().name(),
						ProductConfig.isInstrumentedMode() ? EventData.INSTRUMENTED : EventData.DEBUG, 
						0);
			}
        }
        return result;
    }

    private boolean importAndroidApp(File file, ProgressListener listener) {
        boolean imported = false;
        try {
            boolean cameraEnabled;
            // Any failure reading the camera setting leaves camera instrumentation off rather than
            // aborting the import.
            try {
            	AppConfiguration cfg = AppConfiguration.getInstance();
                cameraEnabled = Boolean.parseBoolean(
                		cfg.getProperty("android.instrumentation.camera"));
            } catch (Exception e) {
                cameraEnabled = false;
            }
            ApkInfo apkInfo = AndroidInstrumentation.instrumentApk(listener, 
            		file.getAbsolutePath(), true, null, cameraEnabled, null);
            // Counts as imported only when instrumentation produced an APK file, whose name
            // becomes this thread's current file name.
            if (apkInfo != null && apkInfo.getApkFile() != null) {
            	setCurrentFileName(apkInfo.getApkFile().getName());
                imported = true;
            }
            storeOriginalApplication(file, getCurrentFileName());
            return imported;
        } catch (Exception e) {
            log.error("Failed to import Android app; " + e.getMessage());
            return false;
        }
    }

    /**
     * Instrumentation returns properties of the instrumented IPA, or null, which makes the import
     * report failure.
     */
    private boolean importIosApp(File file, ProgressListener listener) {
        Properties props = null;
        try {
            ProvisioningProfileManager pfileManager = 
            		ProvisioningProfileManager.getInstance();
            props = pfileManager.instrumentIpaFile(file, listener);
            if (props != null) {
            	String bundleId = props.getProperty("bundleIdentifier");
				AppItem app = findApplication(bundleId);
				// An already known app with the same bundle identifier gets its instrumentation
				// refreshed.
				if (app != null) {
					pfileManager.refreshInstrumentation(app, true);
				}
            	// The expected file name is the bundle identifier plus ".1.ipa", so
            	// "com.example.app" becomes "com.example.app.1.ipa".
            	setCurrentFileName(bundleId + ".1.ipa");
                storeOriginalApplication(file, props.getProperty("file.name"));
            }
        } catch (Exception e) {
            log.error("Failed to import iOS app; " + e.getMessage());
            return false;
        }
        return props != null;
    }
    
    /**
     * Reads the bundle identifier from the simulator .app, records the matching simulator bundle
     * name for this thread and keeps a copy of the original under the name given in the app's
     * properties.
     */
    private boolean importIosSimulatorApp(File file) {
    	try {
	        AppInfo info = SimulatorApplicationManager.readApplicationInfo(file);
	        Properties props = SimulatorAppUtils.loadAppProperties(info);
	        setCurrentFileName(SimulatorAppUtils.simulatorBundleName(
	        		info.getBundleId()));
	        storeOriginalApplication(file, props.getProperty("file.name"));
        	return true;
    	} catch (Exception e) {
    		log.error("Failed to import iOS simulator app", e);
    		return false;
    	}
    }

	private boolean importWinPhoneApp(final File file) {
        try {
        	final File newFile = WPAppInstrumenter.instrumentApp(file);
        	setCurrentFileName(newFile.getName());
            storeOriginalApplication(file, getCurrentFileName());
        } catch (Exception e) {
            log.error("Failed to import WinPhone app; " + e.getMessage());
            return false;
        }
        return !getCurrentFileName().equals(null);
    }

    /**
     * Unpacks the bundle into the "apk" folder next to the configuration file; success means only
     * that unzipping did not throw.
     */
    private boolean importBundleApp(final File file) {
        final Logger logger = log;
        try {
            FileUtils.unzip(file, new File(AppConfiguration.getConfigurationFile(), 
            		"apk"), true
            );
            return true;
        } catch (Exception e) {
            logger.error("Failed to import bundle app; " + e.getMessage());
        }
        return false;
    }


    /**
     * Returns null on a thread that has not imported anything yet.
     */
    public String getCurrentFileName() {
        return threadFileNames.get(Thread.currentThread());
    }

    public void setCurrentFileName(final String currentFileName) {
        threadFileNames.put(Thread.currentThread(), currentFileName);
    }
    
	private boolean importFile(File importedFile) {
		try {
			File file;
			Properties prop = new Properties();
			String fileType = AppUtils.getFileExtensionOf(importedFile);
			switch(fileType) {
			case ".apk": // Android
				String fileName = fillAndroidProperties(importedFile, prop);
                file = new File(DeviceUtils.getApkDirectory(), 
                		fileName + "." + prop.get("version") + fileType);
                // Properties File Setup
				File propFile = new File(DeviceUtils.getApkDirectory(),
						fileName + "." + prop.get("version") + ".properties");
				// Copy file to Apk directory and set it as the selected application
				FileUtils.copyFile(importedFile, file);
				setCurrentFileName(file.getName());
				propFile.createNewFile();
				prop.store(new FileOutputStream(propFile), null);
				break;
			case ".ipa": // iOS
			case ".wp": // WP
			default:
				throw new InternalException(null,
						"Unrecognized file type" , InternalException.USER_INPUT_ERROR);
			}
			return true;
		} catch (Exception e) {
			log.error("Could not import application from file: "
					+ importedFile, e);
			return false;
		}
	}

    private String fillAndroidProperties(File file, Properties prop) {
    	com.torlelin.device.instrumentation.android.AppInfo appInfo =
    			InstrumentationUtils.readAppInfo(file, false);
    	String fileName = appInfo.packageName;
        prop.put("applicationVersion", appInfo.launcherName);
        prop.put("mainActivity", appInfo.activityName);
        prop.put("packageName", appInfo.packageName);
        prop.put("isWatchSupport", String.valueOf(appInfo.testOnly));
        prop.put("type", "android");
        prop.put("isService", String.valueOf(appInfo.enabled));
        prop.put("version", "2");
        return fileName;
    }

    /**
     * Store original application
     */
    public void storeOriginalApplication(File originalFile, String affectedFileName) throws IOException {
    	if (originalFile == null || originalFile.getName() == null || affectedFileName == null){
    		return;
		}

		File file = originalFile;
		String affectedFile = affectedFileName;
		// A file that already lies in the original-APK directory is moved (renamed) unless its
		// name already matches the target name, ignoring case; a file from elsewhere is copied, so
		// the user's file stays in place.
		if (file.getAbsolutePath().startsWith(DeviceUtils.getOriginalApksDirectory().getAbsolutePath())){
			if (!file.getName().equalsIgnoreCase(affectedFileName)){
				File destFile = new File(DeviceUtils.getOriginalApksDirectory(), affectedFile);
				log.debug("Move original application: " + file + " to " + destFile);
				if (file.isFile()){
					Files.move(file, destFile);
				} else {
					org.apache.commons.io.FileUtils.moveDirectoryToDirectory(file, destFile, true);
				}
			}
		} else {
			File originalAppsDir = DeviceUtils.getOriginalApksDirectory();
			File destFile = new File(originalAppsDir, affectedFile);
			log.debug("Copy original application: " + file + " to " + destFile);
			if (file.isFile()){
				FileUtils.copyFile(file, destFile);
			} else {
				org.apache.commons.io.FileUtils.copyDirectory(file, destFile);
			}
		}
	}

	/**
	 * Removes by list position, then drops the cloud versions under that app's name and deletes
	 * the item's files through AppItem.delete.
	 */
	public void removeApplication(int i) {
		final AppItem appItem = applications.remove(i);
		if (appItem != null) {
			removeVersions(appItem.getName());
			appItem.delete();
		}
	}

	private void removeVersions(String name) {
		if (applicationVersions.containsKey(name)) {
			applicationVersions.remove(name);
		}
	}

	/**
	 * Names come from AppItem.toString, the same text findApplication matches against.
	 */
	public List<String> getAllApplicationNames() {
        List<AppItem> applications = getApplications(true);

        synchronized (applications) {
            return applications.stream().map(AppItem::toString).
                    collect(Collectors.toList());
        }
	}
	
	/**
	 * A null type returns every listed app; otherwise only apps in the same device family as the
	 * given type are kept.
	 */
	public List<String> getApplicationStrings(DeviceType type) {
        List<AppItem> applications = getApplications(true);

        return type == null ? applications.stream().
					    map(AppItem::toString).
					    collect(Collectors.toList()) :
			        this.applications.stream().
							filter(a -> DeviceUtils.sameFamily(a.getType(), type)).
			                map(AppItem::toString).
			                collect(Collectors.toList());
	}

	/**
	 * Keeps only cloud apps; local entries are rebuilt from disk by findImportedApplication.
	 */
	private void removeUninstalled() {
		List<AppItem> toRemove = applications.stream()
				.filter(a -> !a.isCloudApp())
				.collect(Collectors.toList());
		applications.removeAll(toRemove);
	}

	public List<String> getApplicationIds() {
        List<AppItem> applications = getApplications(true);

        synchronized (applications) {
            return applications.stream().
                    map(AppUtils::getAppIdentifier).
                    collect(Collectors.toList());
        }
    }

	public List<String> getApplicationDescriptions() {
        List<AppItem> applications = getApplications(true);

        synchronized (applications) {
            return applications.stream().map(AppItem::toString).
					collect(Collectors.toList());
        }
    }

	public List<String> getAndroidPackageNames() {
        List<AppItem> applications = getApplications(true);

		synchronized (applications) {
			return applications.stream().
					filter(a -> a.getType() == DeviceType.ANDROID).
					map(AppItem::getPackageName).
					collect(Collectors.toList());
		}
	}

	public List<String> getPackageNames() {
        List<AppItem> applications = getApplications(true);

        synchronized (applications) {
            return applications.stream().
                    map(AppUtils::getAppIdentifier).
                    collect(Collectors.toList());
        }
    }

	/**
	 * An empty version map first triggers a cloud sync; the match is on AppItem.toString, not on
	 * getName.
	 */
	public AppItem findApplication(String appName) {
		if (applicationVersions.isEmpty()) {
			log.debug("Application Versions Map is empty, reload from cloud");
			CloudApplicationsCache.getInstance().syncApplications();
		}
        List<AppItem> applications = getApplications(true);

        synchronized (applications) {
			return applications.stream().filter(a -> a.toString().equals(appName)).
					findFirst().orElse(null);
        }
	}

	/**
	 * Finds the app by its display text, then picks the version with the given id from the list
	 * stored under the app's name; null if either step finds nothing.
	 */
	public AppItem findApplicationById(String appName, long id) {
		AppItem app = findApplication(appName);
		if (app == null) {
			return null;
		}
		List<AppItem> apps = applicationVersions.get(app.getName());
		if (apps == null) {
			return null;
		}
		return apps.stream().filter(a -> a.getId() == id)
				.findFirst().orElse(null);
	}
	
	/**
	 * Needs both a display-text match and at least one architecture shared with the given set.
	 */
	public AppItem findApplicationForDevices(String appName, 
										Set<Architecture> archs) {
        return getApplications(true).stream().
				filter(a -> a.toString().equals(appName)).
				filter(a -> CollectionUtils.containsAny(archs,
						a.getArchitectures())).
                findFirst().orElse(null);
	}

	/**
	 * With reload set, an empty list is first filled from disk; the result is a new list without
	 * the Chrome, Safari and no.app entries.
	 */
	public List<AppItem> getApplications(boolean reload) {
        if (reload && applications.isEmpty()) {
            findImportedApplication();
        }
        return applications.stream().
				filter(a -> !a.getName().equals("Chrome")).
				filter(a -> !a.getName().equals("Safari")).
				filter(a -> !a.getName().equals("no.app")).
				collect(Collectors.toList());
	}

	public List<AppItem> getApplicationsByPlatform(DeviceType type) {
        List<AppItem> applications = getApplications(true);

		synchronized (applications) {
			return applications.stream().
					filter(a -> a.getType() == type).
					collect(Collectors.toList());
		}
	}

	/**
	 * An index out of range gives null instead of an exception.
	 */
	public AppItem getApplication(int j) {
		try {
			return applications.get(j);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Linear scan of the positions 0 to count-1, returning the first index whose entry equals app,
	 * or -1.
	 */
	public int indexOfApplication(AppItem app) {
        return IntStream.iterate(0, i -> i+1).limit(getApplicationCount()).
				filter(i -> app.equals(applications.get(i))).
				findFirst().orElse(-1);
	}

	/**
	 * True only for a cloud app; an index out of range gives false.
	 */
	public boolean isInstalled(int j) {
		try {
			return applications.get(j).isCloudApp();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The resource file is the sibling "a." plus the file name, so "game.apk" gets "a.game.apk";
	 * the timestamp field is set to the value FileUtils.fileLength returns for the file.
	 */
	private AppItem createApplication(File file) {
		AppItem app;
		try {
			app = new AppItem();
			app.setFile(file);
			app.setResourceFile(new File(file.getParentFile(), "a." + file.getName()));
			app.setPropertiesFile(new File(file.getParentFile(), AppUtils.getPropertiesName(file)));
			app.setTimestamp(FileUtils.fileLength(app.getFile()));
			if (app.loadProperties()) {
	            // In only-mode, any type other than Android, iOS and iOS app is left out by
	            // returning null.
	            if (ProductConfig.onlyMode) {
	                DeviceType type = app.getType();
	                if (type != DeviceType.ANDROID &&
	                    type != DeviceType.IOS &&
	                    type != DeviceType.IOS_APP) {
	                    return null;
	                }
	            }
				return app;
			}
	        log.error("Failed to load " + app.toString() + " application properties file");
			return null;
		} catch (Exception e) {
            return null;
		}
	}

	/**
	 * The application file is the properties file name minus ".properties" plus the app's
	 * extension, so "com.example.app.1.properties" with extension ".ipa" becomes
	 * "com.example.app.1.ipa" in the same folder.
	 */
	private AppItem loadCachedApplication(File file) {
		try {
			AppItem app = new AppItem();
			app.setPropertiesFile(file);
			if (!app.loadProperties()) {
				log.warn("Failed to load " + app.getPackageName() + " application properties file");
				return null;
			}
			String fileName = file.getName();
			fileName = fileName.substring(0, 
					fileName.length() - ".properties".length());
			String extension = AppUtils.getFileExtension(app);
			app.setFile(new File(file.getParentFile(), fileName + extension));
			app.setTimestamp(FileUtils.fileLength(app.getFile()));
			return app;
		} catch (Exception e) {
			log.error("Failed to load application " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Keeps only iOS entries that loaded and whose file name starts with their package name.
	 */
	private List<AppItem> loadCachedApplications(File[] cached) {
		return Arrays.stream(cached).
					map(this::loadCachedApplication).
					filter(Objects::nonNull).
					filter(a -> AppUtils.isIos(a)).
					filter(a -> a.getFile().getName().startsWith(a.getPackageName())).
					collect(Collectors.toList());
	}

	private List<AppItem> loadApplicationFiles(File[] files) {
		return Arrays.stream(files)
				.filter(f -> !AppUtils.isApkFile(f))
				.filter(f -> !AppUtils.isWpEmulatorFile(f))
				.map(this::createApplication)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	private FilenameFilter getApplicationFileFilter() {
		return (dir, name) ->	name.endsWith(".apk") ||
								name.endsWith(".cod") ||
								WPAppInstrumenter.isWpAppFile(name);
	}

	/**
	 * Replaces the entry at index with the version of the same name whose version name matches;
	 * nothing changes when either lookup fails.
	 */
	public void updateApplication(int index, String version) {
		AppItem old = getApplication(index);
		if (old != null) {
			AppItem updated = findApplicationByVersion(old.getName(), version);
			if (updated != null) {
				applications.remove(old);
				applications.add(index, updated);
			}
		}
	}

	/**
	 * Null when no versions are known for the name or none has this version name.
	 */
	public AppItem findApplicationByVersion(String name, String version) {
		List<AppItem> versions = applicationVersions.get(name);
		if (versions == null) {
			return null;
		}
		return versions.stream().filter(a -> a.getVersionName().equals(version))
				.findFirst().orElse(null);
	}

	protected String[] getOptions() {
		return options;
	}

	public List<String> getApplicationIdList() {
		return getApplicationIds();
	}

	public void addApplication(AppItem item) {
		applications.add(item);
	}

	public int getApplicationCount() {
		return applications.size();
	}

	public Map<String, List<AppItem>> getApplicationVersions() {
		return applicationVersions;
	}

	private void sortApplications() {
		Collections.sort(applications, AppUtils.APP_ORDER);
	}

    /**
     * Merges the new map into the list first, then replaces the stored versions with it, so the
     * controller sees the list and the versions together.
     */
    public void refreshApplications(Map<String, List<AppItem>> newVersions) {
    	Map<String, List<AppItem>> map = newVersions;
        mergeApplications(map, applications.stream().
        		filter(AppItem::isCloudApp).
        		collect(Collectors.toList()));
        applicationVersions.clear();
        applicationVersions.putAll(map);
        updateController(applicationVersions);
    }

	private void updateController(Map<String, List<AppItem>> map) {
		if (applicationTableController != null) {
			applicationTableController.updateVersions(map);
			applicationTableController.notifyApplicationChanged();
		}
	}

	/**
	 * Removes stale cloud entries, then adds the latest version of every name with no cloud entry
	 * left. For example, with the map {"Foo": [v1, v2]}, a cloud entry "Foo" v1 whose id is in
	 * that list stays and nothing is added; with an extra "Bar": [b1] and no cloud "Bar", b1 is
	 * added.
	 */
	private void mergeApplications(Map<String, List<AppItem>> map,
								   List<AppItem> cloudApps) {
		List<AppItem> staleApps = findStaleApplications(map, cloudApps);
		if (!staleApps.isEmpty()) {
			applications.removeAll(staleApps);
			cloudApps.removeAll(staleApps);
		}
		Set<String> names = getApplicationNameSet(cloudApps);
		List<AppItem> newApps = createMissingApplications(map, names);
		applications.addAll(newApps);
		sortApplications();
	}

	private List<AppItem> createMissingApplications(
			Map<String, List<AppItem>> map, Set<String> names) {
		return map.entrySet().stream()
				.filter(e -> !names.contains(e.getKey()))
				.map(this::getLatestApplication)
				.collect(Collectors.toList());
	}

	private Set<String> getApplicationNameSet(List<AppItem> cloudApps) {
		return cloudApps.stream().map(AppItem::getName)
				.collect(Collectors.toSet());
	}

	/**
	 * An entry is stale when its name has no versions in the map, or its version name or its id
	 * does not appear in that name's list.
	 */
	private List<AppItem> findStaleApplications(Map<String, List<AppItem>> map,
												List<AppItem> cloudApps) {
		return cloudApps.stream()
				.filter(a ->	!hasVersions(map, a.getName()) ||
								!containsName(map.get(a.getName()), a.getVersionName()) ||
								!containsId(map.get(a.getName()), a.getId())
				)
				.collect(Collectors.toList());
	}

	/**
	 * True when some version in the list has this version name, otherwise false.
	 */
	private boolean containsName(List<AppItem> appList, String versionName) {
		return appList.stream()
				.map(AppItem::getVersionName)
				.filter(v -> v.equals(versionName))
				.map(Objects::nonNull)
				.findFirst()
				.orElse(false);
	}

	/**
	 * True when some version in the list has this id, otherwise false.
	 */
	private boolean containsId(List<AppItem> appList, Long id) {
		return appList.stream()
				.map(AppItem::getId)
				.filter(i -> i.equals(id))
				.map(Objects::nonNull)
				.findFirst()
				.orElse(false);
	}

	/**
	 * Takes the last element of the list as the latest version.
	 */
	private AppItem getLatestApplication(Map.Entry<String, List<AppItem>> e) {
		List<AppItem> appItems = e.getValue();
		return appItems.get(appItems.size() - 1);
	}

	private boolean hasVersions(Map<String, List<AppItem>> map, String name) {
		return map.get(name) != null;
	}

	@Override
	public void cloudServerAdded(String name, CloudServerClient cloudServer) {
		sortApplications();
		// Nothing is notified if no controller has been attached yet.
		ApplicationTableController controller = applicationTableController;
		if (controller != null) {
			controller.notifyApplicationChanged();
		}
	}

	@Override
	public void cloudServerRemoved(String name, CloudServerClient client) {
		// Same handling as cloudServerAdded: re-sort, then notify a controller if one is attached.
		sortApplications();
		ApplicationTableController controller = applicationTableController;
		if (controller != null) {
			controller.notifyApplicationChanged();
		}
	}

	@Override
	public void cloudServerDeviceReserved(DeviceInfo deviceInfo) {

	}

	@Override
	public void cloudServerDeviceReleased(DeviceInfo deviceInfo) {

	}
	
	/**
	 * Matches either the bundle identifier or "package/mainActivity", such as "com.example/.Main";
	 * null identifier gives null.
	 */
	public AppItem findApplicationByBundle(String identifier) {
		if (identifier == null) {
			return null;
		}
		for (AppItem a : applications) {
			if (Objects.equals(a.getBundleIdentifier(), identifier) || 
				Objects.equals(a.getPackageName() + "/" + a.getMainActivity(), 
						identifier))
				return a;
		}
		return null;
	}
}
