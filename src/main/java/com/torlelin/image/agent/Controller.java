package com.torlelin.image.agent;

import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.clientfiles.ExternalClientFileMapping;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.RecorderWindow;
import com.torlelin.device.VideoRecorder;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.appium.cache.ElementCache;
import com.torlelin.image.agent.commands.multitouch.gesture.GestureSequence;
import com.torlelin.image.agent.report.PropertiesReport;
import com.torlelin.image.agent.report.ReportSession;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.image.agent.report.ReporterRegistry;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.commands.Parameter2;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.devicelog.LogFileWriter;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.imagestudio.model.ZoneType;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.monitor.energy.EnergyRecorder;
import com.torlelin.report.model.TransactionTracker;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.ThreadUtils;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

	private static final int DEFAULT_TIME_OUT = 10_000;

	private static final String END_TEST = "End Test";
	private boolean nonGestureCommandExecutedDuringGestureBuilding;
	private boolean mAppiumStMode = false;

	private static final int OPERATIONS_LIMIT_FOR_EVALUATION_VERSION = 1000;
	private static final int THREAD_POOL_QUEUE_SIZE = 15;
	private static final int MIN_REBOOT_TIMEOUT = 40_000;
	private static final int NO_OPTION = 0;
	private static final int INIT_OCR_PARAMS = 1;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	private static final int MAX_ALLOWED_REMOTE_FILE_SIZE = 10 * 1024 * 1024;
	private static final Lazy<DumpOptions> msDumpOptionsWhenXpathsUnknown = Lazy.of(() -> DumpOptions.builder()
			.configure()
			.build());
	private static boolean stop = false;
	private static final ThreadPoolExecutor tasksExecutor;
	static AtomicInteger imageWritingTasks = new AtomicInteger(0);

	public static ControllerUI controllerUI = new NoOpImageListener();

	public static void setStop(boolean stopVal) {
		stop = stopVal;
	}

	private int dragStartDelay = 0;
	private int keySendDelay = -1;
	private int keyToKeyDelay = -1;
	private int defaultClickDownTime = 100;
	private boolean inRun = false;
	private boolean supportCamera = false;
	private boolean ignoreAppProp = false;
	private boolean ignoreOcrRecommendation = false;
	private boolean onDeviceXPath;
	private boolean elementSendTextWithBackSpaceBefore = false;
	private boolean isDesktop = true;
	private boolean inRecovery = false;
	private boolean webAutoScroll = true;
	private boolean clientReleased = false;
	private boolean ocrIgnoreKeySensitive = true;
	private boolean currentlyVideoRecording = false;
	private UiNode lastWebDump, lastDumpKeybord, lastDumpNonInstrumented;
	private GestureSequence multiGesture;
	private ExecutionSpeed speed = ExecutionSpeed.NORMAL;
	private ProjectSettings project = null;
	private String clientID = null;
	private String language = null;
	private String defaultWebView = null;
	private DeviceGenericInfo deviceGenericInfo = null;
	private Dimension deviceScreenDimension = null;
	private LanguageTranslator languageProperties = new LanguageTranslator();

	public AppMonitorRegistry createExecutionContext() {
		return new AppMonitorRegistry(this, this, getSt());
	}

	private final Lock waitForDeviceLock = new ReentrantLock();

	private ExternalClientFileMapping externalClientFileMapping;

	private PostScreenGrabber prevGrabber = null;
	private PropertyBatch storedProperties;
	private Date monitorStartTime = null;

	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled()
			? 1
			: 0) << 1;
	private static final int GET_MISSING_SCREEN = 1 << 2;
	/* Parameter will do the image saving in synchronous mode */
	private static final int SYNCHRONOUS_IMAGE_SAVING = 1 << 3;
	private static final int GENERATE_IMAGE = 1 << 4;
	private static final int SCROLL_TO_FIND_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled()
			? 1
			: 0) << 5;
	private static final int DEFAULT_BUILD_RESPONSE = 5;

	private static final int WFE_NONE = 0;
	private static final int WFE_IGNORE_CASE = 1;
	private static final int WFE_IGNORE_LOC = 1 << 1;
	private static final int WFE_USE_LINE = 1 << 2;
	private static final int WFE_REUSE_DUMP = 1 << 3;

	private boolean focused = false;
	private CommandStatus st = null;
	private File controllerRunDataDir = null;
	private String projectBaseDirectory;

	private String appTitle1;
	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;

	private AtomicInteger fileIndex = new AtomicInteger(0);
	private int videoFileIndex = 0;
	private ImageSearchService zoneController;
	private int currentWindowId = -1;
	private Integer opsTimeout = DEFAULT_TIME_OUT;
	private ReportSession reportCollector;
	private TransactionTracker mTxManager = new TransactionTracker();
	private final ElementCache mAppiumCache = new ElementCache();

	private int sensitivity = 0;
	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;

	private String ocrTrainingPath = null;
	private String textColor = null;
	private static final Set<String> mAppiumCommandClearsElementCache;

	String textColor2 = null;
	private int reportImageWidth = 400;
	private boolean hybridClick = false;
	private Boolean showImageInReport = null;
	private Boolean showImageInReportOnlyWhenError = null;
	private boolean addStepsToReport = true;
	private Boolean OverrideTestResult = null;
	private List<Reporter> reporters = null;
	private List<Parameter2> currentCommandParams = null;
	Set<String> monitoredApplications = null;
	private Set<String> everBoundDevicesSN = new HashSet<>();
	private LinkedHashMap<String, LocatorInfo> xpathListeners = new LinkedHashMap<>();
	private Map<String, EnergyRecorder> energyMonitoringData = new HashMap<>();

	private static String applicationPackage;
	private static String applicationVersion;

	private PropertiesReport dataCollectionReporter = null;

	private Map<String, Object> desiredCapabilities = null;
	public ManagerReporter managerHelper = new ManagerReporter();
	private boolean duringLockDevice = false;
	private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<String, Long>();
	public Controller(String id) {
		log.info("Creating controller for client: " + id);
		if (project != null && project.getLanguageProperties() != null) {
			languageProperties.copyFrom(project.getLanguageProperties());
		}
		if (zoneController == null) {
			zoneController = new ImageSearchService(ZoneManager.getInstance());
			zoneController.setZoneProvider(DeviceRegistry.getInstance().getDeviceControl(null));
		}

		this.clientID = id;
		storedProperties = new PropertyBatch(this);

		String dirName = id.replaceAll(":", "_");
		controllerRunDataDir = new File(ControllerManager.RUN_DATA_DIR, dirName);
		controllerRunDataDir.mkdir();
		externalClientFileMapping = ProductConfig.macGridMode ? new ExternalClientFileMapping(dirName) : null;
		reportCollector = new ReportSession(externalClientFileMapping);
		this.monitorStartTime = new Date();
		monitoredApplications = new LinkedHashSet<>();
		if ("true".equalsIgnoreCase(StudioConfiguration.getInstance2().getProperty("use.dummy.reporter"))) {
			reporters = ReporterRegistry.getInstance()
					.createReporters("dummy");
			setReportFlags();
		}
	}

	@Override
	public String getClientID() {
		return clientID;
	}

	public boolean isInRun() {
		return inRun;
	}

	@Override
	public void setInRun(boolean inRun) {
		this.inRun = inRun;
	}

	private static String encryptConvert(String s) {
		if ((s != null) && s.startsWith("ENCRYPT:")) {
			try {
				String sResult = EncryptUtils
						.decrypt(s.substring("ENCRYPT:".length()), "<encryption-key>");
				if (!sResult.startsWith("\u0000")) {
					return s;
				}
				return sResult.substring(1);
			} catch (Exception e) {
				log.error("Failed to process " + s, e);
			}
		}
		return s;
	}

	private static String getPointString(Point point) {
		if (point == null) {
			return null;
		}
		return Integer.toString(point.x) + "," + Integer.toString(point.y);
	}

	private String fixElementName(DeviceControl device, ZoneType type, String name) {
		return device.getTranslator(languageProperties).translate(type.toString(), name, device.getPlatform());
	}

	/**
	 * API for handling Exception Message. If the Exception Message length is
	 * smaller than maxLengthExc it is returned unchanged, otherwise the method
	 * returns a new Message split into lines bound to maxLengthExc.
	 *
	 * @param exceStr      = Exception Message as String
	 * @param maxLengthExc = Exception Message String limit hint
	 * @return String or new String bound to maxLengthExc
	 */
	public static String handleLongExceStr(String exceStr, int maxLengthExc) {
		// Split exception message to lines bound to maxLengthExc chars,
		// \n appended at the end of each line.
		if (exceStr.length() >= maxLengthExc) {
			String result = "";
			String org = exceStr;
			String regex = "(.{1," + maxLengthExc + "}(?:\\s|$))|(.{0," + maxLengthExc + "})";
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			Matcher m = p.matcher(org);
			while (m.find()) {
				if (m.group() != null && !m.group().trim().isEmpty()) {
					result += m.group() + "\n";
				}
			}
			return result;
		}
		return exceStr;
	}

	private String getClientId() {
		return clientID;
	}

	@Override
	public void initCommandParams() {
		CommandStatus commandStatus = new CommandStatus();
		setSt(commandStatus);
	}

	@Override
	public void preExecutionChecking(String name) {
		// Since a gesture operation can be composed of several commands,
		// we need to make sure before performing each command that was part of a gesture
		// was not interrupted by any other command.
		if (!nonGestureCommandExecutedDuringGestureBuilding) {
			nonGestureCommandExecutedDuringGestureBuilding = null != multiGesture
					&& !GestureSequence.isMultiTouchCommand(name);
			if (nonGestureCommandExecutedDuringGestureBuilding) {
				log.error(
						"StartGesture was executed without performGesture. " + "Executing a non-gesture command "
								+ "while building a gesture(between starting and performing a gesture) "
								+ "is not allowed. Method name: " + name);
			}
		}
	}

	@Override
	public void postExecutionChecking(String name) {
		if (mAppiumStMode) {
			if (mAppiumCommandClearsElementCache.contains(name)) {
				invalidateAppiumCache();
			}
		} else if (!"report".equalsIgnoreCase(name) && !"elementGetProperty".equalsIgnoreCase(name)
				&& !"elementGetText".equalsIgnoreCase(name) && !"findElements".equalsIgnoreCase(name)) {

			invalidateAppiumCache();
		}
	}

	private void invalidateAppiumCache() {
		if (mAppiumCache != null) {
			mAppiumCache.invalidateCache();
		}
	}

	@Override
	@CommandAnnotation
	public void aboutToExecute(String command, ScriptCommand scriptCommand, List<Parameter2> inCurrentCommandParams) {
		log.trace("about to execute: " + command);
		this.currentCommandParams = inCurrentCommandParams;
	}

	private void overwriteCommandLogLine(CommandStatus commandStatus, String logLine) {
		commandStatus.setLogLine(logLine);
		setCommandLineAtReflectionAndVideo(logLine);
	}

	private void setCommandLogLine(CommandStatus commandStatus, String logLine) {
		commandStatus.setLogLineOnce(logLine);
		setCommandLineAtReflectionAndVideo(logLine);
	}

	private void appendLogLine(CommandStatus commandStatus, String logLine) {
		commandStatus.appendLogLine(logLine);
		setCommandLineAtReflectionAndVideo(logLine);
	}

	/**
	 * If the current handler is a device, shows the command log line as the
	 * status message of its Recorder Window and of its video recorder.
	 */
	private void setCommandLineAtReflectionAndVideo(String logLine) {
		DeviceControl deviceControl = null;
		try {
			deviceControl = getUiHandler();
		} catch (InternalException ex) {
			log.warn("The device is offline");
		}
		if (null != deviceControl) {
			if (deviceControl instanceof Device) {
				if (null != ((Device) deviceControl).getProxySettings()) {
					((Device) deviceControl).getProxySettings().setStatusMessage(logLine);
				}
				VideoRecorder videoRecorder = (VideoRecorder) DialogRegistry.getInstance()
						.find(((Device) deviceControl).getDeviceInfo().getSerialNumber(), DialogKey.VideoCore);
				if (null == videoRecorder) {
					return;
				}
				videoRecorder.setMessage(logLine);
			}
		}
	}

	/**
	 * Clears the status message on the device's Recorder Window after a short delay.
	 */
	private void showCommandLogLineOnReleasedDevice(Device device) {
		if (null != device) {
			if (null != device.getProxySettings()) {
				Runnable r = () -> {
					RecorderWindow recoder = device.getProxySettings();
					if (recoder != null) {
						ThreadUtils.sleep(2000L);
						recoder.setStatusMessage("");
					}
				};
				tasksExecutor.execute(r);
			}
		}
	}

	@Override
	public String getAppTitle() {
		if (appTitle1 == null || appTitle1.equals("desktop")) {
			return appTitle1;
		}
		if (!verifyAppTitle(appTitle1)) {
			log.debug("appTitle " + appTitle1 + " can not be verified.");
			return null;
		}
		return appTitle1;
	}

	private boolean verifyAppTitle(String appTitle2) {
		if (appTitle2 == null) {
			return false;
		}
		boolean ret = false;
		for (Device d : DeviceManager.getInstance().getDevices()) {
			if (d.getFullName().equals(appTitle2)) {
				DeviceStatus state = d.getState();
				if ((state == DeviceStatus.Ready) || (state == DeviceStatus.Open)
						|| (state == DeviceStatus.Unknown)) {
					ret = true;
				}
			}

		}
		if (!ret) {
			DeviceControl device = DeviceRegistry.getInstance().getDeviceControl(appTitle2);
			if (device != null) {
				if (device instanceof Device) {
					Device d = (Device) device;
					DeviceStatus state = d.getState();
					if ((state == DeviceStatus.Ready) || (state == DeviceStatus.Open)
							|| (state == DeviceStatus.Unknown)) {
						ret = true;
					}
				} else {
					ret = true;
				}
			}
		}
		return ret;
	}

	private void checkStop() {
		if (LicenseUtils.getLicenseHolder().isEvaluationVersion() && clientID != null) {
			if (LicenseUtils.getLicenseHolder().getOperationCount() > OPERATIONS_LIMIT_FOR_EVALUATION_VERSION) {
				throw new SeeTestInternalError(
						"You are currently using an evaluation version that is limited in the number "
								+ "of operations that can be performed");
			}
		}
		if (stop) {
			stop = false;
			throw new StopException();
		}
	}

	public Map<String, ?> receiveIncomingCall(String phoneNumber, int durationInMS) {
		checkStop();
		setCommandLogLine(getSt(), "Receive Incoming Call");
		try {
			final DeviceControl deviceControl = getUiHandler();
			if (deviceControl instanceof Device) {
				final DeviceInfo deviceInfo = ((Device) deviceControl).getDeviceInfo();
				if (deviceInfo == null) {
					throw new Exception("Could not get device info");
				}
				if (deviceInfo.isRemote()) {
					final String deviceUdid = deviceInfo.getSerialNumber();
					CloudServerController.CONTROLLER.receiveIncomingCallForDevice(deviceUdid, phoneNumber, durationInMS);
					getSt().setStatus(true);
					return buildResponse(Controller.DEFAULT_BUILD_RESPONSE);
				} else {
					return buildInternalExceptionResponse(getSt(), new InternalException(null,
							"Can not initiate call, device is local.", InternalException.INTERNAL_ERROR),
							"Device is local");
				}
			} else {
				return buildInternalExceptionResponse(getSt(), new InternalException(null,
						"Can not initiate call, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
			}
		} catch (Exception e) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to initiate call " + e.getMessage());
			return buildExceptionResponse(e, getSt().getErrorMessage());
		}
	}

	public Map<String, ?> receiveIncomingSMS(String phoneNumber, String text) {
		checkStop();
		setCommandLogLine(getSt(), "Receive Incoming SMS");
		try {
			final DeviceControl deviceControl = getUiHandler();
			if (deviceControl instanceof Device) {
				final DeviceInfo deviceInfo = ((Device) deviceControl).getDeviceInfo();
				if (deviceInfo == null) {
					throw new Exception("Could not get device info");
				}
				if (deviceInfo.isRemote()) {
					final String deviceUdid = deviceInfo.getSerialNumber();
					CloudServerController.CONTROLLER.receiveIncomingSMSForDevice(deviceUdid, phoneNumber, text);
					getSt().setStatus(true);
					return buildResponse(Controller.DEFAULT_BUILD_RESPONSE);
				} else {
					return buildInternalExceptionResponse(getSt(), new InternalException(null,
							"Can not initiate SMS, device is local.", InternalException.INTERNAL_ERROR), "Device is local");
				}
			} else {
				return buildInternalExceptionResponse(getSt(), new InternalException(null,
						"Can not initiate SMS, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
			}
		} catch (Exception e) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to initiate SMS " + e.getMessage());
			return buildExceptionResponse(e, getSt().getErrorMessage());
		}
	}
	
	@Override
	public Map<String, ?> getNVProfiles() {
		checkStop();
		setCommandLogLine(getSt(), "get NV profiles");
		try {
            final String[] details = CloudServerController.CONTROLLER.getNVProfiles().stream().map(CloudServerNVProfile::getName).toArray(String[]::new);
            getSt().setValues(details);
            getSt().setStatus(true);
			getSt().setFound(true);
			return buildResponse(Controller.DEFAULT_BUILD_RESPONSE);
		} catch (Exception e) {
			getSt().setStatus(false);
			getSt().setFound(false);
			getSt().setErrorMessage("Failed to retrieve NV profiles, " + e.getMessage());
			return buildExceptionResponse(e, getSt().getErrorMessage());
		}
	}
	
	@Override
	public Map<String, ?> getDeviceLog() {
		String deviceName = null;
		try {
			checkStop();
			DeviceControl deviceControl = getUiHandler();
			if (deviceControl instanceof Device) {
				Device device = (Device) deviceControl;
				deviceName = (device.getDeviceInfo() == null) ? "" : device.getDeviceInfo().getName();
				final String fullPath;
				if (reporters != null && reporters.get(0).getReportFile() != null) {
					 fullPath = reporters.get(0).getReportFile().getAbsolutePath();
				} else {
					fullPath = getDeviceLogDirectory();
				}
				final String fileName = device.getModelCode();
				File deviceLogFile = new File(fullPath, fileName);
				if (deviceLogFile.exists()) {
					final String newFileName = fileName + "_" + System.nanoTime();
					deviceLogFile = new File(fullPath, newFileName);
				}
				final String path = deviceLogFile.getAbsolutePath();
				if (!device.hasApp(path)) {
					setCommandLogLine(getSt(), "Failed to get log file for device: " + deviceName + " See system log for details");
					getSt().setStatus(false);
				} else {
					setCommandLogLine(getSt(), "Get device log for device: " + deviceName);
					getSt().setStatus(true);
				}
				Map<String, Object> response = (Map<String, Object>)buildResponse(Controller.DEFAULT_BUILD_RESPONSE);
				response.put("path", getRelativePath(path));
				return response;
			} else {
				setCommandLogLine(getSt(), "Get device log of current device");
				return buildInternalExceptionResponse(getSt(), new InternalException(null,
						"Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
			}
		} catch (Throwable t) {
			setCommandLogLine(getSt(), "Get device log for device: " + deviceName);
			return buildExceptionResponse(t, "Failed to get device log for device: " + deviceName);
		}
	}
	
	private String getDeviceLogDirectory() {
		String dirPath = ProductConfig.macGridMode ? externalClientFileMapping.getHeadlessDirectoryPath() : System.getProperty("user.home");
		File reportDir = new File(new File(dirPath, "seetest-reports"), "device_logs");
		if (!reportDir.exists()) {
			reportDir.mkdirs();
		}
		return reportDir.getAbsolutePath();
	}
	
	public Map<String, ?> startLoggingDevice(String path) {
		checkStop();
		DeviceControl deviceControl = getUiHandler();
		if (deviceControl instanceof Device) {
			Device device = (Device) deviceControl;
			final String deviceName = (device.getDeviceInfo() == null) ? "" : device.getDeviceInfo().getName();
			setCommandLogLine(getSt(), "Start writing device log for " + deviceName);
			if (path == null || path.isEmpty()) {
				getSt().setErrorMessage("Failed to start logging for device: " + deviceName + ". Must provide path to file or directory");
				return buildResponseWithSt(getSt(), 1);
			}
			final String logLocalPath = createFileMapping(path, true);
			final String logFileUsed = LogFileWriter.start(device, logLocalPath, false);
			if (logFileUsed == null || logFileUsed.isEmpty()) {
				getSt().setErrorMessage(
						"Failed to start logging for device: " + deviceName + ". see SeeTest log for details");
				getSt().setStatus(false);
			} else {
				getSt().setText("Writing device log to " + logFileUsed);
				getSt().setStatus(true);
			}
			return buildResponse(1);
		} else {
			setCommandLogLine(getSt(), "Start writing device log to file");
			return buildInternalExceptionResponse(getSt(), new InternalException(null,
					"Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
		}
	}

	public Map<String, ?> stopLoggingDevice() {
		checkStop();
		setCommandLogLine(getSt(), "Stop writing device log");
		DeviceControl deviceControl = getUiHandler();
		if (deviceControl instanceof Device) {
			final String logFileUsed = LogFileWriter.stop((Device)getUiHandler());
			addAdditionalHeadlessInfo(getSt(), logFileUsed);
			getSt().setText(getClientPathFromLocalPath(logFileUsed));
			getSt().setStatus(true);
			return buildResponse(1);
		} else {
			return buildInternalExceptionResponse(getSt(), new InternalException(null,
					"Can not get device log. Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
		}
	}

	@Override
	public Map<String, ?> clearDeviceLog() {
		setCommandLogLine(getSt(), "Clear Device Log");
		try {
			checkStop();
			final DeviceControl deviceControl = getUiHandler();
			deviceControl.clearDeviceLog();
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to clear device log");
		}
		getSt().setStatus(true);
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

}
