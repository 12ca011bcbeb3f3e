package com.torlelin.device;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.ChromeBrowserDriver;
import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.device.chrome.RemoteChromeClient;
import com.torlelin.device.chrome.RemoteChromeClient2;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageElement;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.openqa.selenium.WebElement;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {

	protected static String simpleBrowserPackage = "com.torlelin.simplebrowser";
	private static String simpleBrowserActivity = simpleBrowserPackage
			+ "/.WebViewActivity";
	private static String simpleBrowserVersionPath = "/data/data/"
			+ simpleBrowserPackage + "/files/SimpleBrowser.version";
	private static String simpleBrowserVersionFile = "SimpleBrowser.version";
	protected static String chromePackage = "com.android.chrome";
	
	private com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler imageInjector = new com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler();
	private boolean flickSwipeEnabled = false;
	private ChromeWebElement chromeTabTracker;
	protected com.torlelin.device.android.BrowserDriver chromeDriver;
	
	protected ChromeClient capturer = null;
	protected boolean forcedOff = false;
	protected String packageName = null;
	protected String currentActivity = null;
	private String host = "localhost";

	protected long pollIntervalMillis = 100;
	private boolean chromeStarted = false;
	private boolean chromeReady = false;

	@Deprecated
	public static double getElementScale(
			org.openqa.selenium.WebElement webElement) {
		double value = -1;
		try {
			if (webElement != null) {
				String attribute = webElement.getAttribute("method:getScale");
				value = Double.parseDouble(attribute);
			}
		} catch (Exception e) {
			_log.error(
					"Failed to get web element scale property; will use default scale value "
							+ value, e);
		}

		return value;
	}

	@Override
	public boolean isReady2() {
		return this.flickSwipeEnabled;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}

	@Override
	public boolean applicationClose(String packageOrAppId) {
		String packageName = resolvePackageName(packageOrAppId);
		// Accepts "package/activity" and closes by the package part alone, since the force stop
		// works on whole packages.
		if (packageName != null && packageName.contains("/")) {
			packageName = packageName.split("/")[0];
		}
		boolean closed = forceStopApp(packageName);
		endInstrumentation();
		return closed;
	}

	@Override
	public boolean isScreenOn() {
		UiAutomatorScreenInjector injector = getInjectorOrInit(true);
		return injector.isLandscape();
	}

	protected void endInstrumentation() {
		closeInstrumentation();
	}

	protected abstract boolean isInstrumentationMode();

	private File getSimpleBrowserFile() {
		getPackageMd5("com.torlelin.simplebrowser");
		File tempDir = ApkDirectories.getOriginalApksDirectory();
		tempDir.mkdirs();
		File versionFile = new File(tempDir, simpleBrowserVersionFile);
		try {
			versionFile.delete();
			String result = runAdbWithTimeout(10000, "pull",
					simpleBrowserVersionPath, versionFile.getAbsolutePath());
			_log.debug("Result: " + result);
		} catch (Exception e) {
			_log.error("Cannot read version of simple browser from device", e);
		}
		return versionFile;
	}

	private String getPackageMd5(String packageName) {
		String res = null;
		String packageList;
		try {
			packageList = runAdbShellArgs("shell", "pm", "list", "packages",
					"-f");
		} catch (Exception e) {
			_log.error("Can't run pm list packages on the device", e);
			return null;
		}
		// example output:
		// "package:/data/app/com.torlelin.simplebrowser-1/base.apk=com.torlelin.simplebrowser"
		Matcher matcher = Pattern.compile(
				"package\\:(/.*)\\=" + Pattern.quote(packageName))
				.matcher(packageList);
		// A package that is not installed yields null here, which callers treat as "install
		// needed".
		if (!matcher.find()) {
			return null;
		}
		String packagePath = matcher.group(1);
		try {
			String result = runAdbShellArgs("shell", "md5sum", packagePath)
					.split("\\s+")[0];
			// Removes a single leading zero from the checksum, so this value only matches a local
			// digest that is normalized the same way.
			if (result.startsWith("0")) {
				result = result.substring(1);
			}
			res = result;
		} catch (Exception e) {
			_log.error("Can't run md5 on the device", e);
		}

		return res;
	}

	@Override
	public void setTimeout(long idleTime) {
		this.pollIntervalMillis = idleTime;
	}

	@Override
	public long getIdleTime() {
		return this.pollIntervalMillis;
	}

	protected boolean isElementVisible(UiNode root, ImageElement element) {
		if (root == null || element == null) {
			return false;
		}
		// Bottom and right edges are computed from the top-left plus size; e.g. a 100x50 element
		// at (10,20) ends at x=110, y=70 and must fit inside the root's bounds.
		double bottom = element.getTopLeft().y + element.getHeight();
		double right = element.getTopLeft().x + element.getWidth();
		double rootBottom = root.getBounds().getHeight() + root.getBounds().getY();
		double rootRight = root.getBounds().getWidth() + root.getBounds().getX();
		return element.getWidth() > 0
				&& element.getHeight() > 0
				&& element.getTopLeft().x >= 0
				&& element.getTopLeft().y >= 0
				&& !(element.getCenter().y >= imageInjector.getScreenHeight())
				&& !(element.getCenter().x >= imageInjector.getScreenWidth())
				&& !(bottom > rootBottom) && !(right > rootRight);
	}

	/**
	 * Waits for the element to be visible on the screen and taps it.
	 * 
	 * @return true if the element was tapped
	 */
	protected boolean waitForElement(UiNode dump, String option, long timeout) {
		// The timeout is turned into whole one-second attempts; 3000 gives three attempts and
		// anything under 1000 gives none, returning false without looking.
		for (int i = 0; i < timeout / 1000; i++) {
			ImageElement element = ElementFinder.getInstance().findElement(0, null, false,
					null, option, dump);
			// A match that is off-screen, zero-sized or outside the dump root's bounds is dropped,
			// so only taps that land on the visible element are made.
			if (!isElementVisible(dump, element)) {
				_log.warn("Element is not visible");
				element = null;
			}
			if (element != null) {
				tapRepeat(null, -1, element.getCenter().x, element.getCenter().y, 1, false,
						100);
				ThreadUtils.sleep(1000);
				return true;
			}
			// The dump is refreshed only after a miss; the dump passed in is used for the first
			// attempt, even when it is null.
			dump = getCurrentDump();
		}
		return false;
	}

	@Override
	protected boolean isChromeUrl(String url) {
		if (super.isChromeUrl(url)){
			return true;
		}
		if (url.toLowerCase().startsWith("chrome:")
				|| (url != null && url.toLowerCase().startsWith("chromebeta:"))) {
			return true;
		}
		return super.isChromeUrl(url);
	}

	@Override
	public void startActivity(String packageName, String activity,
			String waitPackage, String waitActivity, String action,
			String category, String data, String sData,
			boolean initInstrument, long timeout) {

		if (packageName == null || activity == null) {
			throw new InternalException(null,
					"Incorrect package or activity received.",
					InternalException.USER_INPUT_ERROR);
		}
		String component = " -n " + shellQuote(packageName + "/" + activity);
		String actionStr = action != null ? " -a " + shellQuote(action) : "";
		String category_str = category != null ? " -c " + shellQuote(category) : "";
		String data_str = data != null ? " -e " + shellQuoteExtra(data) : "";
		String sData_str = sData != null ? " --es " + shellQuoteExtra(sData) : "";
		// With initInstrument true this appends " -S true"; with false it appends nothing.
		String debug_str = initInstrument ? " -S " + initInstrument : "";
		runAdbCommand("am", "start " + actionStr + component + category_str
				+ data_str + sData_str + debug_str);
		if (waitActivity != null) {
			if (waitPackage == null) {
				waitPackage = packageName;
			}
			// The substring length comes from the packageName field, not from waitPackage, so the
			// stripped prefix only matches waitPackage when both hold the same package.
			if (waitActivity.startsWith(waitPackage)) {
				waitActivity = waitActivity.substring(this.packageName.length());
			}
			// A launch whose activity never comes to the foreground within the timeout is reported
			// as a user input error, not a device failure.
			if (!waitForActivity(waitPackage, waitActivity, timeout)) {
				String error = "wait for " + waitPackage + "/" + waitActivity
						+ " failed after timeout";

				_log.warn(error);

				throw new InternalException(null, error,
						InternalException.USER_INPUT_ERROR);
			}
		}		
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so the device shell takes the whole value as one literal word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private static String shellQuoteExtra(String extra) {
		// Splits on the first whitespace run only, so "key some value" becomes key plus "some
		// value", each quoted on its own. Leading and trailing blanks are trimmed first, and an
		// extra with no whitespace yields just the quoted key.
		String[] parts = extra.trim().split("\\s+", 2);
		StringBuilder sb = new StringBuilder(shellQuote(parts[0]));
		if (parts.length > 1) {
			sb.append(' ').append(shellQuote(parts[1]));
		}
		return sb.toString();
	}

	private boolean waitForActivity(String packageName, String activityName,
			long timeout) {
		_log.info("Waiting for activity " + packageName + "/" + activityName);
		boolean res = false;
		// The deadline is fixed once, so the total wait is bounded by the timeout plus one final
		// foreground query and its 250 ms sleep.
		long expirationTime = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < expirationTime) {
			AppLaunchInfo appInfo = queryForegroundApp();
			if (packageName.equals(appInfo.getPackageName())
					&& activityName.equals(appInfo.getActivityName())) {
				res = true;
				break;
			}
			ThreadUtils.sleep(250);
		}
		return res;
	}

	@Override
	public boolean checkElementState(String uri, boolean isCloseFirstEnable,boolean isInstrumented) {
		if (uri.toLowerCase().startsWith("firefox:")) {
			uri.substring("firefox:".length());
			String activity = "org.mozilla.firefox/org.mozilla.gecko.BrowserApp";
			launchAppImpl(activity, CommandParams.empty().put("instrumented", false)
					.put("relaunch", isCloseFirstEnable));
			String socketName = "/data/data/org.mozilla.firefox/firefox-debugger-socket";
			boolean isLocalUnixSocket = false;
			boolean forwardPort = true;
			initChromeClient(socketName, isLocalUnixSocket, forwardPort);
		} else if (uri.toLowerCase().startsWith("xwalk:")) {
			String packageName = uri.substring("xwalk:".length());
			if (!packageName.isEmpty()) {
				launchAppImpl(packageName, CommandParams.empty().put("instrumented", isInstrumented)
						.put("relaunch", isCloseFirstEnable));
			}
			String socketName;
			try {
				runAdbShellArgs("am", "broadcast", "-a", "org.xwalk.intent", "-e",
						"remotedebugging", "true");
			} catch (Exception e) {
				throw new InternalException(e,
						"Cannot enable remote debug",
						InternalException.INTERNAL_ERROR);
			}
			try {
				String result = getInjectorOrInit(true).getShellExecutor()
						.execute(new String[] {"cat", "/proc/net/unix"});
				Matcher matcher = Pattern.compile("\\s\\@(.*_devtools_remote)")
						.matcher(result);
				if (matcher.find()) {
					socketName = matcher.group(1);
				} else {
					throw new InternalException(null,
							"Cannot identify debug process",
							InternalException.INTERNAL_ERROR);
				}
			} catch (Exception e) {
				throw new InternalException(e,
						"Cannot enable remote debug",
						InternalException.INTERNAL_ERROR);
			}

			boolean isLocalUnixSocket = true;
			boolean forwardPort = true;
			initChromeClient(socketName, isLocalUnixSocket, forwardPort);
		} else {
			boolean forceSimpleBrowser = isChromeUrl(uri);
			boolean isBeta = uri.toLowerCase().startsWith("chromebeta:");
			String url = normalizeUrl(stripBrowserPrefix(uri));

			if (forceSimpleBrowser) {
				// A beta URL always tears down the existing session first, so a client attached to
				// stable Chrome is never reused for the beta package.
				if (isCloseFirstEnable || isBeta) {
					if (chromeDriver != null) {
						closeChromeDriver();
					} else {
						applicationClose(chromePackage);
						if (capturer != null) {
							capturer.close();
							capturer = null;
						} else {
							removeChromeForwarding();
						}
					}
				}
				if (isBusy()) {
					if (chromeDriver == null) {
						chromeDriver = createChromeDriver();
					} 
					if (isValidUri(url)) {
						try {
							chromeDriver.navigate(url);
						} catch (Exception e) {
							_log.error("Failed to navigate to " + url, e);					
							return false;
						}
					}
				} else {
					if (isBeta) {
						launchApplication("com.chrome.beta",
								"com.google.android.apps.chrome.Main", false);
					} else {
						launchApplication(chromePackage,
								"com.google.android.apps.chrome.Main", false);						
					}
					// The first-run skipper runs in parallel with client setup because the
					// first-run screen can stop the devtools socket from coming up. Its result is
					// awaited in finally so it never outlives this call, even when setup throws.
					DeviceCheckCallable checkCallable = new DeviceCheckCallable(this);
					Future<?> task = TaskExecutor.getInstance().submit("skipChromeFirstRunActivity", checkCallable);
					try {					
						initChromeClient(null, true, true);
					} finally {
						try {
							task.get();
						} catch (InterruptedException | ExecutionException e) {
							// ignored, the task only tries to skip the first run activity
						}
					}

					if (isValidUri(url)) {
						capturer.navigate(url);
					} else {
						_log.warn("Can not navigate to " + url + " . The given url does not have a valid syntax.");
						return false;
					}

					// The page load gets twice the command timeout, because a cold Chrome start
					// shares the same budget.
					if (!capturer.waitForPageToLoad(getCommandTimeout() * 2)) {
						_log.warn("Timeout loading web page in browser after"
								+ (getCommandTimeout() / 1000) + "s");
						return false;
					}
				}
			} else {
				boolean needInstallChrome = false;
				File fileFromResources = importDemoApp("com.torlelin.simplebrowser.WebViewActivity.2.apk"); 
				if (!this.forcedOff) {
					String sourceMd5 = getPackageMd5(simpleBrowserPackage);
					String destMd5 = null;
					try {
						try (FileInputStream in = new FileInputStream(
								fileFromResources)) {
							destMd5 = DigestUtils.md5Hex(in);
						}
					} catch (Exception e) {
						_log.error("Cant open file input sream", e);
					}
					// The bundled browser is reinstalled whenever the device copy is missing or
					// its digest differs. A null local digest also counts as a mismatch.
					needInstallChrome = sourceMd5 == null
							|| !sourceMd5.equalsIgnoreCase(destMd5);
					// forcedOff records that the bundled browser is known to be current, so later
					// calls skip both the digest check and the install.
					if (!needInstallChrome) {
						this.forcedOff = true;
					}
				}
				if (!this.forcedOff && needInstallChrome) {
					_log.debug("Installing the Simple Browser application on the device.");
					installApp(fileFromResources.getAbsolutePath(), true);
					this.forcedOff = true;
				}

				launchAppImpl(simpleBrowserActivity, CommandParams.empty()
						.put("instrumented", true)
						.put("relaunch", isCloseFirstEnable));
				try {
					// The lookup fills foundElement, which the next line types into; the address
					// field must be found before the Go button is looked up.
					findWebElement(null, "id=url_text_field", 0, 10000, null,false,null);
					foundElement.sendKeys(url);
				} catch (RuntimeException e) {
					_log.error(
							"Error in HybridGet: Cannot find address field "
									+ e.getMessage());
					throw e;
				}
				try {
					findWebElement(null, "text=Go", 0, 10000, null,false,null);
					// Taps the centre of the found Go button, computed as its location plus half
					// its size.
					tapRepeat(null, -1,
							foundElement.getLocation().x + foundElement.getSize().width / 2,
							foundElement.getLocation().y + foundElement.getSize().height / 2, 1,
							false, 100);
				} catch (RuntimeException e) {
					_log.error("Error in HybridGet: Cannot press Go button"
							+ e.getMessage());
					throw e;
				}
			}
		}
		return true;
	}

	private synchronized com.torlelin.device.android.BrowserDriver createChromeDriver() {
		if (deviceInfo.isRemote()) {
			return new RemoteChromeClient2(deviceInfo);
		} else {
			return new ChromeBrowserDriver(deviceInfo.getSerialNumber(),
					ProjectModel.getInstance().getProject().getChromeDriverConfig());
		}
	}

	private void removeChromeForwarding() {		
		if (deviceInfo.isRemote()) return;
		try {
			getAdbShell().execute("forward", "--remove", "tcp:9222");
		} catch (Exception e) {
			_log.warn("failed to remove chrome forwarding", e);
		}
	}

	final Boolean skipFirstRunActivity() {
		// Remote devices get more and longer retries: 7 at 2 s against 4 at 1 s locally.
		long sleepTimeout = deviceInfo.isRemote() ? 2000 : 1000;
		int retries = deviceInfo.isRemote() ? 7 : 4;
		boolean success = true;		
		for (int i = 0; i < retries; i++) {
			// This checks whether the foreground activity name is contained in the first-run class
			// name, not the reverse, so a short or empty name also counts as a match.
			if ("org.chromium.chrome.browser.firstrun.FirstRunActivity".contains(queryForegroundApp().getActivityName())) {
				try {				
					// Both buttons must be tapped for the skip to count. The translate() call lets
					// "ACCEPT" and "NO" in any case match the mixed-case text.
					success = waitForElement(getCurrentDump(), "xpath=//*[@class='android.widget.Button' and contains(translate(@text, 'ACCEPT', 'Accept'), 'Accept')]", 3000);
					success &= waitForElement(getCurrentDump(), "xpath=//*[@class='android.widget.Button' and contains(translate(@text, 'NO', 'No'), 'No')]", 3000);
					if (success) {
						_log.info("Skipped Chrome FirstRunActivity");
						break;
					} else {
						_log.warn("Failed to skip chrome first activity");
					}
				} catch (Exception e) {
					_log.warn("Failed to handle chrome's first run activity", e);
				}
			}
			ThreadUtils.sleep(sleepTimeout);
		}
		
		return success;
	}

	private void openNewTabViaMenu() {
		boolean openedNewTab = false;
		boolean isMenuVisible = waitForElement((UiNode) null,
				"//*[@contentDescription='More options']", 3000);
		// When the overflow button is not found, the menu key event is sent and the menu is
		// assumed open without checking.
		if (!isMenuVisible) {
			performAction("{F2}", null, -1, false, 0, 0);
			isMenuVisible = true;
		}
		if (isMenuVisible) {
			openedNewTab = waitForElement((UiNode) null,
					"//*[@text='New tab']", 3000);
			if (!openedNewTab) {
				openedNewTab = waitForElement((UiNode) null,
						"//*[@contentDescription='New tab']", 3000);
				if (!openedNewTab) {
					return;
				}
			}
			ThreadUtils.sleep(1000);
		}
	}

	private void openNewTab() {
		try {
			// Navigating the devtools client to the new-tab URL is tried first; the menu path is
			// only a fallback when that throws.
			capturer.navigate("chrome://newtab");
			ThreadUtils.sleep(1000);
		} catch (Exception e1) {
			// fallback to UI
			try {
				openNewTabViaMenu();
			} catch (Exception e2) {
				_log.warn("Failed to open a new tab", e2);
			}
		}
	}

	@Override
	public boolean waitForPage(String url, long timeout) {
		if (isSoundEnabled() && capturer != null) {
			boolean loaded = capturer.waitForPageToLoad(timeout);
			if (!loaded) {
				throw new InternalException(null, "Page did not load",
						InternalException.OPERATION_FAILURE);
			}
		}
		return waitForPage(url, timeout, true);
	}

	/**
	 * initialize chrome client
	 * 
	 * @param socketName
	 *            - represent the socket name on the device
	 * @param isLocalSocket
	 *            - represent whether to open local socket on the device.
	 * @param allowRecover
	 *            - represent whether to allow recover if initialize fail
	 */
	public void initChromeClient(String socketName, boolean isLocalSocket,
			boolean allowRecover) {
		// When a driver-based session is already in use, the devtools client is not needed and
		// setup is skipped.
		if (isBusy() && chromeDriver != null) {
			return;
		}
		if (socketName == null) {
			socketName = "chrome_devtools_remote";
		}
		// An existing client is reused only when its tab still answers within the command timeout;
		// otherwise it is closed and rebuilt.
		if (capturer != null) {
			if (capturer.isTabActive(getCommandTimeout())) {
				return; // chrome client is up an active
			} else {
				_log.debug("Recent tab is no longer active. Initialize a new chrome client");
				capturer.close();
			}
		}
		long start = System.currentTimeMillis();

		// validate client connection retries
		int inc = 0;
		int retries = 4;
		// Retry ladder: a 1 s pause, then a wait of at least 10 s for the page, then a new tab if
		// recovery is allowed, then failure.
		for (inc = 0; inc < retries; inc++) {
			try {
				setupChromeClient(socketName, isLocalSocket);
				this.chromeTabTracker = new ChromeWebElement(this, null);
				break;
			} catch (Exception e) {
				if (inc < 1) {
					ThreadUtils.sleep(1000);
					continue;
				} else if (inc == 1) {
					long timeout = getCommandTimeout()
							- (System.currentTimeMillis() - start);
					_log.debug("Wait " + timeout + " for page to load");
					// The remaining budget is clamped up to 10 s; e.g. a 30 s timeout with 25 s
					// spent still waits 10 s, not 5.
					timeout = timeout > 10000 ? timeout : 10000;
					ThreadUtils.sleep(timeout);
				} else if (inc == 2 && allowRecover) {
					_log.warn("Try to load the page on a new tab.");
					openNewTab();
				} else {
					_log.error("Failed to init Chrome client.",e);
					try {
						// The major Chrome version decides the error: below 55, or when the
						// version can't be read, the user is told to update Chrome or enable
						// debugging. Otherwise the internal error below is thrown.
						int version = Integer.parseInt(getAppVersion(
								chromePackage).split("\\.")[0]);
						if (version < 55) {
							throw new InternalException(
									null,
									"Please, make sure that Chrome that is installed on your device is of version 55 or higher and in a debugging mode",
									InternalException.DEVICE_INTERACTION);
						}
					} catch (Exception e1) {
						throw new InternalException(
								e1,
								"Please, make sure that Chrome that is installed on your device is of version 55 or higher and in a debugging mode",
								InternalException.DEVICE_INTERACTION);
					}
					throw new InternalException(e, "Failed to init Chrome client. ", InternalException.INTERNAL_ERROR);
				}
				_log.warn("Could not init Chrome client. try #" + inc + ", "
						+ e.getMessage());
				continue;
			}
		}

	}

	private void setupChromeClient(String socketName, boolean isLocalSocket) {
		SocketChannelFactory socketChannelFactory = createSocketChannelFactory();
		if (!deviceInfo.isRemote()) {
			createLocalChromeClient(socketName, isLocalSocket,
					socketChannelFactory);
		} else {
			CloudAgentClient remoteAgent = resolveAgent(getDeviceInfo());
			double agentVersion = getAgentVersion(remoteAgent);
			
			// Agents older than 10.4 get a plain adb port forward, while 10.4 and later use the
			// remote client. An unreadable version (-1) also takes the remote client path.
			if (!(agentVersion >= 10.4) && !(agentVersion < 0)) {
				forwardChromePort(socketChannelFactory, remoteAgent);
			} else {
				capturer = new RemoteChromeClient(deviceInfo.getSerialNumber(),
						deviceInfo.getUniqueId(), deviceInfo.isAgentSecured(),
						getCommandTimeout());
			}
		}
	}

	protected static double getAgentVersion(CloudAgentClient remoteAgent) {
		try {
			String versionStr = remoteAgent.getAgentVersion();
			// Only major.minor is kept, so "10.4.2" reads as 10.4. A version with no dot throws
			// and falls back to -1.
			return Double.valueOf(versionStr.split("\\.")[0] + "."
					+ versionStr.split("\\.")[1]);
		} catch (Exception e) {
			_log.warn("Can not read agent version",e);
			return -1;
		}
	}

	private void forwardChromePort(SocketChannelFactory socketChannelFactory,
			CloudAgentClient remoteAgent) {
		int freePort = remoteAgent.getPortManager().getFreePort();
		try {
			_log.debug("adb shell: "
					+ runAdbArgs("forward", "tcp:" + freePort,
							"localabstract:" + "chrome_devtools_remote"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Without a direct connection the forwarded device port is reached through an agent
		// tunnel, and the client connects to the tunnel's local port.
		int localPort = !remoteAgent.isDirectConnection() ?
				remoteAgent.openTunnel("chrome", deviceInfo.getSerialNumber(), freePort) :
				freePort;
		// The host part of the unique id (before the first colon) is stored in the field, so later
		// local clients also connect to this host.
		host = deviceInfo.getUniqueId().split(":")[0];
		capturer = new ChromeTabController(host, localPort, socketChannelFactory,
				getCommandTimeout(), getAdbDevice(), null, false,getAdbShell());
	}

	public static CloudAgentClient resolveAgent(DeviceInfo info) {
		CloudAgentClient remoteAgent = AgentRegistry.getInstance().findAgent(
				info.getUniqueId());
		// A missing agent gets one registry refresh and one retry. If it is still missing, null is
		// returned rather than throwing.
		if (remoteAgent == null) {
			try {
				AgentRegistry.getInstance().refreshAgent(info.getUniqueId(),
						info.isAgentSecured());
				remoteAgent = AgentRegistry.getInstance().findAgent(
						info.getUniqueId());
			} catch (Exception e2) {
				_log.error("Failed to get remote agent ", e2);
			}
		}
		return remoteAgent;
	}

	private void createLocalChromeClient(String socketName,
			boolean isLocalSocket, SocketChannelFactory socketChannelFactory) {
		try {
			int localPort = AndroidDeviceUtils.findFreePort();
			capturer = new ChromeTabController(host, localPort,
					socketChannelFactory, getCommandTimeout(),
					getAdbDevice(), socketName, isLocalSocket,getAdbShell());
		} catch (Exception e) {
			throw new InternalException(e, "Failed to create chrome client",
					InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public Date getLastActivityDate() {
		UiAutomatorScreenInjector injector = getInjectorOrInit(false);
		return injector == null ? null : injector.getLastActivityDate();
	}
}
