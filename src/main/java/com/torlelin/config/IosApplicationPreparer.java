/*
 * Prepares an iOS application file for installation on one device. It accepts either an existing
 * local file or an application manager entry, decides whether the app must be instrumented or
 * re-signed, picks a provisioning profile and produces the file to install. prepareApplication
 * runs the steps in a fixed order: initFromLocalPath, checkResigning, selectProvisionProfile
 * (skipped in Mac grid mode), prepareOutputFile and buildOutputFile. The ValueHolder fields carry
 * state from one step to the next, so the steps cannot be reordered. Cloud manager entries stop
 * after the first step and are returned for the caller to handle, and cleanUp later deletes the
 * output only when it was a temp file.
 */
package com.torlelin.config;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AppPaths;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.instrumentation.ios.InstrumentationStatus;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.profile.DeviceProfile;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ValueHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class IosApplicationPreparer {

    /**
     * Settings key read by isKeepTempFiles; when its value parses as true, cleanUp leaves temp
     * install files on disk.
     */
    public static final String KEEP_TEMP_FILES_KEY = "ios.keep.temp.install.files";
    /**
     * Lock objects keyed by bundle id and shared by every instance, so preparers of the same
     * bundle run loadIpaProperties one at a time; nothing in this class removes an entry.
     */
    private static final Map<String, Object> instanceLocks = new ConcurrentHashMap<>();

    /**
     * The EnumSet used to determine if the {@link ApplicationSource} that determined
     * an application is one of the local sources.
     */
    public static final EnumSet DEFAULT_APP_SOURCES =
            EnumSet.of(ApplicationSource.LOCAL_FROM_PATH,
                    ApplicationSource.LOCAL_FROM_APPLICATION_MANAGER);
    protected final static Logger _log = Logger.getLogger(IosApplicationPreparer.class);

    /**
     * Passed with the path to AppUtils.getAppByName when looking up a manager entry; the
     * four-argument constructor passes -1.
     */
    private final long id;
    private final String applicationPath;
    private final boolean useCloudSource;
    private final boolean instrument;
    private final DeviceInfo deviceInfo;
    /**
     * The file that instrumentation or signing reads, set either from the local path or by
     * resolveOriginalFile.
     */
    private final ValueHolder<File> sourceFile = new ValueHolder<>();
    /**
     * The file handed to the installer: sourceFile itself, a temp file, or a file in the profile
     * directory, as chosen by prepareOutputFile.
     */
    private final ValueHolder<File> outputFile = new ValueHolder<>();
    private final ValueHolder<IosInstrumentation> instrumentation = new ValueHolder<>();
    private final ValueHolder<AppItem> appManagerEntry = new ValueHolder<>();
    /**
     * Set by initFromLocalPath or resolveOriginalFile; when true it also forces needsSigning in
     * checkResigning.
     */
    private final ValueHolder<Boolean> needsInstrumentation = new ValueHolder<>();
    private final ValueHolder<Boolean> needsSigning = new ValueHolder<>();
    /**
     * True for local-path input and, in grid mode, for manager entries; when true,
     * prepareOutputFile never places output in the profile directory.
     */
    private final ValueHolder<Boolean> prepared = new ValueHolder<>();
    private final ValueHolder<ApplicationSource> sourceType = new ValueHolder<>();
    private final ValueHolder<DeviceProfile> provisionProfile = new ValueHolder<>();
    /**
     * When true, the cloud server produces the install file, and local profile selection and
     * profile installation are skipped.
     */
    private final ValueHolder<Boolean> gridMode = new ValueHolder<>();
    /**
     * When false, selectProvisionProfile does not fetch sign data from the cloud before choosing a
     * profile.
     */
    private boolean cloudSignUpdate = true;
    /**
     * True only when output is a temp file created for signing; cleanUp deletes only that case and
     * buildOutputFile always rebuilds it.
     */
    private final ValueHolder<Boolean> tempOutput = new ValueHolder<>();
    /**
     * Taken first from the instrumentation or the manager entry, then replaced by the ipa
     * properties in loadIpaProperties and again after the build; it names temp and install files
     * and keys the lock.
     */
    private String bundleId;
    private String version;
    private ProvisioningProfileManager profileProvider;
    private AppConfiguration settings;

    /**
     * Create ApplicationPreparer for this device with a path to the application.
     * Will try to extract local application path from parameter - otherwise will treat it as application manager entry.
     *
     * @param applicationPath the local path or application manager key for this application
     * @param instrument set to true to instrument the application
     * @param deviceInfo the device this application should be prepared for
     */
    public IosApplicationPreparer(String applicationPath,
                                  boolean useCloudSource,
                                  boolean instrument,
                                  DeviceInfo deviceInfo) {
        this(applicationPath, useCloudSource, instrument, deviceInfo, -1L);
    }

    public IosApplicationPreparer(String applicationPath,
                                  boolean useCloudSource,
                                  boolean instrument,
                                  DeviceInfo deviceInfo,
                                  long id) {
        this.applicationPath = applicationPath;
        this.useCloudSource = useCloudSource;
        this.instrument = instrument;
        this.deviceInfo = deviceInfo;
        this.id = id;
        // Evaluated once, so later changes to ProductConfig.macGridMode do not affect an existing
        // instance.
        gridMode.set(ProductConfig.macGridMode && OperatingSystemUtil.isOsx());
    }

    public String getBundleIdentifier() {
        // Reads from the instrumentation rather than the bundleId field, so it returns null for a
        // cloud entry, where no instrumentation is created.
        return instrumentation.asOptional().map(IosInstrumentation::getBundleId).orElse(null);
    }

    public String getVersion() {
        return version;
    }
    public AppItem getAppManagerEntry() {
        return appManagerEntry.get();
    }

    public File getOutputFile() {
        return outputFile.get();
    }

    public ApplicationSource prepareApplication() {
        // The returned source kind is ignored here and read back from sourceType instead.
        initFromLocalPath(new File(applicationPath));
        // A source outside the two local kinds, i.e. a cloud manager entry, returns with no source
        // file, output or instrumentation set.
        if (!DEFAULT_APP_SOURCES.contains(sourceType.get())) {
            return sourceType.get();
        }

        // calculate if instrumentation/signing needs to be done
        if (sourceFile.isEmpty() || !sourceFile.get().exists()) {
            _log.error("iOS application - will use input path as source path.");
            throw new InternalException(null, "iOS application - source path not set", InternalException.INTERNAL_ERROR);
        }
        // checkResigning reads sourceFile and needsInstrumentation, so it must follow the
        // existence check and initFromLocalPath.
        checkResigning();

        if (gridMode.get()) {
            _log.debug("Using temp file for installation of ios application. (Grid on Mac)");
        } else {
            // gets sign data from cloud if needed
            selectProvisionProfile();
        }
        // In grid mode prepared is always true, so prepareOutputFile never reaches
        // createInstallFile, which needs the profile that grid mode does not select.
        prepareOutputFile();

        buildOutputFile(deviceInfo.getSerialNumber());
        // bundleId is refreshed from the instrumentation after the build.
        bundleId = instrumentation.get().getBundleId();

        return sourceType.get();
    }

    public void setProvisionProfile(DeviceProfile provisionProfile) {
        this.provisionProfile.set(provisionProfile);
        // Requires the instrumentation to exist, which initFromLocalPath ensures for both local
        // source kinds; the instrumentation then signs with this profile.
        instrumentation.get().setProvisionProfile(provisionProfile);
    }

    private void selectProvisionProfile() {
        try {
            if (cloudSignUpdate) {
                IosAppUtils.ensureProvisionProfile(deviceInfo.getSerialNumber());
            } else {
                _log.info("iOS application - Not trying to update sign data from cloud");
            }
        } catch (Exception e1) {
            _log.error("Failed to get sign data from cloud", e1);
        }

        // The profile is chosen for the device serial and the current bundleId, so this must run
        // after initFromLocalPath has set bundleId.
        setProvisionProfile(getProfileProvider().selectProfile(deviceInfo.getSerialNumber(), false, bundleId));
        _log.debug("iOS application - chosen provision profile: " + provisionProfile.get());
    }

    private void prepareOutputFile() {
        // source and output file may be the same when no instrumentation/signing is needed

        if (needsInstrumentation.get() && !prepared.get()) {
            outputFile.set(createInstallFile());
            tempOutput.set(false);
        }

        else if (needsSigning.get()) {
            // sign into a temp file
            _log.debug("iOS application - will create a temp fle for the installation ipa");
            try {
                outputFile.set(getTempFileCreator().findOrCreateTempFile(bundleId, ".ipa", null,true));
                tempOutput.set(true);
            } catch (Exception e1) {
                throw new InternalException(e1, "Failed to create a temp file for signing", InternalException.INTERNAL_ERROR);
            }
        } else {
            // original application fits to device
            tempOutput.set(false);
            outputFile.set(sourceFile.get());
        }

        // instrumentation should write its result to this file
        instrumentation.get().setOutputOverride(outputFile.get());
        _log.debug("iOS application - output file was set to " + outputFile.get());
    }


    private void verifyAppFolder(File sourceFile) {
        IosAppUtils.findAppInZip(sourceFile).orElseThrow(() -> new InternalException(null, "Found no *.app folder in " + sourceFile.getAbsolutePath(), InternalException.USER_INPUT_ERROR));
    }

    public void setProfileProvider(ProvisioningProfileManager profileProvider) {
        this.profileProvider = profileProvider;
    }

    /**
     * Falls back lazily to the shared manager unless setProfileProvider injected one; inject
     * before prepareApplication for the injected provider to be used.
     */
    private ProvisioningProfileManager getProfileProvider() {
        if (profileProvider == null) {
            profileProvider = ProvisioningProfileManager.getInstance();
        }
        return profileProvider;
    }

    /**
     * Deletes temp files used in the process
     */
    public void cleanUp() {
        // Nothing to delete if preparation never reached prepareOutputFile.
        if (outputFile.isEmpty()) {
            return;
        }
        Path file = outputFile.get().toPath();

        // Output in the profile directory or the source file itself is never deleted here.
        if (!tempOutput.get()) {
            return;
        }

        if (isKeepTempFiles()) {
            _log.debug("iOS application - install file was saved to a temp file and won't be deleted: " + file);
            return;
        }

        try {
            // Delete failures are only logged at debug level, so cleanUp does not throw on IO
            // errors.
            Files.deleteIfExists(file);
        } catch (IOException e1) {
            _log.debug("iOS application - failed to delete temp file " + file);
        }
    }

    /**
     * needsSigning becomes true in priority order: instrumentation is needed, a user-defined
     * profile is set, or the source cannot be installed on the device unchanged; otherwise it is
     * false.
     */
    private void checkResigning() {
        _log.trace("iOS - will check if application resign is needed for " + sourceFile);

        if (needsInstrumentation.get()) {
            _log.trace("iOS app - needs to be signed - because the app should be instrumented");
            needsSigning.set(true);
        } else if (getProfileProvider().getUserDefinedProfile().isPresent()) {
            _log.trace("iOS app - needs to be signed - because user defined profile was set");
            needsSigning.set(true);
        } else if (!ProfileInstaller.canInstallOnDevice(sourceFile.get().getAbsolutePath(), deviceInfo)) {
            _log.trace("iOS app - needs to be signed - because it can't be installed on target device");
            needsSigning.set(true);
        } else {
            _log.trace("iOS app - no need to sign application");
            needsSigning.set(false);
        }

    }

    /**
     * Download instrumented iOS application to a mac machine to install the application to physical device.
     * @param source  original iOS application (.ipa file)
     * @param dest    the instrumented iOS application
     * @param key     the device serial number
     * @param isInstrumented true for instrumented iOS application
     */
    private  void copyInstrumentedApp(File source, File dest, String key, boolean isInstrumented) {

        // Download instrumented File
        File instrumentatedFile = CloudServerManager.getInstance().getCloudServer(CloudServerManager.getInstance().getActiveServerKey()).instrumentApplication(source, key, isInstrumented);
        _log.debug("Instrumented iOS application was downloaded to file: " + instrumentatedFile.getAbsolutePath());

        // Create destination dir

        boolean createStatus = dest.getParentFile().mkdirs();
        // mkdirs returns false when the directory already exists, so a false status here is not by
        // itself a failure.
        _log.debug("Creating directories for: " + dest.getParentFile().getAbsolutePath() + " status: " + createStatus );

        // Move instrumented application to destination path
        boolean copyStatus = instrumentatedFile.renameTo(dest);
        _log.debug("Renaming instrumented iOS application to file: " + dest.getAbsolutePath() + " status: " + copyStatus );
        // renameTo can fail, for example across file systems or when dest exists; Files.move with
        // REPLACE_EXISTING then overwrites dest, and a failure there becomes OPERATION_FAILURE.
        if (!copyStatus) {
            try {
                Files.move(instrumentatedFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e1) {
                throw new InternalException(e1, "Failed to move downloaded iOS application to " + dest.getAbsolutePath(), InternalException.OPERATION_FAILURE);
            }
        }

    }
    /**
     * Create the output (deployment) file.
     * Does not verify file instrumentation/signing status.
     *
     * @return the new installation file
     */
    public File buildOutputFile(String serialNumber) {
        // Expects prepareOutputFile to have set outputFile and tempOutput; prepareApplication
        // calls this with the device serial.
        File baseFile = sourceFile.get();
        File destFile = outputFile.get();
        if (gridMode.get()) {
            copyInstrumentedApp(baseFile, destFile, serialNumber, needsInstrumentation.get());
        } else {
            // The file is built when it is a temp file or does not exist yet; an existing non-temp
            // output, such as sourceFile reused or an earlier install file in the profile
            // directory, is installed unchanged.
            if (tempOutput.get() || !outputFile.get().exists()) {
                try {
                    if (needsInstrumentation.get()) {
                        _log.debug("iOS application - will be instrumented");
                        // Both instrument and resign write to the output override set in
                        // prepareOutputFile.
                        instrumentation.get().instrument();
                    } else if (needsSigning.get()) {
                        _log.debug("iOS application - will be signed");
                        instrumentation.get().resign();
                    } else {
                        // no instrumentation/signing was needed
                        _log.debug("iOS application - was not signed or instrumented");
                    }
                } catch (Exception e1) {
                    // The original exception is only logged; the thrown InternalException carries
                    // no cause.
                    _log.error("Instrumentation/signing failed " + baseFile.getAbsolutePath(), e1);
                    throw new InternalException(null, "Instrumentation/signing failed " + baseFile.getAbsolutePath(), InternalException.INTERNAL_ERROR);
                }
            } else {
                _log.debug("iOS application - output file already exists, will be used as-is " + destFile.getAbsolutePath());
            }
            // Runs for every non-grid build, including the unchanged case.
            ProfileInstaller.installProfile(destFile.getAbsolutePath(), serialNumber);
        }

        return destFile;
    }

    /**
     *
     * @param localFile the application local path
     *
     * @return the used sourceType:
     * - if {@code localFile} exists, LOCAL_FROM_PATH
     * - if this application is a cloud application in the application manager, CLOUD_FROM_APPLICATION_MANAGER
     * - if this application is found in the application manager, LOCAL_FROM_APPLICATION_MANAGER
     */
    private ApplicationSource initFromLocalPath(File localFile) {

        // exists() is also true for a directory, so any existing path is treated as local.
        if (localFile.exists()) {
            // application installed with full path
            try {
                sourceFile.set(localFile);

                instrumentation.set(new IosInstrumentation(sourceFile.get(), null, null, null, NullProgressListener.getInstance()));
                // Only the status YES marks the file for instrumentation, and only when
                // instrumentation was requested.
                needsInstrumentation.set(instrument && instrumentation.get().getInstrumentationStatus() == InstrumentationStatus.YES);

                version = instrumentation.get().getBundleVersion();
                bundleId = instrumentation.get().getBundleId();
            } catch (InternalException e) {
                // Only user-input errors propagate; other failures leave instrumentation, version
                // and bundleId as they were, and loading below still runs.
                if (InternalException.USER_INPUT_ERROR.equals(e.getCauseId())) {
                    throw e;
                }
                // other failures are ignored and preparation continues
            } catch (Exception e2) {
                _log.warn("Failed to check instrumentation. continuing " + e2.getMessage());
            }

            // loadIpaProperties stores the file in the application manager and replaces bundleId
            // and appManagerEntry with values read from the ipa.
            loadIpaProperties(localFile);
            prepared.set(true);
            sourceType.set(ApplicationSource.LOCAL_FROM_PATH);

        } else {
            // source is an entry in application manager

            if (ApplicationManager.getInstance().getApplicationCount() == 0) {
                ApplicationManager.getInstance().findImportedApplication();
            }
            // find the specified app item
            appManagerEntry.set(AppUtils.getAppByName(applicationPath, id));

            if (appManagerEntry.isEmpty()) {
                throw new InternalException(null,"iOS application not found in Application manager. Application path: " + applicationPath,
                        InternalException.USER_INPUT_ERROR);
            }

            // Cloud entries return before readBasicFrameworksProperty, with no source file or
            // instrumentation.
            if (appManagerEntry.get().isCloudApp()) {
                // cloud application
                sourceType.set(ApplicationSource.CLOUD_FROM_APPLICATION_MANAGER);
                return sourceType.get();
            }

            // read the manager item metadata
            bundleId = appManagerEntry.get().getPackageName();
            version = appManagerEntry.get().getVersionName();


            // resolveOriginalFile sets sourceFile and needsInstrumentation; if neither candidate
            // file exists, sourceFile stays empty and the check below throws.
            resolveOriginalFile();

            if (sourceFile.isEmpty()) {
                throw new InternalException(null, "The application file is missing from both original-apks and apks directories", InternalException.OPERATION_FAILURE);
            }

            try {
                instrumentation.set(new IosInstrumentation(sourceFile.get(), getApkDir(), null, null, NullProgressListener.getInstance()));
            } catch (Exception e1) {
                throw new InternalException(e1, "iOS application - error while preparing application", InternalException.USER_INPUT_ERROR);
            }

            // Manager entries count as prepared only in grid mode, which in normal mode lets an
            // instrumented build go to the profile directory.
            prepared.set(gridMode.get());
            sourceType.set(ApplicationSource.LOCAL_FROM_APPLICATION_MANAGER);
        }

        instrumentation.get().readBasicFrameworksProperty();
        return sourceType.get();
    }

    private void resolveOriginalFile() {
        // The original copy is looked up by its original name in the data directory, while the
        // manager's own file must lie under the apk directory.
        File orig = new File(getDataDir(), appManagerEntry.get().getOriginalName());
        File out = appManagerEntry.get().getFile();
        // Path.startsWith compares whole path components, so a file under a sibling folder such as
        // apks2 does not pass.
        if (!out.toPath().startsWith(getApkDir().toPath())) {
            throw new InternalException(null,
                    "Wrong assumption - application is not under apk folder: " + appManagerEntry.get().getFile(),
                    InternalException.INTERNAL_ERROR);
        }

        // decide if instrumentation is needed and set source file
        if (instrument) {
            if (out.exists()) {
                needsInstrumentation.set(false);
                sourceFile.set(out);
            } else if (orig.exists()) {
                needsInstrumentation.set(true);
                sourceFile.set(orig);
            }
        } else {
            needsInstrumentation.set(false);
            if (orig.exists()) {
                sourceFile.set(orig);
            } else if (out.exists()){
                sourceFile.set(out);
            }
        }

    }
    /**
     * Load properties from the application file and store the application in the application manager
     */
    private void loadIpaProperties(File applicationFile) {
        // The lock key is the bundleId from the instrumentation created just before.
        synchronized (getInstanceLock(bundleId)) {
            ValueHolder<Properties> localIosProperties = new ValueHolder<>();

            try {
                _log.info("Will load IPA: " + applicationFile.getAbsolutePath());
                localIosProperties.set(getProfileProvider().instrumentIpa(instrumentation.get(), NullProgressListener.getInstance()));
            } catch (Exception e1) {
                throw new InternalException(e1, "could not load properties for application " + applicationFile, InternalException.UNKNOWN);
            }
            try {
                String appFileName = localIosProperties.get().getProperty("file.name");
                ApplicationManager.getInstance().storeOriginalApplication(applicationFile, appFileName);
                // Rescans imported applications so findApplication can see the entry just stored.
                ApplicationManager.getInstance().findImportedApplication();

                // bundleId is replaced by the value from the ipa, so later file names use it.
                bundleId = localIosProperties.get().getProperty("bundleIdentifier");
                appManagerEntry.set(ApplicationManager.getInstance().findApplication(bundleId));

            } catch (IOException e1) {
                throw new InternalException(e1, "iOS application preparation failed when installing from path.", InternalException.OPERATION_FAILURE);
            }
        }
    }


    /**
     * Create the install file for the current bundle id in the provision profile's directory
     */
    private File createInstallFile() {
        // The name is fixed per bundle, e.g. bundle id a.b gives a.b.1.ipa in the profile
        // directory, so a file built earlier is found by buildOutputFile and installed unchanged.
        return new File(provisionProfile.get().getOrCreateProfileDir(), bundleId + "." + "1" + ".ipa");
    }

    /**
     * Null means no override; isSigningEnabled then falls back to AbstractDevice.isTrustIgnored().
     */
    private Boolean signOverride = null;
    private File customApkDir;
    private File customDataDir;
    private TempFileManager tempFileCreator;

    /**
     * Set settings - otherwise default will be used
     * @param settings the settings that should be used
     */
    public void setSettings(AppConfiguration settings) {
        this.settings = settings;
    }

    private AppConfiguration getSettings() {
        // The global configuration is looked up on each call, not cached.
        if (null == settings) {
            return AppConfiguration.getInstance();
        }
        return settings;
    }

    /**
     * Override the default sign setting
     */
    public void setSignOverride(boolean override) {
        this.signOverride = override;
    }

    private boolean isSigningEnabled() {
        if (null != signOverride) {
            return signOverride.booleanValue();
        }
        return AbstractDevice.isTrustIgnored();
    }

    private File getApkDir() {
        // The apk directory bounds where manager files may lie and is passed to the
        // instrumentation of manager entries.
        if (null != customApkDir) {
            return customApkDir;
        }
        return AppPaths.getApksDir();
    }

    public void setCustomApkDir(File customApkDir) {
        this.customApkDir = customApkDir;
    }

    private File getDataDir() {
        // Directory where the original copies of manager entries are looked up.
        if (null != customDataDir) {
            return customDataDir;
        }
        return AppPaths.getOriginalApksDir();
    }

    public void setCustomDataDir(File customDataDir) {
        this.customDataDir = customDataDir;
    }

    private TempFileManager getTempFileCreator() {
        // Falls back to the shared temp file manager on each call unless one was injected.
        if (null != tempFileCreator) {
            return tempFileCreator;
        }
        return TempFileManager.getInstance();
    }

    public void setTempFileCreator(TempFileManager tempFileCreator) {
        this.tempFileCreator = tempFileCreator;
    }

    public void setCloudSignUpdate(boolean cloudSignUpdate) {
        this.cloudSignUpdate = cloudSignUpdate;
    }

    private boolean isKeepTempFiles() {
        // A missing property gives false, and any value other than "true" (case ignored) parses as
        // false.
        return Optional.ofNullable(getSettings().getProperty(KEEP_TEMP_FILES_KEY))
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    // one lock object per bundle id
    private static Object getInstanceLock(String key) {
        // ConcurrentHashMap.putIfAbsent is atomic, so all callers with the same key get the same
        // object and a losing caller's new Object is discarded; a null key throws
        // NullPointerException.
        instanceLocks.putIfAbsent(key, new Object());
        return instanceLocks.get(key);
    }
}
