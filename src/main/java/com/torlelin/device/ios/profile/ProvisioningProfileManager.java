/*
 * Keeps the list of iOS provisioning profiles and uses it to choose a profile for a device, to
 * sign or instrument IPA files for that profile, and to record app metadata in properties files.
 * One shared instance fills the list when it is built. On non-macOS hosts the profiles come from
 * numbered slots, and on macOS they come from ProfileInstaller; reload rebuilds the list either
 * way. selectProfile first honours a profile uuid stored in configuration. It then filters the
 * list by device, expiry and bundle id, may download a missing profile through the developer
 * portal service and import it, and sorts what is left. getInstrumentedIpa relies on selectProfile
 * and keeps one signed IPA per profile directory, which removeAppFromProfile and reinstrumentApps
 * later delete or rebuild.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AppPaths;
import com.torlelin.device.DeviceBase;
import com.torlelin.device.AppInfo;
import com.torlelin.device.instrumentation.ios.InstrumentationStatus;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.instrumentation.ios.SimulatorAppUtils;
import com.torlelin.device.ios.profile.devportal.AppleDevPortalService;
import com.torlelin.device.ios.profile.devportal.api.Artifact;
import com.torlelin.device.ios.profile.devportal.api.SigningPrompter;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.device.ios.profile.devportal.clients.ClientNotConnected;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ValueHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import xign.client.execption.AppleDeveloperPortalClientException;

/**
 * The constructor is private, so instances come only from getInstance. Because the constructor
 * already reads configuration in load, setProperties has to be called before the first getInstance
 * if a non-default configuration is wanted.
 */
public class ProvisioningProfileManager {
    /**
     * Process-wide flag that stays empty until ProfileInstaller.prepare has run once in
     * ensureOsxSetup; it also serves as that method's lock object.
     */
    private static final ValueHolder<Boolean> osxSetupDone = new ValueHolder<>();

    /**
     * Configuration key holding the udid of the profile the user chose; a missing value means no
     * choice, and so in practice does an empty one.
     */
    private static final String userDefinedUuidProperty = "ios.profile.userDefined.uuid";

    /**
     * isExcludedBundle looks for these words anywhere in a bundle id, compared in lower case, not
     * only at its start.
     */
    private static final List<String> excludedBundlePrefixes = Arrays.asList("LaunchAgent", "Mayfly", "Paltiel");

    private static final String invalidUuidMessage = "Invalid uuid - uuid is null.";
    public static final String allowPrefixProperty = "ios.signing.allow.prefix";
    public static String defaultPrefix = "Paltiel";
    public static final String defaultVersion = "1";
    /**
     * profileComparator returns this value when exactly one of two profiles lists devices. With -1
     * the device-listing profile sorts first; with 1, which load sets when the prefer-distribution
     * property is true, the device-less profile sorts first.
     */
    public int distributionPreference = -1;

    /**
     * Configuration override set by setProperties; while it is null, getProperties uses the global
     * configuration instance.
     */
    private static AppConfiguration propertiesProvider;

    /**
     * Developer portal service installed by setDevPortalClient; selectProfile and
     * downloadProvisionProfile reach it through getDevPortal.
     */
    final ValueHolder<AppleDevPortalService> devPortal = new ValueHolder<>();
    private static Logger _log = Logger.getLogger(ProvisioningProfileManager.class);

    private static ProvisioningProfileManager instance = null;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls build and load
     * only one manager.
     */
    public synchronized static ProvisioningProfileManager getInstance() {
        if (instance == null) instance = new ProvisioningProfileManager();
        return instance;
    }

    /**
     * Profiles in load order. getProfile indexes this list by position, which is not the same as a
     * profile's slot index from getProfileIndex.
     */
    private final ArrayList<DeviceProfile> profiles = new ArrayList<>();

    /**
     * Decides how getIpaVersion turns an AppInfo into the version part of IPA file names, so
     * changing it changes which raw and cached files are found.
     */
    private VersionStrategy versionStrategy = VersionStrategy.SINGLE_VERSION_FOR_APP;

    private ProvisioningProfileManager() {
        load();
    }

    private static AppConfiguration getProperties() {
        if (null != propertiesProvider) {
            return propertiesProvider;
        }
        return AppConfiguration.getInstance2();
    }

    public static void setProperties(AppConfiguration properties) {
        propertiesProvider = properties;
    }

    public Optional<DeviceProfile> getUserDefinedProfile() {
        // Reads the stored value on every call rather than caching it, so a change written by
        // setUserDefinedProfile takes effect on the next call.
        String userDefinedProfileUuid = getProperties().getStoredProperty(ProvisioningProfileManager.userDefinedUuidProperty);
        _log.trace("iOS - tried to load user defined profile from properties file (property name: "
                + ProvisioningProfileManager.userDefinedUuidProperty + "). Loaded value is " + userDefinedProfileUuid);
        Optional<DeviceProfile> profile = findProfileByUuid(userDefinedProfileUuid);
        // A non-empty uuid that matches no loaded profile is treated as stale: it is erased from
        // configuration and empty is returned. A null or empty uuid just yields the lookup result
        // and nothing is cleared.
        if (null != userDefinedProfileUuid) {
            if (!userDefinedProfileUuid.isEmpty() && !profile.isPresent()) {
                _log.warn("iOS - The profile uuid defined by the user isn't available - setting defined profile back to default. UUID was: " + userDefinedProfileUuid);
                setUserDefinedProfile(null);
                return Optional.empty();
            }
        }
        return profile;
    }


