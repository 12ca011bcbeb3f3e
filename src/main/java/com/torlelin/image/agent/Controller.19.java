package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceListBuilder;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebViewUtils;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.device.simulator.SimulatorManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.image.ElementRef;
import com.torlelin.image.layoutTest.ElementKey;
import com.torlelin.image.layoutTest.LayoutTest;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.NullProgressMonitor2;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.SupportData;
import com.google.gson.Gson;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import javax.xml.xpath.XPathExpressionException;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

	/**
	 * Computed once when the class loads, so a later change to the post-images setting has no
	 * effect here. It adds bit 2 to response flags only when posting images in the report is
	 * enabled.
	 */
	private static final int CHANGE_SCREEN_OPERATION = ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 << 1 : 0;

	private static final Logger log = Logger.getLogger(Controller.class.getName());
	public static ControllerUI controllerUI = new NoOpImageListener();

	private String textColor;

	private UiNode lastDumpKeybord;

	private UiNode lastDumpNonInstrumented;

	private String clientID = null;

	private DeviceGenericInfo deviceGenericInfo = null;

	private final Lock waitForDeviceLock = new ReentrantLock();
	private boolean duringLockDevice;

	private PropertyStore storedProperties;
	private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<>();

	private Set<String> everBoundDevicesSN = new HashSet<>();
	private String appTitle1;

	private LinkedHashMap<String, LocatorInfo> xpathListeners = new LinkedHashMap<>();

	@Override
	public Map<String, ?> lockDevice(String query) {
		CommandStatus tempSt = new CommandStatus();
		disableSt();
		checkStop();
		setCommandLogLine(tempSt, "Lock Device by query: " + query);
		HashMap<String, Object> res = new HashMap<>();
		res.put("logLine", tempSt.getLogLine());
		res.put("status", false);
		try {
			// Locks the shared DeviceFinder so that finding and locking a device is one step
			// across all controllers. Otherwise two clients could pick the same free device. The
			// duringLockDevice flag is cleared in finally on every path.
			synchronized (DeviceFinder.getInstance()) {
				duringLockDevice = true;
				DeviceResult devicesRes = DeviceFinder.getInstance().findDevice(query, null, clientID);
				res.putAll(devicesRes.toMap());
				if ((Boolean) res.get("status")) {
					tryToLockDevice(res, devicesRes, tempSt);
				}
			}
			setSt(null);
			return res;
		} catch (InternalException ex) {
			// An XPath compile failure is reported as validXPath=false with a short message, not
			// as a general lock failure.
			if (ex.getCause() instanceof XPathExpressionException) {
				res.put("errorMessage", "Exception while compiling xpath");
				res.put("validXPath", false);
				return res;
			} else {
				return buildInternalExceptionResponse(tempSt, ex, "Failed to lock device");
			}
		} catch (Throwable th) {
			return buildExceptionResponseWithSt(tempSt, th, "Failed to lock device");
		} finally {
			duringLockDevice = false;
		}
	}

	/**
	 * Runs under waitForDeviceLock. Throws InternalException when setDevice reports failure, and
	 * uses its errorMessage if one is present.
	 */
	private void tryToLockDevice(HashMap<String, Object> res, DeviceResult devicesRes, CommandStatus tempSt) {
		waitForDeviceLock.lock();
		try {
			// Clients whose id starts with "localport" (case-insensitive) skip the app title
			// check. A null client id skips it too.
			if (clientID != null && !clientID.toLowerCase().startsWith("localport")) {
				if (!verifyAppTitle(devicesRes.getDeviceName())) {
					log.warn("failed to try to lock a device");
					return;
				}
			}

			DeviceControl device = DeviceRegistry.getInstance().getDevice(devicesRes.getDeviceName());
			// A found name that is not a Device, or no device at all, leaves status false without
			// an error.
			if (null != device && device instanceof Device) {
				Map<String, ?> response = setDevice(devicesRes.getDeviceName());
				// Only a Boolean TRUE counts as success. A missing or non-Boolean status goes to
				// the error branch.
				if (response.get("status") != null && Boolean.TRUE.equals(response.get("status"))) {
					// The license check runs after the device is set, so a device this client owns
					// but is not licensed for is released again right away.
					matchLicense(tempSt);
					res.put("status", true);
					tempSt.setText(deviceGenericInfo.toString());
					addTextToResult(tempSt, res);
				} else {
					Object errorMessage = response.get("errorMessage");
					Object cause = response.get("cause");
					if (errorMessage != null) {
						throw new InternalException(null, errorMessage.toString(),
								InternalException.DEVICE_INTERACTION);
					} else {
						throw new InternalException(null, "Could not set device.",
								InternalException.DEVICE_INTERACTION);
					}
				}
			}
		} finally {
			waitForDeviceLock.unlock();
		}
	};

	/**
	 * Collects the names of the unlicensed devices first and releases them after the loop. This
	 * keeps the device list from being changed while it is iterated. Device types not listed in
	 * the switch are never checked.
	 */
	private void matchLicense(CommandStatus tempSt) {
		boolean valid;
		String clientId = getClientId();
		ArrayList<String> invalidDevices = new ArrayList<>();
		// releaseDeviceRec synchronizes on the same map. This nesting works only because Java
		// monitors are reentrant.
		synchronized (activeDevicesSN) {

			List<Device> deviceList = DeviceManager.getInstance().getDevices();
			for (Device allDevice : deviceList) {
				String deviceSN = allDevice.getDeviceInfo().getSerialNumber();
				if (deviceSN != null && ownsDeviceBySN(deviceSN)) {
					DeviceType deviceSubType = allDevice.getDeviceType();
					switch (deviceSubType) {
					case ANDROID:
						valid = FeatureLicenseManager.getInstance().canUseFeature(LicenseFeature.ANDROID, clientId);
						if (!valid) {
							invalidDevices.add(allDevice.getDeviceInfo().getName());
						}
						break;
					case IOS:
					case IOS_APP:
						valid = FeatureLicenseManager.getInstance().canUseFeature(LicenseFeature.IPHONE, clientId);
						if (!valid) {
							invalidDevices.add(allDevice.getDeviceInfo().getName());
						}
						break;
					case WP8:
						valid = FeatureLicenseManager.getInstance().canUseFeature(LicenseFeature.WINDOWS_PHONE,
								clientId);
						if (!valid) {
							invalidDevices.add(allDevice.getDeviceInfo().getName());
						}
						break;
					case BB:
						valid = FeatureLicenseManager.getInstance().canUseFeature(LicenseFeature.BLACKBERRY, clientId);
						if (!valid) {
							invalidDevices.add(allDevice.getDeviceInfo().getName());
						}
						break;
					}
				}
			}
			for (String s : invalidDevices) {
				releaseDeviceRec(tempSt, s, true, false, false);
			}
		}
	}

	@Override
	public Map<String, ?> releaseDevice(String query, boolean toEnd, boolean legacyArg, boolean legacyArg2) {
		CommandStatus tempSt = new CommandStatus();
		disableSt();
		releaseDeviceRec(tempSt, query, toEnd, legacyArg, legacyArg2);
		return buildResponseWithSt(tempSt, 1);
	}

	/**
	 * Serialized on activeDevicesSN. "*" releases everything, an empty query means the current
	 * device, and any other query names a device or a simulator.
	 */
	private void releaseDeviceRec(CommandStatus tempSt, String query, boolean releaseAgent, boolean removeFromList,
			boolean releaseFromCloud) {
		synchronized (activeDevicesSN) {
			boolean simulatorHandled;

			// The current app-title device is released first, with the agent released. Only then
			// are the remaining bound or ever-bound devices released.
			if ("*".equals(query)) {
				setCommandLogLine(tempSt, "Release devices: " + "" + ", release agent: " + releaseAgent
						+ ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);
				// getAppTitle() is not "*", so this recursion goes one level deep.
				releaseDeviceRec(tempSt, getAppTitle(), true, removeFromList, releaseFromCloud);
				if (!activeDevicesSN.isEmpty() || !everBoundDevicesSN.isEmpty()) {
					releaseDevices(removeFromList, releaseFromCloud);
				}
				tempSt.setStatus(true);
				return;
			} else {
				// On macOS a simulator match ends the release here. Licensing, the DeviceFinder
				// and app title reset are skipped.
				simulatorHandled = releaseDeviceRecIfSimulator(query, removeFromList);
				if (simulatorHandled) {
					log.debug("Release device was handled for simulator");
					tempSt.setStatus(true);
					return;
				}
			}

			DeviceControl device = getUiHandler();
			// An empty query (not null) targets the active device. Monitoring stops and its stored
			// properties are dropped before the release.
			if (query != null && query.isEmpty() && device != null) {
				if (device instanceof Device) {
					query = device.toString();
					Device d = (Device) device;
					DeviceManager.stopMonitoring(d);
					storedProperties.removeDevice(d.getDeviceInfo().getSerialNumber());
				}
			}
			setCommandLogLine(tempSt, "Release device: " + query + ", release agent: " + true
					+ ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);
			String serialNumber = DeviceFinder.getInstance().releaseDevice(query, removeFromList, releaseFromCloud);
			// A null serial number means nothing was released, so the bindings and app title are
			// kept.
			if (serialNumber != null) {
				unbindDeviceBySN(serialNumber);
				// The app title is cleared only when the query matches it exactly.
				if (appTitle1 != null && appTitle1.equals(query)) {
					resetAppTitle();
				}
			}
			if (device != null) {
				if (device instanceof Device) {
					// Returns the license feature even when the DeviceFinder released nothing.
					FeatureLicenseManager.getInstance().returnDeviceFeature(device.getDeviceType(), clientID);
				}
			}
			// Shows the release log line on the released device only when no device remains
			// active.
			if (getUiHandler() == null && device instanceof Device) {
				showCommandLogLineOnReleasedDevice((Device) device);
			}
			tempSt.setStatus(true);
		}
	}

	private boolean releaseDeviceRecIfSimulator(String query, boolean removeFromList) {
		// Simulators exist only on macOS, so on any other OS the normal release path is used.
		if (OperatingSystemUtil.isNotOsx()) {
			log.trace("release device if simulator - not OSX - simulator isn't supported");
			return false;
		}
		boolean releaseDeviceHandled = false;

		final Optional<IosSimulatorDevice> simulatorDevice = SimulatorManager.INSTANCE.getSimulatorDevice(query);
		if (simulatorDevice.isPresent()) {
			// Without removeFromList the simulator still counts as handled, but it stays bound and
			// running.
			if (removeFromList) {
				final IosSimulatorDevice device = simulatorDevice.get();
				unbindDeviceBySN(device.getDeviceInfo().getSerialNumber());
				SimulatorManager.INSTANCE.shutdownAndRemoveSimulator(device);
			}
			releaseDeviceHandled = true;
		}
		return releaseDeviceHandled;
	}

	private void resetAppTitle() {
		appTitle1 = null;
	}

	public Map<String, ?> exit() {
		return seeTestClose();
	}

	protected Map<String, ?> seeTestClose() {
		controllerUI.exit();
		setCommandLogLine(getSt(), "Close SeeTest");
		getSt().setStatus(true);
		return buildResponse(5);
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public Map<String, ?> pinch(boolean zoomIn, int x, int y, int displ) {
		return pinch(zoomIn, x, y, displ, false);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ?> pinch(boolean zoomIn, int x, int y, int displ, boolean horizontal) {
		setCommandLogLine(getSt(),
				"Pinch at x: " + x + ", y: " + y + ", in: " + zoomIn + ", horizontal: " + horizontal);
		try {
			boolean isGo = winActiveWait(getSt());
			int arrowDistFromCenter = 200;
			// (0, 0) means "use the screen centre", which is 50% of the current screenshot. A
			// missing image aborts the pinch instead of pinching at the corner.
			if (x == 0 && y == 0) {
				Point srcPoint = p2cPoint(50);
				if (srcPoint != null) {
					x = srcPoint.x;
					y = srcPoint.y;
				} else {
					x = 0;
					y = 0;
					throw new Exception("Unable to perform pinch");
				}
			}
			// Half the distance between the two touch points, less one pixel. For example, displ
			// 100 gives (100 + 200) / 2 - 1 = 149, so the points are 298 px apart, centred on (x,
			// y).
			int originY = (displ + arrowDistFromCenter) / 2 - 1;
			getSt().setScreenshotOnce(getScreen(true));
			if (isGo) {
				if (horizontal) {
					getSt().setClickPoint(new Point(x - originY, y));
					getSt().setSecondPoint(new Point(x + originY, y));
				} else {
					getSt().setClickPoint(new Point(x, y - originY));
					getSt().setSecondPoint(new Point(x, y + originY));
				}
				getSt().setSkipped(!zoomIn);
				DeviceControl device = getUiHandler();
				device.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), true, zoomIn);
				getSt().setFound(device.pinch(zoomIn, x, y, displ, horizontal));
				getSt().setStatus(true);
				getSt().markFlagged();
			}
		} catch (Throwable th) {
			return buildExceptionResponse(th, "Failed to pinch at x: " + x + ", y: " + y);
		}

		// The image might change
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}

	private Point p2cPoint(int posPercent) {
		BufferedImage image = getUiHandler().getScreen(false).getImage();

		Point p = null;

		if (image != null) {
			// Multiplies before dividing so integer division does not drop the percentage. For
			// example, 1080 x 1920 at 50 gives (540, 960).
			p = new Point(image.getWidth() * posPercent / 100, image.getHeight() * posPercent / 100);
		}
		return (p);
	}

	/**
	 * Maps context names to the Appium form. NON_INSTRUMENTED and INSTRUMENTED are renamed, names
	 * without the WEBVIEW_ prefix pass through, and webview indexes are renumbered.
	 */
	private static String st2appiumContextName(String name) {
		try {
			if ("NON_INSTRUMENTED".equals(name)) {
				return "NATIVE_APP";
			} else if ("INSTRUMENTED".equals(name)) {
				return "NATIVE_APP_INSTRUMENTED";
			} else if (!name.startsWith("WEBVIEW_")) {
				return name;
			} else {
				// Shifts the numeric suffix up by one, so WEBVIEW_0 becomes WEBVIEW_1. A
				// non-numeric suffix falls through to the catch and the name is returned
				// unchanged.
				String n = name.substring(name.indexOf("_") + 1);
				int parseInt = Integer.parseInt(n);
				return "WEBVIEW_" + (parseInt + 1);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return name;
		}
	}

	@Override
	public Map<String, ?> getContextList() {
		CommandStatus tempSt = new CommandStatus();
		disableSt();
		setCommandLogLine(tempSt, "Get context list");
		try {
			checkStop();
			DeviceControl deviceControl = getUiHandler();
			if (!(getUiHandler() instanceof Device))
				return buildInternalExceptionResponse(getSt(), new InternalException(null,
						"Cannot get context list when no device has been set as active", InternalException.USER_INPUT_ERROR), "");
			AbstractDevice<?, ?> device = (AbstractDevice<?, ?>) deviceControl;
			String[] webViewTags = WebViewUtils.getWebViewTags(device).toArray(new String[0]);

			if (ProductConfig.onlyMode) {

				// changing context names to look like appium's
				Set<String> results = Arrays.stream(webViewTags).map(Controller::st2appiumContextName)
						.collect(Collectors.toSet());

				// An instrumented context implies that the plain native context is also usable, so
				// both are reported.
				if (results.contains("NATIVE_APP_INSTRUMENTED")) {
					results.add("NATIVE_APP"); // adding non-instrumented context
				}
				if (getUiHandler().getDeviceType() == DeviceType.ANDROID) {
					String packageName = getUiHandler().getAppLaunchInfo().getPackageName();
					// This is a substring match on the package name, so any package containing
					// "chrome" gets the CHROMIUM context in place of its webviews.
					if (packageName.contains("chrome") || packageName.contains("chromium")) {
						// now we know it's chrome/chromium. Let's replace the
						// WEBVIEW_ contexts by CHROMIUM
						results.removeIf((c) -> c.startsWith("WEBVIEW_"));
						results.add("CHROMIUM");
					}
				}
				// The result set has no duplicates and no order, so the returned array order is
				// not stable between calls.
				webViewTags = results.toArray(webViewTags);

			}
			tempSt.setValues(webViewTags);
			tempSt.setStatus(true);
		} catch (Throwable th) {
			return buildExceptionResponseWithSt(tempSt, th, "Failed to get context list", 0);
		}
		return buildResponseWithSt(tempSt, 5);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ?> getDevicesInformation() {
		CommandStatus tempSt = new CommandStatus();
		disableSt();
		setCommandLogLine(tempSt, "Get devices information");
		try {
			checkStop();
			String xmlString = DeviceListBuilder.toXmlString(DeviceListBuilder.createDevicesDocument());
			tempSt.setText(xmlString);
			tempSt.setStatus(true);
		} catch (Throwable th) {
			return buildExceptionResponseWithSt(tempSt, th, "Failed to get devices information", 0);
		}
		return buildResponseWithSt(tempSt, 5);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ?> getInstalledApplications() {
		CommandStatus tempSt = getSt();
		setCommandLogLine(tempSt, "Get applications installed on the current device");
		DeviceControl deviceControl = getUiHandler();
		if (!(deviceControl instanceof Device))
			return buildInternalExceptionResponse(getSt(), new InternalException(null,
					"Cannot get application list when no device has been set as active", InternalException.USER_INPUT_ERROR), "");

		Device device = DeviceManager.getInstance().findDeviceBySerial(getAppTitle());
		// The device is looked up by the app title, not by deviceControl. Listing needs a USB
		// connection to it.
		if (!device.isProcessing())
			return buildInternalExceptionResponse(getSt(), new InternalException(null,
					"Cannot get application list without USB connection", InternalException.USER_INPUT_ERROR), "");

		try {
			checkStop();
			List<String> applications = deviceControl.listApplications();
			tempSt.setValues(applications.toArray(new String[0]));

			// Clean output
			if (applications != null) {
				tempSt.setText("");
			}

			for (String application : applications) {
				tempSt.setText(tempSt.getText() + "\n" + application + ";");
			}

			tempSt.setStatus(true);
		} catch (Throwable th) {
			return buildExceptionResponse(th, "Failed to get applications installed on device");
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> getCurrentApplicationName() {
		CommandStatus tempSt = getSt();
		setCommandLogLine(tempSt, "Get the application name of the current running activity");

		Device device = DeviceManager.getInstance().findDeviceBySerial(getAppTitle());
		// Both the error text and the message say "application list", although this call reads the
		// current application.
		if (!device.isProcessing())

			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Can not get application name without USB connection",
							InternalException.USER_INPUT_ERROR),
					"Can not get application list without USB connection");

		try {
			checkStop();
			DeviceControl deviceControl = getUiHandler();
			AppLaunchInfo launchInfo = deviceControl.getAppLaunchInfo();
			tempSt.setText(launchInfo.getPackageName());

			final String activityName = launchInfo.getActivityName();
			// An empty activity name is left out instead of being added as an empty attribute.
			if (activityName != null && !activityName.isEmpty()) {
				tempSt.putAttribute("Current Activity", activityName);
			}
			// Clean output
			if (tempSt.getText() == null) {
				tempSt.setText("");
			}

			tempSt.setStatus(true);
		} catch (Throwable th) {
			return buildExceptionResponse(th, "Failed to get applications installed on device");
		}
		return buildResponse(5);
	}

	public Map<String, ?> runLayoutTest(String xmlFilePath) {
		setCommandLogLine(getSt(), "Run Layout Test " + xmlFilePath);
		// Checks for an empty path before parsing. A null path throws here, before the try block.
		if (xmlFilePath.isEmpty()) {
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Can not validate layout, No layout file defined",
							InternalException.USER_INPUT_ERROR),
					"No layout file defined");
		}
		try {
			checkStop();
			LayoutTest layoutTest = new LayoutTest();
			// parse the layout xml file
			layoutTest.loadFromXML(xmlFilePath);
			// locate the elements on the screen
			initLayoutTestElements(layoutTest);
			// run the test
			Map<String, Map<String, Object>> results = layoutTest.testLayout();
			StringBuilder resultsSB = new StringBuilder();
			resultsSB.append("Running Layout test '").append(layoutTest.getName()).append("'\n");
			getSt().setStatus(true);
			for (Map.Entry<String, Map<String, Object>> result : results.entrySet()) {
				// The Layout entry is removed before logging and serializing, so it never appears
				// in the text or the JSON.
				result.getValue().remove("Layout");
				resultsSB.append("Relation ").append(result.getKey()).append(" = ")
						.append(String.valueOf(result.getValue())).append('\n');
				for (Map.Entry<String, Object> entry : result.getValue().entrySet()) {
					if ("Layout_elements".equals(entry.getKey())) {
						continue;
					}
					// Overall status is the AND of every relation value except Layout_elements.
					// Any value whose string is not "true" fails the test.
					getSt().setStatus(getSt().isStatus() & Boolean.valueOf(entry.getValue().toString()));
				}
			}
			getSt().setText(new Gson().toJson(results));
			getSt().setValues(resultsSB.toString().split("\n"));
			layoutTest.drawOnScrean(getScreen(false));
			// On failure the full JSON result is also placed in the error message.
			if (!getSt().isStatus()) {
				getSt().setErrorMessage(new Gson().toJson(results));
				getSt().setFound(false);
			}
		} catch (Throwable th) {
			return buildExceptionResponse(th, "Failed to run layout validation");
		}
		return buildResponse(5);
	}

	private void initLayoutTestElements(LayoutTest layoutTest) {
		Map<String, Map<ElementKey, ElementRef>> elementsToInit = layoutTest.getElementsToInit();
		Rectangle window = getWindow();

		// Cached dumps are cleared so elements are found against the current screen, not an
		// earlier one.
		lastDumpKeybord = null;
		lastDumpNonInstrumented = null;

		for (String zoneName : elementsToInit.keySet()) {
			Map<ElementKey, ElementRef> element = elementsToInit.get(zoneName);
			for (ElementKey key : element.keySet()) {
				String refName = key.id;
				int index = key.index;

				ElementRef ref = null;
				try {
					// A lookup failure stores null for that key. The layout test then sees a
					// missing element, and the run is not aborted.
					ref = waitForElementInt(zoneName, refName, index, 100, window, checkZoneAndElement(zoneName, refName),
							10, null, textColor, null, CodeLoc.CL0065);
				} catch (Exception e) {
					// element not found, stored as null
				}

				// Replaces the value of an existing key while iterating the key set. This is a map
				// update, not a structural change.
				element.put(key, ref);
			}
		}

	}

	public Map<String, ?> hybridClearCache(boolean cookies, boolean cache) {
		setCommandLogLine(getSt(), "Hybrid Clear Cache");
		try {
			checkStop();
			DeviceControl deviceControl = getUiHandler();
			getSt().setStatus(deviceControl.clearHybridCache(cookies, cache));
		} catch (Throwable th) {
			return buildExceptionResponse(th, "Failed to clear device browser cookies and/or cache");
		}
		return buildResponse(5);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ?> collectSupportData(String zipFileName, String reportFileName, String serialNumber,
			String projectBaseDirectory, String recentErrorCodes, String testName) {
		return collectSupportDataInt(zipFileName, reportFileName, serialNumber, projectBaseDirectory, recentErrorCodes,
				testName, false, true, true);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ?> collectSupportData(String zipFileName, String reportFileName, String serialNumber,
			String projectBaseDirectory, String recentErrorCodes, String testName, boolean sendLogs, boolean sendScreen) {
		return collectSupportDataInt(zipFileName, reportFileName, serialNumber, projectBaseDirectory, recentErrorCodes,
				testName, false, sendLogs, sendScreen);
	}

	private Map<String, ?> collectSupportDataInt(String zipFileName, String reportFileName, String serialNumber,
			String projectBaseDirectory, String recentErrorCodes, String testName, boolean sendCrashReport,
			boolean sendLogs, boolean sendScreen) {
		return collectSupportDataInt(zipFileName, reportFileName, serialNumber, projectBaseDirectory,
				recentErrorCodes, testName, sendCrashReport, sendLogs, sendScreen, true, false);
	}

	private Map<String, ?> collectSupportDataInt(String zipFileName, String reportFileName, String serialNumber,
			String projectBaseDirectory, String recentErrorCodes, String testName, boolean sendCrashReport,
			boolean sendLogs, boolean sendScreen, boolean sendSeeTestLogs, boolean sendCloud) {
		File crashReportFile = null;
		Device device = null;

		try {
			setCommandLogLine(getSt(), "Collect support data");
			DeviceControl deviceControl = DeviceRegistry.getInstance().getDevice(serialNumber);
			if (null == deviceControl) {
				throw new InternalException(null, "Failed to identify device " + serialNumber,
						InternalException.DEVICE_INTERACTION);
			}

			// Non-Device controls are passed as a null device, so collection goes on without
			// device-specific data.
			if (deviceControl instanceof Device) {
				device = (Device) deviceControl;
			}

			final String target = SupportData.resolveZipPath(zipFileName);
			// An empty report name means no crash report file is attached.
			if (!reportFileName.equals("")) {
				crashReportFile = new File(reportFileName);
			}

			SupportData.collect(sendCrashReport, new File(target), crashReportFile, device, projectBaseDirectory,
					recentErrorCodes, testName, NullProgressMonitor2.getInstance(), sendLogs, sendScreen, sendSeeTestLogs,
					sendCloud);

			String localPath = saveToHeadlessDirectory(new File(target));
			addExternalClientToLocalMachineMapping(zipFileName, localPath, true);
			addAdditionalHeadlessInfo(getSt(), localPath);
			getSt().putAttribute("source", getClientPathFromLocalPath(localPath));
			getSt().setStatus(true);
		} catch (Exception e) {
			log.error("Collect support data failed!", e);
			getSt().setStatus(false);
		}

		return buildResponse(5);
	}

	public Map<String, ?> addXPathListener(String logLevel, String xpath) {
		LocatorInfo locatorInfo = new LocatorInfo();
		locatorInfo.type = logLevel;
		locatorInfo.xpath = valueToXPath(xpath, null);
		// The key uses the raw xpath argument, not the converted one. removeXPathListener must be
		// given the same "level:xpath" string. A repeated pair replaces the earlier entry, and the
		// original insertion order is kept.
		xpathListeners.put(logLevel + ":" + xpath, locatorInfo);
		HashMap<String, Object> map = new HashMap<>();
		map.put("status", true);
		return map;
	}

	/**
	 * Reports success even when no listener had that key.
	 */
	public Map<String, ?> removeXPathListener(String xpathKey) {
		xpathListeners.remove(xpathKey);
		HashMap<String, Object> map = new HashMap<>();
		map.put("status", true);
		return map;
	}
}
