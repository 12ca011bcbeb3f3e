/*
 * Drives an iOS device by turning each high-level action (tap, swipe, type, dump, launch, alert
 * handling) into a JSON command string. It sends that string to an automation endpoint on the
 * device and returns the endpoint's reply. Every action goes through executeCommand, which checks
 * that the connection is alive, serialises commands under commandLock, counts failures per command
 * name and retries once after a timeout by reinitializing. sendCommand runs a
 * PermanentConnectionCall on the shared TaskExecutor, pulls the useful part out of the JSON reply
 * and turns a non-true status into exceptions. Messages on the socket are framed with a four-byte
 * little-endian length prefix. Subclasses provide connection setup, closing, automation start and
 * a fallback launch, and init() must run before commands are accepted.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceNeedsRecoveryException.DeviceRecoveryMethod;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.screen.ScreenshotClient;
import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LaunchFailedOnLockedDeviceException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.OperationSucceedWithInfoException;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.VersionUtils;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds the connection state shared by all commands: the alive flag under stateLock, the socket,
 * the last parsed result, the command counter and the per-command failure counts.
 */
public abstract class XcAutomationDevice implements IosDevice {

	protected static final Logger _log = Logger.getLogger(XcAutomationDevice.class);

	/**
	 * The number of extra attempts executeCommand makes after a timeout, and also the
	 * failure-count threshold above which the connection is forcibly closed.
	 */
	private static final int DEFAULT_RETRY_LIMIT = 1;
	/**
	 * Read once at class load from the system property connect.to.palx, which defaults to false,
	 * and used by isUsingPalx as the second value passed to coalesce.
	 */
	public static final boolean connectToPalx = Boolean
			.parseBoolean(System.getProperty("connect.to.palx", "false"));

	public static final String DUMP_ATTRIBUTES_EXCLUDE_KEY = "dump.attributes.exclude";
	/**
	 * Sent as-is under dump.attributes.exclude whenever addExcludedAttributes runs.
	 */
	public static final int[] attributeExcludeValue = { 2025 };
	public String deviceId;
	private boolean alive = false;
	/**
	 * The fair read/write lock guards the alive flag; reinitialize holds the write lock, so
	 * isAlive callers wait until close and init have finished.
	 */
	protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
	/**
	 * A value of -1 means no index was selected; reinitialize passes any value above -1 back to
	 * setSelectedIndex after the connection is rebuilt.
	 */
	protected int selectedIndex = -1;

	/**
	 * Set by openPermanentConnection. Each read and write method checks it for null or closed and
	 * then does nothing, returning -1 or an empty string where a value is expected.
	 */
	protected Socket paltielSocket = null;
	protected String lastFrontMostAppId = "com.apple.springboard";
	protected AbstractDeviceBridge usbmuxConnection;
	protected final AbstractDeviceInfo device;
	/**
	 * The socket read timeout in milliseconds. It is also added to every command's own timeout
	 * when sendCommand waits for the future, so a 1000 ms command waits up to 21000 ms.
	 */
	protected int socketTimeout = 20 * 1000;
	/**
	 * Written only by sendCommand with the extracted result of the latest reply. It is cleared
	 * before each wait so that a failed call does not leave an old value behind.
	 */
	protected String lastResult = null;
	/**
	 * A fair lock that keeps at most one command in flight between executeCommand and the pid
	 * probe in init.
	 */
	protected Lock commandLock = new ReentrantLock(true);
	protected long lastCommandTime = System.currentTimeMillis();
	protected volatile boolean closed = false;
	/**
	 * incrementAndGet is used before each send, so the first command logged gets index 2. The
	 * index is only used for log lines.
	 */
	protected AtomicInteger commandIndex = new AtomicInteger(1);
	/**
	 * Maps a command name to its consecutive InternalException count. It is reset to 0 on success
	 * and accessed only inside a synchronized block on the map itself.
	 */
	final protected Map<String, Integer> failureCounts = new HashMap<String, Integer>();
	private boolean escapeAttributes = false;
	/**
	 * When complete, these parameters decide the dump options, with xctDump taking priority over
	 * instrumentedDump; setDumpParameters fills xctDump from JSON.
	 */
	DumpParameters instrumentedDump = new DumpParameters();
	DumpParameters xctDump = new DumpParameters();
	/**
	 * Loaded once for the class. dump() looks up the current bundle id here to see whether that
	 * bundle is marked for a node-based dump.
	 */
	private static Properties bundleProperties = IosDumpProperties.loadProperties();
	private String currentApp = null;
	protected String iosVersion = null;
	boolean isIos103OrLater = false;
	/**
	 * Set by init from iosVersion (at least 10.3) and read by dump() when choosing the
	 * mobilesafari node-based variant.
	 */
	private static final Set<String> systemBundleIds = new HashSet<String>();
	static {
		systemBundleIds.add("com.apple.Preferences");
		systemBundleIds.add("com.apple.springboard");
	}
	private static final String prefix = "ios.";
	private static final String ACCESSIBILITY_IDLE_TIMEOUT_KEY = "wait.for.accessibility.idle.timeout";
	private static final String ACCESSIBILITY_IDLE_DURATION_KEY = "wait.for.accessibility.idle.duration";
	static public String testRunnerBundleId = "com.apple.test.PaltielX-Runner";
	public final static String SAFARI_WEBVIEW_INCLUDE_KEY = "safari.webview.include";
	/**
	 * Computed once in the constructor from the device model type and returned by getScaleFactor.
	 */
	private final double iosTypeFactor;

	/**
	 * Holds the monitor thread started at the end of init. Each init replaces the stored reference
	 * with a new thread.
	 */
	protected AtomicReference<Thread> monitorThread = new AtomicReference<>(null);

	/**
	 * Takes the serial number and the reported version string from the device info. The version
	 * string drives every VersionUtils check in the class.
	 */
	public XcAutomationDevice(AbstractDeviceInfo device) {
		this.device = device;
		this.deviceId = device.getSerialNumber();
		this.iosVersion = device.getWpAppVersion();
		Integer iosType = DeviceModel.getIosType(device.getIosDevice());
		iosTypeFactor = getScaleFactorForModel(iosType);
	}

	@Override
	public String getDeviceSerialNumber() {
		return this.deviceId;
	}

	@Override
	public double getScaleFactor() {
		return iosTypeFactor;
	}

	public void setCurrentApp(String currentApplication) {
		this.currentApp = currentApplication;
	}

	public String getCurrentApp() {
		return this.currentApp;
	}

