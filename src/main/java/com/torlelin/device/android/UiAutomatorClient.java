/*
 * Drives an Android device through an instrumentation process that is started over adb and then
 * controlled with one-line JSON commands on a forwarded socket. init starts everything lazily
 * under initLock, in this order: it picks a fresh id and device port, kills any earlier process,
 * pushes the jar when needed, launches it on a runner thread, waits for the process, connects the
 * command socket and attaches the screen client. Almost every operation goes through sendCommand
 * or runCommand. These call init first, write one JSON line and, when a reply is expected, read
 * one JSON line whose status decides whether its result or null is returned. An IOException clears
 * the initialized flag and tears the connection down, so the next command starts the automator
 * again. Screen-related calls delegate to screenServer, which setScreenServer supplies.
 */
package com.torlelin.device.android;

import com.torlelin.device.DeviceLogger;
import com.torlelin.device.events.DeviceEventListener;
import com.torlelin.device.ValueListener;
import com.torlelin.device.Orientation;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.RecordingSettings;
import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.AndroidKeyStroke;
import com.torlelin.capture.listener.FrameListener;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.ThreadUtils;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Socket, writer, reader and launcher are built by init and released by close and resetConnection,
 * so any of them may be null between those calls.
 */
public class UiAutomatorClient implements DeviceControl {
	static Logger _log = Logger.getLogger(UiAutomatorClient.class);

	/**
	 * Test class passed with -c to the uiautomator runtest command in buildLaunchCommand.
	 */
	private static final String executorClassName = "com.torlelin.uiautomator.UIExecutor";
	/**
	 * Process name used to detect, force-stop, kill and clear the running instrumentation; it is
	 * read through getAutomatorName so a subclass can replace it.
	 */
	private static final String instrumentationName = "uiautomator";

	protected AndroidDevice device;

	private final RecordingSettings settings;

	protected String id;
	/**
	 * Base device port, -1 until initIdentity runs. The screen socket uses it, commands use it
	 * plus 1 and the monitor uses it plus 2; for example 5000 gives 5001 and 5002.
	 */
	protected int screenPort = -1;
	protected AbstractDeviceInfo deviceInfo;
	/**
	 * Set at the end of startAutomator and cleared by runCommand on an IOException; it is part of
	 * the isRunning check that decides whether init must start the process again.
	 */
	protected AtomicBoolean initialized = new AtomicBoolean(false);

	private Socket socket = null;
	private BufferedWriter commandWriter = null;
	private BufferedReader reader = null;
	/**
	 * Comma-terminated list of traced log tags that setKeepAwake edits and sends to the device.
	 */
	private final AtomicReference<String> traceTags = new AtomicReference<>("");

	/**
	 * Holds the write and the matching read together, so that with several calling threads each
	 * reply is read by the thread that sent its request.
	 */
	private final Lock commandLock = new ReentrantLock();

	// to avoid reinstallation of uiautomator.jar
	private static Set<String> initializedSerials = ConcurrentHashMap.newKeySet();

	/**
	 * Names under which the command and screen port forwards are registered and later removed in
	 * closeForwarding.
	 */
	final String commandForwardName = "ui_automator_command";
	final String screenForwardName = "ui_automator_screen";

	AbstractScreenClient screenServer;
	private final Lock initLock = new ReentrantLock();
	AutomatorWatchDog watchDog = null;
	/**
	 * When true, startWatchDog creates a new watchdog even if the current one is still alive.
	 */
	boolean watchDogRequired = false;
	AtomicInteger attemptCount = new AtomicInteger(0);
	protected AdbExecutor adb = null;
	/**
	 * Set by setVerbose; when true, captureRegion sends a plain swipe instead of a swipe2 point
	 * list.
	 */
	private boolean simpleSwipe = false;

	private PortForwarder forwarder = null;

	protected DeviceLogger stepReporter;
	protected HashMap<String, String> config;
	private UiAutomatorRunner launcher;
	/**
	 * Last list given to setBlockList; init sends it again after each successful start so a newly
	 * launched process receives it too.
	 */
	private BlockInstractions instrumentationBlock = null;

	public UiAutomatorClient(AbstractDeviceInfo deviceInfo, PortForwarder forwarder, AdbExecutor adb, DeviceLogger step,
			HashMap<String, String> config, AndroidDevice device, RecordingSettings settings) {
		this.deviceInfo = deviceInfo;
		this.forwarder = forwarder;
		this.adb = adb;
		this.stepReporter = step;
		this.config = config;
		this.settings = settings;
		this.device = device;
	}

	// ---------------------------------------------------------------------------------------/
	// 																 Init
	// ---------------------------------------------------------------------------------------/

	public void init() {
		// Double-checked start: the unlocked check keeps the fast path cheap, and the check
		// repeated under the lock lets only one thread launch while the others wait and then find
		// it running.
		if (!isRunning()) {
			try {
				initLock.lock();
				if (!isRunning()) {
					// Fails before any launch attempt when the device is offline or, for a local
					// device, not yet booted.
					if (!isDeviceInteractive()) {
						throw new InternalException(null, "Cannot init UiAutomator when device is not interactive",
								InternalException.DEVICE_INTERACTION);
					}
					// First attempt. On any exception the code waits 500 ms, closes the partial
					// state and retries once with a new id and port; a second failure closes again
					// and throws.
					try {
						_log.info("try to init automator");
						initIdentity();
						startAutomator();
						startScreenServer();
						if (instrumentationBlock != null) {
							setBlockList(instrumentationBlock);
						}
					} catch (Exception e) {
						_log.warn("initAutomator: Failed to init automator. Retrying..", e);
						ThreadUtils.sleep(500L);
						close();
						try {
							initIdentity();
							startAutomator();
							startScreenServer();
							if (instrumentationBlock != null) {
								setBlockList(instrumentationBlock);
							}
						} catch (Exception ex) {
							String errMsg = "Failed to init automator";
							_log.error(errMsg, ex);
							close();
							// The thrown exception wraps the first attempt's cause e; the retry's
							// exception ex is only logged.
							throw new InternalException(e, errMsg, InternalException.DEVICE_INTERACTION);
						}
					}
				}
			} finally {
				_log.info("init UiAutomator finished.");
				initLock.unlock();
			}
		}
	}

