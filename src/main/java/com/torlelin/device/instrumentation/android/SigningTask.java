/*
 * On call, runs ApkPreparer with the stored listener, app info and signing options and returns the
 * prepared instance. apkFile becomes ApkPreparer's output file, the target of the aligned APK,
 * while ApkPreparer itself picks the input APK.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressListener;

import java.io.File;
import java.util.concurrent.Callable;

final class SigningTask implements Callable {
    final ProgressListener progressListener;
    final AppInfo appInfo;
    final CommandLineOptions signingConfig;
    final File apkFile;

    SigningTask(ProgressListener progressListener, AppInfo appInfo, CommandLineOptions signingConfig, File apkFile) {
        this.progressListener = progressListener;
        this.appInfo = appInfo;
        this.signingConfig = signingConfig;
        this.apkFile = apkFile;
    }

    public ApkPreparer sign() {
        return new ApkPreparer(progressListener, appInfo, signingConfig, apkFile).prepare();

    }

    @Override
    public Object call() {
        return sign();
    }
}