    public Optional<DeviceProfile> findProfileByUuid(String uuid) {
        // Matches case-insensitively and returns any match. A null uuid matches nothing, because
        // equalsIgnoreCase(null) is false.
        return profiles.stream().filter(p -> p.getUdid().equalsIgnoreCase(uuid)).findAny();
    }

    public void setUserDefinedProfile(DeviceProfile userDefinedProfile) {
        if (null == userDefinedProfile) {
            // Clearing the stored uuid makes selectProfile fall back to automatic matching.
            getProperties().setProperty(ProvisioningProfileManager.userDefinedUuidProperty, null);
            return;
        }
        // Refuses to store a profile without a udid, because such a value could never be found
        // again by findProfileByUuid.
        if (null == userDefinedProfile.getUdid()) {
            throw new InternalException(null, invalidUuidMessage, InternalException.INTERNAL_ERROR);
        }
        getProperties().setProperty(ProvisioningProfileManager.userDefinedUuidProperty, userDefinedProfile.getUdid());
    }

    public int getProfileCount() {
        return profiles.size();
    }

    /**
     * id is a list position from 0 to getProfileCount()-1; a value outside that range throws
     * IndexOutOfBoundsException.
     */
    public DeviceProfile getProfile(int id) {
        return profiles.get(id);
    }

    public DeviceProfile getProfileByUuid(String uuid) {
        // Unlike findProfileByUuid, this locks the manager and skips null entries. It returns
        // null, not an Optional, when uuid is null or nothing matches.
        synchronized (this) {
            if (uuid != null) {
                for (DeviceProfile profile : profiles) {
                    if (profile != null) {
                        if (uuid.equalsIgnoreCase(profile.getUdid())) return profile;
                    }
                }
            }
            return null;
        }
    }

    public ArrayList<DeviceProfile> getProfiles() {
        synchronized (this) {
            // Returns a copy, so callers can iterate over it while load or importProfile change
            // the list.
            return new ArrayList<>(profiles);
        }
    }

    private synchronized void load() {
        // Only ever sets the preference to 1; a false or missing property leaves the current value
        // unchanged, including across reloads.
        String preferDistributionProfile = getProperties().getStoredProperty("ios.prefer.distribution.provision.profile");
        if (null != preferDistributionProfile && Boolean.parseBoolean(preferDistributionProfile)) {
            distributionPreference = 1;
        }
        profiles.clear();
        // On non-macOS hosts each of slots 0 to 24 is tried in turn. A slot whose constructor
        // throws is skipped silently, so gaps in the indices are expected.
        if (OperatingSystemUtil.isNotOsx()) {
            for (int i = 0; i < 25; i++) {
                try {
                    DeviceProfile profile = new DeviceProfile(i);
                    profiles.add(profile);
                    _log.info("Profile " + i + " was loaded succesful");
                    _log.info(profile);
                } catch (Exception e) {
                }
            }
        } else {
            loadStoredProfiles();
        }

        // When no profile loaded, a non-macOS host can bootstrap one from the files of slot -1 if
        // the debug instrumentation property is non-empty. Because the list is empty,
        // importProfile puts the copy into slot 0.
        if (profiles.size() == 0) {
            if (OperatingSystemUtil.isNotOsx()) {
                String debugProvisionProfile = getProperties().getStoredProperty("ios.debug.instrumentation.prop");
                if (debugProvisionProfile != null && !debugProvisionProfile.isEmpty()) {
                    try {
                        DeviceProfile defaultProfile = new DeviceProfile(-1);
                        importProfile(defaultProfile.getProfileFile(),
                                defaultProfile.getKeyFile(), defaultProfile.getPassword());
                    } catch (Exception e) {
                        _log.error("Unable to load default debug profile", e);
                    }
                }
            }
        }
        _log.info("Total number of provision profiles loaded: " + profiles.size());
    }

    @SneakyThrows
    public void importProfile(File profileFile, File certFile, String password) {
        int access = -1;
        DeviceProfile profile;
        // The slot is the lowest free index in the current list, and the directory is named prof
        // plus that index: prof2 when slots 0, 1 and 3 are taken.
        int id = nextProfileId();
        File appPath = new File(AppPaths.getProfilesDir(), "prof" + id);
        appPath.mkdirs();

        File matchProfileFile = new File(appPath, profileFile.getName());
        File matchCertFile = new File(appPath, certFile.getName());
        // Both files are copied before the duplicate check, so a duplicate profile still gets a
        // slot directory; only the list insertion below is skipped.
        FileUtils.copyFile(profileFile, matchProfileFile);
        FileUtils.copyFile(certFile, matchCertFile);

        // Builds the profile from the copied file, attaches the key file and password and persists
        // them. The slot is then read back with the index constructor, the same form load uses on
        // non-macOS hosts.
        profile = new DeviceProfile(matchProfileFile);
        profile.setKeyFile(matchCertFile);
        profile.setPassword(password);
        profile.saveToProperties();

        DeviceProfile profileNew;
        profileNew = new DeviceProfile(id);
        // The duplicate check uses the caller's original file and takes the manager lock
        // separately from the insertion below.
        if (!containsProfile(profileFile)) {
            synchronized (this) {
                profiles.add(profileNew);
            }
            _log.info("Add profile: " + profileNew);
        }
        cleanupProfileFiles(appPath);
    }