	/**
	 * Remote devices only need to be online, while local ones must also report boot completed; any
	 * exception while checking counts as not interactive.
	 */
	final boolean isDeviceInteractive() {
		try {
			if (deviceInfo.isRemote()) {
				return device.isOnline();
			} else {
				return device.isOnline() && AndroidDeviceUtils.isBootCompleted(device);
			}
		} catch (Exception ignored) {}
		return false;
	}

	protected String getAutomatorName() {
		return instrumentationName;
	}

	public String getDisplayMetrics() {
		// Returns the device reply, or null when the command fails or gets no reply.
		return sendCommand(true, false, "displaymetrics");
	}

	public void setDisplayOptions(FrameListener filter) {
		screenServer.setScreenProvider(filter);
	}

	public int getOrientation() {
		return screenServer.getOrientation();
	}

	public void setScreenOptions(ValueListener handler) {
		screenServer.bindDeviceHandler(handler);
	}

	public void setScreenFilter(DeviceEventListener listener) {
		screenServer.setDeviceListener(listener);
	}

	/**
	 * Kills any old process and releases the old socket, forwards and screen stream before
	 * launching, so the new instance does not meet stale connections. If the process never shows
	 * up, the launcher is interrupted but the socket connect is still tried, and a failure there
	 * reaches init's retry.
	 */
	protected synchronized void startAutomator() {
		_log.info("UiAutomator init");

		DeviceBase deviceBase = DeviceBase.get(deviceInfo.getSerialNumber(), DeviceBase.getSdkLevel(device));
		killOldAutomator(deviceBase);
		resetConnection();
		stopScreenCollection();
		if (isAutomatorOutdated()) {
			pushAutomatorFile();
		}
		// Command port is screenPort + 1, the same value buildLaunchParams sends as
		// commandServerPort.
		int port = screenPort + 1;

		launchAutomator(deviceBase, buildLaunchCommand(), port);
		boolean processRunning = waitForAutomatorRunning(deviceBase);
		if (!processRunning) {
			interruptLauncher();
		}
		connectSocket(port);
		ThreadUtils.sleep(500L);
		markSerialInitialized();
		stepReporter.fireNewConnectionEvent(true);
		initialized.set(true);
	}

	protected void markSerialInitialized() {
		initializedSerials.add(deviceInfo.getSerialNumber());
	}

	/**
	 * Builds the adb arguments "shell uiautomator runtest UIAutomator.jar -c <class> -e key value
	 * ... &". The trailing & reaches the device shell, which runs the instrumentation in the
	 * background.
	 */
	protected ArrayList<String> buildLaunchCommand() {
		var launchCommand = new ArrayList<String>();
		launchCommand.add("shell");
		launchCommand.add("uiautomator");
		launchCommand.add("runtest");
		launchCommand.add("UIAutomator.jar");
		launchCommand.add("-c");
		launchCommand.add(executorClassName);
		launchCommand.addAll(buildLaunchParams());
		launchCommand.add("&");
		return launchCommand;
	}

	/**
	 * Reads id and screenPort, so it must run after initIdentity. windowSize takes settings.getY()
	 * and imageRate takes settings.getX(). emulator is true only when the config value is exactly
	 * "true".
	 */
	protected ArrayList<String> buildLaunchParams() {
		int quality = settings.getQuality();
		int scale = settings.getX();
		int bandwidth = settings.getY();
		int rate = settings.getRate();

		int commandPort = screenPort + 1;
		int monitorPort = screenPort + 2;
		var launchParams = new ArrayList<String>();
		launchParams.add("-e");
		launchParams.add("screenServerPort");
		launchParams.add(String.valueOf(screenPort));
		launchParams.add("-e");
		launchParams.add("commandServerPort");
		launchParams.add(String.valueOf(commandPort));
		launchParams.add("-e");
		launchParams.add("monitorServerPort");
		launchParams.add(String.valueOf(monitorPort));
		launchParams.add("-e");
		launchParams.add("emulator");
		launchParams.add(Boolean.toString("true".equals(config.get("emulator"))));
		launchParams.add("-e");
		launchParams.add("quality");
		launchParams.add(Integer.toString(quality));
		launchParams.add("-e");
		launchParams.add("windowSize");
		launchParams.add(Integer.toString(bandwidth));
		launchParams.add("-e");
		launchParams.add("imageRate");
		launchParams.add(Integer.toString(scale));
		launchParams.add("-e");
		launchParams.add("screenRate");
		launchParams.add(Integer.toString(rate));
		launchParams.add("-e");
		launchParams.add("id");
		launchParams.add(id);
		return launchParams;
	}