	@Override
	public boolean isAlive() {
		// Reads under the shared read lock so that a check made during reinitialize waits for the
		// rebuild to finish.
		stateLock.readLock().lock();
		try {
			return alive;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	public void setAlive(boolean alive) {
		stateLock.writeLock().lock();
		try {
			this.alive = alive;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	@Override
	public String getVersion() {
		// A one-second timeout. The reply is returned as extracted by sendCommand, or null when
		// the connection is not alive.
		return executeCommand("{\"command\":\"version\"}", 1000L);
	}

	@Override
	public abstract void close();

	/***********************************************************************************
	 * Command Methods
	 *************************************************************************************/

	@Override
	public void tap(int x, int y, boolean fingerPrint) {
		// Scales the caller's coordinates for the device before building the JSON; the log line
		// shows the unscaled values.
		Point scaled = scalePoint(x, y);
		_log.debug(String.format("iOS XCAutomation click (%d, %d)", x, y));
		executeCommand(String.format("{\"command\":\"tap\",\"point1\":{\"x\":%d,\"y\":%d}}", scaled.x, scaled.y), 1000L);
	}

	@Override
	public void tap(int x, int y, boolean fingerPrint, int num, int downTime, int timeInterval) {
		Point scaled = scalePoint(x, y);
		// The timeout covers every click plus one second. For example, 3 clicks with 100 ms down
		// and 200 ms between them give 1000 + 3 * 300 = 1900 ms.
		int maxtime = 1000 + (num * (downTime + timeInterval));
		_log.debug(String.format("iOS XCAutomation genericMultiClick (%d, %d)", x, y));
		executeCommand(String.format(
				"{\"command\":\"repeated_click\",\"point1\":{\"x\":%d,\"y\":%d},\"numOfClicks\":%d,\"downTime\":%d,\"timeBetweenClicks\":%d}",
				scaled.x, scaled.y, num, downTime, timeInterval), maxtime);
	}

	@Override
	public void type(String text) {
		_log.debug(String.format("iOS XCAutomation type (%s)", text));
		// The text is JSON-escaped so that quotes and backslashes in user input keep the command a
		// valid JSON string.
		executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\"}", StringEscapeUtils.escapeJson(text)), 2000L);
	}

	@Override
	public void clearText(Point scaled) {
		_log.debug(String.format("iOS XCAutomation clear text from focused field"));
		executeCommand(String.format("{\"command\":\"clear_text\",\"elementCenterX\":%d,\"elementCenterY\":%d}", scaled.x, scaled.y), 2000L);
	}

	@Override
	public void closeKeyboard() {
		_log.debug("iOS XCAutomation close keyboard");
		executeCommand("{\"command\":\"close_keyboard\"}", 10000L);
	}

	@Override
	public void toggleKeyboardConnection() {
		_log.debug("iOS XCAutomation close keyboard");
		// Sent as a device_event with the toggle_keyboard_connection button name.
		executeCommand("{\"command\":\"device_event\",\"button\":\"toggle_keyboard_connection\"}", 2000L);
	}

	@Override
	public void clearSafariCache() {
		_log.debug("iOS XCAutomation clear Safari cache");
		// Clearing the cache gets a 50-second timeout, much longer than the other simple commands.
		executeCommand("{\"command\":\"clear_safari_cache\"}", 50000L);
	}

	@Override
	public String runScript(String script) {
		String ret = "N/A";
		// Only this exact script string is handled; any other script returns "N/A" without sending
		// anything.
		if ("UIATarget.localTarget().deviceOrientation();".equals(script)) {
			String orientation = executeCommand("{\"command\":\"orientation\"}", 1000L);
			// The reply can be either a bare number or a JSON object; 1 maps to "3" and 0 maps to
			// "1", and any other reply leaves "N/A".
			if ("{\"orientation\":1}".equals(orientation) || "1".equals(orientation)) {
				ret = "3";
			} else if ("{\"orientation\":0}".equals(orientation) || "0".equals(orientation)) {
				ret = "1";
			}
		}
		return ret;
	}

	/**
	 * Builds the dump command in layers: first the parameter source or app-specific tweaks, then
	 * version-based exclusions, caller options, element-type choice, requested attributes and
	 * accessibility wait. Keys put later replace earlier ones with the same name, so caller
	 * options override values such as maxDepth. The command is then sent with a 30-second timeout.
	 */
	@Override
	public String dump(DumpOptions dumpOptions) {
		JSONObject json = new JSONObject();
		json.put("command", "dump");
		// currentApp is overwritten here on every dump, and the app checks below compare it with
		// bundle ids.
		this.currentApp = getDeviceUdid();
		// Settings are reloaded before each dump, so a change in configuration can make
		// instrumentedDump complete between calls.
		instrumentedDump.loadParametersFromSettings();
		if (xctDump.isComplete()) {
			if (escapeAttributes
					|| "true".equalsIgnoreCase(AppConfiguration.getInstance2().getStoredProperty("ios.non-instrumented.dump.escape.attributes"))) {
				json.put("escape_attributes", true);
			}
			xctDump.populateJson(json);
		} else if (instrumentedDump.isComplete()) {
			if (escapeAttributes
					|| "true".equalsIgnoreCase(AppConfiguration.getInstance2().getStoredProperty("ios.non-instrumented.dump.escape.attributes"))) {
				json.put("escape_attributes", true);
			}
			instrumentedDump.populateJson(json);
		} else {
			// With neither parameter set complete, the escape flag takes precedence; the
			// app-specific rules apply only when escaping is off and currentApp is not empty.
			if (escapeAttributes
					|| "true".equalsIgnoreCase(AppConfiguration.getInstance2().getStoredProperty("ios.non-instrumented.dump.escape.attributes"))) {
				json.put("escape_attributes", true);
			} else if (StringUtils.isNotEmpty(this.currentApp)) {
				// On iOS 11 or later, mobilesafari gets a depth limit of 10 and the listed system
				// bundles get the attribute exclusion.
				if ("com.apple.mobilesafari".equalsIgnoreCase(this.currentApp) && VersionUtils.isVersionAtLeast(iosVersion, "11.0")) {
					json.put("maxDepth", 10);
				} else if (VersionUtils.isVersionAtLeast(iosVersion, "11.0") && systemBundleIds.contains(this.currentApp)) {
					addExcludedAttributes(json);
				} else {
					// Only bundles whose property value equals the node-based marker are changed
					// further. Below 10.3 the command name is replaced with dump_node_based; on
					// 10.3 or later mobilesafari gets the default DumpParameters.
					String dumpType = bundleProperties.getProperty(this.currentApp);
					if (dumpType != null && dumpType.equals("ios.non-instrumented.dump.node-based.bundle".toString())) {
						if ("com.apple.mobilesafari".equalsIgnoreCase(this.currentApp) && VersionUtils.isVersionAtLeast(iosVersion, "11.0")) {
							json.put("maxDepth", 10);
						} else if ("com.apple.mobilesafari".equalsIgnoreCase(this.currentApp) && isIos103OrLater) {
							DumpParameters default_dumoParams = DumpParameters.createDefault();
							default_dumoParams.populateJson(json);
						} else if (!isIos103OrLater) {
							json.put("command", "dump_node_based");
						}
					}
				}
			}
		}
		// On iOS 11 or later the exclusion is added unless the caller asked about visibility, even
		// if an earlier branch already added it.
		if (VersionUtils.isVersionAtLeast(iosVersion, "11.0") && !dumpOptions.containsIsVisible()) {
			addExcludedAttributes(json);
		}
		addDumpProperties(dumpOptions, json);
		addXCElementTypeOption(json, dumpOptions);
		addInterestingAttributes(dumpOptions, json);
		addAccessibilityWait(json);
		String command = json.toString();
		try {
			// An "AlertHandled" info reply means the device dismissed an alert; the dump is
			// retried after 2 seconds, at most twice. On the third such reply, the result carried
			// by the exception is returned.
			int alertCounter = 0;
			while (true) {
				try {
					return executeCommand(command, 30000L);

				} catch (OperationSucceedWithInfoException ose) {
					if (ose.getMessage().equals("AlertHandled")) {
						if (alertCounter < 2) {
							ThreadUtils.sleep(2000L);
							alertCounter++;
							continue;
						}

						return ose.operationResult.toString();
					}

					throw ose;
				}
			}

		} catch (DeviceNeedsRecoveryException e) {
			_log.error("Failed to get dump from XCT (PaltielX)", e);
			throw e;
		} catch (InternalException ex) {
			_log.error("Failed to get dump from XCT (PaltielX), retry.", ex);
			return executeCommand(command, 30000L);
		}
	}

	private static void addExcludedAttributes(JSONObject json) {
		json.put(DUMP_ATTRIBUTES_EXCLUDE_KEY, attributeExcludeValue);
	}

	private void addAccessibilityWait(JSONObject json) {

		String timeOutDefault = "0";
		// The configured values are in milliseconds and are sent in seconds, so 1500 becomes 1.5.
		// Zero or a negative value leaves the key out, and a non-numeric value makes parseInt
		// throw.
		int timeout = Integer.parseInt(AppConfiguration.getInstance2().getPropertyOrDefault(prefix + ACCESSIBILITY_IDLE_TIMEOUT_KEY, timeOutDefault));
		if (timeout > 0) {
			json.put("wait.for.accessibility.idle.timeout", timeout / 1000f);
			_log.debug("got wait.for.accessibility.idle.timeout : " + timeout);
		}
		String durationDefault = "0";
		int duration = Integer.parseInt(AppConfiguration.getInstance2().getPropertyOrDefault(prefix + ACCESSIBILITY_IDLE_DURATION_KEY, durationDefault));
		if (duration > 0) {
			json.put("wait.for.accessibility.idle.duration", duration / 1000f);
			_log.debug("got wait.for.accessibility.idle.duration : " + duration);
		}
	}

	private void addDumpProperties(DumpOptions dumpOptions, JSONObject json) {
		try {
			JSONObject jsonParameters = dumpOptions.getOptionAsJson();
			// Keys known to DumpParameters are coerced with getInt. If getInt throws on a
			// non-integer value, the catch below logs it and the remaining keys are skipped.
			for (final Iterator<String> iterator = jsonParameters.keys(); iterator.hasNext();) {
				String key = iterator.next();
				if (DumpParameters.getKeySet().contains(key)) {
					json.put(key, jsonParameters.getInt(key));
				} else {
					json.put(key, jsonParameters.get(key));
				}
			}
		} catch (Exception ex) {
			_log.warn("Failed to add dump properties to command", ex);
		}
	}

	private void addXCElementTypeOption(JSONObject json, DumpOptions dumpOptions) {
		boolean xctElementTypeIncluded;
		// An explicit option wins. Otherwise mobilesafari defaults to excluded, and other apps use
		// the xcelement.type.include setting, which defaults to true.
		if (dumpOptions.isIncludeXCElementType() != null) {
			xctElementTypeIncluded = dumpOptions.isIncludeXCElementType();
		} else if ("com.apple.mobilesafari".equalsIgnoreCase(currentApp)) {
			xctElementTypeIncluded = false;
		} else {
			xctElementTypeIncluded = Boolean.parseBoolean(AppConfiguration.getInstance2().getPropertyOrDefault("xcelement.type.include", "true"));
		}

		// Only the excluded case adds a key, with the string "false"; inclusion is expressed by
		// leaving the key absent.
		if (!xctElementTypeIncluded) {
			try {
				json.put("xcelement.type.include".toString(), "false");
			} catch (Exception ex) {
				_log.warn("Failed to add dump properties to command", ex);
			}
		}
	}

	private void addInterestingAttributes(DumpOptions options, JSONObject json) {
		String[] interestingAttributes = options.getInterestingAttributes();

		// Try to add specific attributes to dump
		if (!ArrayUtils.isEmpty(interestingAttributes)) {
			try {
				json.put("dump.attributes", interestingAttributes);
			} catch (Exception ex) {
				_log.warn("Failed to add specific dump attributes to command", ex);
			}
		}
	}

	@Override
	public void swipe(int x1, int y1, int x2, int y2, long duration, boolean fingerPrint, int downTimeBeforeDrag) {
		// The duration is raised to at least 50 ms and later capped at 10 seconds. On iOS 11 or
		// later the end y is kept at 20 or more.
		if (duration < 50) {
			duration = 50;
		}
		if (VersionUtils.isVersionAtLeast(iosVersion, "11.0") && y2 < 20) {
			y2 = 20;
		}
		// When the start and end points are equal, a long press is sent first, and the drag below
		// is still sent.
		if (x1 == x2 && y1 == y2) {
			longPress(x1, y1, duration);
		}
		Point scaled1 = scalePoint(x1, y1);
		Point scaled2 = scalePoint(x2, y2);
		long correctedDuration = Math.min(duration, 10 * 1000L);
		_log.debug(String.format("iOS XCAutomation swipe (%d, %d) -> (%d,%d) %d", x1, y1, x2, y2, correctedDuration));
		// The timeout adds the hold before dragging and a 2-second margin; for example, a 300 ms
		// drag with a 500 ms hold waits 2800 ms.
		if (downTimeBeforeDrag > 0) {
			executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + correctedDuration
					+ ",\"down_time_before_drag\":" + downTimeBeforeDrag + "}", scaled1.x, scaled1.y, scaled2.x, scaled2.y), correctedDuration + downTimeBeforeDrag + 2000L);
		} else {
			executeCommand(String.format(
					"{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + correctedDuration + "}", scaled1.x, scaled1.y,
					scaled2.x, scaled2.y), correctedDuration + 2000L);
		}
	}

	@Override
	public void longPress(int x, int y, long duration) {
		Point scaled = scalePoint(x, y);
		// A long press is sent as a drag to a point one pixel away, capped at 40 seconds. If the
		// command returns after 1200 ms of a 3000 ms press, the thread sleeps the remaining 1800
		// ms.
		long correctedDuration = Math.min(duration, 40 * 1000L);
		_log.debug(String.format("iOS XCAutomation long click (%d, %d) %d millis", x, y, correctedDuration));
		long start = System.currentTimeMillis();
		executeCommand(String.format(
				"{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + correctedDuration + "}", scaled.x, scaled.y,
				scaled.x + 1, scaled.y + 1), correctedDuration + 2000L);
		// Wait out whatever remains of the requested press duration
		long end = System.currentTimeMillis();
		long minimumWaitTime = correctedDuration - (end - start);
		if (minimumWaitTime > 0) {
			ThreadUtils.sleep(minimumWaitTime);
		}
	}

	@Override
	public void setAccessibilityEnabled(boolean val) {
		// Sends true as orientation 0 and false as orientation 1.
		int orient = val ? 0 : 1;
		_log.debug("iOS XCAutomation change orientation " + orient);
		executeCommand(String.format("{\"command\":\"orientation\",\"orientation\":%d}", orient), 2000L);
	}

	public void resetOrientation() {
		executeCommand("{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\",\"correct_orientation\":\"correct_orientation\"}", 2000L);
	}

	@Override
	public String getScreenshotImage(boolean applicationOrientation) {
		String ans;
		if (applicationOrientation) {
			// Returns the raw reply of the orientation command. The application_orientation flag
			// chooses which orientation the device reports.
			ans = executeCommand("{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\"}", 2000L);
		} else {
			ans = executeCommand("{\"command\":\"orientation\"}", 2000L);
		}
		return ans;
	}

	@Override
	public void pinch(Point p1a, Point p1b, Point p2a, Point p2b, long duration) {
		// Pinches shorter than 1 second are stretched to 1 second and capped at 10 seconds; the
		// timeout adds 2 seconds to the capped value.
		if (duration < 1000) {
			duration = 1000;
		}

		if (p1a.x == p1b.x && p1a.x == p1b.y && p2a.x == p2b.x && p2a.y == p2b.y && p1a.x == p2a.x && p1b.y == p2b.y) {
			tap(p1a.x, p1a.y, true);
		} else {

			Point p1as = scalePoint(p1a.x, p1a.y);
			Point p1bs = scalePoint(p1b.x, p1b.y);
			Point p2as = scalePoint(p2a.x, p2a.y);
			Point p2bs = scalePoint(p2b.x, p2b.y);

			long correctedDuration = Math.min(duration, 10 * 1000L);
			_log.debug(String.format("simulating pinch from (%d,%d)-->(%d,%d) and from (%d,%d)-->(%d,%d)", p1as.x, p1as.y, p1bs.x, p1bs.y, p2as.x, p2as.y, p2bs.x, p2bs.y));
			String pinchcommand = String.format("\"command\":\"pinch_command\"");
			String pair1 = String.format("\"pair1_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}", p1as.x, p1as.y, p1bs.x, p1bs.y);
			String pair2 = String.format("\"pair2_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}", p2as.x, p2as.y, p2bs.x, p2bs.y);
			executeCommand(String.format("{" + pinchcommand + "," + pair1 + "," + pair2 + ",\"duration\":%d" + "}", correctedDuration), correctedDuration + 2000L);
		}
	}

	protected void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	@Override
	public void startInstrumentation(String elementName, int x, int y, int width, int height, String index, String value, boolean byName, boolean checkType) {

		// The format string is assembled around the byName choice, so the last argument is either
		// the JSON-escaped target text or an integer index. An unparsable wheel index or target
		// index becomes 0.
		String message = String.format("{\"command\":\"picker_set_value\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\"," + (byName ?
				"\"targetValue\":\"%s\"" : "\"target_index\":\"%d\"") + "}", x, y, width, height, CommonFuncs.parseIntOr(index, 0), elementName,
				byName ?
						StringEscapeUtils.escapeJson(value) :
						CommonFuncs.parseIntOr(value, 0));

		executeCommand(message, 10000L);
	}

	@Override
	public void moveWheel(String elementName, int x, int y, int width, int height, String index, int offset, String direction) {
		String message = String.format("{\"command\":\"picker_move_by_steps\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\",\"steps\":\"%s\",\"direction\":\"direction_%s\"}",
				x, y, width, height, CommonFuncs.parseIntOr(index, 0), elementName, offset, direction);
		executeCommand(message, 10000L);
	}

	@Override
	public String[] runCommand(String elementName, int x, int y, int width, int height, int timeout) {
		// The timeout argument fills the "wheel" field; the request itself always waits 5 seconds.
		String message = String.format("{\"command\":\"picker_values\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\"}", x, y, width, height,
				timeout, elementName);
		String res = executeCommand(message, 5000L);
		String[] arrStr = null;
		try {
			// Expects a JSON object whose "result" is a string array. Any parse failure is logged,
			// and null is returned.
			JsonElement jelement = new JsonParser().parse(res).getAsJsonObject().get("result");
			arrStr = new Gson().fromJson(jelement, String[].class);
		} catch (Exception e) {
			_log.warn("Failed to parse data picker values, with message: " + e.getMessage(), e);
		}
		return arrStr;
	}

	@Override
	public void setQuality(int quality) {
		_log.info("will set image quality to: " + quality);
		executeCommand(String.format("{\"command\":\"set_image_quality\",\"image_quality\":%d}", quality), 2000L);
		// After the quality change the screenshot scale factor is sent again, because the scale is
		// reapplied with each quality setting.
		applyScreenshotScale();
	}

	@Override
	public String getDeviceTime() {
		String ans = executeCommand("{\"command\":\"get_device_time\"}", 2000L);
		_log.debug(String.format("device time for device id: %s  is: %s", deviceId, ans));
		return ans;
	}

	@Override
	public void handleAllAlerts(Map<String, Object> rules) {
		didHandleAllAlerts(rules);
	}

	@Override
	public boolean didHandleAllAlerts(Map<String, Object> rules) {
		String script;
		// An empty or null rules map sends the command without rules, so the device side uses its
		// default rules.
		if (MapUtils.isNotEmpty(rules)) {
			String rulesJson = new Gson().toJson(rules);
			_log.debug("will close all alerts with rules: " + rules);
			script = String.format("{\"command\":\"handle_alerts\",\"rules\":%s}", rulesJson);
		} else {
			_log.debug("will close all alerts with default rules");
			script = "{\"command\":\"handle_alerts\"}";
		}

		int alertCounter = 0;

		// Each "AlertHandled" reply waits 2 seconds and resends. The method returns true on the
		// third such reply, or whether any were seen once the command succeeds. Other info
		// messages are rethrown.
		while (true) {
			try {
				executeCommand(script, 30000L);
				break;
			} catch (OperationSucceedWithInfoException ose) {
				if (ose.getMessage().equals("AlertHandled")) {
					if (alertCounter < 2) {
						ThreadUtils.sleep(2000L);
						alertCounter++;
						continue;
					}

					return true;
				}

				throw ose;
			}

		}

		return alertCounter > 0;

	}

	@Override
	public void setAlertsHandlingRules(Map<String, Object> rules) {
		String script;
		// Unlike handle_alerts, only null selects the default rules here; an empty map is sent as
		// an empty rules object.
		if (null != rules) {
			String rulesJson = new Gson().toJson(rules);
			_log.debug("will close all alerts with rules: " + rules);
			script = String.format("{\"command\":\"set_alert_handling_rules\",\"rules\":%s}", rulesJson);
		} else {
			_log.debug("will close all alerts with default rules");
			script = String.format("{\"command\":\"set_alert_handling_rules\"}");
		}
		executeCommand(script, TimeUnit.SECONDS.toMillis(10));
	}

	@Override
	public void activateVoiceAssistance(String text) {
		_log.debug("will send siri text: " + text);

		// Below iOS 11 the interface's default behaviour runs first, and the siri command is then
		// sent anyway.
		if (!VersionUtils.isVersionAtLeast(iosVersion, "11.0")) {
			IosDevice.super.activateVoiceAssistance(text);
		}
		executeCommand(String.format("{\"command\":\"siri\",\"text\":\"%s\"}", StringEscapeUtils.escapeJson(text)), TimeUnit.SECONDS.toMillis(10));
	}

	private String buildExtraLaunchArgs(Map<String, Object> params) {
		String ans = "";

		Gson gson = new Gson();
		// Each entry becomes a leading comma plus a JSON field, so {"a":1} gives ,"a":1 and an
		// empty map gives an empty string that fits after the timeout field.
		for (Map.Entry<String, Object> param : params.entrySet()) {
			ans += ",\"" + param.getKey() + "\":" + gson.toJson(param.getValue());
		}
		return ans;

	}

	@Override
	public void setImageRate(long frameRate) {
		// The && binds first: rates of 0 or 30000 and above are refused only while the screenshot
		// client is running for this device.
		if (frameRate != 0 && 30000 > frameRate || !ScreenshotClient.isRunning(this.device)) {
			_log.info("will set image rate to: " + frameRate);
			executeCommand(String.format("{\"command\":\"set_image_rate\",\"image_rate_key\":%d}", frameRate), 2000L);
		} else {
			_log.warn("Ignoring setImageRate with rate of " + frameRate + " - value might cause socket timeouts.");
		}
	}

	private void clickButton(HardwareButton button, Long duration) {
		if (null != duration) {
			_log.debug("will click " + button + " for duration: " + duration);
			// The timeout multiplies the duration by 1000 and adds 3 seconds, so a duration of 2
			// waits 5000 ms.
			executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\",\"duration\":%d}", button.toString(), duration),
					duration * 1000 + 3000L);
		} else {
			_log.debug("will click " + button);
			executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\"}", button.toString()), 3000L);
		}
	}

	@Override
	public void clickVolume(boolean isUpButton) {
		if (isUpButton) {
			clickButton(HardwareButton.UP, null);
		} else {
			clickButton(HardwareButton.DOWN, null);
		}
	}

	@Override
	public void clickVolumeUp() {
		_log.debug("will click power");
		// Sends a power device_event with a fixed duration of 0.1.
		executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"power\",\"duration\":0.1}"), 3000L);
	}

	public void setSyncImage(boolean syncImage) {
		_log.info("setting the set_sync_image = " + syncImage);
		executeCommand("{\"command\" : \"set_sync_image\", \"value\" : " + syncImage + "}", 1000L);
	}

	@Override
	public Dimension getScreenSize() {
		Dimension ans = null;
		try {
			// A missing field or non-object reply leads to the catch, and the method returns null
			// instead of a dimension.
			String res = executeCommand("{\"command\":\"get_screen_size\"}", 1000L);
			JsonObject jElement = new JsonParser().parse(res).getAsJsonObject();
			int width = jElement.get("width").getAsInt();
			int height = jElement.get("height").getAsInt();
			ans = new Dimension(width, height);
		} catch (Exception e) {
			_log.error("Failed to get screen size from PaltielX - invalid dimensions.");
		}
		return ans;
	}

	public boolean launchApp(String bundleId, long timeoutMs, Map<String, Object> extraArgs, boolean relaunch, boolean isShowFriendlyError) {
		_log.info("Will launch application with bundle ID: " + bundleId);

		try {
			String extraLaunchArgs = buildExtraLaunchArgs(extraArgs);

			// A relaunch uses kill_and_launch. Both forms wait the launch timeout plus 2 seconds.
			if (relaunch) {
				executeCommand(
						String.format("{\"command\":\"kill_and_launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}", bundleId, timeoutMs, extraLaunchArgs),
						timeoutMs + 2000L);
			} else {
				executeCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}", bundleId, timeoutMs, extraLaunchArgs),
						timeoutMs + 2000L);
			}

			return true;
		} catch (DeviceNeedsRecoveryException e) {
			throw e;
		} catch (Exception ex) {
			// Device launch errors are matched on message text. The specific codes are checked
			// before the general domain test, so each keeps its own exception type.
			if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=3")) {
				throw new CodeSignatureException(bundleId);
			}

			if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=4")) {
				throw new InternalException(null, "The application: " + bundleId + " is not installed on the device", InternalException.USER_INPUT_ERROR);
			}

			if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=7")) {
				throw new LaunchFailedOnLockedDeviceException();
			}

			if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain")) {
				throw new InternalException(null, "The application: " + bundleId + " can not be opened on the device.", InternalException.OPERATION_FAILURE);
			}

			// The friendly flag turns any other failure into a false return, and launch() treats
			// that as a reason to retry.
			if (isShowFriendlyError) {
				return false;
			}
			throw ex;
		}

	}

	@Override
	public void launch(String bundleId, long timeoutMs, CommandParams extraArgs) {
		boolean relaunch = extraArgs.getBoolean("relaunch");

		// Runs at most twice. The first call passes true for the friendly flag so that a generic
		// failure returns false, and the second passes false so the same failure is thrown.
		for (int i = 1; i >= 0; i--) {
			if (!launchApp(bundleId, timeoutMs, extraArgs.toMap(), relaunch, i > 0)) {//in case return from else - retry.
			} else {
				break;
			}

		}

	}

	@Override
	public String getFrontMostAppDisplayName() {
		String ans = executeCommand("{\"command\":\"display_name\"}", 2000L);
		_log.info("Got Front Most App Display Name: " + ans);
		return ans;
	}

	private void applyScreenshotScale() {
		int scaleFactor = getScreenshotScale();
		setImageScaleFactor(scaleFactor);
	}

	private int getScreenshotScale() {

		int scale = 1;
		// Only remote devices read the configured scale; local devices always use 1. Values other
		// than 1, 2 or 4, or non-integer text, keep 1.
		if (this.device.isRemote()) {

			String screenshot_scale = AppConfiguration.getInstance2().getStoredProperty("ios.paltielx.screenshoter.scale.factor");
			if (screenshot_scale != null && !screenshot_scale.isEmpty()) {
				//validate screenshot scale property
				try {
					Integer screenshotScale = Integer.parseInt(screenshot_scale);
					if (screenshotScale == 1 || screenshotScale == 2 || screenshotScale == 4) {
						scale = screenshotScale;
						_log.debug("Set scale factor : will use scale factor of : " + scale);
					} else {
						_log.warn("Got scale factor of : " + screenshotScale + " but scale factor can only be 1 / 2 / 4 will use scale factor of : " + scale);
					}
				} catch (NumberFormatException e) {
					_log.warn("Got scale factor of : " + screenshot_scale + " , but scale factor can only be Integer value(1 / 2 / 4), will use scale factor of : "
							+ scale);
				}
			} else {
				_log.debug("Set scale factor : will use scale factor of : " + scale);
			}

		}

		return scale;
	}

	@Override
	public void setImageScaleFactor(int scaleFactor) {
		_log.info("will set image scale factor to: " + scaleFactor);
		executeCommand(String.format("{\"command\":\"set_image_scale_factor\",\"image_scale_factor_key\":%d}", scaleFactor), 2000L);
	}

	/**
	 * Sends a command over the permanent connection and waits for its result.
	 *
	 * @param timeout How long to wait for the result
	 * @param command The command to send
	 * @param commandIndex The index of the command, used for logging
	 * @return The result
	 */
	@SneakyThrows
	synchronized protected String sendCommand(long timeout, String command, int commandIndex) throws ExecutionException, InterruptedException, TimeoutException {
		// The future is given the command timeout plus the socket timeout, so the endpoint's own
		// timeout can expire before the caller stops waiting.
		long totalTimeout = timeout + socketTimeout;

		PermanentConnectionCall sendCommand = new PermanentConnectionCall(this, command, totalTimeout, timeout);
		_log.trace("Sending command :" + commandIndex);
		Future<String> future = TaskExecutor.getInstance().submit("UIAutomationCommand", sendCommand);

		String answer = null;
		lastResult = null;

		// A timeout here propagates as TimeoutException, which executeCommand handles by
		// reinitializing the connection.
		answer = future.get(totalTimeout, TimeUnit.MILLISECONDS);
		if (answer != null && answer.startsWith("{")) {
			// JSON format returned
			try {
				JsonObject result = new JsonParser().parse(answer).getAsJsonObject();
				JsonPrimitive jsonLastResult = result.getAsJsonPrimitive("result");
				// The extracted result prefers result_dict serialized as JSON, then the string
				// "result", then the whole reply. A non-JSON reply is returned unchanged.
				JsonElement resultDict = result.get("result_dict");
				if (null != resultDict) {
					lastResult = resultDict.toString();
				} else if (null != jsonLastResult) {
					lastResult = jsonLastResult.getAsString();
				} else {
					lastResult = answer;
				}

				// The status check runs after lastResult is set, so an info exception can carry
				// the extracted result.
				checkStatus(answer, result);
				JsonPrimitive launchCounter = result.getAsJsonPrimitive("launchCounter");
				if (null != launchCounter && launchCounter.isNumber()) {
					_log.debug(deviceId + ": PaltielX last launch counter = " + launchCounter);
					// Once the device reports 64 or more successive launches, a recovery exception
					// is thrown with the last result. Local devices first get a resource-usage
					// check on their instruments connection.
					if (launchCounter.getAsInt() >= getMaxLaunchCount()) {
						if (!this.device.isRemote()) {
							InstrumentsConnection conn = InstrumentsConnection.getConnection(deviceId);
							conn.verifyResourceUsageFresh();
						}
						throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.RestartAutomation, "Too many successive launch operations.", lastResult);
					}
				}

			} catch (DeviceNeedsRecoveryException ex) {
				_log.trace(ex.getMessage(), ex);
				throw ex;
			} catch (InternalException ex) {
				throw ex;
			} catch (Exception ex) {
				_log.error(ex.getMessage(), ex);
				throw new ExecutionException(ex);
			}
		} else {
			lastResult = answer;
		}
		return lastResult;
	}

	private void checkStatus(String answer, JsonObject result) {
		JsonPrimitive status = result.getAsJsonPrimitive("status");
		// Only a string status other than "true" is examined; a JSON boolean status or a missing
		// one passes. Severity is chosen in order: error, then warn, then info, then a generic
		// failure.
		if (status != null && status.isString() && !status.getAsString().equalsIgnoreCase("true")) {
			JsonPrimitive error = result.getAsJsonPrimitive("error");
			JsonPrimitive warning = result.getAsJsonPrimitive("warn");
			JsonPrimitive info = result.getAsJsonPrimitive("info");

			if (null != error) {
				_log.error("Got error on connection:" + answer);
				throw new InternalException(null, error.getAsString(), InternalException.OPERATION_FAILURE);
			}

			if (null != warning) {
				_log.warn("Got warning on operation:" + answer);
				throw new OperationFailureException(null, warning.getAsString());
			}

			if (null != info) {
				_log.info("Got info:" + info.getAsString());
				throw new OperationSucceedWithInfoException(info.getAsString(), lastResult);
			}

			_log.warn("Got error on operation - status was false, but severity is unknown. Result was: " + answer);
			throw new InternalException(null, "Operation failed.", InternalException.OPERATION_FAILURE);
		}
	}

	public int getMaxLaunchCount() {
		return 64;
	}

	protected String executeCommand(String command, long timeout) {
		String commandName;
		try {
			// The command name keys the failure counts. When the text is not JSON with a command
			// field, the whole string is used as the name.
			commandName = new JsonParser().parse(command).getAsJsonObject().get("command").getAsString();
		} catch (Exception ex) {
			_log.error("Command does not look like expected command JSON", ex);
			commandName = command;
		}
		// When not alive, nothing is sent and null is returned, so every caller can see null from
		// a dead connection.
		if (isAlive()) {
			String ans = null;
			// Only the timeout path loops; success, ExecutionException and interruption break out,
			// and the other exceptions are thrown. With a limit of 1 there are at most two
			// attempts.
			for (int i = 1; i <= DEFAULT_RETRY_LIMIT + 1; i++) {
				try {
					// The lock is taken inside try and released in finally, so each attempt holds
					// it exactly for one send.
					commandLock.lock();
					int currentIndex = commandIndex.incrementAndGet();
					_log.info("send command with index " + currentIndex + ": " + command);
					ans = sendCommand(timeout, command, currentIndex);
					// A success resets this command's count, so only consecutive failures of the
					// same command add up.
					resetFailureCount(commandName);
					_log.info("result (command index " + currentIndex + "): " + ans);
					break;
				} catch (OperationFailureException ex) {
					_log.debug(ex);
					throw ex;
				} catch (DeviceNeedsRecoveryException ex) {
					// A recovery exception carrying a suppressed result is turned back into a
					// normal return of that result.
					if (ex.suppressedResult != null) {
						_log.warn("Suppressing suggestion to restart automation process for device " + deviceId + ".");
						_log.trace("DeviceNeedsRecoveryException", ex);
						return ex.suppressedResult;
					} else {
						throw ex;
					}
				} catch (OperationSucceedWithInfoException ex) {
					throw ex;
				} catch (InternalException ex) {
					_log.error("XCAutomation command: " + command + " failed!", ex);

					// With a limit of 1, the connection is closed forcibly once the counter call
					// returns 2, which happens on the third consecutive failure of the same
					// command.
					if (incrementFailureCount(commandName) > DEFAULT_RETRY_LIMIT) {
						_log.error("Closing connection to XCAutomation for " + deviceId + " after " + DEFAULT_RETRY_LIMIT + "" + DEFAULT_RETRY_LIMIT
								+ " sequential failures in " + commandName, ex);
						closeForcibly();
					}
					// These two messages indicate the device-side test connection failed, so the
					// connection is closed and the caller is told that automation was restarted.
					if (ex.getMessage().contains("Code=14") && ex.getMessage().contains("Timed out waiting for key event to complete")) {
						closeForcibly();
						throw new DeviceNeedsRecoveryException(
								DeviceRecoveryMethod.AutomationRestarted,
								"Timed out waiting for key event to complete. "
										+ "This indicates testmanager connection is probably unstable and should be restarted. "
										+ "It is recommended to release used devices occasionally during long tests.");
					}
					if (ex.getMessage().contains("setShouldHaltWhenReceivesControl(YES)")) {
						closeForcibly();
						throw new DeviceNeedsRecoveryException(
								DeviceRecoveryMethod.AutomationRestarted,
								"Operation failed with unexpected reason. See stack trace in log for more information (Search for 'setShouldHaltWhenReceivesControl'). "
										+ "If this issue persists, the connection should be restarted.");
					}
					throw ex;
				} catch (ExecutionException ex) {
					_log.error("Closing connection to XCAutomation for " + deviceId + ", " + ex.getMessage(), ex);
					close();
					break;
				} catch (InterruptedException e) {
					_log.error(deviceId + " XCAutomation " + e.getMessage(), e);
					break;
				} catch (TimeoutException ex) {
					_log.error(deviceId + " XCAutomation " + ex.getMessage() + " will ping device side.", ex);

					try {
						reinitialize();
					} catch (Throwable ex1) {
						throw new InternalException(ex1, "Failed to re initialize XCAutomation after timeout.", InternalException.INTERNAL_ERROR);
					}
					if (closed) {
						throw new RuntimeException("Command timed out");
					}
				} finally {
					commandLock.unlock();
				}
			}
			lastCommandTime = System.currentTimeMillis();
			return ans;
		} else {
			_log.warn("XCAutomation command will be ignored - no connection to PaltielX.");
			return null;
		}
	}

	private void resetFailureCount(String commandName) {
		synchronized (failureCounts) {
			failureCounts.put(commandName, 0);
		}
	}

	/**
	 * Returns 1 for the first failure of a name. Later calls store the incremented count but
	 * return the previous value from Map.put, so the third failure stores 3 and returns 2.
	 */
	private int incrementFailureCount(String commandName) {
		try {
			int result;
			synchronized (failureCounts) {
				if (!failureCounts.containsKey(commandName)) {
					failureCounts.put(commandName, 1);
					return failureCounts.get(commandName);
				}
				result = failureCounts.put(commandName, failureCounts.get(commandName) + 1);
			}
			return result;
		} catch (Exception ex) {
			_log.warn("Didn't increment failure counter", ex);
			return 1;
		}
	}

	protected void reinitialize() {
		// Close and init run under the state write lock, so no isAlive check can see the
		// half-built connection.
		stateLock.writeLock().lock();
		try {
			_log.info("Reinit of PaltielX connection to " + deviceId);
			close();
			init();
			// The closed flag is cleared only after init has returned without throwing.
			closed = false;
			if (selectedIndex > -1) {
				setSelectedIndex(selectedIndex);
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	protected abstract void setUpConnection();

	protected boolean runLastFrontMostApp(String[] launchArgs) {
		// If the last front-most app is among the launch arguments, nothing is launched and false
		// is returned.
		if (lastFrontMostAppId != null) {
			for (String launchArg : launchArgs) {
				if (lastFrontMostAppId.equals(launchArg)) {
					return false;
				}
			}

			boolean status = false;
			boolean commandFailedOnly = false;
			Exception failureReason = null;
			try {
				// The launch asks the device for a 2-second timeout and waits 4 seconds for the
				// reply.
				executeCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d}", lastFrontMostAppId, 2000), 4000L);
				status = true;
				commandFailedOnly = true;
			} catch (InternalException ex) {
				// An operation failure whose message contains "unknown" tries the subclass
				// fallback; its result sets status but not commandFailedOnly.
				if (InternalException.OPERATION_FAILURE.equals(ex.getCauseId()) && (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("unknown"))) {
					status = launchAppFallback(lastFrontMostAppId);
				}
				failureReason = ex;
			} catch (Exception ex) {
				failureReason = ex;
			}

			if (status) {
				_log.info("runLastfrontMostApp " + lastFrontMostAppId + " on " + device);
			} else {
				_log.warn("Failed to runLastfrontMostApp " + lastFrontMostAppId + " on " + device, failureReason);
			}
			// True only when the direct launch command returned normally; a successful fallback
			// still gives false.
			return status && commandFailedOnly;
		}
		return false;
	}

	protected abstract boolean launchAppFallback(String bundleId);

	protected abstract String getClassName();

	@SneakyThrows
	protected void init() {
		// Setting the version flag must happen before any dump is built, because dump() reads it.
		isIos103OrLater = VersionUtils.isVersionAtLeast(iosVersion, "10.3");
		setUpConnection();
		// Only this branch sets the alive flag. On the other branch, a RestartAutomation recovery
		// from reset() closes the connection and restarts the session, while any other recovery
		// method is rethrown.
		if (isUsingPalx()) {
			startAutomation();
			setAlive(true);
		} else {
			restartSession();

			startAutomation();

			try {
				reset();
			} catch (DeviceNeedsRecoveryException ex1) {
				if (ex1.suggestedRecoveryMethod != DeviceRecoveryMethod.RestartAutomation) {
					throw ex1;
				} else {
					closeForcibly();
					restartSession();
				}
			}
		}

		// create pid command to check the pid
		try {
			// The pid probe calls sendCommand directly, so it does not depend on the alive flag.
			// Any failure closes the connection and is rethrown.
			commandLock.lock();
			sendCommand(1000L, "{\"command\":\"pid\"}", commandIndex.incrementAndGet());
		} catch (Throwable ex) {
			close();
			throw ex;
		} finally {
			commandLock.unlock();
		}

		// A new monitor thread is stored and started after the probe succeeds, and the previous
		// reference is replaced.
		monitorThread.getAndSet(new DeviceMonitorThread(this, "XCDeviceMonitor " + getClassName() + ": " + deviceId));
		monitorThread.get().start();
	}

	protected boolean isUsingPalx() {
		// Combines whether the configured device API matches this device with the connect.to.palx
		// property through CommonFuncs.coalesce.
		return CommonFuncs.coalesce(AppConfiguration.getInstance2().getDeviceApi().matches(device), connectToPalx);
	}

	protected abstract void closeForcibly();

	protected abstract void startAutomation();

	/**
	 * Send the given gesture to be performed by XCAutomation.
	 *
	 * @param gesture the gesture to perform
	 */
	@Override
	public void performGesture(String gesture, int timeout) {
		_log.debug("Perform gesture - convert points for UiAutomation.");
		long start = System.currentTimeMillis();
		// Only two InternalException cases reach the caller: the code 8 busy error, rewrapped, and
		// the touch-move message. Other InternalExceptions are dropped, and the elapsed time is
		// logged.
		try {
			executeCommand(gesture, timeout);
		} catch (InternalException ex) {
			if (null != ex.getMessage() && ex.getMessage().contains("Error Domain=XCTestManagerErrorDomain Code=8")) {
				_log.error(ex);
				throw new InternalException(null, "Error - device is busy with a previous operation.", InternalException.DEVICE_INTERACTION);
			} else if ("touch-move without touch-down".equals(ex.getMessage())) {
				throw ex;
			}
		}

		long end = System.currentTimeMillis();
		_log.debug("iOS XCAutomation - perform gesture took " + String.valueOf(end - start) + "ms.");
	}

	@Override
	public void pressHomeButton() {
		// Sends the home command with a one-second timeout.
		executeCommand("{\"command\":\"home\"}", 1000L);
	}

	@Override
	public void pressLockButton() {
		executeCommand("{\"command\":\"double_home\"}", 1000L);
	}

	@Override
	public String getDeviceModel() {

		return executeCommand("{\"command\":\"local_ip\"}", 1000L);
	}

	@Override
	public String getDeviceLanguage() {

		return executeCommand("{\"command\":\"get_lock_status\"}", 1000L);
	}

	/***********************************************************************************
	 * Socket Infrastructure code
	 *************************************************************************************/

	protected void openPermanentConnection() {
		try {
			// On any failure, including from setSoTimeout, the instance is closed and the
			// exception is not rethrown.
			paltielSocket = createSocket();
			paltielSocket.setSoTimeout(socketTimeout);
			_log.info("created Paltiel connection");
		} catch (Exception ex) {
			_log.warn("Could not create permanent connection to PaltielX on " + deviceId, ex);
			_log.error("Closing connection to PaltielX on " + deviceId, ex);
			close();
		}
	}

	protected Socket createSocket() throws IOException {
		return usbmuxConnection.getSocket();
	}

	protected int readMessageLength() throws IOException {
		int lengthRead = 0;
		if (paltielSocket != null && !paltielSocket.isClosed()) {
			byte[] msgLen = new byte[4];

			// The loop continues through partial reads until all four length bytes arrive. End of
			// stream throws EOFException.
			while (lengthRead < msgLen.length) {
				int read = paltielSocket.getInputStream().read(msgLen, lengthRead, msgLen.length - lengthRead);
				if (read < 0) {
					throw new EOFException("Connection closed while reading message length");
				}
				lengthRead += read;
			}
			// The four bytes are read as a little-endian int, matching the prefix written by
			// writeMessage.
			return ByteBuffer.wrap(msgLen).order(ByteOrder.LITTLE_ENDIAN).getInt();
		} else {
			return -1;
		}
	}

	@SneakyThrows
	protected String readMessage(int timeoutMillis) throws IOException {
		if (paltielSocket != null && !paltielSocket.isClosed()) {
			// The socket timeout is changed for this read and restored after the body is read.
			int timeoutBefore = paltielSocket.getSoTimeout();
			paltielSocket.setSoTimeout(timeoutMillis);
			int length = readMessageLength();
			if (length < 0) {
				throw new IOException("Invalid message length received: " + length);
			}
			LittleEndianDataInputStream dis = new LittleEndianDataInputStream(paltielSocket.getInputStream());
			byte[] encodedMessage = readBytes(dis, length);
			paltielSocket.setSoTimeout(timeoutBefore);
			// The bytes are decoded with the platform default charset, the same one writeMessage
			// uses to encode.
			return new String(encodedMessage);
		} else {
			return "";
		}
	}

	private static byte[] readBytes(LittleEndianDataInputStream in, int length) throws IOException {
		// Reads in chunks of at most 8 KB until the declared length is reached. A length of 0
		// gives an empty array without reading.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new EOFException("Connection closed while reading message");
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * Writes a message to the PaltielX running endpoint.
	 *
	 * @param message The message to send
	 */
	@SneakyThrows
	protected void writeMessage(String message) throws IOException {
		if (paltielSocket != null && !paltielSocket.isClosed()) {
			// Builds the length prefix and body in one buffer so the frame goes out in a single
			// write; "{}" is sent as the bytes 02 00 00 00 followed by the two characters.
			byte[] msgArr = message.getBytes();
			ByteArrayOutputStream bout = new ByteArrayOutputStream(msgArr.length + 4);
			LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(bout);
			dos.writeInt(msgArr.length);
			dos.write(msgArr);
			paltielSocket.getOutputStream().write(bout.toByteArray());
		}
	}

	public void setEscapeAttributes(boolean escape) {
		this.escapeAttributes = escape;
	}

	@Override
	public void setDumpParameters(String jsonString) {
		// Sets the parameters for the xctDump set, which dump() uses first whenever it reports
		// itself complete.
		xctDump.setParameters(jsonString);
	}
}