    public Properties instrumentIpaFile(File ipaFile, ProgressListener progListener) {
        // The shorter overloads pass version "1", no project id and a null name, which
        // instrumentIpa replaces with a derived one.
        return instrumentIpaFile(ipaFile, progListener, null);
    }

    public Properties instrumentIpaFile(File ipaFile, ProgressListener progListener, String applicationName) {
        return instrumentIpaFile(ipaFile, progListener, applicationName, "1", null);
    }

    @SneakyThrows
    public static Properties instrumentIpaFile(File ipaFile, ProgressListener progListener,
                                               String applicationName, String applicationVersion, Long projectId) {
        ValueHolder<IosInstrumentation> instrumentation = new ValueHolder<>();
        try {
            // The instrumentation gets no key file, and the code below only copies the IPA and
            // records its properties. cleanUp runs in finally whether or not instrumentIpa throws,
            // as long as construction succeeded.
            instrumentation.set(new IosInstrumentation(ipaFile, AppPaths.getProfilesDir(), null, null, NullProgressListener.getInstance()));
            return instrumentIpa(instrumentation.get(), progListener, applicationName, applicationVersion, projectId);
        } finally {
            if (instrumentation.isPresent()) instrumentation.get().cleanUp();
        }
    }

    public Properties instrumentIpa(IosInstrumentation instrumentation, ProgressListener progListener) {
        return instrumentIpa(instrumentation, progListener, null);
    }

    public Properties instrumentIpa(IosInstrumentation instrumentation, ProgressListener progListener, String applicationName) {
        return instrumentIpa(instrumentation, progListener, applicationName, "1", null);
    }

    @SneakyThrows
    public static Properties instrumentIpa(IosInstrumentation instrumentation, ProgressListener progListener,
                                           String applicationName, String applicationVersion, Long projectId) {
        File ipaFile = instrumentation.getIpaFile();
        // The default output name is bundle id, version and .ipa: com.example.app.1.ipa for
        // version "1".
        if (applicationName == null) applicationName = instrumentation.getBundleId() + "." + applicationVersion + ".ipa";

        File destDir;
        // IPAs whose status is YES go to the directory that getInstrumentedIpa and
        // reinstrumentApps read raw IPAs from; all others go to the iOS project directory.
        if (instrumentation.getInstrumentationStatus() == InstrumentationStatus.YES) {
            destDir = com.torlelin.utils.AppInfo.getAndroidProjectDir(projectId);
        } else {
            destDir = com.torlelin.utils.AppInfo.getIosProjectDir(projectId);
        }
        File finalOutput = new File(destDir, applicationName);

        FileUtils.copyFile(ipaFile, finalOutput);
        // The recorded file name is the source IPA's name, not applicationName.
        return finishInstrumentation(progListener, instrumentation, applicationVersion, ipaFile.getName(), projectId);
    }

    private static Properties finishInstrumentation(ProgressListener progListener, IosInstrumentation instrumentation,
                                                    String applicationVersion, String applicationIpaPath, Long projectId) {
        String applicationName = instrumentation.getAppName();
        String bundleIdentifier = instrumentation.getBundleId();
        String versionName = instrumentation.getBundleVersion();
        // Reports step 8 before writing, so progListener must not be null on this path.
        progListener.setProgressStat(8, "Finishing");
        return writeIpaProperties(applicationName, bundleIdentifier, versionName,
                applicationVersion, applicationIpaPath, "", false, projectId);
    }

    public static Properties writeIpaProperties(String appName, String bundleIdentifier, String versionName,
                                                String applicationVersion, String applicationFileName, String architectures, boolean isSimulator) {
        return writeIpaProperties(appName, bundleIdentifier, versionName, applicationVersion,
                applicationFileName, architectures, isSimulator, null);
    }

