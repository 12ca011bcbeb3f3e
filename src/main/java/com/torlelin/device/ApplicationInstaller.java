/*
 * Installs an APK on the owning DeviceApplication and reports the package, activity and version it
 * ended up with. install() first maps the path through AbstractDevice.getFileHash, which gives a
 * local file for a URL; that file is deleted at the end. When the file is missing, findExistingApp
 * looks the path and version key up among known apps. That lookup can rewrite apkPath,
 * skeletonPath, packageName and instrumented, or hand the whole job to the owner's cloud install.
 * resolveApkPath then picks the file to install, instrumenting it when no "a."-prefixed skeleton
 * sits beside it; isCurrentApp vets the package, and installApk uninstalls and installs with one
 * retry. The fields carry state from each step to the next, so the order of these calls matters.
 */
package com.torlelin.device;

import com.torlelin.device.instrumentation.VersionHelper;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.ApkInfo;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.LaunchTarget;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.app.EventData;
import com.torlelin.imagestudio.app.ListenerRegistry;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.MessageBundle;

import java.io.File;

/**
 * Holds one install request plus what is learned while serving it; every private method reads or
 * overwrites the shared fields.
 */
@SuppressWarnings({"MethodWithMultipleLoops", "MethodWithMultipleReturnPoints"})
class ApplicationInstaller {
	// packageName and activityName start null and are filled by findExistingApp, instrumentApk or
	// the APK's package info in install(); skeletonPath is the "a."-prefixed sibling of the APK,
	// or null when it does not exist.
	private String packageName, activityName, skeletonPath;
	private String apkPath;
	// instrumented can be cleared by findExistingApp for version-2 app items, or set when no app
	// matched and the new-instrumentation property is on; replace is passed to the owner's install
	// and, negated, as keepData to the uninstall.
	private boolean instrumented, replace, debug;
	// Version key handed to AppUtils.getAppByName together with the path.
	private long id;
	private SigningCredentials options;
	// True when the app item is package-flagged or the instrumented APK came back signed; in the
	// latter case instrumentApk leaves skeletonPath as it was.
	private boolean alreadyInstalled;
	// Local copy of a downloaded APK, deleted in install()'s finally block; stays null for local
	// paths.
	private File tempFile;
	private String version;
	// Computed in resolveApkPath and recomputed after instrumentation; it decides whether the test
	// package is uninstalled too and whether skeletonPath is kept.
	private boolean skeletonExists;

    final DeviceApplication owner;

	// b is the instrument flag, r the replace flag and d the debug flag, in the order
	// installApplication passes them.
	public ApplicationInstaller(DeviceApplication owner, String filePath,
                                boolean b, boolean r, boolean d, long versionPk,  SigningCredentials options) {
		this.owner = owner;
		packageName = null;
		activityName = null;
		skeletonPath = null;
		alreadyInstalled = false;
		tempFile = null;
		version = null;
		apkPath = filePath;
		instrumented = b;
		replace = r;
		debug = d;
		this.id = versionPk;
		this.options = options;
	}

