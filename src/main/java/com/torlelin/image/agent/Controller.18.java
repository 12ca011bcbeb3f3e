package com.torlelin.image.agent;
import com.torlelin.k.util.Asserts;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.simulator.SimulatorManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.LocatorType;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.StudioProperty;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.monitor.energy.EnergyRecorder;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;
import java.awt.Dimension;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

	private static final Logger log = Logger.getLogger(Controller.class.getName());

	public static ControllerUI controllerUI = new NoOpImageListener();

	private int keySendDelay = -1;
	private int keyToKeyDelay = -1;
	private int defaultClickDownTime = 100;
	private boolean webAutoScroll = true;
	private ExecutionSpeed speed = ExecutionSpeed.NORMAL;

	private String clientID = null;
	private String language = null;
	private String defaultWebView = null;
	private DeviceGenericInfo deviceGenericInfo = null;
	private Dimension deviceScreenDimension = null;

	private LanguageTranslator languageProperties = new LanguageTranslator();
	private String appTitle1;
	private int currentWindowId = -1;
	private Integer opsTimeout = 10000;
	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	private String textColor = null;

	Set<String> monitoredApplications = null;
	private Map<String, EnergyRecorder> energyMonitoringData = new HashMap<String, EnergyRecorder>();
	private Map<String, Object> desiredCapabilities = null;

	public ManagerReporter managerHelper = new ManagerReporter();

	private Map<String, ?> nativeLaunch(String url, boolean runInstrument, boolean restart) {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Launch native activity / URL " + url);
			url = url.trim();
			boolean urlForDevice = false;
			if (getUiHandler() instanceof Device) {
				urlForDevice = AppUtils.checkUrlForDevice(url, (Device)getUiHandler());
			}

			// URLs the device treats as web addresses go to the hybrid path and never reach the
			// native launch or monitoring steps below.
			if(urlForDevice) {
				return hybridGet(url, restart, runInstrument);
			}

			if(url != null) {

				// Known application names are refused before anything is recorded or launched.
				if(AppUtils.isKnownAppName(url)) {
					throw new InternalException(null,MessageBundle.getString("application.blacklist.message"),InternalException.OPERATION_FAILURE);
				}

				// The application id is the text before the first "/", with any "cloud:" prefix
				// dropped, so "cloud:com.app/.Main" is recorded for monitoring as "com.app".
				final String appId = url.split("/")[0];
				if(appId.startsWith("cloud:")) {
					monitoredApplications.add(appId.substring("cloud:".length()));
				} else {
					monitoredApplications.add(appId);
				}
			}

			setCommandLogLine(getSt(), "Launch native activity " + url);

			boolean launchUsingElement = false;
			boolean validZone = false;
			final DeviceControl deviceHandler = getUiHandler();
			// On iOS a "zone:element" value such as "search:Maps" names an element to tap rather
			// than an app id. "cloud:" values are excluded even though they contain a colon.
			if (deviceHandler instanceof IosDevice && !url.startsWith("cloud:") && url.contains(":")) {
				String zone = url.split(":")[0];
				String elementName = url.split(":")[1];
				if (zone.equalsIgnoreCase("search")) {
					validZone = true;
				}
				// checkZoneAndElement throwing only means the value is not a usable zone and
				// element, so the plain launch is used instead.
				try {
					checkZoneAndElement(zone, elementName);
					launchUsingElement = true;
				} catch (Exception e) { }
			}

			// The "search" zone takes priority over element launching, even when the zone check
			// also passed.
			if (validZone) {
				String elementName = url.split(":")[1];
				((IosDevice)deviceHandler).isAppInstalled(elementName, true);
			} else  if (!launchUsingElement) {
				deviceHandler.launch(url,
						CommandParams.empty()
						.put("instrumented", runInstrument)
						.put("relaunch", restart)
						);
			} else {
				launchUsingElement(url, restart);
			}

			// WP8 devices need an extra wait for the active window before the screen is captured.
			if (deviceHandler.getDeviceType() == DeviceType.WP8) {
				winActiveWait(getSt());
			}

			// The screen is captured after launching, so the response shows the launched app.
			getSt().setScreen(getScreen(true));
			getSt().setStatus(true);
			return buildResponse(5);

		} catch (Throwable e) {
			log.warn("Failed to launch activity / URL " + url, e);
			setCommandLogLine(getSt(), "Failed to launch activity / URL " + url);
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to launch activity / URL");
		}
	}

	private boolean verifyDeviceConnected(String appTitle) {
		// Only null is checked for the parameter. The title actually verified is getAppTitle(),
		// and any exception counts as not connected.
		if (appTitle == null) {
			log.warn("on verifyDeviceConnected: appTitle is null");
			return false;
		} else {
			try {
				return verifyAppTitle(getAppTitle());
			}catch (Exception e) {
				log.warn("on verifyDeviceConnected: return verifyAppTitle(getAppTitle()) throw exception");
				return false;
			}
		}
	}

	private void launchUsingElement(final String appName, boolean restart) {
		final DeviceControl deviceHandler = getUiHandler();
		boolean appFound = false;
		// On restart the named app is pushed first; a failure there is printed and the search
		// still runs.
		if (restart) {
			try {
				((IosDevice) deviceHandler).pushFile(appName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Screens taller than 1500 pixels get 3000 ms to settle after HOME or a swipe instead of
		// 1000 ms.
		boolean tall = deviceHandler.getScreenSize2().height > 1500;
		String zone = appName.split(":")[0];
		String elementName = appName.split(":")[1];
		LocatorType type = checkZoneAndElement(zone, elementName);
		// First pass: up to 4 tries on the current screen, pressing HOME after each miss. If OCR
		// finds "123" in white text, the loop stops after that HOME press and goes on to the swipe
		// pass.
		for (int i = 0 ; i < 4 ; i++) {
			checkStop();
			getSt().setFoundElement(waitForElementInt(zone, elementName, 0, 2000, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0063));
			if (getSt().getFoundElement() == null) {
				if(OcrHelper.getInstance().getText(getScreenInFullQuality(false).getImage(), getWindow(), ocrZoom, ocrProcessAll, true, ocrTrainingPath, "0xFFFFFF", 15, null,language).replaceAll("\\s+", "").contains("123")) {
					deviceHandler.sendKeys("{HOME}", getAppTitle(), currentWindowId, true, keySendDelay, keyToKeyDelay);
					ThreadUtils.sleep(tall ? 3000 : 1000);
					break;
				} else {
					deviceHandler.sendKeys("{HOME}", getAppTitle(), currentWindowId, true, keySendDelay, keyToKeyDelay);
					ThreadUtils.sleep(tall ? 3000 : 1000);
				}
			} else {
				// A successful wait leaves the element in the command status, and the click uses
				// it.
				internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
				ThreadUtils.sleep(2000);
				getSt().setScreenChanged(true);
				appFound = true;
				getSt().setStatus(true);
				getSt().setScreenChanged(true);
				break;
			}
		}
		// Second pass: up to 4 right swipes looking for the element. If it is still missing, the
		// method returns without throwing.
		if (!appFound) {
			for (int i = 0 ; i < 4 ; i++) {
				checkStop();
				getSt().setFoundElement(waitForElementInt(zone, elementName, 0, 2000, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0064));
				if (getSt().getFoundElement() == null) {
					swipeOperation(getWindow(), "Right", 0, 1000);
					ThreadUtils.sleep(tall ? 3000 : 1000);
				} else {
					internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
					ThreadUtils.sleep(2000);
					appFound = true;
					getSt().setStatus(true);
					getSt().setScreenChanged(true);
					break;
				}
			}
		}
	}
	
	private Screen getScreenInFullQuality(boolean checkCaptureCondition) {
		final DeviceControl uiHandler = getUiHandler();
		// Without the capture check, the full-quality screen is taken directly and bypasses the
		// speed handling.
		if (!checkCaptureCondition) {
			return uiHandler.getFullQualityScreen();
		} else {
			return getScreenFrom(uiHandler, checkCaptureCondition);
		}
	}

	private Screen getScreen(boolean checkCaptureCondition) {
		return getScreenFrom(getUiHandler(), checkCaptureCondition);
	}

	private Screen getScreenFrom(final DeviceControl device, boolean checkCaptureCondition) {
		Asserts.checkNotNull(device, "Cannot get screen of null device", log);
		// When the caller checks the capture condition and CAPTURE_DEVICE_SCREEN is off, no
		// capture happens and null is returned.
		if (!checkCaptureCondition ||
				StudioConfiguration.getInstance().getBooleanProperty(StudioProperty.CAPTURE_DEVICE_SCREEN)) {
			// SLOW adds a fixed 1 s delay before every capture. FAST asks the device for the
			// screen with false, while NORMAL and SLOW ask with true.
			if (speed == ExecutionSpeed.SLOW) {
				ThreadUtils.sleep(1000);
			}

			Screen screen = device.getScreen(speed != ExecutionSpeed.FAST);

			// The last known screen size is updated only from a capture that has an image, so a
			// failed capture keeps the previous size.
			if (screen != null && screen.getImage() != null) {
				deviceScreenDimension = new Dimension(screen.getImage().getWidth(),
						screen.getImage().getHeight());
			}
			return screen;
		}

		return null;
	}

	// ===============================================
	// Agent
	// ===============================================
	@Override
	public Map<String, ?> setSpeed(final String speedString) {

		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("timeout", opsTimeout);
			map.put("logLine", "Set speed: " + speedString);
			map.put("status", true);
			// The response map is built first, but an unknown or null speed throws here and
			// returns an exception response instead. The speed then stays as it was.
			speed = ExecutionSpeed.valueOf(speedString.toUpperCase());
			return map;
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to send speed, value should be: FAST,NORMAL or SLOW");
		}
	}

	public Map<String, ?> setRedToBlue(final boolean isRedToBlue) {
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("logLine", "Set red to blue: " + isRedToBlue);
			map.put("status", true);
			DeviceControl deviceControl = getUiHandler();
			deviceControl.setRedToBlue(isRedToBlue);
			return map;
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to set redToBlue");
		}
	}

	public Map<String, ?> hybridWaitForPageLoad(int timeout) {

		setCommandLogLine(getSt(), "Wait for web page to load, timeout: " + timeout);
		DeviceControl deviceControl = getUiHandler();
		try {
			// A wait that fails or throws sets status false, but a normal response is returned
			// either way.
			if (Boolean.valueOf(deviceControl.waitForPageLoad((String) null, (long) timeout))) {
				getSt().setText("Page has loaded");
				getSt().setStatus(true);
			} else {
				getSt().setErrorMessage("Page has not completely loaded");
				getSt().setStatus(false);
			}
		} catch (Throwable e) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to wait for hybrid page to load");
		}

		return buildResponse(5);
	}

	// ===============================================
	// Cloud
	// ===============================================


	@Override
	public Map<String, ?> resetDeviceBridge() {
		return resetDeviceBridge(null);
	}

	@Override
	public Map<String, ?> resetDeviceBridge(String udid) {
		// This command does nothing except report success.
		HashMap<String, Object> map = new HashMap<String, Object>();
		checkStop();
		log.warn("Reset device bridge: No action preformed. this command is deprecated");
		map.put("logLine", "Reset device bridge: This command is DEPRECATED and will be removed in upcoming versions");
		map.put("status", true);
		return map;
	}

	@Override
	public Map<String, ?> simulateCapture(final String imgPath) {

		checkStop();
		setCommandLogLine(getSt(), "Simulate capture " + imgPath);
		try {
			String localImgPath = getLocalPathFromClientPath(imgPath);
			DeviceControl deviceControl = getUiHandler();
			deviceControl.simulateCapture(localImgPath);
		} catch (Exception e) {
			return buildExceptionResponse(e, "Failed to simulate capture");
		}
		getSt().setStatus(true);
		return buildResponse(5);
	}


	public Map<String, ?> setLanguage(final String language) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("logLine", "Set language to: " + language);
		map.put("status", true);
		boolean isLicense = true;
		// A null language skips the license check and clears the language. A language the license
		// refuses returns status false and leaves the current language unchanged.
		if ((language != null) && !FeatureLicenseManager.getInstance().isLanguageFeatureEnabled(language, "clientID:General:UI")) {
			map.put("errorMessage", "Your license doesn't support " + language + " language");
			map.put("status", false);
			isLicense = false;
		}
		String newLanguageString = checkEmptyZoneName(language);
		if (isLicense) {
			this.language = newLanguageString;
		}
		return map;
	}

	@Deprecated
	public synchronized Map<String, ?> pingServer() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("status", true);
		map.put("pong", true);
		return map;
	}

	@Deprecated
	public synchronized Map<String, ?> getAvailableAgentPort() {
		return getAvilableAgentPort(null);
	}

	@Deprecated
	public synchronized Map<String, ?> getAvailableAgentPort(final String deviceType) {
		return getAvilableAgentPort(deviceType);
	}

	@Deprecated
	private synchronized Map<String, ?> getAvilableAgentPort(final String deviceType) {
		CommandStatus st = new CommandStatus();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("status", true);
		try {
			LicenseFeature deviceTypeFeature = null;
			if (deviceType != null) {
				// The device type only has to be a valid LicenseFeature name in any case. An
				// unknown name makes the call an error response, while the feature itself is not
				// used further.
				deviceTypeFeature = LicenseFeature.valueOf(deviceType.toUpperCase());
			}
			int port = AgentManager.getInstance().getAgentPort();
			// -1 means no agent port is free. The call still reports status true with port -1.
			if (port != -1) {
				map.put("logLine", "Available agent port: " + port);
			} else {
				map.put("logLine", "No available agent Port");
			}
			map.put("port", port);
			return map;
		} catch (Throwable e) {
			st.setStatus(false);
			return buildExceptionResponse(e, "Unknown device type: " + deviceType);
		}

	}

	@Override
	public synchronized Map<String, ?> addDevice(final String udid, final String deviceName) {

		setCommandLogLine(getSt(), "Add / reserve device");
		getSt().setStatus(true);
		HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
		try {
			checkStop();
			// A device this controller already owns is only renamed and reported. Otherwise
			// simulators are tried first, and then the device finder is queried.
			if (!ownsDeviceBySN(udid)) {
				Map<String, ?> sim = addDeviceIfIosSimulator(udid, deviceName);
				if (null != sim) {
					log.debug("add device - got result for simulator");
					return sim;
				}
				log.debug("add device - not simulator");
				StringBuilder query = new StringBuilder();
				// The finder query matches the lowercased serial number, for example
				// "@serialnumber='abc123'".
				query.append('@').append("serialnumber").append("='").append(udid.toLowerCase()).append('\'');
				DeviceResult result = DeviceFinder.getInstance().findDevice(query.toString(),
						deviceName, clientID);

				if (!result.isSuccess()) {
					throw new InternalException(null,result.getErrorMessage(), InternalException.INTERNAL_ERROR);
				}

				deviceInfo.putAll(result.toMap());

				loginfo("Device " + udid
						+ " added. Device name: " + DeviceManager.getInstance().findDevice(udid).getDeviceInfo().toString());

			} else {
				Device d = DeviceManager.getInstance().findDevice(udid);
				String deviceResult =	DeviceManager.getInstance().resolveDeviceName(d, deviceName);
				d.getDeviceInfo().setName(deviceResult);
				appTitle1 = d.getFullName();
				deviceInfo.put("name", d.getDeviceInfo().toString());
				deviceInfo.put("sn", udid);
				loginfo("Device " + udid
						+ " already added. Device name: " + d.getDeviceInfo().toString());
			}
			getSt().setScreenChanged(true);

			Map<String, Object> resultMap = buildResponse(5);
			resultMap.putAll(deviceInfo);
			return resultMap;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Add device failed");
		}
	}

	private Map<String, ?> addDeviceIfIosSimulator(String udid, String deviceName) {
		// Simulators are only handled on macOS. A null result means "not a simulator, continue",
		// whereas a non-null map, success or failure, ends addDevice.
		if (OperatingSystemUtil.isNotOsx()) {
			log.trace("add device if simulator - not OSX - simulator isn't supported");
			return null;
		}
		try {
			if (SimulatorManager.INSTANCE.addIfSimulator(udid, deviceName)) {
				return buildResponse(5);
			}
		} catch (Exception e) {
			return buildExceptionResponse(e, "Failed to add simulator");
		}
		return null;
	}

	public Map<String, ?> getCounter(final String counterName) {
		setCommandLogLine(getSt(), "Get counter: " + counterName);
		getSt().setStatus(true);
		String counterValue = "";
		DeviceControl deviceControl = getUiHandler();
		try {
			Device loadedDevices = (Device) getUiHandler();
			if (getUiHandler() instanceof AbstractIosDevice) {
				if (!DeviceManager.isMonitoring(loadedDevices)) {
					DeviceManager.startMonitoring(loadedDevices, true);
				}
			}
			String appTitle = deviceControl.getCounterApp(counterName);
			counterValue = deviceControl.getCounterValue(counterName, appTitle);
			Map<String, Object> map = buildResponse(5);
			map.put("text", counterValue);
			return map;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Get counter '" + counterName + "' failed");
		}
	}

	@Override
	public Map<String, ?> startMonitor(final String app) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("logLine", "Start monitor: " + (app == null ? "" : app));
		response.put("status", true);
		// "bundle:battery" starts energy recording and returns early, without resetting monitoring
		// data or tagging the device.
		if (null != app && app.endsWith(":battery")) {
			try {
				startEnergyMonitoring(app);
			} catch (Exception e) {
				return buildExceptionResponse(e, "Failed to start Energy monitoring");
			}
			return response;
		}

		// Any other value resets monitoring data first, so only the new app is monitored
		// afterwards. An empty or null app just clears it.
		try {
			resetMonitoringData();

			if ((app != null) && !app.isEmpty()) {
				monitoredApplications.add(app);
				if (getUiHandler() instanceof AbstractIosDevice) {
					DeviceManager.startMonitoring((Device) getUiHandler(), true);
				}
			}
		} catch (RuntimeException e) {
			throw new InternalException(e, e.getMessage(), InternalException.USER_INPUT_ERROR);
		}

		try {
			String udid = deviceGenericInfo.getSerialNumber();
			Device device = DeviceManager.getInstance().findDevice(udid);
			// The device is tagged with the app name, which may be null.
			device.setTag(app);
			return response;
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to start monitoring for app: " + app);
		}
	}

	private void startEnergyMonitoring(String app) {

		// The value is split on ":". Only "battery" is accepted as the metric.
		String[] args = app.split(":");
		String bundleId = args[0];
		String metric = args[1];

		if (!"battery".equals(metric)) {
			String message = "Unsupported metric '" + metric + "' for application '" + bundleId + "'";
			log.warn(message);
			throw new InternalException(null,message, InternalException.USER_INPUT_ERROR);
		}

		EnergyRecorder recorder;
		String udid = deviceGenericInfo.getSerialNumber();

		// There is one recorder per device serial number, reused across calls, so recording
		// several bundles shares the same recorder.
		if (energyMonitoringData.containsKey(udid)) {
			recorder = energyMonitoringData.get(udid);
		} else {
			Device device = DeviceManager.getInstance().findDevice(udid);
			recorder = new EnergyRecorder(device);
			energyMonitoringData.put(udid, recorder);
		}

		recorder.startRecording(bundleId);
	}

	/**
	 * Only "date" and "time", in any case, are checked. All other properties pass.
	 */
	private boolean validateProperty(String propertyName, String propertyValue) {
		if ("date".equalsIgnoreCase(propertyName)) {
			return validateDateProperty(propertyValue);
		} else if ("time".equalsIgnoreCase(propertyName)) {
			return validateTimeProperty(propertyValue);
		}
		return true;
	}

	private boolean validateTimeProperty(String propertyValue) {
		// Non-lenient parsing accepts only real times, such as "14.30". "25.00" is rejected.
		String dateFormat = "HH.mm";
		String errorMessage = "Time is invalid. Please use valid time in format " +
				dateFormat.toUpperCase();
		try {
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			format.setLenient(false);
			format.parse(propertyValue);
		} catch (ParseException e) {
			getSt().setErrorMessage(errorMessage);
			log.warn(errorMessage);
			return false;
		}
		return true;
	}

	private boolean validateDateProperty(String propertyValue) {
		String dateFormat = "dd.MM.yyyy";
		String errorMessage = "Date is invalid. Please use valid date in format " + dateFormat.toUpperCase();
		// "/" is accepted as a separator, so "31/12/2020" is read as "31.12.2020". Non-lenient
		// parsing rejects impossible dates such as "31.02.2020".
		propertyValue = propertyValue.replace('/', '.');
		try {
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			format.setLenient(false);
			format.parse(propertyValue);
		} catch (ParseException e) {
			getSt().setErrorMessage(errorMessage);
			log.warn(errorMessage);
			return false;
		}
		return true;
	}

	// ===============================================
	// Others
	// ===============================================

	public Map<String, ?> setLanguagePropertiesFile(final String propertiesFileName) {
		// This command reports through its own status object and disables the shared one first.
		CommandStatus st = new CommandStatus();
		disableSt();
		setCommandLogLine(st, "Set language properties file to: " + propertiesFileName);
		st.setStatus(true);
		try {
			languageProperties.setLangPropertiesFile(propertiesFileName);
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(st, e, "Failed to read properties file: " + propertiesFileName);
		}
		return buildResponseWithSt(st, 5);
	}

	@Override
	public Map<String, ?> closeKeyboard() {
		setCommandLogLine(getSt(), "Close keyboard");
		getSt().setStatus(true);
		// The screen is captured before the keyboard is closed, so the response shows the earlier
		// state.
		getSt().setScreen(getScreen(true));

		try {
			checkStop();
			getUiHandler().closeKeyboard();
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to execute close keyboard");
		}
		return buildResponse(5);
	}

	public Map<String, ?> setMonitorTestState(String testState) {
		setCommandLogLine(getSt(), "Set monitor test state: " + testState);
		getSt().setStatus(true);
		getUiHandler().setMonitorTestState(testState);

		return buildResponse(5);
	}

	public Map<String, ?> setWebAutoScroll(final boolean shouldScroll) {
		setCommandLogLine(getSt(), "Web auto scroll set to: " + shouldScroll);
		getSt().setStatus(true);
		this.webAutoScroll = shouldScroll;

		return buildResponse(5);
	}

	@Override
	public Map<String, ?> setMonitorPollingInterval(int interval) {
		setCommandLogLine(getSt(), "Set monitor polling interval: " + interval);
		getSt().setStatus(true);
		getUiHandler().setMonitorPollingInterval(interval);

		return buildResponse(5);
	}

	@Override
	public Map<String, ?> setDefaultWebView(final String defaultWebView) {
		setCommandLogLine(getSt(), "Set default WebView locator: " + defaultWebView);
		getSt().setStatus(true);
		// An empty string clears the default WebView locator.
		if (defaultWebView.isEmpty()) {
			this.defaultWebView = null;
		} else {
			this.defaultWebView = defaultWebView;
		}

		return buildResponse(5);
	}

	public Map<String, ?> getClientConfigurationFromUI() {

		try {
			setCommandLogLine(getSt(), "Get client configuration from UI");
			String[] res = controllerUI.showConfigurationDialog();
			getSt().setValues(res);
			getSt().setStatus(true);

			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get client configuration.");
		}
	}

	@Override
	public Map<String, ?> lockPreReservedDevice(int maxWaitTimeToConnectToCloudServer) {
		long maxWait = maxWaitTimeToConnectToCloudServer;

		final int SLEEP_TIME = 2500;

		//wait for cache to be updated
		long currentTime = System.currentTimeMillis();
		int counter = 0;

		// The cache is polled every 2500 ms until it has devices or maxWait milliseconds have
		// passed. After a timeout the lock still goes ahead without the cloud server.
		boolean skippedCloudServer = !com.torlelin.image.agent.cloudserver.simcard.CloudServerCache.CACHE.haveDevicesCache();
		while (skippedCloudServer) {
			log.debug("lockPreReservedDevice : Trying to connect to the cloud server, waiting " + SLEEP_TIME + "ms to retry.");
			if ( (System.currentTimeMillis() - currentTime) > maxWait) {
				log.debug("Couldn't connect to cloud server after " + maxWait + ", continue without connection.", null);
				break;
			}
			ThreadUtils.sleep(SLEEP_TIME);
			skippedCloudServer = !com.torlelin.image.agent.cloudserver.simcard.CloudServerCache.CACHE.haveDevicesCache();
		}

		String serialNumber = null;

		// Only a configured headless device can be locked. Without one, the call throws instead of
		// returning a response.
		final String headlessDevice = ProjectModel.getInstance().getHeadlessDevice();
		if(headlessDevice != null && !headlessDevice.isEmpty()) {
			serialNumber = headlessDevice;
		} else {
			throw new InternalException(null, "Pre reserved device not found", InternalException.DEVICE_INTERACTION);
		}

		Map<String, ?> lockResponse = null;

		StringBuilder query = new StringBuilder();
		query.append('@').append("serialnumber").append("='").append(serialNumber).append('\'');

		lockResponse = lockDevice(query.toString());
		// A failed lock releases the controller, but the failed response is still returned to the
		// caller.
		if (!((Boolean)lockResponse.get("status")).booleanValue()) {
			releaseController();
			log.debug("Can't init device with serialNumber=" + serialNumber,null);
		}
		return lockResponse;

	}

	@Override
	public String createNewManagerTest() {
		return managerHelper.publishTestResult(desiredCapabilities);
	}

}