    @SneakyThrows
    public static Properties writeIpaProperties(String appName, String bundleIdentifier, String versionName,
                                                String applicationVersion, String applicationFileName, String architectures,
                                                boolean isSimulator, Long projectId) {

        // The file goes in the iOS project directory and is named from the bundle id, an optional
        // .simulator, the version and .properties. com.example.app with isSimulator true and
        // version 1 gives com.example.app.simulator.1.properties, so simulator and device builds
        // of one version keep separate files.
        File propFile = new File(com.torlelin.utils.AppInfo.getIosProjectDir(projectId),
                bundleIdentifier + (isSimulator ? ".simulator" : "") + "." + applicationVersion + ".properties");
        Properties instrumentedIpaProperties = new Properties();
        // Properties extends Hashtable, which rejects null values, so every string argument must
        // be non-null, architectures included; finishInstrumentation passes an empty string for
        // it.
        instrumentedIpaProperties.setProperty("appName", appName);
        instrumentedIpaProperties.setProperty("bundleIdentifier", bundleIdentifier);
        instrumentedIpaProperties.setProperty("type", "ios");
        instrumentedIpaProperties.setProperty("versionName", versionName);
        instrumentedIpaProperties.setProperty("applicationVersion", applicationVersion);
        instrumentedIpaProperties.setProperty("file.name", applicationFileName);
        instrumentedIpaProperties.setProperty("architectures", architectures);
        // Creates the project directory on first use so the FileWriter can open the file; an
        // existing file of the same name is overwritten.
        propFile.getParentFile().mkdirs();
        FileWriter propFileWriter;
        propFileWriter = new FileWriter(propFile);
        instrumentedIpaProperties.store(propFileWriter, null);
        propFileWriter.close();
        return instrumentedIpaProperties;
    }

    public static void assignProfileToDevice(String udid, DeviceBase device) {
        ProfileInstaller.assignToDevice(udid, device);
    }

    public File getInstrumentedIpa(DeviceBase device, AppInfo appInfo, boolean forceInstrumentation) {
        return getInstrumentedIpa(device.getSerialNumber(), appInfo, forceInstrumentation);
    }

    public File getInstrumentedIpa(String deviceId, AppInfo appInfo, boolean forceInstrumentation) {
        DeviceProfile profile = null;
        // A default profile uuid on the AppInfo overrides automatic selection and must match a
        // loaded profile, otherwise InternalException is thrown. Without one, selectProfile is
        // called with forUnitTests false and the app's bundle id.
        if (appInfo.getDefaultProfile() == null)
            profile = selectProfile(deviceId, false, appInfo.getBundleIdentifier());
        else {
            _log.debug("Preparing to install file using the default profile " + appInfo.getDefaultProfile());
            profile = findProfileByUuid(appInfo.getDefaultProfile()).orElseThrow(() -> new InternalException(null,
                    "Can not use given default profile " + appInfo.getDefaultProfile(),
                    InternalException.INTERNAL_ERROR));
        }
        // The raw IPA is looked up under the name instrumentIpa gives to IPAs with status YES. If
        // it is absent, the app's own file is returned unchanged and nothing is registered.
        final File rawIpaFile = new File(com.torlelin.utils.AppInfo.getAndroidProjectDir(appInfo.getProjectId()),
                appInfo.getBundleIdentifier() + "." + getIpaVersion(appInfo) + ".ipa");
        if (!rawIpaFile.exists()) return appInfo.getFile();
        // The signed copy is cached per profile and project, and an existing copy is reused
        // without signing again. A changed raw IPA therefore needs removeAppFromProfile or
        // reinstrumentApps first.
        final File instrumentedIpaFile = new File(profile.getProfileDir(appInfo.getProjectId()),
                appInfo.getBundleIdentifier() + "." + getIpaVersion(appInfo) + ".ipa");
        if (!instrumentedIpaFile.exists()) {
            try {
                IosInstrumentation ios = new IosInstrumentation(rawIpaFile,
                        instrumentedIpaFile.getParentFile(), null, profile.getKeyFile(), NullProgressListener.getInstance());
                ios.setProvisionProfile(profile);
                ios.setOutputOverride(instrumentedIpaFile);
                ios.readBasicFrameworksProperty();
                // Instrumenting happens only when it is forced and the IPA is not already
                // instrumented; every other case just re-signs the IPA with the profile's key.
                if (!forceInstrumentation || ios.getInstrumentationStatus() == InstrumentationStatus.ALREADY_INSTRUMENTED) {
                    ios.resign();
                } else {
                    ios.instrument();
                }
            } catch (Exception e) {
                _log.error("Instrumentation failed " + rawIpaFile.getAbsolutePath(), e);
                // The cause is logged here but not attached to the exception that is thrown.
                throw new InternalException(null, "Instrumentation failed " + rawIpaFile.getAbsolutePath(), InternalException.INTERNAL_ERROR);
            }
        }
        // Runs for both fresh and cached files, so every successful call registers the IPA for the
        // device.
        ProfileInstaller.registerInstrumentedIpa(instrumentedIpaFile.getAbsolutePath(), deviceId);
        return instrumentedIpaFile;
    }

    public void refreshInstrumentation(AppInfo appInfo, boolean isSimulator) {
        // Apps that have simulator architectures keep their IPAs. Apps without them lose their
        // cached and raw IPAs through removeAppFromProfile.
        boolean hasSimulatorArch = SimulatorAppUtils.hasSimulatorArchs(appInfo);
        if (hasSimulatorArch) {
            applyInstrumentation(appInfo, isSimulator);
        } else {
            removeAppFromProfile(appInfo, isSimulator);
        }
    }

