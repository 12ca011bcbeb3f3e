package com.torlelin.device.instrumentation.android;

import java.io.File;

/**
 * The result of instrumenting an APK: its package and launcher activity, whether it was already
 * signed, the APK to install (work dir), the skeleton APK and the bundle properties file.
 */
public class ApkInfo {
	private String packageName;
	private String mainActivity;
	private boolean signed;
	private File workDir;
	private File apkFile;
	private File outputFile;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public File getWorkDir() {
		return workDir;
	}

	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	public File getApkFile() {
		return apkFile;
	}

	public void setApkFile(File apkFile) {
		this.apkFile = apkFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
}