	@SneakyThrows
	protected void launchAutomator(DeviceBase deviceBase, ArrayList<String> launchCommand, int port) {
		// Launch
		launcher = new UiAutomatorRunner(adb, launchCommand, deviceBase, getAutomatorName());
		launcher.setPriority(Thread.MAX_PRIORITY);
		_log.debug("Starting UiAutomation on device " + id + ": " + screenPort + ", " + port);
		launcher.start();
		launcher.join(TimeUnit.SECONDS.toMillis(6)); // wait maximum 6 sec for automatorLauncher to fail
		// handle cases that automator cannot be started on a device, fast fail
		if (launcher.failed) {
			_log.warn("automatorLauncher failed");
			launcher.interrupt();
			launcher = null;
			throw new InternalException(null, "automatorLauncher failed - device not ready",
					InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Errors from interrupting are swallowed because this runs during cleanup.
	 */
	private void interruptLauncher() {
		if (launcher != null) {
			try {
				launcher.interrupt();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Checks at once, then polls once a second and gives up once more than 18 s have passed since
	 * the start, which is roughly 19 polls.
	 */
	protected boolean waitForAutomatorRunning(DeviceBase deviceBase) {
		// Wait for process to appear
		boolean processRunning;
		long initTime = System.currentTimeMillis();
		processRunning = AndroidDeviceUtils.isProcessRunning(adb, getAutomatorName(), deviceBase);
		while (!processRunning) {
			ThreadUtils.sleep(1000L);
			processRunning = AndroidDeviceUtils.isProcessRunning(adb, getAutomatorName(), deviceBase);
			if (processRunning) {
				_log.error("UIAutomator is running");
				break;
			}
			if (System.currentTimeMillis() - initTime > 18000) {
				_log.error("UIAutomator did not run after " + (System.currentTimeMillis() - initTime));
				break;
			}
		}
		return processRunning;
	}

	@SneakyThrows
	protected void connectSocket(int port) {
		_log.info("init UiAutomator connection");
		// at this point instrumentation is up and running. Open socket.
		InetSocketAddress address = forwarder.forward(-1, port, commandForwardName);
		_log.debug("create port forward to automator: " + address);
		// Init socket
		socket = forwarder.openSocket(address, 0);
		commandWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		_log.debug("Init socket to automator: " + address);
	}

	/**
	 * The inner catch turns a push error into an InternalException; the outer catch records the
	 * step failure and rethrows it as a RuntimeException, which init's retry then handles.
	 */
	protected void pushAutomatorFile() {
		try {
			stepReporter.logInfo(" 3.5.2.1 Push UIAutomator file");
			File jarFile = AndroidDeviceUtils.getUiAutomatorJarFile();
			_log.debug("Pushing UiAutomation");
			long pushTime = System.currentTimeMillis();
			try {
				// The jar goes to /data/local/tmp under its local file name.
				device.pushFile(jarFile.getAbsolutePath(), "/data/local/tmp/" + jarFile.getName());
			} catch (Exception e) {
				String errMsg = "Failed to push uiautomator file" + e.getMessage();
				throw new InternalException(e, errMsg, InternalException.DEVICE_INTERACTION);
			}
			_log.debug("push: " + (System.currentTimeMillis() - pushTime));
			stepReporter.logDetails(" 3.5.2.1 Push UIAutomator file", "Success");
		} catch (Exception e) {
			stepReporter.logException(" 3.5.2.1 Push UIAutomator file", "Failure", e);
			throw new RuntimeException("Failed to push UIAutomator file", e);
		}
	}

	/**
	 * Escalates one step at a time: force-stop, then kill the process, then clear app data,
	 * checking whether it is gone after each step. Failures are only logged, so startup goes on.
	 */
	private void killOldAutomator(DeviceBase deviceBase) {
		try {
			interruptLauncher();
			if (AndroidDeviceUtils.isProcessRunning(adb, getAutomatorName(), deviceBase)) {
				_log.info("kill old uiautomator .. ");
				AndroidDeviceUtils.forceStopApp(getAutomatorName(), adb);
				if (AndroidDeviceUtils.isProcessRunning(adb, getAutomatorName(), deviceBase)) {
					AndroidDeviceUtils.killUiAutomatorProcess(adb, getAutomatorName(), deviceBase);
					if (AndroidDeviceUtils.isProcessRunning(adb, getAutomatorName(), deviceBase)) {
						AndroidDeviceUtils.clearAppData(adb, getAutomatorName());
						if (AndroidDeviceUtils.isProcessRunning(adb, getAutomatorName(), deviceBase)) {
							_log.warn("Failed to kill old UiAutomator process");
						}
					}
				}
			}
		} catch (Exception e) {
			_log.warn("cannot kill old uiautomator process", e);
		}
	}

	/**
	 * The first start for an id in this JVM always pushes, because the set is static and shared by
	 * all instances. After that the jar is pushed only when the device MD5 is null or differs from
	 * the local file's MD5, ignoring case.
	 */
	protected boolean isAutomatorOutdated() {
		// if this is the first init - reinstall automator
		if (!initializedSerials.contains(deviceInfo.getDeviceId())) {
			return true;
		}
		String hostMd5 = AndroidDeviceUtils.getLocalUiAutomatorMd5();
		String md5 = AndroidDeviceUtils.getDeviceUiAutomatorMd5(adb);
		if (md5 == null || !md5.equalsIgnoreCase(hostMd5)) {
			return true;
		}

		return false;
	}

	/**
	 * Does nothing when no screen client is set; otherwise it attaches a new socket forwarded to
	 * screenPort and turns any failure into an OPERATION_FAILURE exception.
	 */
	private void startScreenServer() {
		stepReporter.logInfo(" 3.5.2.2 Screen Server Started");
		if (screenServer != null) {
			try {
				screenServer.attachSocket(getScreenSocket());
				stepReporter.logDetails(" 3.5.2.2 Screen Server Started", "Success");
			} catch (Exception e) {
				stepReporter.logException(" 3.5.2.2 Screen Server Started", "Failure", e);
				throw new InternalException(null,
						"Failed to start screen monitoring for device " + deviceInfo.getSerialNumber(),
						InternalException.OPERATION_FAILURE);
			}
		}
	}

	/**
	 * True only when startAutomator finished, the launcher exists and has not failed, and the
	 * screen client is running or absent.
	 */
	final boolean isRunning() {
		return isProcessAlive() && (screenServer == null || screenServer.isRunning());

	}

	private boolean isProcessAlive() {
		return initialized.get() && launcher != null && !launcher.failed;
	}

	/**
	 * Keeps a live watchdog unless watchDogRequired is set; a dead one is finished before a new
	 * one is created for this client.
	 */
	private synchronized void startWatchDog() {
		if (watchDog != null && !watchDogRequired) {
			if (watchDog.isAlive()) {
				return;
			}
			watchDog.finish();
		}
		_log.debug("Create Automator watchDog monitor");
		watchDog = new AutomatorWatchDog(this);
		watchDog.start();
	}

	public String getActivityRestriction() {
		return screenServer.getRestrictActivity();
	}

	/**
	 * Runs under initLock so it cannot interleave with init. It attaches the client at once to the
	 * current screenPort and makes sure a watchdog is running.
	 */
	public void setScreenServer(AbstractScreenClient server) {
		try {
			initLock.lock();
			this.screenServer = server;
			startScreenServer();
			startWatchDog();
		} finally {
			initLock.unlock();
		}
	}

	public String getRestrictActivity() {
		return screenServer.getRestrictActivity();
	}

	public String getCurrentApp() {
		return screenServer.getCurrentApp();
	}

	public void setScreenRunMode(ScreenRunMode runMode) {
		screenServer.setScreenMode(runMode);
	}

	public void setScreenActive(boolean b) throws IOException {
		screenServer.setScreenshotEnabled(b);
	}

	public void setScreenListener(ValueChangeListener listener) {
		if (listener != null && screenServer != null) {
			screenServer.addListener(listener);
		}
	}

	public ScreenState getScreenFrame(long maxSize) {
		return screenServer.getFrame(maxSize);
	}

	public void setDevice(AndroidDevice device) {
		this.device = device;
	}

	@Override
	public boolean isAppInstalled(String orientation) {
		_log.info("Automator set Orientation to " + orientation);
		String isOk = "false";
		try {
			if (Orientation.AUTO_ROTATE.equalsKey(orientation)) {
				isOk = sendCommand(true, false, "unfreezeRotation");
			} else if (Orientation.PORTRAIT.equalsKey(orientation)) {
				isOk = sendCommand(true, false, "portrait");
			} else if (Orientation.LANDSCAPE.equalsKey(orientation)) {
				isOk = sendCommand(true, false, "landscape");
			} else {
				_log.warn(orientation + " orientation is not supported");
			}
			if ("true".equalsIgnoreCase(isOk)) {
				return true;
			} else {
				_log.warn("failed to set orientation to " + orientation);
				return false;
			}
		} catch (Exception e) {
			_log.error("failed to set orientation to " + orientation, e);
			return false;
		}
	}

	@Override
	public String getDeviceName() {
		return sendCommand(true, false, "newDump");
	}

	/**
	 * ReentrantLock lets init, which already holds initLock, call this. The exit command is sent
	 * without auto-init and without waiting, and its errors are ignored because the process may
	 * already be gone.
	 */
	private void close() {
		_log.debug("Uiautomator Close");
		try {
			initLock.lock();
			try {
				runCommand(false, false, "exit", false);
				_log.info("exit Automator");
			} catch (Exception ignored) {}
			interruptLauncher();
			stopScreenCollection();
			resetConnection();
		} finally {
			initLock.unlock();
		}
	}

	@Override
	public void terminate() {
		_log.info("Uiautomator Terminate");
		if (watchDog != null) {
			watchDog.finish();
		}
		close();
		screenServer = null;
	}

	private void stopScreenCollection() {
		_log.info("Stop Screen Collection");
		if (screenServer != null) {
			screenServer.stop();
		}
	}

	/**
	 * Each field is set to null only after its close succeeds. Port forwards are removed last,
	 * after the socket.
	 */
	private void resetConnection() {
		_log.debug("Reset UiAutomator Connection");
		if (reader != null) {
			try {
				reader.close();
				reader = null;
			} catch (Exception ignored) {}
		}
		if (commandWriter != null) {
			try {
				commandWriter.close();
				commandWriter = null;
			} catch (Exception ignored) {}
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
				_log.warn("Failed to close uiautomator socket", e);
			}
		}
		closeForwarding();
	}

	/**
	 * Removal errors are logged only while the device is online. The screen forward is removed
	 * only when a screen client is set.
	 */
	private void closeForwarding() {
		// Close command port forwarding
		try {
			forwarder.removeForward(commandForwardName);
		} catch (Exception e) {
			if (device.isOnline()) {
				_log.error("cannot close uiautomator forwarding", e);
			}
		}

		// Close screen port forwarding
		try {
			if (screenServer != null) {
				forwarder.removeForward(screenForwardName);
			}
		} catch (Exception e) {
			if (device.isOnline()) {
				_log.error("Failed to close uiautomator screen forwarding", e);
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------/
	// 																Drivers
	// -------------------------------------------------------------------------------------------------------/

	@Override
	public boolean tap(int x, int y) {
		_log.info("Automator click at x: " + x + ", y: " + y);
		String useDefaultClickDriver = config.get("click.useUiAutomatorClick");
		String result;
		if (useDefaultClickDriver != null && useDefaultClickDriver.equalsIgnoreCase("true")) {
			result = sendCommand(true, true, "click", "i:" + x, "i:" + y);
		} else {
			String clickValueStr = config.get("click.value");
			// The default values are sent when click.value is missing or has fewer than two parts.
			// With exactly two parts, the default third value is kept.
			String[] clickValues = { "1", "1", "0.5" };
			if (clickValueStr != null) {
				String[] parts = clickValueStr.split(",");
				if (parts != null && parts.length >= 2) {
					clickValues[0] = parts[0];
					clickValues[1] = parts[1];
					if (parts.length > 2) {
						clickValues[2] = parts[2];
					}
				} else {
					_log.warn("cannot get click values, will use the default values.");
				}
			}
			result = sendCommand(true, false, "performClick", String.valueOf(x), String.valueOf(y), clickValues[0], clickValues[1], clickValues[2]);

		}
		if (!"true".equalsIgnoreCase(result)) {
			_log.error("Failed to perform click");
			tapAndHoldAt(x, y, 500L);
		}
		return true;
	}

	@Override
	public boolean tapAndHold(int x, int y, long time) {
		_log.info("Automator double click at x: " + x + ", y: " + y);
		String result = sendCommand(true, false, "doubleClick", String.valueOf(x), String.valueOf(y), String.valueOf(time));

		if (!"OK".equalsIgnoreCase(result)) {
			_log.error("Failed to perform click");
			return false;
		}
		return true;
	}

	@Override
	public boolean tapAndHoldAt(int x, int y, long time) {
		return "true".equals(sendCommand(true, false, "longClick", String.valueOf(x), String.valueOf(y), String.valueOf(time)));
	}

	@Override
	public boolean touchDown(int x, int y) {
		return setTouchState(x, y, true);
	}

	@Override
	public boolean setTouchState(int x, int y, boolean checkResult) {
		String result = runCommand(true, false, "touchDown", checkResult, String.valueOf(x), String.valueOf(y));
		return !checkResult || "true".equals(result);
	}

	@Override
	public boolean touchUp(int x, int y) {
		return dragTo(x, y, true);
	}

	@Override
	public boolean dragTo(int x, int y, boolean checkResult) {
		String result = runCommand(true, false, "touchUp", checkResult, String.valueOf(x), String.valueOf(y));
		return !checkResult || "true".equals(result);
	}

	@Override
	public boolean touchMove(int x, int y) {
		return swipeTo(x, y, true);
	}

	@Override
	public boolean swipeTo(int x, int y, boolean checkResult) {
		String result = runCommand(true, false, "touchMove", checkResult, String.valueOf(x), String.valueOf(y));
		return !checkResult || "true".equals(result);
	}

	@Override
	public String getOsVersion() {
		return sendCommand(true, false, "foregroundPackage");
	}

	@Override
	public void performGesture(Point firstDown, Point firstDest, Point firstVector, Point secondDown, int ms) {
		runCommand(true, false, "performTwoPointerGesture", false, // isWaitForReply
				String.valueOf(firstDest.x), String.valueOf(firstDest.y), String.valueOf(secondDown.x),
				String.valueOf(secondDown.y), String.valueOf(firstDown.x), String.valueOf(firstDown.y),
				String.valueOf(firstVector.x), String.valueOf(firstVector.y), Integer.toString(ms));

	}

	@Override
	public boolean swipe(int x1, int y1, int x2, int y2, long time) {
		// The i: prefix marks each argument as an int for the method-style call.
		return "true".equals(sendCommand(true, true, "swipe", "i:" + x1, "i:" + y1, "i:" + x2, "i:" + y2, "i:" + time));
	}

	@Override
	public boolean captureRegion(long timeout, int p1x, int p1y, int p2x, int p2y, long time, boolean repeated,
			Dimension screenSize) {
		_log.debug("Automator swipe from x: " + p1x + ", y: " + p1y);
		String result;
		long duration = time / 2;
		if (duration <= 0) {
			duration = 5;
		}
		if (simpleSwipe) {
			return swipe(p1x, p1y, p2x, p2y, duration);
		} else {
			if (timeout <= 0) {
				timeout = 5;
			}

			result = sendCommand(true, false, "swipe2", buildSwipePoints(p1x, p1y, p2x, p2y, timeout, duration, repeated, screenSize));

		}
		return "true".equals(result);
	}

	/**
	 * Example with quietHover 100 and swipeTime 500: 10 wait points and 5 moving points make an
	 * array of 21. Indices 0 to 9 hold the start and indices 17 to 20 hold the end. Indices 10 to
	 * 16 advance by one fifth of the distance per step, clamped between the endpoints, so the end
	 * is reached at index 15 and held at 16. The result is a JSON array of x,y objects.
	 */
	private String buildSwipePoints(int x1, int y1, int x2, int y2, long quietHover, long swipeTime, boolean repeated, Dimension screenSize) {
		Point startPoint = new Point(x1, y1);
		int waitPoints = (int)(quietHover / 10);
		int movingPoints = Math.max((int)(swipeTime / 100), 1);

		double stepX = (double) (x2 - x1) / movingPoints;
		double stepY = (double) (y2 - y1) / movingPoints;

		Point[] pointsArray = new Point[waitPoints + movingPoints + 6];

		double x = x1;
		double y = y1;
		int i = 0;
		for (; i < waitPoints; i++) {
			// All wait slots share one Point object, which the later clamp loop adjusts with the
			// same result each time.
			pointsArray[i] = startPoint;
		}
		int beforeRepeatingArrayIndex = pointsArray.length - 4;

		double low_x = Math.min(x1, x2);
		double low_y = Math.min(y1, y2);
		double high_x = Math.max(x1, x2);
		double high_y = Math.max(y1, y2);
		for (; i < beforeRepeatingArrayIndex; i++) {
			pointsArray[i] = new Point((int) x, (int) y);
			// The last moving slot gets no further step, so the values can never pass beyond the
			// end point.
			if (i < beforeRepeatingArrayIndex - 1) {
				x = clamp(x + stepX, low_x, high_x);
				y = clamp(y + stepY, low_y, high_y);
			}
		}

		for (; i < pointsArray.length; i++) {
			pointsArray[i] = new Point(x2, y2);
		}

		// avoid the swipe to leave screen boundaries
		for (Point p : pointsArray) {
			// Bounds are inclusive, so a point may equal the screen width or height.
			p.x = clamp(p.x, 0, screenSize.width);
			p.y = clamp(p.y, 0, screenSize.height);
		}

		Gson gson = new Gson();
		return gson.toJson(pointsArray);
	}

	/**
	 * @return <code>low</code> if <code>value</code> < <code>low</code>, <code>high</code> if value
	 *         > <code>high</code>, <code>value</code> otherwise
	 */
	private <T extends Comparable<T>> T clamp(T value, T low, T high) {
		// Works on boxed Double and Integer values through compareTo.
		return (value.compareTo(low) < 0 ? low : (value.compareTo(high) > 0 ? high : value));
	}

	// -------------------------------------------------------------------------------------------------------/
	// 															  Helper Function
	// -------------------------------------------------------------------------------------------------------/

	private String sendCommand(boolean autoInit, boolean isMethod, String command, String... params) {
		return runCommand(autoInit, isMethod, command, true, params);
	}

	/**
	 * Sends {"response":..., "command":..., "params":[...]}. For a method call the command is
	 * "method" and the first param is "method:<command>". It returns the result only for a reply
	 * whose status is true. It returns null when not waiting, when the stream has ended, when the
	 * status is false, or when a non-IO error such as bad JSON occurs; those errors are logged at
	 * debug level.
	 */
	@SneakyThrows
	private String runCommand(boolean autoInit, boolean isMethod, String command, boolean isWaitForReply,
							String... params) {
		if (autoInit) {
			// Runs before the socket checks, so after a reset clears initialized the next command
			// starts the automator again instead of failing.
			init();
		}
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		int jsonIndex = 0;
		json.put("response", String.valueOf(isWaitForReply));
		if (isMethod) {
			json.put("command", "method");
			array.put(jsonIndex++, "method:" + command);
		} else {
			json.put("command", command);
		}
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// a leading "shell" parameter is skipped
				if (i == 0 && "shell".equals(params[i])) {
					continue;
				}
				array.put(jsonIndex++, params[i]);
			}
		}
		json.put("params", array);
		// Both checks run before taking commandLock and throw unchecked exceptions.
		if (socket == null) {
			throw new RuntimeException("The ui automation socket is not initialized yet");
		}
		if (socket.isClosed()) {
			throw new RuntimeException("The ui automation socket is closed");
		}
		commandLock.lock();
		try {
			String jsonString = json.toString();
			commandWriter.write(jsonString + "\n");
			commandWriter.flush();
			if (isWaitForReply) {
				String response = reader.readLine();
				if (response == null) {
					_log.error("UIAutomator reader failed");
				} else {
					JSONObject finalResult = new JSONObject(response);
					String msg = finalResult.getString("result");
					boolean status = finalResult.getBoolean("status");
					if (status) {
						return msg;
					} else {
						_log.error("Operation failed: " + msg);
					}
				}
			}
		} catch (IOException e) {
			// closed socket might cause exception on reader - ignored
			if (socket != null && !socket.isClosed()) {
				_log.error("automator failed - socket failed ", e);
			}
			// getAndSet lets only the first thread that sees the failure tear the connection down;
			// the IOException is then rethrown unchecked.
			if (initialized.getAndSet(false)) { // no need to close connection after already closed
				resetConnection();
				stopScreenCollection();
			}
			throw e;
		} catch (Exception e) {
			_log.debug("UIAutomator reader failed ", e);
		} finally {
			commandLock.unlock();
		}
		return null;
	}

	@Override
	public Rectangle findElementBounds(String element, String value, int index, boolean clickOnElement,
									boolean isSendkeys, String text) {
		String command = "identify";
		String encodedText = null;
		if (clickOnElement) {
			command = "identify_click";
		} else if (isSendkeys) {
			command = "identify_sendtext";
			encodedText = EncryptUtils.utf8ToHex(text);
		}
		String[] payload = { element, value, Integer.toString(index), String.valueOf(encodedText) };
		String result = sendCommand(true, false, command, payload);
		if (!result.startsWith("error:") && !result.contains("object not exists")) {
			String[] tokens = result.split("\\,");
			return new Rectangle(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
					Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
		}
		throw new RuntimeException(result);
	}

	@Deprecated
	public boolean pressKey(AndroidKeyStroke keyStroke, boolean isBlocking) {
		return applyConfig(keyStroke, isBlocking, 1);
	}

	@Override
	public boolean startApp(String text) {
		if (!isAscii(text)) {
			_log.warn("Sending non-ASCII letters to android device is not supported");
			return false;
		} else {
			return "true".equals(sendCommand(true, false, "injectText", text));
		}
	}

	public static boolean isAscii(String text) {
		return CharMatcher.ASCII.matchesAllOf(text);

	}

	@Override
	public boolean applyConfig(AndroidKeyStroke keyStroke, boolean waitForRes, int times) {
		long startTime = System.currentTimeMillis();
		boolean disableFastKeyboard = CommonFuncs.coalesce(
				AppConfiguration.getInstance2().getStoredProperty("disable.fast.keyboard"), "false").equals("true");
		try {
			if (keyStroke.hasText && !disableFastKeyboard) {
				return "true".equals(sendCommand(true, false, "pressKeyNew",
						Integer.toString(keyStroke.keyCode),
						Integer.toString(keyStroke.metaState),
						Integer.toString(times)));
			} else {
				return "true".equals(runCommand(true, false, "pressKeyCode", waitForRes, keyStroke.keyCode + "", keyStroke.metaState + ""));
			}
		} finally {
			_log.debug("Operation time: " + (System.currentTimeMillis() - startTime));
		}

	}

	/**
	 * Retries every 200 ms until handleCommand succeeds or timeout ms have passed; a timeout of
	 * 1000 allows about six attempts.
	 */
	private boolean pressKeyWithRetry(AndroidKey key, long timeout) {
		long now = System.currentTimeMillis();
		_log.debug("Key = " + key.name());
		while (!handleCommand(key)) {
			_log.error("fail to send key, will retry soon");
			long current = System.currentTimeMillis();
			if (current - now > timeout) {
				_log.error("send key timeout");
				return false;
			}
			ThreadUtils.sleep(200L);
		}

		return true;
	}

	@Override
	public boolean isLocked() {
		try {
			return "true".equals(sendCommand(true, false, "unlock"));
		} catch (Exception e) {
			_log.error("Failed to unlock device");
		}
		return false;
	}

	@Override
	public boolean handleCommand(AndroidKey command) {
		try {
			switch (command) {
				case BACK:
					return "true".equals(sendCommand(true, true, "pressBack"));
				case WAKE:
					return "true".equals(sendCommand(true, true, "wakeUp"));
				case ENTER:
					return "true".equals(sendCommand(true, true, "pressEnter"));
				case MENU:
					return "true".equals(sendCommand(true, true, "pressMenu"));
				case HOME:
					return "true".equals(sendCommand(true, true, "pressHome"));
				case DEL:
					return "true".equals(sendCommand(true, true, "pressDelete"));
				case DOWN:
					return "true".equals(sendCommand(true, true, "pressDPadDown"));
				case LEFT:
					return "true".equals(sendCommand(true, true, "pressDPadLeft"));
				case UP:
					return "true".equals(sendCommand(true, true, "pressDPadUp"));
				case RIGHT:
					return "true".equals(sendCommand(true, true, "pressDPadRight"));
				case RECENT_APPS:
					return "true".equals(sendCommand(true, true, "pressRecentApps"));
				case NOTIFICATION:
					return "true".equals(sendCommand(true, true, "openNotification"));
				case SETTINGS:
					return "true".equals(sendCommand(true, true, "openQuickSettings"));
				case SEARCH:
					return "true".equals(sendCommand(true, true, "pressSearch"));
				default:
					throw new RuntimeException("Unsupported key: " + command);
			}
		} catch (Exception e) {
			_log.warn("Problem sending key", e);
			return false;
		}
	}

	@Override
	public void waitForIdle() {
		try {
			sendCommand(true, true, "waitForIdle");
		} catch (Exception ignore) {
			// best effort -> no exception should be throw for the user
		}
	}

	@Deprecated
	public void twoPointerSwipe(boolean leftRight, int x, int y, int val) {
		setSensor(leftRight, false, x, y, val);
	}

	/**
	 * leftRight chooses the axis. The two outer points lie val pixels on either side of (x, y);
	 * for example x 100, y 200 and val 50 give y 150 and y 250 on the vertical axis.
	 */
	@Override
	public void setSensor(boolean twoPointers, boolean leftRight, int x, int y, int val) {
		if (leftRight) {
			swipeHorizontal(twoPointers, x, y, val);
		} else {
			swipeVertical(twoPointers, x, y, val);
		}
	}

	private void swipeVertical(boolean twoPointers, int x, int y, int val) {
		Point firstPoint = new Point(x, y - val);
		Point secondPoint = new Point(x, y + val);
		Point middlePoint = new Point(x, y);
		performPinch(twoPointers, firstPoint, middlePoint, secondPoint);
	}

	private void swipeHorizontal(boolean twoPointers, int x, int y, int val) {
		Point firstPoint = new Point(x - val, y);
		Point secondPoint = new Point(x + val, y);
		Point middlePoint = new Point(x, y);
		performPinch(twoPointers, firstPoint, middlePoint, secondPoint);
	}

	/**
	 * Both branches send nine values ending with the time interval "10" and do not wait for a
	 * reply; they differ in which points fill each slot.
	 */
	private void performPinch(boolean twoPointers, Point firstPoint, Point middlePoint, Point secondPoint) {
		String timeInterval = "10";
		if (twoPointers) {
			runCommand(true, false, "performTwoPointerGesture", false, // isWaitForReply
					String.valueOf(firstPoint.x),  // firstDownX
					String.valueOf(firstPoint.y),  // firstDownY
					String.valueOf(secondPoint.x), // firstVecX
					String.valueOf(secondPoint.y), // firstVecY
					String.valueOf(middlePoint.x), // secondDownX
					String.valueOf(middlePoint.y), // secondDownY
					String.valueOf(middlePoint.x), // secondDestX
					String.valueOf(middlePoint.y), // secondDestY
					timeInterval
			);
		} else {
			runCommand(true, false, "performTwoPointerGesture", false, // isWaitForReply
					String.valueOf(middlePoint.x), // firstDownX
					String.valueOf(middlePoint.y), // firstDownY
					String.valueOf(middlePoint.x), // firstDestX
					String.valueOf(middlePoint.y), // firstDestY
					String.valueOf(firstPoint.x),  // secondDownX
					String.valueOf(firstPoint.y),  // secondDownY
					String.valueOf(secondPoint.x), // secondDestX
					String.valueOf(secondPoint.y), // secondDestY
					timeInterval
			);
		}
	}

	@Override
	public String executeShell(String... params) {
		return sendCommand(true, false, "runADBCommand", params);
	}

	@Override
	public void typeText(String text, int keyboardType, boolean secure) {
		String lowerText = text.toLowerCase();
		for (int i = 0; i < text.length(); i++) {
			if (lowerText.startsWith("{esc}", i)) {
				// invoke escape
				i += "{esc}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.BACK, 1000);
			} else if (lowerText.startsWith("{wake}", i)) {
				// wake
				i += "{wake}".length() - 1; // -1 for last char
				handleCommand(AndroidKey.WAKE);
			} else if (lowerText.startsWith("{pinchin}", i)) {
				// no action for {pinchin}
				i += "{pinchin}".length() - 1; // -1 for last char
			} else if (lowerText.startsWith("{enter}", i)) {
				// invoke enter
				i += "{enter}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.ENTER, 1000);
			} else if (lowerText.startsWith("{f2}", i)) {
				// invoke f2
				i += "{f2}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.MENU, 1000);
			} else if (lowerText.startsWith("{menu}", i)) {
				// invoke menu
				i += "{menu}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.MENU, 1000);
			} else if (lowerText.startsWith("{script:", i) && lowerText.endsWith("}")) {
				// invoke script
				String command = text.substring(i + "{script:".length(), text.length() - 1);
				String[] params = command.split(",");
				String[] finalParams = new String[params.length - 1];
				System.arraycopy(params, 1, finalParams, 0, finalParams.length);
				try {
					String res = sendCommand(true, false, params[0], finalParams);
					_log.info("result: " + res);
				} catch (Exception e) {
					_log.error("Unable to execute: " + text, e);
				}
				break;
			} else if (lowerText.startsWith("{recent_apps}", i)) {
				// invoke Recent Apps
				i += "{recent_apps}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.RECENT_APPS, 1000);
			} else if (lowerText.startsWith("{home}", i)) {
				// invoke home
				i += "{home}".length() - 1; // -1 for last char
				// Home is wrapped in idle waits; a failed press adds a 500 ms pause before the
				// second wait.
				waitForIdle();
				if (!pressKeyWithRetry(AndroidKey.HOME, 1000)) {
					_log.error("");
					ThreadUtils.sleep(500L);
				}
				waitForIdle();
			} else if (lowerText.startsWith("{left}", i)) {
				// invoke left
				i += "{left}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.LEFT, 1000);
			} else if (lowerText.startsWith("{search}", i)) {// invoke search
				i += "{search}".length() - 1;// -1 for last char

				pressKeyWithRetry(AndroidKey.SEARCH, 1000);
			} else if (lowerText.startsWith("{right}", i)) {
				// invoke right
				i += "{right}".length() - 1; // -1 for last char

				pressKeyWithRetry(AndroidKey.RIGHT, 1000);
			} else if (lowerText.startsWith("{up}", i)) {
				// invoke up
				i += "{up}".length() - 1; // -1 for last char

				pressKeyWithRetry(AndroidKey.UP, 1000);
			} else if (lowerText.startsWith("{down}", i)) {
				// invoke down
				i += "{down}".length() - 1; // -1 for last char

				pressKeyWithRetry(AndroidKey.DOWN, 1000);
			} else if (lowerText.startsWith("{bksp}", i)) {
				// invoke delete
				i += "{bksp}".length() - 1; // -1 for last char
				pressKeyWithRetry(AndroidKey.DEL, 1000);
			} else if (lowerText.startsWith("{volume_up}", i)) { // invoke sound up
				i += "{volume_up}".length() - 1; // -1 for last char

				try {
					boolean res = applyConfig(AndroidKeyStroke.parse("{volume_up}"), secure, 1);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
			} else if (lowerText.startsWith("{volume_down}", i)) { // invoke sound down
				i += "{volume_down}".length() - 1; // -1 for last char

				try {
					boolean res = applyConfig(AndroidKeyStroke.parse("{volume_down}"), secure, 1);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
			} else if (lowerText.startsWith("\b", i)) { // backspace
				try {
					// A run of backspaces is sent as one keystroke with times set to the run
					// length; for example three \b characters in a row give count 3.
					int count = countRepeatedChars(text, i);
					i += count - 1; // -1 for last char
					boolean res = applyConfig(AndroidKeyStroke.parse("\b"), secure, count);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
			} else if (lowerText.startsWith("{paste}", i)) {
				i += "{paste}".length() - 1; // -1 for last char
				try {
					boolean isPressed = applyConfig(AndroidKeyStroke.parse("{paste}"), secure, 1);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				// Processing stops after paste, as it does after switch below.
				break;
			} else if (lowerText.startsWith("{switch}", i)) {
				i += "{switch}".length() - 1; // -1 for last char
				try {
					boolean isPressed = applyConfig(AndroidKeyStroke.parse("{switch}"), secure, 1);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				break;
			} else if (lowerText.startsWith("{notification}", i)) { // invoke Notifications
				i += "{notification}".length() - 1; // -1 for last char

				pressKeyWithRetry(AndroidKey.NOTIFICATION, 1000);
			} else if (lowerText.startsWith("{settings}", i)) { // invoke Quick Settings
				i += "{settings}".length() - 1; // -1 for last char

				pressKeyWithRetry(AndroidKey.SETTINGS, 1000);
			} else {// simple char
				try {
					// Characters that AndroidKeyStroke.parse cannot handle throw; the error is
					// logged and typing goes on with the next character.
					boolean isPressed = applyConfig(AndroidKeyStroke.parse(text.substring(i, i + 1)), secure, 1);
					_log.debug("KEY return " + isPressed);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
					// ignore unknown keystrokes
				}
			}
		}
	}

	/**
	 * @return number of repeated characters including the one at specified index
	 */
	private int countRepeatedChars(String text, int startIndex) {
		// Example: for "ab\b\b\bc" with startIndex 2 the result is 3. An index at or after the
		// last character returns 1 straight away.
		int count = 1;
		int currIndex = startIndex;
		int nextIndex = currIndex + 1;

		// to avoid index out of range
		if (currIndex >= text.length() - 1) {
			return count;
		}

		while ((currIndex < text.length() - 1) && (text.charAt(currIndex) == text.charAt(nextIndex))) {
			count++;
			currIndex++;
			nextIndex++;
		}

		return count; // already covering first char
	}

	@Override
	public void setBlockList(BlockInstractions inst) {
		// Stored before sending, so init sends it again on the next start even if this send fails.
		// A null list is sent as an empty string.
		instrumentationBlock = inst;
		Gson gson = new Gson();
		if (inst == null) {
			sendCommand(true, false, "appBlock", "");
		} else {
			String instStrToDevice = gson.toJson(inst);
			_log.debug("instBlockToDevice = " + instStrToDevice);
			sendCommand(true, false, "appBlock", instStrToDevice);
		}
	}

	@Override
	public void setKeepAwake(boolean keepAwake) {
		String batteryTracedTag = "BATTERY,";
		final String current = traceTags.get();
		final String enabled = traceTags.updateAndGet(current_ -> keepAwake
				? StringUtils.remove(current_, batteryTracedTag)
				: (current_.contains(batteryTracedTag)
					? current_
					: current_ + batteryTracedTag));

		if (!enabled.contentEquals(current)) {
			sendCommand(true, false, "setTracedLogTags", enabled);
		}

		sendCommand(true, false, "startBatteryMonitor");
	}

	@Override
	public void bringToFront() {
		sendCommand(true, false, "stopBatteryMonitor");
	}

	@Override
	public String getCurrentScreenInfo() {
		try {
			return sendCommand(true, false, "getDeviceTime");
		} catch (Exception e) {
			_log.error("Failed to get device time", e);
		}
		return null;
	}

	@Override
	public OperationResult runAction(String text, int x, int y, int width, int height, String previousText) {
		String out = sendCommand(true, false, "operate", "SEND_TEXT", text, String.valueOf(x), String.valueOf(y),
				String.valueOf(width), String.valueOf(height), EncryptUtils.utf8ToHex(previousText));
		// A null reply or a reply starting with "ERROR:" is marked as failed.
		return new OperationResult(out, out == null || out.startsWith("ERROR:"));
	}

	@Override
	public OperationResult runActionAsync(String text, int x, int y, int width, int height, String previousText) {
		String out = sendCommand(true, false, "operate", "SWIPE_TEXT", text, String.valueOf(x), String.valueOf(y),
				String.valueOf(width), String.valueOf(height), EncryptUtils.utf8ToHex(previousText));
		return new OperationResult(out, out == null || out.startsWith("ERROR:"));
	}

	@Override
	public boolean pressKeyEvent(KeyEvent keyEvent) {
		try {
			// Alt alone: exit without any action.
			if (keyEvent.getKeyCode() == KeyEvent.VK_ALT) {
				return true;
			}
			if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
				typeText("{enter}", 0, true);
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
				typeText("{esc}", 0, true);
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_HOME) {
				typeText("{home}", 0, true);
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_F2) {
				typeText("{f2}", 0, true);
			}
			return true;
		} catch (Exception e) {
			_log.error("Failed to send ActionKeyType event: ", e);
			return false;
		}
	}

	// --------------------------------------------------------------------------------------------------------/
	// 																	private
	// --------------------------------------------------------------------------------------------------------/

	private Socket getScreenSocket() {
		return openForwardSocket(screenPort, screenForwardName);
	}

	/**
	 * Forward failures are logged and rethrown; the socket then opens on the local forwarded
	 * address.
	 */
	private Socket openForwardSocket(int port, String forwardName) {
		InetSocketAddress address = null;

			try {
				address = forwarder.forward(-1, port, forwardName);
			} catch (InternalException e) {
				_log.error("Failed to get automator socket", e);
				throw e;
			}

		_log.debug("create port forward to automator: " + address);
		// init screen monitor
		return forwarder.openSocket(address, 0);
	}

	private void initIdentity() {
		// Each start gets a new UUID and a free device port, so a retry after failure does not
		// reuse the previous attempt's values.
		id = UUID.randomUUID().toString();
		screenPort = AndroidDeviceUtils.findUnusedPortOnDevice(adb, true);
	}

	@Override
	public void setQuality(int quality) {
		if (settings != null) {
			settings.setQuality(quality);
		}

		sendCommand(true, false, "screenQuality", String.valueOf(quality));
	}

	@Override
	public void setScale(int scale) {
		sendCommand(true, false, "setImageScaleRate", String.valueOf(scale));
	}

	@Override
	public void setFrameRate(int maxBandwidth) {
		sendCommand(true, false, "windowSize", String.valueOf(maxBandwidth));
	}

	@Override
	public void setDensity(int val) {
		sendCommand(true, false, "screenDeltaDelay", String.valueOf(val));
		// Set to normal
		screenServer.setScreenMode(ScreenRunMode.RUN);
	}

	@Override
	public void setVerbose(boolean b) {
		this.simpleSwipe = b;
	}
}