    private void applyInstrumentation(AppInfo appInfo, boolean isSimulator) {
        // For a simulator target nothing changes; for a device target the simulator build of the
        // app is deleted.
        if (isSimulator) {
            return;
        }
        SimulatorAppUtils.deleteSimulatorApp(appInfo);
    }

    public void removeAppFromProfile(AppInfo appInfo, boolean isSimulator) {
        // Uses the same naming as getInstrumentedIpa, so the cached copy in every profile
        // directory for this project is removed. Missing files are fine, because delete results
        // are not checked.
        final String fileName = (appInfo.getBundleIdentifier()) + "." + getIpaVersion(appInfo) + ".ipa";
        for (DeviceProfile profile : profiles) {
            final File property = new File(profile.getProfileDir(appInfo.getProjectId()), fileName);
            property.delete();
        }
        // A simulator refresh keeps the app's own file, its original-name file and the raw IPA; a
        // device refresh deletes all three.
        if (!isSimulator) {
            appInfo.getFile().delete();
            final File origFile = new File(com.torlelin.utils.AppInfo.getAndroidProjectDir(appInfo.getProjectId()), appInfo.getOriginalName());
            origFile.delete();
            final File ipaFile = new File(com.torlelin.utils.AppInfo.getAndroidProjectDir(appInfo.getProjectId()), fileName);
            ipaFile.delete();
        }
    }


    public void setDevPortalClient(SigningPrompter uiHandler) {
        // Each call replaces the previous service.
        devPortal.set(new AppleDevPortalService(uiHandler));
    }

    public AppleDevPortalService getDevPortal() {
        return devPortal.get();
    }

    public void reinstrumentApps(AppInfo bundleInfo) {
        final String ipaName = (bundleInfo.getBundleIdentifier()) + "." + getIpaVersion(bundleInfo) + ".ipa";
        File rawIpaFile = new File(com.torlelin.utils.AppInfo.getAndroidProjectDir(bundleInfo.getProjectId()),
                bundleInfo.getBundleIdentifier() + "." + getIpaVersion(bundleInfo) + ".ipa");
        // Nothing happens when the raw IPA is missing, so apps never copied there are not rebuilt.
        if (rawIpaFile.exists()) {
            for (DeviceProfile profile : profiles) {
                File instrumentedFile = new File(profile.getProfileDir(bundleInfo.getProjectId()), ipaName);
                if (instrumentedFile.exists()) {
                    // Deleting first keeps a failed rebuild from leaving an outdated copy that
                    // getInstrumentedIpa would then reuse.
                    instrumentedFile.delete();
                }
                instrumentedFile = new File(profile.getProfileDir(bundleInfo.getProjectId()), ipaName);
                try {
                    IosInstrumentation ios = new IosInstrumentation(rawIpaFile,
                            instrumentedFile.getParentFile(), null, profile.getKeyFile(), NullProgressListener.getInstance());
                    ios.setProvisionProfile(profile);
                    ios.setOutputOverride(instrumentedFile);
                    ios.readBasicFrameworksProperty();
                    // Unlike getInstrumentedIpa, this always instruments rather than re-signs. A
                    // failure for one profile is logged and the loop moves on to the next.
                    ios.instrument();
                } catch (Exception e) {
                    _log.warn("Could not re-instrument application for profile " + profile.getBundleId(), e);
                }
            }
        }
    }

    public void removeProfile(DeviceProfile profile) {
        // Files are deleted only when the profile was actually in the list, as judged by its
        // equals method; removing an unknown profile leaves the disk untouched.
        if (profiles.remove(profile)) profile.deleteFiles();
    }

    private void cleanupProfileFiles(File profPathFile) {
        // Each file passing the first filter in the new slot directory is deleted if its name
        // contains the fixed marker word in any case, or if it equals the name of a file listed
        // from the reference files directory.
        File[] items = profPathFile.listFiles(new BinaryFileSearch(this));
        File[] momsItems = AppPaths.getReferenceFilesDir().listFiles(new IosProductInfo(this));
        ArrayList<File> itemsToDelete = new ArrayList<>();
        for (File item : items) {
            if (item.getName().toLowerCase().contains("paltiel")) {
                itemsToDelete.add(item);
                continue;
            }
            for (File mom : momsItems) {
                if (mom.getName().equals(item.getName())) {
                    itemsToDelete.add(item);
                    break;
                }
            }
        }
        for (File file : itemsToDelete) {
            file.delete();
        }

        // A third filter lists what remains in the slot directory, and those names are only
        // logged.
        items = profPathFile.listFiles(new ConsoleProgressListener(this));
        for (File file : items) {
            _log.info("IPA file no original: " + file.getName());
        }
    }

    public synchronized boolean containsProfile(File provisionProfileFile) {
        DeviceProfile newDeviceProfile;
        try {
            // Compares the files with DeviceProfile.equals. A file that cannot be parsed logs an
            // error and counts as not contained, so importProfile still adds the slot's profile.
            newDeviceProfile = new DeviceProfile(provisionProfileFile);
            for (DeviceProfile deviceProfile : profiles) {
                if (newDeviceProfile.equals(deviceProfile)) return true;
            }
        } catch (Exception e) {
            _log.error("Unable to process, given profile : " + provisionProfileFile);
        }
        return false;
    }

