/*
 * Launches and stops apps on one iOS device. A static map keeps one launcher per device id,
 * created on first request once development mode is set up. A launch first resolves the argument
 * to an installed app, by bundle id and then by URL scheme. It then makes repeated attempts: each
 * one submits a LaunchTask to a shared thread pool, waits up to ten seconds, and confirms the
 * launch by finding a running process whose path ends like the app's path. findAppInfo, stopApp
 * and launchApp are synchronized, so only one of them runs per launcher at a time.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.ThreadUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class AppLauncher {

	static final Logger _log = Logger.getLogger(AppLauncher.class);
	/**
	 * Maps each device id to its launcher. getInstance adds entries and close removes them.
	 */
	private final static Map<String, AppLauncher> cache = new ConcurrentHashMap<>();
	/**
	 * One pool is shared by all devices. Its threads carry the ios-launch- prefix, and only
	 * shutdownExecutor stops it.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("ios-launch-"));
	private static final int ZERO_VALUE = 0;

	/**
	 * Synchronized so that two callers for the same new device cannot both create a launcher. If
	 * init throws, nothing is cached and the next call tries again.
	 */
	public static synchronized AppLauncher getInstance(String deviceId) {
		AppLauncher appLauncher = cache.get(deviceId);
		if (appLauncher == null) {
			appLauncher = new AppLauncher(deviceId);
			appLauncher.init();
			cache.put(deviceId, appLauncher);
		}
		return appLauncher;
	}

	/**
	 * Only forgets the launcher. Launch tasks already running are not cancelled.
	 */
	public static synchronized void close(String deviceId) {
		AppLauncher appLauncher = cache.remove(deviceId);
		if (appLauncher != null) {
			_log.info("Removed information on launched apps on device " + appLauncher.deviceId);
		}
	}

	final String deviceId;
	/**
	 * Receives messages from the native launch call of every LaunchTask of this launcher and logs
	 * them under the name Application Launch.
	 */
	InstrumentsMessageListener messageListener;

	private AppLauncher(String deviceId) {
		this.deviceId = deviceId;
		messageListener = new InstrumentsMessageListener(this, "Application Launch");
	}

	/**
	 * Runs once for each new launcher. A failure here stops getInstance from returning or caching
	 * the launcher.
	 */
	private void init() {
		if (!DeviceUtils.setupDevelopmentMode(deviceId)) {
			throw new IllegalStateException("Could not setup development mode on device " + deviceId);
		}
	}

	/**
	 * Calls ensureApp first, then looks for an app with exactly this bundle id. Only when no app
	 * has that id is the argument treated as a URL scheme, and the first app listing it is
	 * returned. The result is null when neither search matches.
	 */
	public synchronized AppInfo findAppInfo(String bundle) {
		AppInfo bundleIdInfo = null;
		DeviceUtils.ensureApp(deviceId, bundle);
		Collection<AppInfo> appsInfo = DeviceUtils.getApplicationsInfo(deviceId);
		for (AppInfo appInfo : appsInfo) {
			if (appInfo.getBundleId().equals(bundle)) {
				bundleIdInfo = appInfo;
				break;
			}
		}
		if (bundleIdInfo == null) {
			for (AppInfo appInfo : appsInfo) {
				if (appInfo.getUrlSchemes().contains(bundle)) {
					bundleIdInfo = appInfo;
					_log.debug("Found bundle id " + appInfo.getBundleId() + " for url scheme " + bundle);
					break;
				}
			}
		}
		return bundleIdInfo;
	}

	/**
	 * Splash board processes are killed only when the app kill reports success. That result is
	 * returned unchanged.
	 */
	public synchronized boolean stopApp(String packageName) {
		boolean ret = InstrumentsConnection.getConnection(deviceId).killApplication(packageName);
		if (ret) {
			InstrumentsConnection.getConnection(deviceId).killSplashBoardProcesses();
		}
		return ret;
	}

	public synchronized boolean launchApp(String bundle) {
		boolean isBrowser = "com.torlelin.Browser".equals(bundle);
		boolean isMayfly = "com.torlelin.Mayfly".equals(bundle);
		boolean isLaunchAgent = "com.torlelin.LaunchAgent".equals(bundle);
		// Three fixed bundle ids count as privileged. They get a single first attempt followed by
		// a check of the device log.
		boolean isPrivileged = isBrowser || isMayfly || isLaunchAgent;
		boolean result = false;
		AppInfo appInfo = findAppInfo(bundle);
		if (appInfo != null) {
			int maxTries;

			// privileged apps get a single attempt before the device log is checked
			if (isPrivileged) {
				maxTries = 1;
			} else {
				maxTries = 4;
			}

			result = launchWithRetries(appInfo, appInfo.getPath(), appInfo.isDebug(), maxTries);

			// After a failed privileged launch, the device log is collected with the argument
			// 60000 and searched for an invalid code signature message. If the message is found,
			// the launch ends with an InternalException asking the user to open the bridge app.
			// Otherwise three more attempts follow, so a privileged bundle makes at most 1 + 3 = 4
			// attempts.
			if (isPrivileged && !result) {
				StringBuilder errorLog = new StringBuilder();

				try {
					DeviceUtils.collectLog(deviceId, 60000, errorLog);

					if (errorLog.toString().contains("because it has an invalid code signature")) {
						throw new InternalException(null, "Please Launch iOS Bridge Application On The Device. This Is Only Required Upon First Connection.", InternalException.INTERNAL_ERROR);
					}
				} catch (InterruptedException e) {
					_log.warn("Can not get the log from the device", e);
				}

				result = launchWithRetries(appInfo, appInfo.getPath(), appInfo.isDebug(), 3);
			}
		}

		return result;
	}

	/**
	 * Returns the pid of the first running process whose path matches the app path plus executable
	 * name on up to four trailing segments. Returns 0 when no process matches.
	 */
	private int findPid(AppInfo appInfo) {
		Collection<IosProcess> runningProcesses = InstrumentsConnection.getConnection(this.deviceId).getRunningProcesses();
		// Example: path /var/x/Foo.app with executable Foo ends in the segments x, Foo.app, Foo. A
		// process at /private/var/x/Foo.app/Foo then matches on Foo, Foo.app, x and var.
		String[] appPathSegments = (appInfo.getPath() + "/" + appInfo.getBundleExecutable()).split("/");
		for (IosProcess process : runningProcesses) {
			if (process.path == null) {
				continue;
			}
			String[] processPathSegments = process.path.split("/");
			int currentProcessSegment = processPathSegments.length - 1;
			int currentAppSegment = appPathSegments.length - 1;
			int segmentsChecked = 0;
			boolean found = true;
			// Compares from the last segment backward, at most four pairs (segmentsChecked 0 to
			// 3). If either path runs out of segments first, the part already compared counts as a
			// match.
			while (segmentsChecked <= 3 && currentProcessSegment >= 0 && currentAppSegment >= 0) {
				if (!processPathSegments[currentProcessSegment].equals(appPathSegments[currentAppSegment])) {
					found = false;
					break;
				}
				currentProcessSegment--;
				currentAppSegment--;
				segmentsChecked++;
			}
			if (found) {
				return process.pid;
			}
		}
		// 0 means not found, which launchWithRetries detects with pid < 1.
		return 0;
	}

	/**
	 * Sets up development mode again, ignoring its result. It then starts SpringBoard through the
	 * same native call, with its own listener and both flags 0, and returns the native result.
	 */
	public int unlockDevice() {
		DeviceUtils.setupDevelopmentMode(deviceId);
		return ExperideviceLibrary.launch_via_debugserver("com.apple.springboard", "/System/Library/CoreServices/SpringBoard.app", this.deviceId, new InstrumentsMessageListener(this, "Device Unlock"), ZERO_VALUE, ZERO_VALUE);
	}

	/**
	 * Kills debug server processes once, then loops until an attempt is confirmed or maxTries
	 * attempts have run. At least one attempt is always made.
	 */
	private boolean launchWithRetries(AppInfo appInfo, String appExecutablePath, boolean isDebug, int maxTries) {
		int numberOfTries = 0;
		boolean launchSucceeded = false;
		final String bundle = appInfo.getBundleId();
		InstrumentsConnection.getConnection(deviceId).killDebugServerProcesses();
		do {
			Callable<Integer> launch = new LaunchTask(this, bundle, appExecutablePath, isDebug);
			Future<Integer> future = executor.submit(launch);
			try {
				int timeout;
				timeout = 10;
				// A native result of 0 within ten seconds counts as a successful launch.
				launchSucceeded = future.get(timeout, TimeUnit.SECONDS) == 0;
			} catch (InterruptedException e) {
				launchSucceeded = false;
			} catch (ExecutionException e) {
				_log.error("Could not run " + bundle + " on " + deviceId, e.getCause());
				launchSucceeded = false;
			} catch (TimeoutException e) {
				// A native call still running after ten seconds is taken as started. The pid check
				// below decides whether it really did.
				launchSucceeded = true;
			}
			if (launchSucceeded) {
				// The delay grows by 2000 for each earlier attempt: 0 on the first try, 6000 on
				// the fourth.
				int seconds = 2000 * numberOfTries;
				ThreadUtils.sleep(seconds);
				int pid = findPid(appInfo);
				_log.debug("pid for bundle " + bundle + " : " + pid);
				// If no process is found, the code waits once more and checks again. A second miss
				// marks the attempt failed and cancels its future with interruption.
				if (pid < 1) {
					ThreadUtils.sleep(2000);
					pid = findPid(appInfo);
					_log.debug("pid for bundle " + bundle + " : " + pid);
					if (pid < 1) {
						launchSucceeded = false;
						future.cancel(true);
					}
				}
			}
			numberOfTries++;
		} while (numberOfTries < maxTries && !launchSucceeded);

		return launchSucceeded;
	}

	/**
	 * Stops the pool shared by every launcher. After this, the executor rejects any new launch
	 * submission.
	 */
	public static void shutdownExecutor() {
		executor.shutdownNow();
	}

	public Collection<IosProcess> getProcesses() {
		return InstrumentsConnection.getConnection(deviceId).getRunningProcesses();
	}
}
