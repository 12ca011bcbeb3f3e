/*
 * Wraps one re-signing run as a Callable. call hands AndroidInstrumentation.resignApk the stored
 * APK, the keystore file, passwords and alias from signingConfig, the output file and name, and
 * the listener, then returns its result. signingConfig is read only when call runs, so the values
 * it holds at that time are used.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressListener;

import java.io.File;
import java.util.concurrent.Callable;

final class KeystoreSignTask implements Callable<Boolean> {
    final File apkFile;
    final CommandLineOptions signingConfig;
    final File outputFile;
    final String outputName;
    final ProgressListener progressListener;

    KeystoreSignTask(File apkFile, CommandLineOptions signingConfig, File outputFile, String outputName, ProgressListener progressListener) {
        this.apkFile = apkFile;
        this.signingConfig = signingConfig;
        this.outputFile = outputFile;
        this.outputName = outputName;
        this.progressListener = progressListener;
    }

    @Override
    public Boolean call() {
        return AndroidInstrumentation.resignApk(apkFile,
                new File(signingConfig.getKeystoreFile()),
                signingConfig.getKeystorePassword(),
                signingConfig.getKeyPassword(),
                signingConfig.getAlias(), outputFile, outputName, progressListener);
    }
}