    public int nextProfileId() {
        // Returns the smallest non-negative slot index not in use: indices 0, 1 and 3 give 2,
        // indices 1 and 2 give 0, and an empty list gives 0.
        if (profiles.size() == 0) return 0;
        HashSet<Integer> occupied = new HashSet<>();
        for (DeviceProfile profile : profiles) {
            occupied.add(profile.getProfileIndex());
        }
        int id = 0;
        while (occupied.contains(id))
            id++;
        return id;
    }

    // Bundles of the tool's own helper apps do not use the user defined profile
    private boolean isExcludedBundle(String bundleId) {
        // A null or empty bundle id counts as excluded, so selectProfile never returns the
        // user-defined profile when no bundle id is given.
        if (null == bundleId || bundleId.isEmpty()) {
            return true;
        }
        if (bundleId.contains("com.apple.test.PaltielX-Runner") || bundleId.equals("com.torlelin.Cyder")) {
            return true;
        }
        // Besides the two fixed ids above, a listed word excludes a bundle only when the id also
        // contains a second fixed substring. Both tests are case-insensitive and can match
        // anywhere in the id.
        Optional<String> filteredPrefix = excludedBundlePrefixes.stream().map(String::toLowerCase).filter(x -> bundleId.toLowerCase().contains(x) && bundleId.toLowerCase().contains("experitest")).findAny();
        return filteredPrefix.isPresent();
    }

    /**
     * The shortest form passes no bundle id, turns off auto-detect filtering and allows downloads.
     * Its null bundle id also skips the user-defined profile.
     */
    public DeviceProfile selectProfile(String udid, boolean isDebugMode) {
        return selectProfile(udid, isDebugMode, null);
    }

    public DeviceProfile selectProfile(String udid, boolean forUnitTests, String bundleId) {
        return selectProfile(udid, forUnitTests, bundleId, false);
    }

    public DeviceProfile selectProfile(String udid, boolean forUnitTests, String bundleId, boolean autoDetect) {
        return selectProfile(udid, forUnitTests, bundleId, autoDetect, true);
    }

    public DeviceProfile selectProfile(String udid, boolean forUnitTests, String bundleId, boolean autoDetect, boolean getImmediately) {
        // On macOS, makes sure ProfileInstaller.prepare has run once in this process before any
        // profile is chosen.
        ensureOsxSetup();
        Optional<DeviceProfile> userDefinedProfileOptional = getUserDefinedProfile();
        if (userDefinedProfileOptional.isPresent()) {
            if (!isExcludedBundle(bundleId)) {
                DeviceProfile userDefinedProfile = getUserDefinedProfile().get();
                _log.debug("Found a user defined profile - " + userDefinedProfile);
                // A device-less user-defined profile is accepted for any device. One that lists
                // devices must list this udid, otherwise the call fails with a user-input error
                // instead of falling back to automatic matching.
                if (!userDefinedProfile.hasNoDevices() && !userDefinedProfile.containsDevice(udid)) {
                    String message = "Target device is not included in the provision profile that was selected by the user!";
                    _log.error(message);
                    throw new InternalException(null, message, InternalException.USER_INPUT_ERROR);
                }
                return userDefinedProfileOptional.get();
            } else {
                if (null != bundleId) {
                    _log.debug("Not using user defined provision profile for bundle ID: " + bundleId);
                }
            }
        }
        // Candidates are the unexpired profiles usable for the device, narrowed by bundle id when
        // one is given.
        List<DeviceProfile> matching = getMatchingProfiles(udid, forUnitTests, bundleId);
        if (getImmediately) {
            // When nothing matches, a profile is requested from the portal for the bundle id, or
            // for * when none is given, and matching is recomputed. downloadProvisionProfile logs
            // its own failures, so an unsuccessful download shows up as the no-profile error
            // below.
            if (0 == matching.size()) {
                if (bundleId == null) downloadProvisionProfile(udid, "*");
                else downloadProvisionProfile(udid, bundleId);
                matching = getMatchingProfiles(udid, forUnitTests, bundleId);
            } else {
                // When matches exist but none is a wildcard bundle, a wildcard profile is fetched
                // as well, unless the portal reports a sole free account. A failure there is only
                // logged, and the earlier matches stay.
                List<DeviceProfile> wildCard = matching.stream().filter(DeviceProfile::isWildcardBundle).collect(Collectors.toList());
                if (0 == wildCard.size() && !getDevPortal().isSoleAccountFree()) {
                    _log.debug("The profiles are all not pure wildCard, will try to download wildCard profile.");
                    try {
                        downloadProvisionProfile(udid, "*");
                        matching = getMatchingProfiles(udid, forUnitTests, bundleId);
                    } catch (Exception e) {
                        _log.warn("Failed to download wildCard profile", e);
                    }
                }
            }
        }
        // With autoDetect on and prefix signing not allowed by configuration, only profiles that
        // are both wildcard bundles and wildcard-suffixed remain. If none remain, the dedicated
        // exception is thrown instead of the generic error.
        if (0 != matching.size() && autoDetect && !isPrefixSigningAllowed()) {
            matching.removeIf(p -> !p.isWildcardBundle() || !p.hasWildcardSuffix());
            if (0 == matching.size()) {
                throw new NoWildcardAndNonPrefixedProfileAvailable();
            }
        }
        if (matching.size() == 0) {
            String extraMsg = " Verify device is included in a profile with a valid certificate on your system";
            // On macOS the message adds a hint about certificates.
            if (OperatingSystemUtil.isOsx())
                throw new InternalException(null, "No profile that match device " + udid + " was found." + extraMsg, InternalException.INTERNAL_ERROR);
            else
                throw new InternalException(null, "No profile that match device " + udid + " was found.", InternalException.INTERNAL_ERROR);
        }
        if (bundleId != null) {
            // With a bundle id, the first candidate in list order whose bundle id ends with it is
            // returned without sorting. An explicit profile therefore beats any wildcard, whatever
            // the expiry or distribution preference.
            for (DeviceProfile profile : matching) {
                if (profile.getBundleId().endsWith(bundleId)) {
                    return profile;
                }
            }
        } else {
            // Without a bundle id only wildcard-suffixed profiles are kept; this can empty the
            // list and lead to the second error.
            matching.removeIf(p -> !p.hasWildcardSuffix());
        }
        // With a bundle id, this point is reached only when every remaining candidate is
        // wildcard-suffixed, and the best of them by profileComparator wins.
        Collections.sort(matching, this.profileComparator);
        if (matching.size() == 0) {
            String extraMsg = " Verify device is included in a profile with a valid certificate on your system";
            if (OperatingSystemUtil.isOsx())
                throw new InternalException(null, "No profile that match device " + udid + " was found." + extraMsg, InternalException.INTERNAL_ERROR);
            else
                throw new InternalException(null, "No profile that match device " + udid + " was found.", InternalException.INTERNAL_ERROR);
        }
        return matching.get(0);
    }