	public AppLaunchInfo install() {
		boolean isUrl = FileUtils.isUrl(apkPath);
		// From here on apkPath names a local file; for a URL it is also kept in tempFile so the
		// finally block can delete it.
		apkPath = AbstractDevice.getFileHash(apkPath);
		// remote file: remember the local copy so it can be deleted afterwards
		if (isUrl) {
			tempFile = new File(apkPath);
		}
		try {
			File customAppFile = new File(apkPath);
			// Only a path with no file behind it is looked up among known apps. A null result
			// means continue below, possibly with apkPath and other fields rewritten by the
			// lookup.
			if (!customAppFile.exists()) {
				AppLaunchInfo app = findExistingApp();
				if (app != null) {
					return app;
				}
			}

            // Throws when apkPath still has no file, so a failed lookup ends the install here.
            String finalApkPath = resolveApkPath();

			// Package still unknown, for example when there was no lookup and no instrumentation:
			// read it from the APK. A failure is only logged and leaves packageName null, which
			// makes isCurrentApp return false.
			if (packageName == null) {
				try {
					LaunchTarget packageInfo = InstrumentationUtils
							.getPackageInfo(new File(apkPath), true);
					packageName = packageInfo.packageName;
					activityName = packageInfo.activityName;
				} catch (Exception e) {
					AbstractDevice._log.warn("Exception during getting package from " + apkPath, e);
				}
			}
			// verify if we wait to install over the same application
			boolean flag = isCurrentApp();
			// A skeleton path that does not exist is cleared, so installAppWithInstrumentation gets null.
			if (!skeletonExists) {
                AbstractDevice._log.warn("Skeleton doesn't exist: " + skeletonPath);
				skeletonPath = null;
			}

			// finalApkPath may be the instrumentation work directory rather than apkPath.
			installApk(finalApkPath, flag);
			AppLaunchInfo app = buildResult();
			// register the installed app
			ListenerRegistry.notifyListeners(packageName, "android",
					instrumented ? EventData.INSTRUMENTED : EventData.DEBUG,
					1);
			return app;
		} finally {
			// Runs on every exit, including the early return from findExistingApp and any
			// exception.
			if(isUrl)
				org.apache.commons.io.FileUtils.deleteQuietly(tempFile);
		}
	}

