/*
 * Adapts the shared Android device logic to watches: each constructor marks the watch category,
 * and the two cloud-based ones also refresh the device info and initialize device state. Only
 * non-instrumented apps are handled. installApplication and executeCommand reject instrumentation,
 * sendCommand and getInetAddress always throw, and isFeatureSupported reports false for every
 * feature. Installing resolves the app to a local file, removes any earlier copy through
 * runPackageOperation, installs it and opens a new app session.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.net.InetAddress;

import org.openqa.selenium.WebElement;

public class AndroidWatchDevice extends AbstractAndroidDevice {

	public AndroidWatchDevice(AndroidDevice device) {
		super(device);
		setDeviceCategory(DeviceCategory.WATCH);
		deviceInfo.setCategory(DeviceCategory.WATCH);
	}

	public AndroidWatchDevice(DeviceInfo deviceInfo, String hostIp) {
		super(deviceInfo);
		setDeviceCategory(DeviceCategory.WATCH);
		DeviceListBuilder.refreshCloudDeviceInfo(hostIp, deviceInfo);
		initDeviceState();
	}

	public AndroidWatchDevice(CloudServerDeviceInfo info) {
		super(info);
		setDeviceCategory(DeviceCategory.WATCH);
		getDeviceInfo().resolveAgentAddressFromCloud(info);
		initDeviceState();
	}

	@Override
	public void unlockScreen() {
		// Sends key event 82, the Android menu key, waits 200 ms, then presses Home.
		runAdbShellArgs(new String[] { "input keyevent 82" });
		ThreadUtils.sleep(200);
		performAction("{HOME}", null, -1, false, 0, 0);
	}

	@Override
	public AppLaunchInfo installApplication(String appFile, boolean instrument, boolean uninstall, boolean forceSign,
			long timeout, SigningCredentials signingCredentials) {
		if (instrument) {
			String s = "Instrumented application is not supported in android watch devices";
			_log.error(s);
			throw new InternalException(null, s, InternalException.USER_INPUT_ERROR);	
		}
		String appBundleId = null;
		boolean isUrl = FileUtils.isUrl(appFile);
		File tempApp = null;
		// isUrl is tested before appFile is replaced by getFileHash's result. For a URL that
		// result is kept as tempApp and deleted in the finally block on every path, including the
		// early cloud return.
		appFile = getFileHash(appFile);
		if (isUrl)
			tempApp = new File(appFile);
		try {
			File file = new File(appFile);
			String appVersion = null;
			// A path with no file behind it is taken as an application name. The application list
			// is loaded first if it is empty, and a cloud app is installed through
			// installCloudApplication instead.
			if (!file.exists()) {
				// attempt to get application by name
				if (ApplicationManager.getInstance().getApplicationCount() == 0) {
					ApplicationManager.getInstance().findImportedApplication();
				}
				AppItem item = AppUtils.getAppByName(appFile, timeout);
				if (item != null) {
					if (item.isCloudApp()) return installCloudApplication(item, instrument, uninstall, null);
					appFile = item.getFile().getAbsolutePath();
					appBundleId = item.getPackageName();
					appVersion = item.getVersionName();
				}
			} 
			file = new File(appFile);
			if (!file.exists()) throw new RuntimeException("File not found: " + appFile);
			if (appBundleId == null) {
				// If the package name cannot be read, no earlier copy is removed and the session
				// opens with a null bundle id.
				try {
					appBundleId = InstrumentationUtils.getPackageInfo(new File(appFile), false).packageName;
				} catch (Exception ex) {}
			}
			// Removes any earlier copy of the app before installing; "-k", which keeps the app's
			// data, is passed only when uninstall is true, as ApplicationInstaller does for replace.
			if (appBundleId != null) runPackageOperation(appBundleId, false, !uninstall, false, false);
			installAppWithInstrumentation(instrument, appFile, null);
			if (ApplicationManager.getInstance().getApplicationCount() == 0) {
				ApplicationManager.getInstance().findImportedApplication();
			}
			return newAppSession(appBundleId, appVersion);
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(tempApp);
		}
	}

	@Override
	protected boolean runPackageOperation(String bundleId, boolean start, boolean keepAppAndData, 
			boolean checkExistence, boolean successIfFailure) {
		try {
			// A "cloud:" id is resolved and removed through the cloud path. Otherwise the part
			// after a slash is dropped, so "com.example/.Main" uninstalls "com.example".
			if (bundleId != null && bundleId.startsWith("cloud:")) {
				return uninstallCloudApp(resolvePackageName(bundleId), false);
			}
			if (bundleId != null && bundleId.contains("/")) bundleId = bundleId.split("/")[0];
			println("Uninstall: " + bundleId);
			String option = "";
			if (!keepAppAndData) option = "-k ";
			// Returns true once the shell command runs without an exception; pm's output is
			// printed but not checked.
			println(runShellCommand("pm uninstall " + option + bundleId, 60000));
			return true;
		} catch (Exception e) {
			_log.error("Exception caught", e);
		}
		return false;
	}

	@Override
	protected boolean isInstrumentationMode() {
		return false;
	}

	@Override
	public void executeCommand(String app, CommandParams params) {
		Boolean forceStop = params.getBoolean("relaunch");
		Boolean instrumented = params.getBoolean("instrumented");
		println("LAUNCH: native launch a: " + app + ", instu:" + instrumented + " stop: " + forceStop);
		if (instrumented) {
			String s = "Instrumented application is not supported in android watch devices";
			_log.error(s);
			throw new InternalException(null, s, InternalException.USER_INPUT_ERROR);	
		}
		// setActivity receives the resolved package name, and the launch then reads the inherited
		// packageName and currentActivity fields. Instrumentation is switched off on the screen
		// injector afterwards.
		setActivity(resolvePackageName(app));
		launchApplication(packageName, currentActivity, forceStop);
		getScreenInjector().setInstrumentationEnabled(false);
	}

	@Override
	public String sendCommand(WebElement element, int command, String args, long timeout) {
		throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public boolean isFeatureSupported(long feature) {
		return false;
	}
	
	@Override
	public InetAddress getInetAddress() {
		throw new InternalException(null, "Retrieval of the local WiFi address of an Android-wear device is not supported",
				InternalException.INTERNAL_ERROR);
	}
}