    private List<DeviceProfile> getMatchingProfiles(String udid, boolean forUnitTests, String bundleId) {
        // getUsableProfiles returns a fresh list, so removeIf here leaves the manager's list
        // untouched.
        List<DeviceProfile> matching = getUsableProfiles(udid, forUnitTests);
        if (bundleId != null) {
            // Keeps wildcard-suffixed profiles and profiles whose bundle id ends with the
            // requested one: ABCDE.com.example.app is kept for com.example.app.
            matching.removeIf(p -> !p.hasWildcardSuffix() && !p.getBundleId().endsWith(bundleId));
        }
        return matching;
    }

    private void downloadProvisionProfile(String udid, String bundleId) {
        DeviceInfo deviceInfo = new DeviceInfo(udid);
        Artifact result = null;
        try {
            // Portal client errors are logged and leave result null, which skips installation.
            result = getDevPortal().signApplication(deviceInfo, bundleId, null);
        } catch (AppleDeveloperPortalClientException | ClientNotConnected e) {
            _log.error(e);
        }
        try {
            if (null != result) {
                File tmpDir = TempFileManager.getInstance().newTempDirectory();
                // The timestamp name only has to be unique inside the freshly created temp
                // directory.
                File dest = new File(tmpDir, System.currentTimeMillis() + ".mobileprovision");
                FileUtils.copyInputStreamToFile(new ByteArrayInputStream(result.getBytes()), dest);

                // The artifact's file is passed as the certificate file and its name as the
                // password.
                installProfile(dest, result.getFile(), result.getName());
            }
        } catch (Exception e) {
            // Any install failure is logged and swallowed, so callers notice it only when they
            // recompute matches.
            _log.error(e);
        }
    }

    private void installProfile(File dest, File certFile, String password) {
        try {
            // An older copy of the same profile is removed first so that the download replaces it.
            // If parsing fails, that step is skipped and installation still goes ahead.
            DeviceProfile recentlyDownloadedProfile = new DeviceProfile(dest);
            removeDuplicateProfile(recentlyDownloadedProfile);
        } catch (Exception e) {
            _log.error("Failed to remove profile: ", e);
        }

        // On non-macOS hosts the profile is imported into a slot and the whole list is reloaded;
        // on macOS ProfileInstaller installs it.
        if (OperatingSystemUtil.isNotOsx()) {
            importProfile(dest, certFile, password);
            reload();
        } else {
            ProfileInstaller.install(dest, certFile, password);
        }
    }