    // Returns the path to install: apkPath itself, or the path from instrumentApk when
    // instrumentation is wanted and no skeleton exists. Example: apkPath /apps/x.apk with
    // instrumented true gives skeletonPath /apps/a.x.apk; if that file is present, no
    // instrumentation runs. When not instrumenting, any skeletonPath set by findExistingApp is
    // kept.
    private String resolveApkPath() {
        // expected path of the instrumented skeleton
        String finalApkPath = apkPath;
        if (instrumented) {
            skeletonPath = new File(new File(apkPath).getParentFile(), "a."
                    + new File(apkPath).getName()).getAbsolutePath();
        }
        skeletonExists = skeletonPath != null
                && new File(skeletonPath).exists();
        // the apk itself must exist; instrument it when no skeleton exists
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            throw new RuntimeException("File not found: "+apkPath);
        }
        // An existing skeleton means the APK was already instrumented, so the work is skipped.
        if (!skeletonExists && instrumented) {
            finalApkPath = instrumentApk(apkFile, finalApkPath);
        }
        return finalApkPath;
    }


    /**
     * Output the last known information about the apk
     */
    private AppLaunchInfo buildResult() {
        AppLaunchInfo app = new AppLaunchInfo();
        app.setPackageName(packageName);
        app.setActivityName(activityName);
        app.setVersion(version);
        return app;
    }

    /**
     * Uninstall an existing app, install the app to the device
     */
    private void installApk(String apkPath, boolean currentApp) {
        // runPackageOperation catches its own exceptions and returns false, so only a failure in
        // installAppWithInstrumentation triggers the single retry. keepData is !replace,
        // endInstrumentation is the isCurrentApp result, and the test package is removed only when
        // a skeleton exists. An exception on the second attempt propagates to install().
        try {
            owner.runPackageOperation(packageName, false, !replace,
                    currentApp, skeletonExists);
            owner.installAppWithInstrumentation(replace, apkPath, skeletonPath);
        } catch (Exception e) {
            AbstractDevice._log.warn("Failed to install apk. Retrying.", e);
            owner.runPackageOperation(packageName, false, !replace,
                    currentApp, skeletonExists);
            // If the installation fails, try again
            owner.installAppWithInstrumentation(replace, apkPath, skeletonPath);
        }
    }

    /**
     * Whether the installed package replaces the device's current application
     */
    private boolean isCurrentApp() {
        // True only when the package is known and either the owner has no current package or it is
        // the same one. A package name that AppUtils reports as known is rejected with the
        // blacklist message before any install.
        boolean replaceApp = false;
        if (packageName != null) {
            if (AppUtils.isKnownAppName(packageName)) {
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
            } else if (owner.packageName == null) {
                replaceApp = true;
            } else if (owner.packageName.equals(packageName)) {
                replaceApp = true;
            }
        }
        return replaceApp;
    }

    /**
     * Instrument the apk. Update paths for future reference.
     */
    private String instrumentApk(File file, String apkPath) {
        // Calls AndroidInstrumentation with the field apkPath and the debug and signing options,
        // then takes package, main activity and signed state from the result. When a work
        // directory is produced, the original file is stored under its name, it becomes the
        // current file name, and the imported application's version name is updated. The returned
        // path is that directory, or the unchanged path when there is none.
        String filePath = apkPath;
        try {
            ApkInfo apk = AndroidInstrumentation.instrumentApk(null, this.apkPath,
                    true, null, this.debug, options);
            packageName = apk.getPackageName();
            activityName = apk.getMainActivity();
            alreadyInstalled = apk.isSigned();
            File workDir = apk.getWorkDir();
            if (workDir != null) {
                ApplicationManager.getInstance().storeOriginalApplication(
                        file, workDir.getName());
                filePath = workDir.getAbsolutePath();
                ApplicationManager.getInstance().setCurrentFileName(
                        workDir.getName());
                VersionHelper.updateVersionName(ApplicationManager
                        .getInstance().findImportedApplication());
            }
            // An unsigned result points skeletonPath at the produced APK; skeletonExists follows
            // whether that file exists.
            if (!alreadyInstalled) {
                skeletonPath = apk.getApkFile()
                        .getAbsolutePath();
                skeletonExists = skeletonPath != null
                        && new File(skeletonPath).exists();
            }
        } catch (Exception e1) {
            // Any failure, checked or not, reaches install() as a RuntimeException and no install
            // is attempted.
            throw new RuntimeException(e1);
        }
        return filePath;
    }

    // Returns non-null only when the matched app is a cloud app, whose install is done by the
    // owner. Otherwise it only rewrites fields and returns null so install() goes on with the
    // normal path.
    protected AppLaunchInfo findExistingApp() {
        //Try and import the application list immediately//
        if (ApplicationManager.getInstance().getApplicationCount() == 0) {
            ApplicationManager.getInstance().findImportedApplication();
        }

        AppItem app = AppUtils.getAppByName(apkPath, id);
        if (app != null) {
            // An item whose isPackageValid is true is rejected with the blacklist message.
            if (app.isPackageValid()) {
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
            }
            alreadyInstalled = app.isPackageFlagged();
            if (alreadyInstalled) {
                apkPath = app.getFile().getAbsolutePath();
                packageName = app.getPackageName();
                // Version-2 items are installed without instrumentation, in both branches.
                if (app.getVersion() == 2) {
                    instrumented = false;
                }
            } else {
                // for cloud app
                if (app.isCloudApp()) {
                    return owner.installCloudApplication(app, instrumented,
                            replace, options);
                }

                // for existing app
                File file = app.getFile();
                apkPath = file.getAbsolutePath();
                // Skeleton expected beside the stored file, e.g. .../app.apk gives .../a.app.apk;
                // resolveApkPath later checks whether it exists.
                skeletonPath = new File(file.getParentFile(),"a."+file.getName()).getAbsolutePath();
                packageName = app.getPackageName();
                if (app.getVersion() == 2) {
                    instrumented = false;
                }
                // update version
                version = app.getVersionName();
            }
        } else {
            // No known app matched: the new-instrumentation project property forces
            // instrumentation on, even if the caller did not ask for it.
            if (StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.valueOf("INSTRUMENTATION_NEW_VERSION"))) {
                instrumented = true;
            }
        }
        return null;
    }
}
