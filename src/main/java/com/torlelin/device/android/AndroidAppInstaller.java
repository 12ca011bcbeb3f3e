/*
 * Installs an Android APK on a device through adb, optionally instrumenting it first, and reports
 * the "package/target" string the caller uses to launch it. installAndGetTarget resolves the paths
 * and package name, then removes any earlier copy of the app and its test package. It then
 * installs a companion skeleton APK if one exists, installs the main APK, and retries once after
 * an uninstall if that fails. Subclasses supply toInstallablePath and runAdbCommand, so every adb
 * call goes through them, each with a 180,000 ms timeout.
 */
package com.torlelin.device.android;

import com.torlelin.device.AppInfo;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.ApkInfo;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class AndroidAppInstaller {

	private static Logger log = Logger.getLogger(AndroidAppInstaller.class);
	/**
	 * Timeout passed to every runAdbCommand call: 3 * 60 * 1000 = 180,000 ms.
	 */
	private static final long timeoutMillis = 3 * 60 * 1000; // 3 minutes

	public String install(AppInfo appInfo, boolean instrument, boolean keepData) {
		return installAndGetTarget(appInfo, instrument, keepData, null);
	}
	
	public String installAndGetTarget(AppInfo appInfo, boolean instrument,
			boolean keepData, String certificateDir) {
		String apkPath = null, skeletonPath = null, packageName = null;

		File apkFile = appInfo.getFile();
		
		// Property loading failures are ignored, so the getters below may return whatever AppInfo
		// holds without loaded properties.
		try {
			appInfo.loadProperties();
		} catch (Exception e) { 
		}

		apkPath = apkFile.getAbsolutePath();
		// The skeleton sits next to the APK with an "a." prefix, e.g. /apps/demo.apk gives
		// /apps/a.demo.apk; instrumentation may replace this path below.
		File skeletonFile = new File(apkFile.getParentFile(), "a." + apkFile.getName());
		skeletonPath = skeletonFile.getAbsolutePath();
		packageName = appInfo.getPackageName();
		
		// Apps reporting version 2 are never instrumented, whatever the caller asked for.
		if (appInfo.getVersion() == 2)
			instrument = false;

		if (!new File(apkPath).exists()) {
			throw new RuntimeException("File not found: " + apkPath);
		}
		
		String pathToInstall = apkPath;
		ApkInfo instrumentedApkInfo = null;
		
		if (instrument) {
	
			try 
			{
				SigningCredentials signingCredentials = null;
				if (certificateDir != null) 
					signingCredentials = readCredentials(certificateDir);
	
				// On success the install target becomes the instrumentation work directory, and
				// the package name and skeleton path come from the instrumented result; any
				// failure is wrapped in a RuntimeException.
				instrumentedApkInfo = AndroidInstrumentation.instrumentApk(null, apkPath, true, appInfo.getVersionName(), false, signingCredentials);
				pathToInstall = instrumentedApkInfo.getWorkDir().getAbsolutePath();
				packageName = instrumentedApkInfo.getPackageName();
				skeletonPath = instrumentedApkInfo.getApkFile().getAbsolutePath();
			}
			catch (Exception e) { throw new RuntimeException(e); }
		}
		
		// Falls back to reading the package name from the original APK; if that also fails, the
		// uninstall step is skipped.
		if (packageName == null) {
			try 
			{
				packageName = InstrumentationUtils.getPackageInfo(new File(apkPath), false).packageName;				
			} catch (Exception e) {
			}
		}

		if (packageName != null) {
			// keepData inverts into deleteData, so a reinstall that keeps data uninstalls with -k.
			uninstallPackage(packageName, false, !keepData);
			uninstallPackage(InstrumentationUtils.getTestPackageName(packageName), false, !keepData);
		}

		// A skeleton install failure aborts the whole install before the main APK is touched.
		if (skeletonPath != null && new File(skeletonPath).exists()) {
			log.info("Installing skeleton: " + skeletonPath);
			String err = installApk(skeletonPath, keepData);
			if (err != null) {
				throw new InternalException(null, "Failed to install the instrumented application: " + skeletonPath + ", cause: " + err, InternalException.OPERATION_FAILURE);
			}
		}
		else {
			log.warn("Skeleton doesn't exist: " + skeletonPath);
		}
		
		String error = installApk(pathToInstall, keepData);

		// One retry: the package read from the original APK is uninstalled, then the same path is
		// installed again, and a second failure throws.
		if (error != null) {
			
			String packageToUninstall = null;
			
			try
			{
				packageToUninstall = InstrumentationUtils.getPackageInfo(new File(apkPath), false).packageName;
				uninstallPackage(packageToUninstall, false, !keepData);		
			}
			catch (Exception e)
			{
				
			}
			
			error = installApk(pathToInstall, keepData);
			
			if (error != null) {
				throw new InternalException(null, error, InternalException.OPERATION_FAILURE);
			}
		}
		
		String target = null;
		
		if (instrument && instrumentedApkInfo != null) {
			packageName = instrumentedApkInfo.getPackageName();
			target = instrumentedApkInfo.getMainActivity();
		}
		
		// Without instrumentation target stays null, so the result reads like
		// "com.example.app/null" through Java string concatenation.
		return packageName + "/" + target;
	}
	
	/**
	 * Expects certDir to hold a keystore file "fl" and a text file "pm" whose first three lines
	 * are the keystore password, key alias and key password; fewer lines make List.get throw.
	 */
	public SigningCredentials readCredentials(String certDir) throws IOException {
		
		String keyStoreFile = new File(certDir, "fl").getCanonicalPath();
		List<String> text = Files.readAllLines(new File(certDir, "pm").toPath());
		
		String keyStorePassword = text.get(0);
		String keyAlias = text.get(1);
		String keyPassword = text.get(2);
		
		return new SigningCredentials(keyStoreFile, keyStorePassword, keyAlias, keyPassword);
	}

	
	/**
	 * Returns null for success or the failure reason. keepData adds -r to adb install. Output
	 * containing "Success" gives null, and "Failure [INSTALL_FAILED_ALREADY_EXISTS]" gives
	 * "INSTALL_FAILED_ALREADY_EXISTS". Output with neither marker also gives null. Exceptions come
	 * back as a message string instead of being thrown.
	 */
	protected String installApk(String apkFileName, boolean keepData) {
		try
		{
			String installablePath = toInstallablePath(apkFileName);
			
			String res = null;
			
			if (keepData)
				res = runAdbCommand(timeoutMillis, "install", "-r", installablePath);
			else
				res = runAdbCommand(timeoutMillis, "install", installablePath);
	
			if (res.contains("Success")) {
				return null;
			} else {
				// extract the reason from an output line like "Failure [REASON]"
				Pattern p = Pattern.compile("Failure\\s+\\[(.*)\\]");
				Matcher matcher = p.matcher(res);		
				
				if (matcher.find()) {
					log.error("Got error when trying to install apk: " + matcher.group(1));
					return matcher.group(1);
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			log.error("Exception caught", e);
			return "Failed to install application " + e.getMessage();
		}
	}
	
	/**
	 * Always deletes the app data, since deleteData is passed as true.
	 */
	public boolean uninstall(String pkg, boolean keepData) {
		return uninstallPackage(pkg, keepData, true);
	}
	
	/**
	 * Uninstalls the test package first, then the package itself, adding -k to keep data when
	 * deleteData is false. Returns true whenever no exception occurs, whatever adb printed.
	 */
	public boolean uninstallPackage(String packageName, boolean skipInstrumentation, boolean deleteData) {
		boolean res = false;
		try {
			log.info("Uninstall: " + packageName);
			
			if (!deleteData) 
			{
				runAdbCommand(timeoutMillis, "shell", "pm", "uninstall", "-k", InstrumentationUtils.getTestPackageName(packageName));
				runAdbCommand(timeoutMillis, "shell", "pm", "uninstall", "-k", packageName);
			}
			else
			{
				runAdbCommand(timeoutMillis, "shell", "pm", "uninstall", InstrumentationUtils.getTestPackageName(packageName));
				runAdbCommand(timeoutMillis, "shell", "pm", "uninstall", packageName);
			}
			
			res = true;
		} catch (Exception e) {
			log.error("Exception caught", e);
		}
		return res;
	}

	protected abstract String toInstallablePath(String path);
	protected abstract String runAdbCommand(long timeoutMillis, String... parameters);
	
}
