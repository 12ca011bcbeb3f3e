package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.UnusedCodeLocation;
import com.torlelin.dom.wrapper.DumpNode2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationBridge;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.config.ProductConfig;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;
import com.google.common.io.Files;
import com.google.gson.Gson;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.NotImplementedException;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice 
{

	/**
	 * On macOS, output is split on CRLF; on other systems, the local line separator is used.
	 */
	private static String LINE_SEPARATOR = OperatingSystemUtil.isOsx() ? "\r\n" : System.getProperty("line.separator");
	private static String NEW_LINE = "\n";

	protected InstrumentationBridge agent;

	protected double androidVersion = 0;	

	/**
	 * x axis scale for screen co-ordinates
	 */
	private double scaleX;

	/**
	 * y axis scale for screen co-ordinates
	 */
	private double scaleY;

	protected String currentActivity = null;

	private static final String UNLOCK_SUFFIX = ".Unlock";
	private boolean closed = false;

	
	
	/**
	 * Uninstalls an application.
	 *
	 * @param packageName - The package name to be uninstalled
	 * @return True if uninstall has been successfull,otherwise false
	 */
	@Override
	public boolean uninstallApp(String packageName, boolean keepData) {
		if (isNotReady())
			throw new RuntimeException("Device is not ready");
			boolean output = runPackageOperation(packageName, keepData, true, true, true);
			return output;
  }
	/**
	 * Runs an operation on an installed package.
	 */
	protected abstract boolean runPackageOperation(String packageName, boolean keepData, boolean uninstall, boolean stopProcess,
			boolean ignoreMissingApp);
	
	/**
	 * Lists all of the packages installed on the device
	 * @return A list of package names
	 */
	@Override
	public List<String> listAllPackages()
	{
		return listPackages(true);
	}
	
	/**
	 * Lists packages installed on the device
	 * @param includeSystem does the list of packages include system packages
	 */
	@Override
	public List<String> listPackages(boolean includeSystem)
	{
		return AndroidDeviceUtils.listInstalledPackages(getAdbShell(), includeSystem);
	}
	
	/**
	 * Clears the data of an application.
	 * @param packageName
	 */
	@Override
	public void applicationClearData(String packageName) {
		endInstrumentation();
		String packageWithoutUnlock = resolvePackageName(packageName);
		// Only the part before the first slash is kept. For example, com.a/.Main becomes com.a,
		// which is the form pm clear expects.
		if (packageWithoutUnlock!=null && packageWithoutUnlock.contains("/"))
			packageWithoutUnlock = packageWithoutUnlock.split("/")[0];
		// pm clear is used from Android 3 on. Older devices instead fall back to reinstalling the
		// package from its own pulled APK.
		if (androidVersion >= 3) {
			println(runShellCommand("pm clear " + shellQuote(packageWithoutUnlock), 20000));
		} else {
			clearPackage(packageWithoutUnlock, true);
		}
	}

	public File pullApk(String deviceFullPath, String apkFolder) {
		String[] split = deviceFullPath.split("/");
		String apkName;
		// Files from Android 5 and later live as <pkg-dir>/base.apk, so the parent directory name
		// is used instead. Without this, every such pull would be saved under the same name,
		// base.apk.
		if (split.length > 4 && split[split.length - 1].equalsIgnoreCase("base.apk"))
			apkName = split[split.length - 2] + ".apk";
		else
			apkName = split[split.length - 1];
		File apkFile = new File(apkFolder, apkName);
		// From Android 6 on, the APK is first copied to a temp path on the device, and that copy
		// is what gets pulled. Later calls overwrite the same temp file.
		if (androidVersion >= 6) {
			String apkPath = "data/local/tmp/tempApk.apk";
			runAdbWithTimeout(60000, new String[] { "shell", "cp", deviceFullPath, apkPath });
			deviceFullPath = apkPath;
		}
		runAdbWithTimeout(60000, new String[] { "pull", deviceFullPath, apkFile.getAbsolutePath() });
		return apkFile;
	}

	public void clearPackage(String packageName, boolean uninstall) {
		File tempFolder = Files.createTempDir();
		try {
			String packages = runShellCommand("pm list packages -f | grep " + shellQuote(packageName), 10000).replace(LINE_SEPARATOR,
					NEW_LINE);
			String[] split = packages.split(NEW_LINE);
			if (split != null && split.length > 0) {
				// Clear data per all environments
				for (String packageLine : split) {
					// Lines ending in .test are skipped so that test packages are not cleared
					// together with the app.
					if (!packageLine.endsWith(".test")) {
						// The package name is put into the regex without quoting, so any dots in
						// it match any character.
						Pattern pattern = Pattern.compile("package\\:(.*\\.apk)\\=" + packageName);
						Matcher matcher = pattern.matcher(packageLine);
						if (matcher.find()) {
							String deviceFullPath = matcher.group(1);
							// Each matching APK is pulled before the package operation runs, so
							// that it can be installed again afterwards. Uninstalling first would
							// lose the APK.
							File apkFile = pullApk(deviceFullPath, Files.createTempDir().getPath());
							runPackageOperation(packageName, false, uninstall, true, false);
							installApk(!uninstall, apkFile.getAbsolutePath(), null);
						}

					}
				}
			} else {
				_log.warn("package: " + packageName + " not found on the device , nothing to clear");
			}
		} catch (Exception e) {
			// Any failure in the loop is reported as an identification failure, and the original
			// cause is not attached.
			throw new RuntimeException("Failed to identify package: " + packageName);
		} finally {
			tempFolder.delete();
		}
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' so the device
		// shell sees one literal argument. A null value becomes the text null, because
		// String.valueOf is used.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	public long[] measureTransferRate() {
		if (!getDeviceInfo().isRemote()) {
			throw new NotImplementedException("Can't calculate time for local devices yet");
		}
		
		File appFile = new File(new File(new File(StudioConfiguration.getApplicationBaseDir(), "bin"), "adb"),
				"TransferRateTest.apk");
		try {
			installApp(appFile.getAbsolutePath(), false);
		} catch (Exception e) {
			_log.error("Failure to install the test application.", e);
			// A null message is also treated as "already installed", so the test goes on with
			// whatever APK is already on the device.
			if (e.getMessage() == null || e.getMessage().equals("INSTALL_FAILED_ALREADY_EXISTS"))
				; // OK if installed already
			else
				throw e;
		}
		long fullFileSize = getRemoteFileSize(getTransferTestApkPath());
		if (getDeviceInfo().isRemote()) {
			AgentManagementService agent = AgentRegistry.getInstance()
					.findAgent(deviceInfo.getUniqueId()).getService();
			long start = System.currentTimeMillis();
			TempFileManager.getInstance().findOrCreateTempFile("tmp", "test.app", null, true);
			File remoteFile = new File(new File(agent.getTempFilePath()).getParentFile(), "com.torlelin.transferratetest-1.apk");
			long adbTime, totalSendTime;
			try {
				agent.runAdbShell(30000L, new String[] { "-s", getDeviceInfo().getSerialNumber(), "pull",
						getTransferTestApkPath(), remoteFile.getPath() });
				adbTime = System.currentTimeMillis() - start;
				byte[] data = agent.readTempFile(remoteFile.getAbsolutePath());
				if (data == null)
					throw new RuntimeException("Failed to read test application from remote machine");
				totalSendTime = System.currentTimeMillis() - start;
			} catch (Exception e) {
				_log.error("Failed on transfer rate test", e);
				throw e;
			} finally {
				try {
					agent.deleteTempFile(remoteFile.getAbsolutePath());
					uninstallApp(appFile.getAbsolutePath(), false);
				} catch (Exception e1) {
					_log.error("Failed to cleanup", e1);
				}
			}
			// The size is converted to MiB so the result is milliseconds per MiB. For 2 MiB, an
			// adb time of 400 ms and a total of 1000 ms, the method returns {200, 300}.
			double sizeInMb = ((double)fullFileSize) / (1024d*1024d);
			// The second value is the time to read the file from the agent machine only, so the
			// adb pull time is taken away from the total first.
			return new long[] { (long) (adbTime / sizeInMb), (long) ((totalSendTime - adbTime) / sizeInMb) };

		} else {
			throw new IllegalStateException();
		}
	}

	public int getRemoteFileSize(String filePath) {
		String permissions;
		if (getDeviceInfo().isRemote()) {
			AgentManagementService agent = AgentRegistry.getInstance()
					.findAgent(deviceInfo.getUniqueId()).getService();
			permissions = agent.runAdbShell(30000L, new String[] { "-s", getDeviceInfo().getSerialNumber(), "shell", "ls", "-l",
					filePath });
		} else
			permissions = runAdbWithTimeout(30000L, new String[] { "-s", getDeviceInfo().getSerialNumber(), "shell", "ls", "-l",
					getTransferTestApkPath() });
		// Takes the fourth whitespace-separated field of the ls -l line as the size. In a line
		// like "-rw-r--r-- system system 12345 ..." that field is 12345. An ls format with another
		// column order either throws here or returns a wrong value.
		return Integer.parseInt(permissions.split("\\s+")[3]);
	}

	private String getTransferTestApkPath() {
		if (androidVersion < 5)
			return "/data/app/com.torlelin.transferratetest-1.apk";
		return "/data/app/com.torlelin.transferratetest-1/base.apk";
	}

	private boolean closed2 = false;

	@Override
	public void setScreenOn(boolean screenOn) {
		closed2 = screenOn;
	}

	@Override
	public boolean isEmulator2() {
		return closed2 || isPrepared();
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		try {
			String app = getFocusedApp();
			// A focused value with no dot is taken to be a window title rather than a package, so
			// the package name is asked from UIAutomator instead.
			if (!app.contains(".")) {
				_log.debug(
						"Running app \"" + app + "\" does not contain \".\". Assuming invalid name. Getting package name from UIAutomator.");
				app = getInjectorOrInit(true).getUiAutomatorClient().getCurrentPackageName();
			}

			if (app.isEmpty()) {
				_log.error("Unable to acquire current application package version name");
				return Collections.EMPTY_MAP;
			}

			properties.put("application", app);
			properties.put("packageName", packageOf(app));
			properties.put("activity", activityClassName(app));

			// The 300 ms timeout applies to the whole dumpsys command. A slow device returns
			// nothing or throws, and this method then returns an empty map.
			String appInfoResponse = runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "package", shellQuote(packageOf(app)), "|", "grep",
			"version" });

			// Only tokens of the exact form key=value are kept. Later keys with the same name
			// overwrite earlier ones.
			for (String versionInfo : appInfoResponse.split("\\s+")) {
				String[] split = versionInfo.split("=");
				if (split.length == 2) {
					properties.put(split[0], split[1]);
				}
			}

			return properties;
		} catch (Exception e) {
			_log.error("Unable to acquire current application package version name", e);
			return Collections.EMPTY_MAP;
		}
	}

	public AppLaunchInfo getFocusedPackageAndActivity() {
		String tmp = "";
		String packageName = "";
		String activityName = "";
		AppLaunchInfo appInfo = new AppLaunchInfo();
		try {
			// Two attempts are made, 50 ms apart. mCurrentFocus is tried first and mFocusedApp
			// second. If both fail, the package and activity names stay empty.
			for (int i = 0; i < 2; i++) {
				tmp = runShell("dumpsys window windows | grep mCurrentFocus", 1000).trim();
				Pattern pattern = Pattern.compile("mCurrentFocus=[App]*Window[Token]*\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\}");
				Matcher matcher = pattern.matcher(tmp);
				if (matcher.find()) {
					packageName = matcher.group(1);
					activityName = matcher.group(2);
					break;
				}
				// Fall back to mFocusedApp when mCurrentFocus does not match
				tmp = runShell("dumpsys window windows | grep mFocusedApp", 1000).trim();
				pattern = Pattern.compile("mFocusedApp.+Record\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\,?(\\s[^\\s\\/\\}]+)*\\}");
				matcher = pattern.matcher(tmp);
				if (matcher.find()) {
					packageName = matcher.group(1);
					activityName = matcher.group(2);
					break;
				}
				_log.warn("Could not get focused package and activity");
				Thread.sleep(50);
			}
		} catch (Exception e) {
			_log.error("Failed to get current app package and activity", e);
		}
		appInfo.setPackageName(packageName);
		// A fully qualified activity is shortened to its relative form. For example, com.a and
		// com.a.Main give .Main.
		if (!activityName.startsWith(packageName)) {
			appInfo.setActivityName(activityName);
		} else {
			appInfo.setActivityName(activityName.substring(packageName.length()));
		}
		return appInfo;
	}

	private boolean connectionLost;

    public String getFocusedApp() {
		String tmp = "";
		String app = "";

		try {
			if (!connectionLost) {
				for(int i=0; i<2; i++) {
					tmp = runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "window", "windows", "|", "grep", "mCurrentFocus" });
					// The flag is set whenever the output does not report that grep is missing,
					// even if the output is empty. After that, later calls skip the grep query and
					// always parse the full dump.
					if (!tmp.contains("grep: not found")) {
						connectionLost = true;
						break;
					}
					else if (tmp.equals(""))
						Thread.sleep(50);
					else
						break;
				}
			}

			// Without a closing brace the grep output is incomplete, for example when the entry
			// wraps. In that case the full window dump is scanned and the mCurrentFocus entry is
			// joined back together across lines.
			if (!tmp.contains("}")) {
				tmp = "";
				boolean isMultiLine = false;
				for (String line : new ArrayList<String>(
						Arrays.asList(runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "window", "windows" }).split("\n")))) {

					//If we are in a multi line, add the line to the tmp
					if (isMultiLine) {
						if (line.contains("}")) {
							line = line.substring(0, line.indexOf('}'));
							isMultiLine = false;
						}
						tmp += line.trim();
					}
					if (line.trim().startsWith("mCurrentFocus")) {

						//Lets throw away the prefix and keep the line
						tmp = line.trim();

						//If it's not a multi line, we are done here, lets continue
						if (!line.contains("}")) {
							isMultiLine = true;
							continue;
						}
					}
				}
			}

			// The app is the first word after "{" that contains "}", cut at that brace. Output
			// without "{" throws, and the method then returns an empty string.
			String[] lineTmp = tmp.split(Pattern.quote("{"));
			if (lineTmp.length > 1) {
				for (String word : new ArrayList<String>(Arrays.asList(lineTmp[1].split(" ")))) {
					if (word.contains("}")) {
						app = word.substring(0, word.indexOf("}"));
						break;
					}
				}

				_log.debug("app=" + app);
			} else {
				throw new InternalException(null, "Expected { is not found in focused app string: " + tmp,
						InternalException.INTERNAL_ERROR);
			}
			} catch (Exception e) {
			_log.error("Failed to get current app data", e);
		}
		return app;
	}

	public ForegroundAppInfo getRunningActivityInfo() {
		ForegroundAppInfo info = new ForegroundAppInfo();
		long start = System.currentTimeMillis();
		// Define some variables
		boolean isMultiLine = false;
		String tmp = null;
		String className = "";
		ArrayList<String> rawInfo;
		ArrayList<String> splitTmp;
		try {
			long runAdbStart = System.currentTimeMillis();
			// Repeats the grep up to twice while it returns nothing. Its output is not used; the
			// full dump is read afterwards.
			for (int i = 0; i < 2 && runAdbWithTimeout(300L,
					new String[] { "shell", "dumpsys", "window", "windows", "|", "grep", "mCurrentFocus" }).equals(""); i++) {
				Thread.sleep(50);
			}

			rawInfo = new ArrayList<String>(Arrays.asList(runAdbWithTimeout(300L,
					new String[] { "shell", "dumpsys", "window", "windows" }).split("\n")));
			_log.debug("Run adb took " + (System.currentTimeMillis() - runAdbStart));
			for (String line : rawInfo) {
				//If we are in a multi line, add the line to the tmp
				if (isMultiLine) {
					if (line.contains("}")) {
						line = line.substring(0, line.indexOf('}'));
						isMultiLine = false;
					}
					tmp += line.trim();
				}
				if (line.trim().startsWith("mCurrentFocus")) {

					//Lets throw away the prefix and keep the line
					tmp = line.trim();

					//If it's not a multi line, we are done here, lets continue
					if (!line.contains("}")) {
						isMultiLine = true;
						continue;
					}
				}

				if (line.trim().startsWith("mInputMethodWindow=") && !line.trim().equals("mInputMethodWindow=null")) {
					info.keyboardOpen = true;
					_log.debug("Keyboard opened");
				}

			}
			// Throws if no mCurrentFocus line was found, because tmp is still null. The outer
			// catch then returns info without its ID, component or bounds.
			splitTmp = new ArrayList<String>(Arrays.asList(tmp.split("[{]")[1].split(" ")));

			for (String word : splitTmp) {
				// The first word inside the braces is stored as the window ID. It is used below to
				// find this window's block in the dump.
				if (info.ID == null) {
					info.ID = word;
					continue;
				}
				// The u0 token is skipped so that it does not become part of the class name.
				if (word.equals("u0"))
					continue;

				if (!word.equals(splitTmp.get(splitTmp.size() - 1)))
					className += word + " ";
				else if (word.startsWith("paused="))
					break;
				else if (word.contains("}"))
					className += word.substring(0, word.indexOf("}"));
				else
					className += word;
				
				// Until a slash shows up, the words collected so far are kept as the component. If
				// no package/activity word is ever found, the text is stored as processName
				// instead.
				if (!className.contains("/")) {
					info.component = className;
					continue;
				}
				if (word.split("\\.").length > 1 && word.split("\\/").length > 1) {
					info.component = word.contains("}") ? word.substring(0, word.indexOf("}")) : word;
					_log.debug("class=" + info.component);
					break;
				}
			}

			if (info.component == null) {
				info.processName = className;
				_log.debug("title=" + info.processName);
			}

			int winId = -1;
			String visibleFrame = "";
			ArrayList<String> windowInfo = new ArrayList<String>();
			for (String line : rawInfo) {
				// Finds the "Window #N" header that holds the ID. The lines after it are searched
				// until the next header, which ends the block.
				if (line.contains(info.ID)) {
					if (line.trim().startsWith("Window #") && winId == -1)
						winId = Integer.parseInt(line.trim().split(" ")[1].substring(1));
				} else if (line.trim().startsWith("Window #") && winId != -1) {
					break;
				} else {
					if (winId == -1)
						continue;
					windowInfo.add(line.trim());
					// Matches either visible=[l,t][r,b] or mVisibleFrame=[l,t][r,b]. Only the
					// first match in the window block is used.
					Pattern pattern = Pattern.compile("((visible)|(mVisibleFrame))=\\[[0-9]+,[0-9]+\\]\\[[0-9]+,[0-9]+\\]", Pattern.DOTALL);
					Matcher matcher = pattern.matcher(line);
					matcher.find();
					try {
						visibleFrame = matcher.group(0);
					} catch (Exception e) {
						// No visible frame on this line, keep looking
						continue;
					}
					break;
				}
			}

			Pattern pattern = Pattern.compile("[0-9]+", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(visibleFrame);
			try {
				matcher.find();
				String left = matcher.group(0);

				matcher.find();
				String top = matcher.group(0);

				matcher.find();
				String right = matcher.group(0);

				matcher.find();
				String bottom = matcher.group(0);

				_log.debug(left + "," + top + "," + right + "," + bottom);
				// Corner values are turned into width and height. For [0,63][1080,1920], the
				// bounds are x 0, y 63, width 1080 and height 1857.
				info.bounds = new Rectangle(Integer.parseInt(left), Integer.parseInt(top),
						Integer.parseInt(right) - Integer.parseInt(left), Integer.parseInt(bottom) - Integer.parseInt(top));
			} catch (Exception e) {
				_log.error("Unable to acuire current activity bounds", e);
			}
		} catch (Exception e1) {
			_log.error("Unable to get RunningActivityInfo", e1);
		}
		_log.debug("Took " + (System.currentTimeMillis() - start));
		try {
			if (info.getPackageName() == null) {
				_log.warn("Unable to acuire current application package name");
			} else {
				String appInfoResponse = runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "package", shellQuote(info.getPackageName()), "|", "grep", "version" });
				if (appInfoResponse == null || !appInfoResponse.contains("versionName")) {
					_log.warn("Unable to acuire current application package version name");
				} else {
					for (String versionInfo : appInfoResponse.split("\\s+")) {
						switch (versionInfo.split("=")[0]) {
							case "versionCode":
								info.displayName = versionInfo.substring(versionInfo.indexOf('=') + 1);
								break;
							case "targetSdk":
								info.deviceModel = versionInfo.substring(versionInfo.indexOf('=') + 1);
								break;
							case "versionName":
								info.versionName = versionInfo.substring(versionInfo.indexOf('=') + 1);
								break;
						}
					}
				}
			}
		} catch (IOException e) {
			_log.error("Unable to acuire current application package version", e);
		}

		return info;
	}

	@Override
	public void setInstrumented(boolean instrumented) {
		closed = instrumented;
	}

	@Override
	public boolean isRooted2() {
		return closed;
	}

	@Override
	public UiNode dump(DumpOptions options) {
		if (options.isKeyboardOnly())
			_log.warn("keyboard dump is not supported in android devices, will ignore");
		// Requests that are not limited to non-instrumented elements go through the full hierarchy
		// path.
		if (options.isNonInstrumentedOnly() == false)
			return dumpHierarchy(UnusedCodeLocation.getInstance());
		try {
			UiNode root = getCurrentDump();
			assignDumpOrder(root, 0);
			return root;
		} catch (Exception e) {
			_log.error("Exception caught",  e);
		}
		return null;
	}
	
	/**
	 * Numbers the nodes in pre-order and returns the next free number. A root with two leaf
	 * children gets 0, 1 and 2, and the call returns 3.
	 */
	private static int assignDumpOrder(UiNode uiNode, int order) {
		// The post-increment stamps the current number first, so each child starts one past its
		// parent.
		uiNode.setOrder(order++);
		for (UiNode child : uiNode.getChildren()) {
			order = assignDumpOrder(child, order);
		}
		return order;
	}

	@Override
	public UiNode getCurrentDump() {
		try {
			String response = getInjectorOrInit(true).getUiAutomatorClient().dumpWindowHierarchy();

			Gson gson = new Gson();
			AndroidAutomatorNode androidAutomatorNode = gson.fromJson(response, AndroidAutomatorNode.class);
			UiNode root = new AndroidNodeElement(null, androidAutomatorNode, response, getDisplayRectangle());

			return root;
		} catch (Exception e) {
			_log.error("Failed to get non instrumented dump : ", e);
			return null;
		}

	}

	@Override
	public UiNode dumpHierarchy(CodeLocatable location, String... options) {
		return dumpUiElements(false);
	}

	private UiNode dumpUiElements(boolean forceUsingUiAutomator) {

		// The UIAutomator dump is used directly when this condition holds or when it is forced.
		// Otherwise up to three agent dumps are tried, and UIAutomator is the fallback when they
		// fail.
		if (isSoundEnabled() && !isFlagF() || isRooted2() || forceUsingUiAutomator) {
			return getCurrentDump();
		}
		try {
			for (int i = 0; i < 3; i++) {
				String uiHierarchy = null;
				boolean isExtendedDump = "true".equals(StudioConfiguration.getInstance2().getPropertyValue("extended.dump"));
				if (isInstrumentationMode()) {
					uiHierarchy = agent.dump(isExtendedDump);
				} else {
					waitForElement("class", "VIEW", 0, 1000L, null, false, null);
					isExtendedDump |= ProductConfig.manualMode;
					uiHierarchy = execute("dump:" + (isExtendedDump ? "extended" : ""), null);
				}
				// An empty agent dump uses up one of the three attempts.
				if (uiHierarchy == null || uiHierarchy.isEmpty())
					continue;
				Gson gson = new Gson();
				DumpNode2 root = new DumpNode2(null, uiHierarchy);
				try {
					AndroidUiElement[] elements = gson.fromJson(uiHierarchy, AndroidUiElement[].class);
					root.setFlatHierarchy(true);
					if (elements == null || elements.length < 1)
						throw new Exception("Dump is empty.");

					for (AndroidUiElement ele : elements) {
						// Each element is added straight under the root because the JSON array is
						// flat. The scale factors turn agent coordinates into screen coordinates.
						AndroidDumpNode e = new AndroidDumpNode(ele, null, uiHierarchy, scaleX, scaleY);

						// We are adding all of the elements to the root because the hierarchy is
						// already in place.
						root.addChild(e);
						e.setParent(root);
						if (ele.getActivity() != null) {
							root.setActivity(ele.getActivity());
						}
					}

				} catch (Exception e) {
					// When the output cannot be read as a non-empty array, it is read as a single
					// element that becomes the root.
					AndroidUiElement ele = gson.fromJson(uiHierarchy, AndroidUiElement.class);
					root = new AndroidDumpNode(ele, null, uiHierarchy, scaleX, scaleY);
				}
				IosDumpNode.prepareTree(root, false);
				IosDumpNode.applyDisplayBounds(root, getDisplayRectangle());
				IosDumpNode.finishTree(root);
				return root;
			}
		} catch (Exception e) {
			return getCurrentDump();
		}

		return getCurrentDump();

	}
}
