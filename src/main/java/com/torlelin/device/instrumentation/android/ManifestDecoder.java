package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Dumps the manifest of an APK with {@code aapt d xmltree}, so that it can run beside the badging
 * dump; the result is the command's output.
 */
class ManifestDecoder implements Callable<ProcessResult> {
	private final File apkFile;

	ManifestDecoder(File apkFile) {
		this.apkFile = apkFile;
	}

	@Override
	public ProcessResult call() {
		return InstrumentationUtils.runCommand(InstrumentationUtils.getApktoolFile().getParentFile(), 0,
				InstrumentationUtils.getAaptExecutable().getAbsolutePath(), "d", "xmltree", apkFile.getAbsolutePath(), "AndroidManifest.xml");
	}
}