    @SneakyThrows
    private synchronized void removeDuplicateProfile(DeviceProfile recentlyDownloadedProfile) {
        for (Iterator<DeviceProfile> iter = profiles.listIterator(); iter.hasNext(); ) {
            DeviceProfile a = iter.next();

            // A duplicate has the same udid, or the same name, team id and app id together; every
            // comparison ignores case.
            if ((a.getUdid() != null && a.getUdid().equalsIgnoreCase(recentlyDownloadedProfile.getUdid())) ||
                    (a.getName() != null && a.getName().equalsIgnoreCase(recentlyDownloadedProfile.getName()) &&
                            a.getTeamId() != null && a.getTeamId().equalsIgnoreCase(recentlyDownloadedProfile.getTeamId()) &&
                            a.getAppId() != null && a.getAppId().equalsIgnoreCase(recentlyDownloadedProfile.getAppId()))
            ) {
                // Removing through the list while iterating works only because the loop breaks
                // right after, so at most one duplicate is removed per call.
                profiles.remove(a);

                File file = null;
                // On non-macOS hosts the profile's default directory is deleted. On macOS its
                // profile file is deleted, and so is the entry in the profiles directory named
                // after its udid.
                if (OperatingSystemUtil.isNotOsx()) {
                    file = a.getDefaultProfileDir();
                } else {
                    file = a.getProfileFile();
                    if (null != file && file.exists()) {
                        FileUtils.forceDelete(file);
                    }
                    file = new File(AppPaths.getProfilesDir(), a.getUdid());
                }

                if (null != file && file.exists()) {
                    FileUtils.forceDelete(file);
                }
                break;
            }
        }
    }

    private void ensureOsxSetup() {
        // The unlocked check keeps repeated calls cheap, and the second check under the lock stops
        // two threads from both running prepare.
        if (!OperatingSystemUtil.isOsx() || !osxSetupDone.isEmpty()) {
            return;
        }
        synchronized (osxSetupDone) {
            if (osxSetupDone.isEmpty()) {
                ProfileInstaller.prepare();
                osxSetupDone.set(true);
            }
        }
    }


    private List<DeviceProfile> getUsableProfiles(String udid, boolean forDebug) {
        List<DeviceProfile> ret = new LinkedList<>();
        for (DeviceProfile profile : profiles) {
            // A profile is usable when it lists no devices or lists this udid, is not expired, and
            // is not device-less while forDebug is true. For example, a device-less profile is
            // dropped when forDebug is true and kept when it is false.
            boolean isDevice = !profile.hasNoDevices() && !profile.containsDevice(udid);
            boolean forDebugCon = profile.hasNoDevices() && forDebug;
            if (!isDevice && !profile.isExpired() && !forDebugCon) {
                ret.add(profile);
            }
        }
        return ret;
    }

    private boolean isPrefixSigningAllowed() {
        String allowPrefix = getProperties().getStoredProperty(allowPrefixProperty);
        // Only the exact lowercase string true enables prefix signing, unlike the
        // Boolean.parseBoolean check in load; TRUE or yes leave it disabled.
        if ("true".equals(allowPrefix)) {
            _log.info("signing with non-prefixed profile is allowed since property " + allowPrefixProperty + " is set to true");
            return true;
        }
        return false;
    }


    private void loadStoredProfiles() {
        // Only the map's keys are used. load has already cleared the list, so this fills an empty
        // list.
        Map<DeviceProfile, ?> deviceProfiles = ProfileInstaller.loadProfiles(false);
        for (DeviceProfile profile : deviceProfiles.keySet()) {
            profiles.add(profile);
        }
    }

    private String getIpaVersion(AppInfo appInfo) {
        // With SINGLE_VERSION_FOR_APP the version value is used as text, so version 3 leads to
        // com.example.app.3.ipa; any other strategy uses the version key instead.
        if (versionStrategy.equals(VersionStrategy.SINGLE_VERSION_FOR_APP)) {
            return String.valueOf(appInfo.getVersion());
        }
        return appInfo.getVersionKey();
    }

    public VersionStrategy getVersionStrategy() {
        return versionStrategy;
    }

    public void setVersionStrategy(VersionStrategy versionStrategy) {
        this.versionStrategy = versionStrategy;
    }

    public synchronized void reload() {
        // Rebuilds the list from disk; distributionPreference can change here only from -1 to 1.
        load();
    }

    // Orders by distribution preference, then non-prefixed, then wildcard, then expiration date
    final Comparator<DeviceProfile> profileComparator = (a, b) -> {
        // Only when exactly one of the two profiles lists devices does distributionPreference
        // decide the order; with the default -1 the device-listing profile comes first. Otherwise
        // the later tests decide.
        if (!a.hasNoDevices() && b.hasNoDevices()) {
            return distributionPreference;
        }
        if (!b.hasNoDevices() && a.hasNoDevices()) {
            return -distributionPreference;
        }
        // Next, wildcard-suffixed profiles sort first, then wildcard bundles sort first.
        if (a.hasWildcardSuffix() && !b.hasWildcardSuffix()) {
            return -1;
        }
        if (b.hasWildcardSuffix() && !a.hasWildcardSuffix()) {
            return 1;
        }
        if (a.isWildcardBundle() && !b.isWildcardBundle()) {
            return -1;
        }
        if (b.isWildcardBundle() && !a.isWildcardBundle()) {
            return 1;
        }
        // Final tiebreak: the earlier expiration date sorts first, so among otherwise equal
        // candidates the profile that expires soonest is chosen.
        return a.getExpirationDate().compareTo(b.getExpirationDate());
    };
}
