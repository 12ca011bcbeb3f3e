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
import com.torlelin.imagestudio.commands.Parameter;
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
import com.torlelin.config.ProcessChecker;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceType;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.ClickPointCache;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.monitor.LocalIosDeviceMonitor;
import com.torlelin.utils.GeoLocation;
import com.torlelin.utils.MacOsApps;
import com.torlelin.utils.OperatingSystemUtil;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingUtilities;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageObject;
import com.torlelin.image.LocatorType;
import com.torlelin.image.TemplateImage;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.appiphone.uinative.UiDumpTextExtractor;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.utils.JSResult;
import java.awt.Color;
import java.util.ArrayList;
import org.apache.commons.lang3.StringEscapeUtils;
import org.openqa.selenium.WebElement;
import com.torlelin.image.ElementPosition;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.SearchOutcome;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.wp.ClickHandler;
import com.torlelin.image.xpath.VisibilityLevel;
import com.torlelin.image.ocr.OcrWord;
import com.torlelin.imagestudio.loglevel.LogLevel;
import javax.xml.xpath.XPathExpressionException;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.appium.ElementCountPoller;
import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.w3c.dom.Document;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.simcard.GetDeviceSimCard;
import com.torlelin.image.agent.commands.simcard.ListSimCards;
import com.torlelin.image.agent.commands.simcard.SimCardCommand;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.OptionsFactory;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.utils.MessageBundle;
import com.google.common.collect.Collections2;
import org.python.google.common.collect.Lists;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.CoordinateIndependentEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.OffsetZoneEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.PointEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.WaitEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.ZoneEvent;
import com.torlelin.imagestudio.commands.Direction;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.IosDevice;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.appiphone.IPhoneHandler;
import com.torlelin.image.agent.wp.element.WPElement;
import com.torlelin.image.xpath.ElementFinder;
import java.util.LinkedList;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.FailureResult;
import com.torlelin.image.agent.commands.ElementContext;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.commands.picker.PickerCommandFactory;
import com.torlelin.image.agent.commands.picker.PickerWheelCommand;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.DeviceCategory;
import com.torlelin.image.network.NetworkConditions;
import com.torlelin.device.DeviceBridgeManager;
import com.torlelin.device.TunableDeviceProperty;
import com.torlelin.device.LocationProvider;
import com.torlelin.device.SecurityModeHandler;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.recorder.ScreenViews;
import com.torlelin.utils.NullProgressListener;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.http.client.utils.URIBuilder;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import java.net.URL;
import javax.imageio.ImageIO;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.instrumentation.android.ApkSigner;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.commands.app.LaunchAppCommand;
import com.torlelin.image.agent.commands.app.RunAppCommand;
import com.torlelin.imagestudio.model.BooleanPropertyHolder;
import com.torlelin.k.util.Asserts;
import com.torlelin.device.simulator.SimulatorManager;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.model.ProjectProperty;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.DeviceListBuilder;
import com.torlelin.device.WebViewUtils;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.image.layoutTest.ElementKey;
import com.torlelin.image.layoutTest.LayoutTest;
import com.torlelin.utils.SupportData;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.stream.Collectors;
import com.torlelin.CommandExecutor;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.report.ReportWriter;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import javax.xml.bind.DatatypeConverter;
import org.apache.commons.io.IOUtils;

/**
 * {@link ControllerInterface} implementation.
 * This class encapsulates each api command and performs key operation.
 * It contains error handling, preliminary checks, etc...
 * <p>
 * Command controller for one device session: each command logs a line, runs on the device handler,
 * records the outcome in a command status and returns it as a response map. Most commands catch
 * every Throwable, so failures come back as error responses rather than exceptions.
 * <p>
 * Drives device operations (swipe, drag, list select, found and blank checks) and reports each
 * through the shared command status and a response whose int argument is built from bit flags.
 * <p>
 * Dispatches runtime property changes to the current device handler and keeps per-controller
 * settings such as report image width, hybrid click and on-device XPath.
 */
@SuppressWarnings("rawtypes")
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
    
    /**
     * The Constant log.
     */
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	private static final int MAX_ALLOWED_REMOTE_FILE_SIZE = 10 * 1024 * 1024;
    
    /**
     * Dump options built lazily on first use and then shared by every syncElements call.
     */
	private static final Lazy<DumpOptions> msDumpOptionsWhenXpathsUnknown = Lazy.of(() -> DumpOptions.builder()
			.setDumpAllAttributes()
			.build());
	private static boolean stop = false;

    private static final ThreadPoolExecutor tasksExecutor = new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(THREAD_POOL_QUEUE_SIZE));
	static AtomicInteger imageWritingTasks = new AtomicInteger(0);

    /**
     * Static and public, so all controllers share one UI listener; it starts as a no-op listener
     * until one is assigned.
     */
    public static StudioCallbacks controllerUI = new NoOpImageListener();

	public static void setStop(boolean stopVal) {
		stop = stopVal;
	}

	private int dragStartDelay = 0;
    /**
     * delay between send keys operation.<br>
     * <code>-1</code> indicates default value.
     */
	private int keySendDelay = -1;
    /**
     * -1 means the default delay, just as for keySendDelay.
     */
	private int keyToKeyDelay = -1;
    /**
     * Click press time in milliseconds; 100 is also the value restored when -1 is passed to
     * setDefaultClickDownTime.
     */
	private int defaultClickDownTime = 100;
	private boolean inRun = false;
	private boolean supportCamera = false;
	private boolean ignoreAppProp = false;
	private boolean ignoreOcrRecommendation = false;
	private boolean onDeviceXPath;
	
	/**
	 * When true, or when the iOS action-fire property is set, iOS typing with a connected keyboard
	 * wraps the text in a typed space and backspace.
	 */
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

	/**
	 * Evaluated once at class load; the 2 flag appears in shake and location responses only when
	 * report images are enabled.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled()
			? 1
			: 0) << 1;
	private static final int GET_MISSING_SCREEN = 1 << 2;
	/* Parameter will do the image saving in synchronous mode */
	private static final int SYNCHRONOUS_IMAGE_SAVING = 1 << 3;
	private static final int GENERATE_IMAGE = 1 << 4;


	/**
	 * Evaluated once when the class loads: 32 (bit 5) when report images are enabled, otherwise 0,
	 * so later setting changes have no effect here.
	 */
	private static final int SCROLL_TO_FIND_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled()
			? 1
			: 0) << 5;
	private static final int DEFAULT_BUILD_RESPONSE = 5;

	private static final int WFE_NONE = 0;
	private static final int WFE_IGNORE_CASE = 1;
	private static final int WFE_IGNORE_LOC = 1 << 1;
	private static final int WFE_USE_LINE = 1 << 2;
	private static final int WFE_REUSE_DUMP = 1 << 3;
    // If false, the operation will search for the active window. Otherwise it will presume the Studio HWND is active.
	private boolean focused = false;
	private CommandStatus st = null;
	private File controllerRunDataDir = null;
	private String projectBaseDirectory;

	private String appTitle;
	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;

	private AtomicInteger fileIndex = new AtomicInteger(0);
	private int videoFileIndex = 0;
	private ImageSearchService zoneController;
	private int currentWindowId = -1;
    /**
     * Milliseconds; used as the wait limit for element searches and for winActiveWait.
     */
	private Integer opsTimeout = DEFAULT_TIME_OUT;
	private ReportSession reportCollector;
	private TransactionTracker mTxManager = new TransactionTracker();
	private final ElementCache mAppiumCache = new ElementCache();

	private int sensitivity = 0;
	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;

	private String ocrTrainingPath = null;
	private String textColor = null;
    private static final Set<String> mAppiumCommandClearsElementCache = Arrays.stream(DriverCommand.values())
            .filter(command -> command.clearElementsCache)
            .map(command -> command.driverCommandName)
            .collect(Collectors.toSet());

	String secondTextColor = null;
	private int reportImageWidth = 400;
	private boolean hybridClick = false;
    /**
     * Boxed so that null can mean "not set"; both flags stay null until a setter runs.
     */
	private Boolean showImageInReport = null;
	private Boolean showImageInReportOnlyWhenError = null;
	private boolean addStepsToReport = true;
	private Boolean OverrideTestResult = null;
    /**
     * Stays null unless assigned, so setShowImageAsLink throws a NullPointerException if no
     * reporters were set.
     */
	private List<Reporter> reporters = null;
	private List<Parameter> currentCommandParams = null;
	Set<String> monitoredApplications = null;
	private Set<String> everBoundDevicesSN = new HashSet<>();
	private LinkedHashMap<String, LocatorInfo> xpathListeners = new LinkedHashMap<>();

	// mapping of device serial number to energy monitoring data
	private Map<String, EnergyRecorder> energyMonitoringData = new HashMap<>();
    /**
     * Static, so the package and version of the last install are shared by all controllers and
     * overwritten by each install.
     */
	private static String applicationPackage;
	private static String applicationVersion;

	private PropertiesReport dataCollectionReporter = null;

	private Map<String, Object> desiredCapabilities = null;
	public ManagerReporter managerHelper = new ManagerReporter();
	private boolean duringLockDevice = false;
	private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<String, Long>();


    private BooleanPropertyHolder shrinkImageInReportReport = new BooleanPropertyHolder(ProjectProperty.SHRINK_REPORT_IMAGE, true);

	public Controller(String id) {
		log.info("Creating controller for client: " + id);
		if (project != null && project.getLanguageProperties() != null) {
			languageProperties.copyFrom(project.getLanguageProperties());
		}
		if (zoneController == null) {
			zoneController = new ImageSearchService(ZoneManager.getInstance());
			zoneController.setScreenSource(DeviceRegistry.getInstance().getControlFor(null));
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
		return device.createController(languageProperties).convert(type.toString(), name, device.getPlatform());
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
	public void aboutToExecute(String command, ScriptCommand scriptCommand, List<Parameter> inCurrentCommandParams) {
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
		if (appTitle == null || appTitle.equals("desktop")) {
			return appTitle;
		}
		if (!verifyAppTitle(appTitle)) {
			log.debug("appTitle " + appTitle + " can not be verified.");
			return null;
		}
		return appTitle;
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
			DeviceControl device = DeviceRegistry.getInstance().getControlFor(appTitle2);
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
				throw new InternalException(null,
						"You are currently using an evaluation version that is limited in the number "
								+ "of operations that can be performed", InternalException.USER_INPUT_ERROR);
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
				Map<String, Object> response = buildResponse(Controller.DEFAULT_BUILD_RESPONSE);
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
				return buildResponseWithSt(getSt(), INIT_OCR_PARAMS);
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
			return buildResponse(INIT_OCR_PARAMS);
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
			return buildResponse(INIT_OCR_PARAMS);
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

	@Override
	public Map<String, ?> shake() {
		setCommandLogLine(getSt(), "Shake the device");
		try {
			checkStop();

			getUiHandler().shake();
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to shake the device");
		}
		getSt().setStatus(true);
		// Response flags are combined bitwise: 1 and 4 always, 2 only when report images are
		// enabled.
		return buildResponse(1
				| CHANGE_SCREEN_OPERATION | 4);
	}

	@Override
	public Map<String, ?> setDevice(String device) {
		return setApplicationTitle(device);
	}

	@Override
	public Map<String, ?> setLocation(String lat, String lon) {
		String paranmeters = String.format("Set Location to %s, %s", lat, lon);
		setCommandLogLine(getSt(), paranmeters);
		try {
			GeoLocation r = new GeoLocation(lat, lon);
			getUiHandler().setLocation(r);
			getSt().setStatus(true);
			return buildResponse(1
					| CHANGE_SCREEN_OPERATION | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());		
		}

	}

	public Map<String, ?> clearLocation() {
		setCommandLogLine(getSt(), "Clear Location");
		try {
			getUiHandler().clearLocation();
			getSt().setStatus(true);
			return buildResponse(1
					| CHANGE_SCREEN_OPERATION | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());			
		}
	}

	/**
	 * With forCurrentDevice the recorder of the current device is used after a pause; otherwise
	 * the first registered recorder found among all devices is used. Returns null when none is
	 * found.
	 */
	private String stopVideo(boolean forCurrentDevice) {
		if (forCurrentDevice) {
			DeviceControl uiHandler = getUiHandler();
			VideoRecorder videoCore = (VideoRecorder) (DialogRegistry
					.getInstance()
					.find(((Device) uiHandler).getDeviceInfo().getSerialNumber(),
							DialogKey.VideoCore));
			if (videoCore != null) {
				ThreadUtils.sleep(((Device) uiHandler).getRotation());
				return videoCore.getVersion();
			}
		} else {
			for (Device dev : DeviceManager.getInstance().getDevices()) {
				VideoRecorder videoCore = (VideoRecorder) (DialogRegistry
						.getInstance().find(dev.getDeviceInfo()
								.getSerialNumber(), DialogKey.VideoCore));
				if (videoCore != null) {
					return videoCore.getVersion();
				}
			}
		}
		return null;
	}


	public Map<String, ?> startVideoRecord() {
		loginfo("Start video recording for: " + appTitle);
		setCommandLogLine(getSt(), "Start video recording on device: "
				+ appTitle);
		DeviceControl uiHandler = getUiHandler();
		VideoRecorder videoCore = (VideoRecorder) (DialogRegistry.getInstance()
				.find(((Device) uiHandler).getDeviceInfo().getSerialNumber(),
						DialogKey.VideoCore));
		// A recorder is registered on demand for AbstractDevice handlers and then looked up again;
		// other handlers leave it null and the status is not set.
		if ((videoCore == null) && (uiHandler instanceof AbstractDevice)) {
			((AbstractDevice) uiHandler).registerVideoCore();
			videoCore = (VideoRecorder) (DialogRegistry.getInstance().find(
					((Device) uiHandler).getDeviceInfo().getSerialNumber(),
					DialogKey.VideoCore));
		}

		if (videoCore != null) {
			videoCore.checkFile(null);
			getSt().setStatus(true);
		}
		// Set even when no recorder was found.
		currentlyVideoRecording = true;

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * Returns null when the file does not exist, the original path when there is no report
	 * directory or the copy fails, and otherwise the new path in the report directory.
	 */
	private String copyVideoFile(String videoPath) {
		// copy video file to report
		File videoFile = new File(videoPath);
		if (videoFile.exists()) {
			if ((reporters != null) && (!reporters.isEmpty())
					&& reporters.get(0).getOutputDir() != null) {
				String ext = FilenameUtils
						.getExtension(videoFile.getAbsolutePath());
                // The index grows on each move, giving names such as video_0.mp4 then video_1.mp4
                // within one controller.
                File videoFileNew = new File(reporters.get(0).getOutputDir(),
                        "video_" + videoFileIndex++ + "." + ext);
                // Renaming can fail, for example across file systems, so copying is the fallback
                // and the original file is kept.
                if (!videoFile.renameTo(videoFileNew)) {
                    try {
                        FileUtils.copyFile(videoFile, videoFileNew);
                    } catch (IOException e) {
                        log.error("Could not copy video " + videoFile + " into " + videoFileNew, e);
                        return videoPath;
                    }
                }
                return videoFileNew.getAbsolutePath();
			}
			return videoPath;
		}

		return null;
	}

	public Map<String, ?> stopVideoRecord() {
		CommandStatus st = new CommandStatus();
		disableSt();
		loginfo("Stop video recording for: " + appTitle);
		setCommandLogLine(st, "Stop video recording on device: " + appTitle);
		currentlyVideoRecording = false;
		String videoPath = stopVideo(true);
		if (videoPath != null) {
			videoPath = copyVideoFile(videoPath);
			st.setStatus(true);
			st.setText(getRelativePath(videoPath));
			addAdditionalHeadlessInfo(st, videoPath);
		} else {
			// An empty path marks that no recording was found; the status is then left at its
			// default.
			videoPath = "";
		}
		// Fixed one-second pause after stopping before the response is built.
		ThreadUtils.sleep(1000L);
		return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
	}

	@Override
	public Map<String, ?> setApplicationTitle(String appName) {
		if (OperatingSystemUtil.isOsx()) {
			bringAppToFrontOnMac();
		}
		CommandStatus st = new CommandStatus();
		disableSt();
		if (duringLockDevice) {
			st.setReport(false);
		}
		Device previousDevice = null;
		// Selecting the device that is already current only reports success; it does not rebind,
		// relock or take a new screenshot.
		if (appName != null && appName.equals(appTitle)) {
			setCommandLogLine(st, appTitle + " already set");
			st.setStatus(true);
			return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
		}
		loginfo("Set device to: " + appName);
		// get the previous device id, if available
		String previousAppTitle = appTitle;
		
		// The previous device stops writing its log before the switch, whether or not the switch
		// then succeeds.
		if (getUiHandler() instanceof Device) {
			previousDevice = (Device) getUiHandler();
			LogFileWriter.stop(previousDevice, "This device is no longer in focus");

			showCommandLogLineOnReleasedDevice(previousDevice);
		}
		Lock lock = null;
		try {
			DeviceControl deviceToSet = DeviceRegistry.getInstance().getControlFor(appName);

			// Fails when no device matches the given name
			if(null == deviceToSet) {
				throw new InternalException(null, "Failed to identify device "+appName, InternalException.DEVICE_INTERACTION);
			}
			
			// The monitor is the target device when it is a Device; otherwise it is the previous
			// title string, or the empty literal when there was none, so calls for different
			// devices never block each other here.
			synchronized (deviceToSet instanceof Device ? deviceToSet : previousAppTitle != null ? previousAppTitle : "") {
				if (deviceToSet instanceof Device) {
					Device deviceAgent = (Device) deviceToSet;
					lock = deviceAgent.getDeviceLock();
					lock.lock();
					ControllerManager.getInstance().bindDevice(this, deviceAgent);
					DeviceManager.startMonitoring(deviceAgent, !(deviceToSet instanceof AbstractIosDevice) || LocalIosDeviceMonitor.isMonitoringEnabled());
					isDesktop = false;
				} else {
					isDesktop = true;
				}
				enforceLicense(deviceToSet);

				// The title is assigned before getAppTitle is checked, so a failed check is undone
				// by the catch block restoring previousAppTitle.
				appTitle = appName;

				if (null == getAppTitle()) {
					throw new InternalException(null, "The device: " + appName + " is not connected!",
							InternalException.DEVICE_INTERACTION);
				}
				setCommandLogLine(st, "Set device to: " + appName);
				if (reporters != null) {
					for (Reporter r : reporters)
						r.setApplicationTitle(appTitle);
				}
				// Forces the window to be looked up again for the newly selected device.
				currentWindowId = -1;
				if (deviceToSet instanceof Device) {
					Device device = (Device) deviceToSet;
					handleUnstableDevice(device);

					if (device.getState() == DeviceStatus.Open) {
						SwingUtilities.invokeLater(new DeviceBringToFront(this, device));
					}
				}

				zoneController.setScreenSource(deviceToSet);
				st.setErrorMessage(null);
				st.setException(null);
				WpUiHandler wpHandler = null;
				if (getAppTitle() != null && getAppTitle().startsWith("wp:")) {
					wpHandler = (WpUiHandler) getUiHandler();
					if (!wpHandler.hasDevice()) {
						throw new InternalException(null, "Failed to identify device "+appName, InternalException.DEVICE_INTERACTION);
					}
					if (wpHandler.isDeviceActive()) {
						WPDeviceManager.getInstance().findWp8Device(wpHandler);
						winActivate(st);
					} else {
						wpHandler.reset();
						if (wpHandler.isDeviceActive()) {
							winActivate(st);
						}

					}
					st.setStatus(true);
				} else {
					winActivate(st);
					Rectangle r = null;
					if (getAppTitle() != null
							&& !getAppTitle().equals("desktop")) {
						try {
							r = getUiHandler().getWindowBounds(getAppTitle());
						} catch (Exception e) {
							r = new Rectangle();
							log.info("No bridge bridge was found on the device next command should be launch - task:...");
						}
					} else {
						Dimension screen = Toolkit.getDefaultToolkit()
								.getScreenSize();
						r = new Rectangle(0, 0, screen.width, screen.height);
					}
					// An empty window rectangle counts as failure for every device type except
					// IOS_APP, which may report no window size.
					if (r.width == 0 && r.height == 0
							&& getUiHandler().getDeviceType() != DeviceType.IOS_APP) {
						if (DeviceManager.getInstance().getDevices().size() < 1) {
							throw new InternalException(null, "No device is associated with the project", InternalException.DEVICE_INTERACTION);
						} else {
							throw new InternalException(null, "Failed to identify device " + appName, InternalException.DEVICE_INTERACTION);
						}
					}
					log.info("SetApplicationTitle, win size:" + r);
					if (!setWindowPosition(r)) {
						st.setStatus(false);
						st.setErrorMessage("Failed to find window with title: "
								+ appName);
					} else {
						st.setStatus(true);
					}
					// IOS_APP suppresses the window-position error, so its status alone tells
					// whether positioning worked.
					if (getUiHandler().getDeviceType() == DeviceType.IOS_APP) {
						st.setErrorMessage(null);
						st.setException(null);
					}
				}

				// Cleared first so a device that yields no screenshot, or a wp device, keeps no
				// stale dimension from the previous device.
				deviceScreenDimension = null;
				if (getUiHandler() instanceof Device) {
					deviceGenericInfo = DeviceInfoCache.getInstance()
							.getOrCreateDeviceInfo((Device) getUiHandler());
					st.setText(deviceGenericInfo.toString());

					if (!getAppTitle().startsWith("wp:")) {
						// Android devices are woken before the screenshot so the captured frame is
						// not of a dark screen.
						if (getUiHandler().getDeviceType() == DeviceType.ANDROID) {
							((AdbDevice) getUiHandler()).getScreenInjector()
							.setConfigured(false);

							getUiHandler().sendKeys("{WAKE}", null, -1,
									false, 0, 0);
						}
						st.setScreenshotOnce(getScreen(true));
						if (st.getScreenshot() != null) {
							deviceScreenDimension = new Dimension(st
									.getScreenshot().getWidth(), st
									.getScreenshot().getHeight());
						}

					}
				}
				// The device lock is released inside the synchronized block on success and then
				// nulled so the finally clause does not unlock it a second time.
				if (lock != null) {
					lock.unlock();
					lock = null;
				}
				
				return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
			}
		} catch (DeviceNeedsRecoveryException e) {
			throw e;
		} catch (Throwable e) {
			appWidth = -1;
			appHeight = -1;

			setCommandLogLine(st, "Set application title to: " + appName);
			st.setStatus(false);
			st.setException(e);	
			st.setErrorMessage("Failed to set device to: " + appName +", " + e.getMessage());

            // On failure, a device already bound under the new title is released unless this
            // controller owns it by serial, and the previous title is restored afterwards.
            if(appTitle != null && DeviceManager.getInstance().findDeviceBySerial(appTitle) != null
                    && DeviceManager.getInstance().findDeviceBySerial(appTitle) instanceof Device) {
                if(!ownsDeviceBySN(DeviceManager.getInstance().findDeviceBySerial(appTitle).getDeviceInfo().getSerialNumber())) {
                    DeviceFinder.getInstance().releaseDevice(appTitle, false, false);
                }
            }

            appTitle = previousAppTitle;
            return buildExceptionResponseWithSt(st, e, "Failed to set device to " + appName);
        } finally {
			// Reached only when an exception left the lock held; after a normal return it is
			// already null.
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Resetting may request recovery; Reboot waits up to five minutes, RestartAutomation unlocks
	 * the device, and any other suggestion is ignored.
	 */
	private void handleUnstableDevice(Device device) {
		try {
			device.resetDevice();
		} catch (DeviceNeedsRecoveryException e) {

			switch (e.suggestedRecoveryMethod) {

			case Reboot:
				log.warn(
						"Following DeviceNeedsRecoveryException suggestion to Reboot the device.",
						e);
				device.rebootDevice(TimeUnit.MINUTES.toMillis(5));

				break;

			case RestartAutomation:
				log.warn("Restarting UI automation service on the device.", e);
				device.unlockDevice();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Device types without a listed license feature, such as desktop, pass without a check.
	 */
	private void enforceLicense(DeviceControl device) {
		String user = getClientId();

		switch (device.getDeviceType()) {
		case ANDROID:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.ANDROID, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for Android device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		case IOS_APP:
		case IOS:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.IPHONE, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for iOS device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		case BB:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.BLACKBERRY, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for Blackberry device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		case WP8:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.WINDOWS_PHONE, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for Windows Phone device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Brings the application to the front on Mac OS, unless disabled in the
	 * configuration or the application is already the frontmost one.
	 */
	protected void bringAppToFrontOnMac(){
		boolean str = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.MAC_TOFRONT_DISABLE);

		// The application is reopened only when the setting is off and it is not already
		// frontmost.
		if (str == false && !MacOsApps.isFrontmostAppMatch(ProductConfig.pname)) {
			String path = "./" + ProcessChecker.getDefaultAppExecutableName();
			MacOsApps.openPath(path);
		}
	}

	@Override
	public Map<String, ?> openDevice() {
		loginfo("Open device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Open device: " + getAppTitle());
            DeviceControl deviceByTitle = DeviceRegistry.getInstance().getControlFor(getAppTitle());
            deviceByTitle.openDevice();
            String desc = DeviceRegistry.getInstance().getControlFor(getAppTitle()).toString();
            // A one-element array lets the listener report the first frame back to this thread.
            boolean[] ok = new boolean[] {false};
            String key = "Open Device " + desc;
            ScreenListenerManager.INSTANCE.addListener(getUiHandler(), key, new ScreenDataListener(this, ok));
			long startTime = System.currentTimeMillis();
			long timeout = 40 * 1000;
			// Polls every 300 ms and gives up after 40 seconds, still reporting success; the
			// listener is removed in both cases.
			while (!ok[0]) {
				ThreadUtils.sleep(300L);
				if (System.currentTimeMillis() - startTime > timeout) {
					log.warn("Could not get first image from device after open. Timeout: " + timeout);
					break;
				}
			}
            ScreenListenerManager.INSTANCE.removeListener(getUiHandler(), key);
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to open device: "
					+ getAppTitle());
		}
	}

	@Override
	public Map<String, ?> closeDevice() {
		loginfo("Close device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Close device: " + getAppTitle());
			// The screenshot and stored property group are taken before closing, while the device
			// is still reachable.
			getSt().setScreenshotOnce(getScreen(true));
			if (getUiHandler() instanceof Device) {
				String devId = ((Device) getUiHandler()).getDeviceInfo().getSerialNumber();
				if (devId != null) {
					storedProperties.applyGroup(devId);
				}
			}
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			
			// The response is built before the device is closed so it reflects the state before
			// closing.
			Map<String, ?> response = buildResponse(DEFAULT_BUILD_RESPONSE);
			
			DeviceRegistry.getInstance().getControlFor(getAppTitle()).closeDevice();
			ThreadUtils.sleep(1000L);
			
			return response;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to close device: "
					+ getAppTitle());
		}
	}

	public Map<String, ?> closeDeviceReflection() {
		checkStop();
		setCommandLogLine(getSt(), "Close device reflection: " + getAppTitle());
		getSt().setStatus(true);
		getUiHandler().closeDeviceReflection();
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * Maps a path on the client side to a path on the local machine.
	 */
	public Map<String, Object> setRemoteFileMapping(String relativeClient,
			String relativeMachine) {
		try {
			addExternalClientToLocalMachineMapping(relativeClient,
					relativeMachine, false);
			getSt().setStatus(true);
			getSt().setFound(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Exception e) {
			return buildExceptionResponse(e, e.getMessage());
		}
	}

	@Override
	public Map<String, ?> setProjectBaseDirectory(String projPath) {
		CommandStatus st = new CommandStatus();

		try {
			focused = false;
			disableSt();
			dropWithStat(st);
			if (reporters != null) {
				for (Reporter r : reporters) {
					r.setProjectPath(projPath);
				}
			}
			// Reporters receive the client path as given; only the controller keeps the mapped
			// local path.
			projPath = getLocalPathFromClientPath(projPath);
			projectBaseDirectory = projPath;
			st.setStatus(true);
			File projDir = new File(projPath);
			// Reuses the open project and the shared zone manager when the directory matches;
			// otherwise the project is loaded from disk with its own zone manager.
			if (projDir.equals(ProjectModel.getInstance().getProject()
					.getBaseDirectory())) {
				project = ProjectModel.getInstance().getProject();
				zoneController = new ImageSearchService(ZoneManager.getInstance());
			} else {
				project = Project.load(projDir);
				zoneController = new ImageSearchService(ZoneManager.create(project, false));
			}

			ClickPointCache.getInstance().setProjectDir(project.getBaseDirectory());
			String clickDownTime = project.getProperty("default.down.time");
			String lang = project.getProperty("language");
			Map<String, ?> languageResponse = setLanguage(lang);
			if (languageResponse.get("errorMessage") != null) {
				logwarn(languageResponse.get("errorMessage"));
			}
			// A click down time that does not parse is ignored and the previous value, 100 ms by
			// default, is kept.
			if (clickDownTime != null) {
				try {
					defaultClickDownTime = Integer.parseInt(clickDownTime);
				} catch (Exception e) {
				}
			}

			st.setStatus(true);
			st.setReport(false);
			webAutoScroll = true;

			setCommandLogLine(st, "Project base directory set to: "
					+ projectBaseDirectory);

			if (isShowImageInReportOnlyWhenError()) {
				setShowPassImageInReportInt(true, st);
			}
            // Only the log line and status are returned here, not a full response.
            HashMap<String, Object> propertiesMap = new HashMap<String, Object>();
            propertiesMap.put("logLine", st.getLogLine());
            propertiesMap.put("status", st.isStatus());
            return propertiesMap;
        } catch (Throwable e) {
			return buildExceptionResponseWithSt(st, e,
					"Failed to set project base directory to: " + projPath);
		}
	}

	@Override
	public Map<String, ?> capture(String name) {
		// Report image flags are forced on for this capture and restored in the finally clause.
		int oldScreenQuality = 0;
		Boolean oldShowImageInReport = showImageInReport;
		Boolean oldShowImageInReportOnlyWhenError = showImageInReportOnlyWhenError;
		boolean needChangeBack = false;
		DeviceControl uiHandler = null;
		disableSt();
		CommandStatus st = new CommandStatus();

		try {
			showImageInReport = true;
			showImageInReportOnlyWhenError = true;

			String prefix = "Capture with dump";
			setCommandLogLine(st, name);
			uiHandler = getUiHandler();
			if (uiHandler instanceof Device) {
				int newScreenQuality = ((Device) getUiHandler()).getCaptureScreenQuality();
				oldScreenQuality = ((Device) getUiHandler()).getScreenQualityToRestore();
				// Screen quality is raised only when the new value exceeds the current one, and
				// then restored afterwards.
				if (oldScreenQuality < newScreenQuality) {
					uiHandler.setScreenQuality(newScreenQuality);
					needChangeBack = true;
					ThreadUtils.sleep(((Device) getUiHandler()).getRotation());
				}

				st.setScreenshotOnce(getScreen(false));

                // A name starting with the capture-with-dump prefix replaces the device screenshot
                // with an image captured by the UI.
                if (name.startsWith(prefix)) {
					DeviceControl dc = st.getScreenshot().getDevice();
					BufferedImage image = controllerUI.captureScene(dc);
					st.setScreenshot(new ScreenFrame(image, -1, dc));
				}
			
            }
            st.setStatus(true);
            // Only the End Test capture stays updatable.
            if (!"End Test".equals(name)) {
				st.setUpdatable(false);
			}
			return respondForCapture(st);
		} catch (Exception e) {

			// For End Test, a device interaction failure still counts as success, so a lost device
			// does not fail the end of the test.
			if ("End Test".equals(name) && e instanceof InternalException) {
				InternalException ie = (InternalException) e;
                if (InternalException.DEVICE_INTERACTION.equalsIgnoreCase(ie.getCauseId())) {
					st.setStatus(true);
				}
				return respondForCapture(st);
			} else {
				st.setStatus(false);

				return buildExceptionResponseWithSt(st, e, "Capture Failed");
			}
		} finally {
			showImageInReport = oldShowImageInReport;
			showImageInReportOnlyWhenError = oldShowImageInReportOnlyWhenError;
			try {
				if (needChangeBack) {
					uiHandler.setScreenQuality(oldScreenQuality);
				}
			} catch (Exception e) {
				log.warn("Cannot set screen quality back", e);
			}
		}
	}

    private Map<String, ?> respondForCapture(CommandStatus st) {
        try {
            return buildResponseWithSt(st, 25);
        } catch (Throwable t) {
            log.error("Failed to add response of command Capture", t);
            throw t;
        }
    }

    private void loginfo(Object obj) {
        log.info(clientID + ": " + obj);
    }

    private void logwarn(Object obj) {
        log.warn(clientID + ": " + obj);
    }

    private void logwarn(Object obj, Throwable t) {
        log.warn(clientID + ": " + obj, t);
    }

    public Map<String, Object> getCoordinateColor(int x, int y) {
        try {
            setCommandLogLine(getSt(), "Get color in coordinate (" + x + "," + y + ")");
            getSt().setScreenshot(getScreen(false));
            int imageWidth = getSt().getScreenshot().getWidth();
            int imageHeight = getSt().getScreenshot().getHeight();

            getSt().setStatus(true);
            // Only the upper bounds are checked; the throw is caught below, and the caller then
            // gets a result element with color -1 instead of a failure.
            if (x >= imageWidth) {
                getSt().setStatus(false);
                getSt().setErrorMessage("X coordinate is out of bounds ");
                throw new InternalException(null, "X coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
            }
            if (y >= imageHeight) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Y coordinate is out of bounds ");
                throw new InternalException(null, "Y coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
            }
            // Masking with 0xFFFFFF drops the alpha byte so the number reported is pure RGB; for
            // example opaque red 0xFFFF0000 becomes 16711680 (0xFF0000).
            int color = getScreen(false).getImage().getRGB(x, y) & 0xFFFFFF;
            Color c = new Color(color);
            String redStr = Integer.toString(c.getRed());
            String greenStr = Integer.toString(c.getGreen());
            String blueStr = Integer.toString(c.getBlue());
            getSt().setText("The RGB color is: " + color + " (0x" + Integer.toHexString(color).toUpperCase() + " R: " + redStr + ", G: " + greenStr + ", B: "
                    + blueStr + ")");
            getSt().setElementLocation(ImageRegion.builder().setLocation(new Point(x, y)).setColor(color).build());
        } catch (Throwable e) {
            // Any failure, including an out-of-range coordinate, is reported through color -1
            // rather than through an exception.
            log.warn("Cannot get coordinate color ", e);
            getSt().setElementLocation(ImageRegion.builder().setLocation(new Point(x, y)).setColor(-1).build());
        }

        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> captureElement(String nameIn, int x, int y, int width, int height, int sensitivity) {
        String name = modifyElementNameIfNeeded(nameIn);
        setCommandLogLine(getSt(), "Capture element: '" + name + "'");
        getSt().setScreenshot(getScreen(false));
        int imageWidth = getSt().getScreenshot().getWidth();
        int imageHeight = getSt().getScreenshot().getHeight();
        getSt().setStatus(true);
        if (x >= imageWidth) {
            getSt().setStatus(false);
            getSt().setErrorMessage("X coordinate is out of bounds");
        } else if (y >= imageHeight) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Y coordinate is out of bounds");
        } else {
            // distX and distY are the exclusive right and bottom edges, clamped to the screen, so
            // the sub-image never runs past the capture; e.g. x=900, width=200 on a 1000-wide
            // screen gives a 100-pixel-wide region.
            int distX = x + width;
            if (width > 0) {
                if (distX > imageWidth) {
                    distX = imageWidth;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Width is out of bounds");
            }

            int distY = y + height;
            if (height > 0) {
                if (distY > imageHeight) {
                    distY = imageHeight;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Height is out of bounds");
            }
            // Sensitivity is capped at 98, so values of 99 and above are stored as 98.
            if (sensitivity >= 99) {
                sensitivity = 98;
            }
            if (getSt().isStatus()) {
                BufferedImage originalImage = getScreen(false).getImage();
                // The region is cloned because getSubimage shares pixel data with the full
                // screenshot; without the copy the template would keep the whole screen image
                // alive.
                BufferedImage selectedRegion = ImageUtils.cloneImage(originalImage.getSubimage(x, y, (distX - x), (distY - y)));
                TemplateImage ti = new TemplateImage();
                ti.setImage(selectedRegion);
                ti.setFilterType(AdvanceSimilarityMatcher.getInstance());
                ti.setSimilarity(sensitivity);
                ti.setHeight(selectedRegion.getHeight());
                ti.setWidth(selectedRegion.getWidth());
                getSt().setElementLocation(ImageRegion.builder().setElementRef(ti).setLocation(new Point(x, y)).setWidth(selectedRegion.getWidth()).setHeight(selectedRegion.getHeight()).build());
                ImageObject imageObject = new ImageObject(ti);
                // A rejected name turns the whole capture into a failure, and the object is not
                // added to the shared list.
                boolean status = imageObject.rename(name, false, true);
                if (!status) {
                    getSt().setStatus(status);
                    getSt().setErrorMessage("Invalid object name");
                }
                if (getSt().isStatus()) {
                    ZoneManager.sharedElements.add(imageObject);
                    // Keep at most 10 captured objects, releasing the oldest one.
                    if ((ZoneManager.sharedElements.size() > 10)) {
                        ZoneManager.sharedElements.remove(0).getObjects().get(0).getTemplate().clearCache();
                    }
                }
            }
        }

        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> waitForWindow(String windowName, int timeout) {
        final CommandStatus st = new CommandStatus();
        disableSt();
        final long t = System.currentTimeMillis();
        setCommandLogLine(st, "Wait for window " + windowName);
        st.setFound(false);
        try {
            final DeviceControl handler = getUiHandler();
            while (true) {
                // Running out of time is not an error: status stays true and found stays false, so
                // callers must check found.
                if (System.currentTimeMillis() - t > timeout) {
                    st.setStatus(true);
                    return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
                }
                String[] apps = handler.listDeviceNames().toArray(new String[0]);
                boolean brk = false;
                for (String app : apps) {
                    // The window name is tried both as a case-insensitive substring and as a
                    // regular expression; a name with regex metacharacters that is not a valid
                    // pattern makes matches throw, which ends up in the catch below.
                    if (app.toLowerCase().contains(windowName.toLowerCase()) || app.matches(".*" + windowName + ".*")) {
                        brk = true;
                        break;
                    }
                }
                if (brk) {
                    break;
                }
                // The window titles are polled every 500 ms until a match or the timeout.
                ThreadUtils.sleep(500L);
            }
            setApplicationTitle(windowName);
            setCommandLogLine(st, "Wait for window " + windowName);
            st.setStatus(true);
            st.setFound(true);
            return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t1) {
            return buildExceptionResponseWithSt(st, t1, "Wait for window failed");
        }
    }

    public Map<String, ?> capture() {
        return capture("Capture");
    }

    public Map<String, ?> drop() {
        disableSt();
        return dropWithStat(new CommandStatus());
    }

    private Map<String, ?> dropWithStat(CommandStatus st) {
        try {
            loginfo("Drop all");
            setCommandLogLine(st, "Agent drop all zones");
            // Zones are saved before the image matches are cleared, so drop does not lose
            // repository changes.
            ZoneManager.getInstance().saveAll();
            boolean dropImages = ProjectModel.getInstance().getProject().getBooleanProperty(ProjectProperty.DROP_IMAGES);
            if (zoneController != null && dropImages) {
                zoneController.clearZoneMatches();
                // The garbage collector is asked to run only after cached zone images are
                // released, and only when the project enables DROP_IMAGES.
                System.gc();
            }
            ZoneManager.sharedElements = new ArrayList<>();
            st.setStatus(true);
            // stop is static, so clearing it here affects every Controller instance.
            stop = false;
            currentWindowId = -1;
            // opsTimeout, focus and OCR language go back to their defaults so the next session
            // starts clean.
            opsTimeout = DEFAULT_TIME_OUT;// revert to default
            focused = false;
            st.setFocused(false);
            language = null;// revert to default
            // Erase any temporary .png files that remained.
            if (reporters == null && controllerRunDataDir != null) {
                // Drop only clears leftover .png files when no test reporters were set up, so
                // screenshots of a running report are kept; a null listFiles result (directory
                // missing or unreadable) is skipped.
                final File[] listFiles = controllerRunDataDir.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        if (file.getName().toLowerCase().endsWith(".png")) {
                            file.delete();
                        }
                    }
                }
            }
            for (Device d : DeviceManager.getInstance().getDevices()) {
                d.resetDevice();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        final Map<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("logLine", st.getLogLine());
        returnMap.put("status", true);
        return returnMap;
    }

    public Map<String, ?> maximize() {
        try {
            setCommandLogLine(getSt(), "Maximize window");
            DeviceControl uiHandler = getUiHandler();
            uiHandler.maximizeWindow(getAppTitle(), currentWindowId);
            if (winActiveWait(getSt())) {
                getSt().setStatus(true);
            }
            getSt().setScreenshot(getScreen(false));
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to maximize window");
        }
    }

    final LocatorType checkZoneAndElement(String zoneName, String element) {
        checkStop();
        // The device handler is attached lazily from the registry, keyed by the current
        // application title.
        if (zoneController.getScreenSource() == null) {
            DeviceControl handler = DeviceRegistry.getInstance().getControlFor(getAppTitle());
            zoneController.setScreenSource(handler);
        }
        // The reserved zone names TEXT, NATIVE, HYBRID and WEB are recognized before the
        // default-name substitution, so they never reach the repository lookup and need no element
        // name.
        if ("TEXT".equalsIgnoreCase(zoneName)) {
            log.debug("Will use OCR");
            return LocatorType.OCR;
        }

        if ("NATIVE".equalsIgnoreCase(zoneName)) {
            log.debug("Will use NATIVE");
            return LocatorType.NATIVE;
        }

        if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {
            return LocatorType.WEB;
        }

        if (zoneName == null || zoneName.isEmpty()) {
            log.debug("Zone name was set to default");
            zoneName = "default";
        }
		// A "runtime" zone skips the repository lookup and the element-name check.
		if ("runtime".equalsIgnoreCase(zoneName)) {
			return LocatorType.ELEMENT;
		}
        if ((element == null) || element.isEmpty()) {
            throw new InternalException(null, "Element wasn't set", InternalException.USER_INPUT_ERROR);
        }
        List<ImageElement> list = zoneController.findObjectsNamed(zoneName, element);
        // A complex element wins over plain elements with the same name; composition is only tried
        // when no element is found at all.
        for (ImageElement imageElement : list) {
            if (imageElement.isComplex()) {
                log.debug("Will use Complex");
                return LocatorType.COMPLEX;
            }
        }
        if (list.size() > 0) {
            // Plain image elements are the usual result once the repository has any match for the
            // zone and element.
            log.debug("Will use Element");
            return LocatorType.ELEMENT;
        }
        if (zoneController.renameZone(zoneName, element, false)) {
            log.debug("Will use Composition2");
            return LocatorType.COMPOSE;
        }
        throw new InternalException(null, "Object repository doesn't contain: " + zoneName + "\\" + element, InternalException.USER_INPUT_ERROR);
    }

    public Map<String, ?> setReporter(String type, String dir) {
        return setReporter(type, dir, null);
    }

    @Override
    public Map<String, ?> setReporter(String testType, String projectPath, String testName) {
        final CommandStatus st = new CommandStatus();
        final String reporterType = testType;
        disableSt();
        setReportFlags();
        setCommandLogLine(st, "Start test " + testName);
        testName = checkEmptyZoneName(testName);
        resetMonitoringData();
        final String appTitle = getAppTitle();
        final String reportDir = createFileMapping(generateNextReportTestDirectory(projectPath), false);
        String rt = reporterType;
        reporters = ReporterRegistry.getInstance().createReporters(rt);
        // In grid mode the properties reporter is attached once per ManagerReporter: the
        // data-collection flag keeps later setReporter calls from adding a second one.
        if (ProductConfig.macGridMode && !managerHelper.isAddData()) {
            dataCollectionReporter = new PropertiesReport();
            reporters.add(dataCollectionReporter);
            managerHelper.setAddData(true);
        }
        for (Reporter reporter : reporters) {
            reporter.setId(clientID);
            reporter.setApplicationTitle(appTitle);
            reporter.setProjectPath(getClientPathFromLocalPath(projectBaseDirectory));
        }

        // Unlike drop, this path assumes controllerRunDataDir was assigned beforehand; it is
        // created on demand so the .png cleanup below has a directory to list.
        if (!controllerRunDataDir.exists()) {
            controllerRunDataDir.mkdirs();
        }
        // Erase any temporary .png files that remained.
        for (File file : controllerRunDataDir.listFiles()) {
            if (file.getName().toLowerCase().endsWith(".png")) {
                file.delete();
            }
        }

        // The test name passed here may still be null; the "Untitled" default is only applied to
        // the reporters below, not to the report session.
        final File testDir = reportCollector.startReport(testName, reportDir, null);
        for (Reporter r : reporters) {
            r.setOutputDir(testDir);
            if (testName == null) {
                testName = "Untitled";
            }
            r.setTestName(testName);
        }
        st.setStatus(false);
        // A null test directory from the report session means the test did not start; status stays
        // false and no path is returned.
        if (testDir != null) {
            st.setText(testDir.getAbsolutePath());
            st.setStatus(true);
        }

        return buildResponseWithSt(st, INIT_OCR_PARAMS);
    }

    private void setReportFlags() {
        // Report image flags default to true only when not set earlier; an explicit false is kept.
        if (showImageInReport == null) {
            showImageInReport = true;
        }
        if (showImageInReportOnlyWhenError == null) {
            showImageInReportOnlyWhenError = true;
        }
    }

    @Override
    public Map<String, ?> getText(String zoneName) {
        try {
            setCommandLogLine(getSt(), "Get text from zone " + zoneName);
            boolean winActive = winActiveWait(getSt());
            getSt().setScreenshot(getScreen(false));
            if (winActive) {
                try {
                    final DeviceControl handler = getUiHandler();
                    if ("TEXT".equalsIgnoreCase(zoneName)) {
                        OcrHelper ocr = OcrHelper.getInstance();
                        BufferedImage captureScreen = getScreenInFullQuality(false).getImage();
                        getSt().setText(ocr.getText(captureScreen, getWindow(), ocrZoom, ocrProcessAll, textColor != null, ocrTrainingPath, textColor, sensitivity,
                                null, language));
                        getSt().setStatus(true);
                    } else if ("NATIVE".equalsIgnoreCase(zoneName)) {
                        try {
                            // Android devices that support a fallback get a second dump attempt
                            // through another path; other devices rethrow, and the outer handler
                            // reports the failure.
                            UiNode root = handler.dumpUi(CodeLoc.CL0128, new String[]{"@text"});
                            // A null dump leaves status unchanged and no text is set.
                            if (root != null) {
                                getSt().setText(UiDumpTextExtractor.getLayoutText(root));
                                getSt().setStatus(true);
                            }
                        } catch (Exception e) {
                            if (handler.getDeviceType() == DeviceType.ANDROID && handler.isDumpFallbackAvailable()) {
                                getSt().setText(UiDumpTextExtractor.getLayoutText(handler.dumpUi(CodeLoc.CL0129, new String[]{"@text"})));
                                getSt().setStatus(true);
                            } else {
                                throw e;
                            }
                        }
                    } else if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {
                        String defaultElement = defaultWebView;
                        WebElement e = handler.findElementByIndex(defaultElement, 0, null);
                        String result = null;
                        JSResult jsResult = null;
                        // WP8 gets a script that walks the DOM by hand, skipping script, noscript
                        // and style nodes; other platforms read innerText of the first element
                        // child of the document.
                        String code = handler.getDeviceType() == DeviceType.WP8
                                ? "result='<empty>';function getTextRecursive(element){var text=[];var self=arguments.callee;var el,els=element.childNodes;for(var i=0,iLen=els.length;i<iLen;i++){el=els[i];if(el.nodeType==1&&el.tagName&&el.tagName.toLowerCase()!='script'&&el.tagName.toLowerCase()!='noscript'&&el.tagName.toLowerCase()!='style'){text.push(self(el));}else if(el.nodeType==3){text.push(el.data);}}return text.join('');}result=getTextRecursive(document.body);"
                                : "result = '<empty>'; for( var i = 0; i < document.childNodes.length; i++) { if(document.childNodes[i].tagName) {result = document.childNodes[i].innerText; break;}}";
                        result = ((Device) handler).sendCommand(e, 0, code, opsTimeout);
                        getSt().setScreenshot(handler.getScreen(true));
                        jsResult = null;
                        try {
                            jsResult = JSResult.createJSResult(result);
                        } catch (Exception e1) {
                            log.warn("failed to create JSResult from :" + result, e1);
                            jsResult = JSResult.createJSResult(StringEscapeUtils.unescapeJson(result));
                        }
                        getSt().setText(jsResult.getResult());
                        getSt().setStatus(jsResult.isSucceed());
                    } else {
                        getSt().setText(zoneController.describeZone(zoneName, getWindow()));
                        getSt().setStatus(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getSt().setErrorMessage("Failed to get zone " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get zone " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> getAllZonesWithElement(String element) {
        setCommandLogLine(getSt(), "Get all zones with element");
        List<String> zones = zoneController.findZonesWithText(element);
        getSt().setStatus(true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < zones.size(); i++) {
            if (i != 0) {
                text.append(",");
            }
            text.append(zones.get(i));
        }

        getSt().setText(text.toString());
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> getTextIn(String zoneName, String elementName, int posIndex, String direction, int x, int y) {
        return getTextIn(zoneName, elementName, posIndex, zoneName, direction, x, y);
    }

    public Map<String, ?> getTextIn(String zoneName, String elementName, int posIndex, String textZoneName, String direction, int x, int y) {
        return getTextIn(zoneName, elementName, posIndex, textZoneName, direction, x, y, 0, 0);
    }

    public Map<String, ?> getTextIn(String zoneName, String elementName, int posIndex, String textZoneName, String direction, int x, int y, int width,
            int height) {
        try {
            String elementNameFinal = modifyElementNameIfNeeded(elementName);
            // direction is lowercased here before it is null-checked below, so a null direction
            // fails with a NullPointerException rather than the direction message.
            setCommandLogLine(getSt(), "Get text from zone " + textZoneName + ", " + direction.toLowerCase() + " to " + zoneName + ":" + elementNameFinal);
            LocatorType type = checkZoneAndElement(zoneName, elementNameFinal);
            if (direction == null || direction.isEmpty()) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            }
            if (!(direction.equalsIgnoreCase("up") || direction.equalsIgnoreCase("down") || direction.equalsIgnoreCase("left")
                    || direction.equalsIgnoreCase("right") || direction.equalsIgnoreCase("inside"))) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            }
            if (winActiveWait(getSt())) {
                final DeviceControl handler;
                try {
                    handler = getUiHandler();
                    getSt().setElementLocation(waitForElementInt(zoneName, elementNameFinal, posIndex, opsTimeout, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0066));
                    // The element is dereferenced before the null check on the next line, so a
                    // missing element throws here and is reported by the catch.
                    final Rectangle fullScreenSize = new Rectangle(getSt().getElementLocation().getLocation().x, getSt().getElementLocation().getLocation().y, getSt().getElementLocation().getWidth(),
                            getSt().getElementLocation().getHeight());
                    if (getSt().getElementLocation() != null) {
                        // With a zero offset and a direction other than inside, the position flag
                        // makes the region helpers use r[1] instead of r[0]; OCR and custom zones
                        // always use r[0].
                        boolean position = ((x == 0) && (y == 0) && !direction.equalsIgnoreCase("inside")) ? true : false;
                        Rectangle[] r = calcAreaRelativeToElement(direction, x, y, width, height, position);
                        if ("TEXT".equalsIgnoreCase(textZoneName)) {
                            OcrHelper ocr = OcrHelper.getInstance();
                            getSt().setText(ocr.getText(getScreenInFullQuality(false).getImage(), r[0], ocrZoom, ocrProcessAll, secondTextColor != null, ocrTrainingPath,
                                    secondTextColor, sensitivity, null, language));
                            getSt().setStatus(true);
                        } else if ("NATIVE".equalsIgnoreCase(textZoneName)) {
                            boolean isProportional = true;
                            if (getSt().getElementLocation().getSearchElement() != null && !getSt().getSearchElement().isWeb()) {
                                List<WebElement> list = new ArrayList<WebElement>();
                                DumpWebElement.addElementTree(getSt().getElementLocation().getSearchElement(), list);
                                getSt().setText(
                                        UiDumpTextExtractor.getRegionText(list, (position) ? r[1] : r[0], position, fullScreenSize, isProportional));
                                getSt().setStatus(true);
                            } else if (getSt().getSearchElement() != null && "inside".equalsIgnoreCase(direction)) {
                                getSt().setText(UiDumpTextExtractor.getLayoutText(getSt().getSearchElement()));
                                getSt().setStatus(true);
                            } else {
                                List<WebElement> list = new ArrayList<WebElement>();
                                // Some ADB devices deliver the element list directly; all other
                                // devices build it from a fresh UI dump.
                                if (handler instanceof AdbDevice && ((AdbDevice) handler).useElementList(0L)) {
                                    list = handler.findElements(null, null);
                                } else {
                                    DumpWebElement.addElementTree(handler.dumpUi(CodeLoc.CL0127, new String[0]), list);
                                }

                                if (list != null) {
                                    getSt().setText(UiDumpTextExtractor.getRegionText(list, (position) ? r[1] : r[0], position, fullScreenSize, isProportional));
                                    getSt().setStatus(true);
                                }
                            }

                        } else if ("HYBRID".equalsIgnoreCase(textZoneName) || "WEB".equalsIgnoreCase(textZoneName)) {
                            // The web dump is built with a cast to Device, so a handler that is
                            // not a Device fails here and is reported by the catch.
                            WebDumpFetcher webDump = HybridWebElement.createWebDump((Device) handler, "");
                            getSt().setText(UiDumpTextExtractor.getTextInDump(webDump, (position) ? r[1] : r[0], position, fullScreenSize));
                            getSt().setStatus(true);
                        } else {
                            getSt().setText(zoneController.describeZone(textZoneName, r[0]));
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementNameFinal);
                        getSt().setText("");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get zone: " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    /**
     * @return [rect, line] rectangle elements. Rect is the entire area. Line is the area without the element zone.
     */
    final Rectangle[] calcAreaRelativeToElement(String side, int xOffset, int yOffset, int x2Offset, int y2Offset, boolean line) {
        int left = -1, top = -1, right = -1, bottom = -1;
        int lLeft = -1, lTop = -1, lWidth = -1, lHeight = -1;
        if (side.toLowerCase().equals("right")) {
            left = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() + x2Offset;
            // A non-positive xOffset means the area reaches to the app's right edge. Note that
            // x2Offset is added twice in the else branch: once to left and again here.
            if (xOffset <= 0) {
                right = appX + appWidth;
            } else {
                right = left + xOffset + x2Offset;
            }
            // Without a height, the band covers one element height above and one below the
            // element, so it is three heights tall. For example, y=100 and h=20 give top=80 and
            // bottom=140.
            if (yOffset <= 0) {
                top = getSt().getElementLocation().getLocation().y - getSt().getElementLocation().getHeight() + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() * 2 + y2Offset;
            } else {
                // With a height, the band is centred on the element's middle. For example, y=100,
                // h=20 and yOffset=40 give top=90 and bottom=130.
                top = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 - yOffset / 2 + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 + yOffset / 2 + y2Offset;
            }
            //Line to the right
            lLeft = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth();
            lTop = getSt().getElementLocation().getLocation().y;
            lWidth = appX + appWidth - lLeft;
            lHeight = getSt().getElementLocation().getHeight();
        } else if (side.toLowerCase().equals("left")) {
            right = getSt().getElementLocation().getLocation().x + x2Offset;
            if (xOffset <= 0) {
                // With no width, the area to the left starts at x=0, not at appX.
                left = 0;
            } else {
                left = right - xOffset + x2Offset;
            }
            if (yOffset <= 0) {
                top = getSt().getElementLocation().getLocation().y - getSt().getElementLocation().getHeight() + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() * 2 + y2Offset;
            } else {
                top = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 - yOffset / 2 + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 + yOffset / 2 + y2Offset;
            }
            //Line to the left
            lLeft = 0;
            lTop = getSt().getElementLocation().getLocation().y;
            lWidth = getSt().getElementLocation().getLocation().x;
            lHeight = getSt().getElementLocation().getHeight();
        } else if (side.toLowerCase().equals("up")) {
            bottom = getSt().getElementLocation().getLocation().y + y2Offset;
            if (yOffset <= 0) {
                top = 0;
            } else {
                top = bottom - yOffset + y2Offset;
            }
            if (xOffset <= 0) {
                left = getSt().getElementLocation().getLocation().x - getSt().getElementLocation().getWidth() + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() * 2 + x2Offset;
            } else {
                left = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 - xOffset / 2 + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 + xOffset / 2 + x2Offset;
            }
            //Line up
            lLeft = getSt().getElementLocation().getLocation().x;
            lTop = 0;
            lHeight = getSt().getElementLocation().getLocation().y;
            lWidth = getSt().getElementLocation().getWidth();
        } else if (side.toLowerCase().equals("down")) {
            top = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() + y2Offset;
            if (yOffset <= 0) {
                bottom = appY + appHeight;
            } else {
                bottom = top + yOffset + y2Offset;
            }
            if (xOffset <= 0) {
                left = getSt().getElementLocation().getLocation().x - getSt().getElementLocation().getWidth() + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() * 2 + x2Offset;
            } else {
                left = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 - xOffset / 2 + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 + xOffset / 2 + x2Offset;
            }
            //Line down
            lLeft = getSt().getElementLocation().getLocation().x;
            lTop = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight();
            lHeight = appY + appHeight - lTop;
            lWidth = getSt().getElementLocation().getWidth();
        } else if (side.toLowerCase().equals("inside")) {
            // The "inside" area is padded by 2 pixels on the top and left and by 4 on the right
            // and bottom. It uses xOffset/yOffset as its size only when both are non-zero;
            // otherwise it uses the element's own size.
            left = getSt().getElementLocation().getLocation().x + x2Offset - 2;
            top = getSt().getElementLocation().getLocation().y + y2Offset - 2;
            if ((xOffset != 0) && (yOffset != 0)) {
                right = getSt().getElementLocation().getLocation().x + x2Offset + xOffset + 4;
                bottom = getSt().getElementLocation().getLocation().y + y2Offset + yOffset + 4;
            } else {
                right = getSt().getElementLocation().getLocation().x + x2Offset + getSt().getElementLocation().getWidth() + 4;
                bottom = getSt().getElementLocation().getLocation().y + y2Offset + getSt().getElementLocation().getHeight() + 4;
            }
        }

        // Both rectangles are clamped to the app area: right and bottom to appX+appWidth and
        // appY+appHeight, left and top to 0. For example, an element at x=900, width 50, with
        // xOffset 0 on "right" gives right = appX + appWidth.
        if (right > (appX + appWidth)) {
            right = appX + appWidth;
        }
        if (bottom > (appY + appHeight)) {
            bottom = appY + appHeight;
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        //Line corrections
        if (lWidth < 0) {
            lWidth = 0;
        }
        if (lHeight < 0) {
            lHeight = 0;
        }
        // This overwrites the anchor element's location and size with the computed search area.
        // After this call, getSt().getElementLocation() no longer holds the first element's match.
        getSt().getElementLocation().setLocation(new Point(left, top));
        getSt().getElementLocation().setWidth(right - left);
        getSt().getElementLocation().setHeight(bottom - top);

        Rectangle r = new Rectangle(left, top, getSt().getElementLocation().getWidth(), getSt().getElementLocation().getHeight());
        Rectangle l = new Rectangle(lLeft, lTop, lWidth, lHeight);
        log.info("D: " + side + ", w: " + xOffset + ", h: " + yOffset + ", x: " + x2Offset + ", y: " + y2Offset + ", R: " + r);
        log.info("Line: " + l);
        // Only one of the two rectangles becomes the status bounds, but both are always returned.
        if (line) {
            getSt().setBounds(l);
        } else {
            getSt().setBounds(r);
        }

        return new Rectangle[]{r, l};
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String elementName2,
                                  int width, int height) {
        // The second element is searched in the same zone as the first.
        return clickIn(zoneName, elementName, index, side, zoneName, elementName2, width, height);
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height) {
        return clickIn(zoneName, elementName, index, side, zoneName2, elementName2, width, height, 1);
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height, int clickCount) {
        // The second element's index defaults to 0 and the click count to 1.
        return clickIn(zoneName, elementName, index, side, zoneName2, elementName2, 0, width, height, clickCount);
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int index2, int width, int height, int clickCount) {

        elementName = modifyElementNameIfNeeded(elementName);

        try {
            setCommandLogLine(getSt(), "Click " + side.toLowerCase() + " to " + elementName + " on " + elementName2);

            LocatorType el = checkZoneAndElement(zoneName, elementName);
            LocatorType el2 = checkZoneAndElement(zoneName2, elementName2);

            if (winActiveWait(getSt())) {
                try {
                    // The first element is searched across the whole window. A null result means
                    // it was not found within opsTimeout.
                    getSt().setElementLocation(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), el, 0, null, textColor, null, CodeLoc.CL0067));
                    if (getSt().getElementLocation() != null) {
                        // A line search is used only when no size is given and the side is not
                        // "inside". The second search then receives the line rectangle and the
                        // value 4 instead of 0.
                        boolean isLine = (width == 0 && height == 0 && !side.equalsIgnoreCase("inside"));
                        Rectangle[] r = calcAreaRelativeToElement(side, width, height, 0, 0, isLine);
                        // Area searches widen both rectangles by 2 pixels after calcAreaRelativeToElement has
                        // already clamped them. They can therefore extend slightly beyond the app
                        // area.
                        if (!isLine) {
                            r[0].width = r[0].width + 2;
                            r[0].height = r[0].height + 2;
                            r[1].width = r[1].width + 2;
                            r[1].height = r[1].height + 2;
                        }

                        getSt().setElementLocation(waitForElementInt(zoneName2, elementName2, index2, opsTimeout, r[0], el2, isLine ? 4 : 0, null, textColor, r[1], CodeLoc.CL0068));
                        if (getSt().getElementLocation() != null) {
                            internalClick(false, false, 0, 0, false, clickCount, defaultClickDownTime);
                            getSt().setStatus(true);
                        } else {
                            // The screenshot is taken of the first zone, even though the failure
                            // concerns elementName2 in zoneName2.
                            getSt().setScreenshotOnce(zoneController.captureZone(zoneName, getWindow()));
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(elementName2, zoneName2);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(CHANGE_SCREEN_OPERATION | INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> isFoundIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Check if " + side.toLowerCase() + " to " + elementName + " can find " + elementName2);

            LocatorType el = checkZoneAndElement(zoneName, elementName);
            LocatorType el2 = checkZoneAndElement(zoneName2, elementName2);

            boolean win = winActiveWait(getSt());
            // "found" is reset before the window check, so an inactive window reports not found.
            getSt().setFound(false);

            if (win) {
                try {
                    getSt().setElementLocation(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), el, 0, null, this.textColor, null, CodeLoc.CL0069));
                    if (getSt().getElementLocation() != null) {
                        // A missing second element is a valid result here: status stays true and
                        // only "found" is false. The second search is limited to 2000 ms, not
                        // opsTimeout.
                        boolean isLine = (width == 0 && height == 0) ? !side.equalsIgnoreCase("inside") : false;
                        Rectangle[] r = calcAreaRelativeToElement(side, width, height, 0, 0, isLine);
                        getSt().setElementLocation(waitForElementInt(zoneName2, elementName2, 0, 2000, r[0], el2, isLine ? 4 : 0, null, this.secondTextColor, r[1], CodeLoc.CL0070));
                        getSt().setStatus(true);
                        if (getSt().getElementLocation() == null) {
                            getSt().setFound(false);
                        } else {
                            getSt().setFound(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            setStatusTextFound(getSt());
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> verifyIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height) {

        try {
            // Here the name adjustment is applied to elementName2, while elementName is used as
            // given.
            elementName2 = modifyElementNameIfNeeded(elementName2);
            setCommandLogLine(getSt(), "Verify " + side.toLowerCase() + " to " + elementName + " can find " + elementName2);
            LocatorType el = checkZoneAndElement(zoneName, elementName);
            LocatorType el2 = checkZoneAndElement(zoneName2, elementName2);

            if (winActiveWait(getSt())) {
                try {
                    getSt().setElementLocation(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), el, 0, null, this.textColor, null, CodeLoc.CL0071));
                    if (getSt().getElementLocation() != null) {
                        boolean isLine = (width == 0 && height == 0) ? !side.equalsIgnoreCase("inside") : false;
                        Rectangle[] r = calcAreaRelativeToElement(side, width, height, 0, 0, isLine);
                        getSt().setElementLocation(waitForElementInt(zoneName2, elementName2, 0, opsTimeout, r[0], el2, isLine ? 4 : 0, null, this.secondTextColor, r[1], CodeLoc.CL0072));
                        // Unlike isFoundIn, a missing second element fails the command.
                        getSt().setStatus(getSt().getElementLocation() != null);
                        getSt().setFound(getSt().isStatus());
                        if (!getSt().isStatus()) {
                            getSt().setErrorMessage("Could not find element");
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> clickTableCell(String zoneName, String columnElement, int columnIndex, String rowElement, int rowIndex) {
        try {
            columnElement = modifyElementNameIfNeeded(columnElement);
            setCommandLogLine(getSt(), "Click on cell: " + columnElement + " / " + rowElement);
            LocatorType el = checkZoneAndElement(zoneName, columnElement);
            LocatorType el2 = checkZoneAndElement(zoneName, rowElement);

            if (winActiveWait(getSt())) {
                try {
                    ElementPosition columnLocation = waitForElementInt(zoneName, columnElement, columnIndex, opsTimeout, getWindow(), el, 0, null, textColor, null, CodeLoc.CL0073);
                    if (columnLocation != null) {
                        ElementPosition rowLocation = waitForElementInt(zoneName, rowElement, rowIndex, opsTimeout, getWindow(), el2, 0, null, secondTextColor, null, CodeLoc.CL0074);
                        if (rowLocation == null) {
                            getSt().setScreenshotOnce(zoneController.captureZone(zoneName, getWindow()));
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(rowElement, zoneName);
                        } else {
                            // The cell lies in the column's x range and the row's y range
                            Rectangle rectangle = new Rectangle(columnLocation.getLocation().x, rowLocation.getLocation().y, columnLocation.getWidth(), rowLocation.getHeight());
                            getSt().setElementLocation(ImageRegion.fromRectangle(rectangle).setDevice(getScreen(false)).build());
                            getUiHandler().click(getAppTitle(), currentWindowId, getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(columnElement);
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(CHANGE_SCREEN_OPERATION | INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> getTableCellText(String zoneName, String columnElement, int columnIndex, String rowElement, int rowIndex, int width, int height) {
        try {
            columnElement = modifyElementNameIfNeeded(columnElement);
            setCommandLogLine(getSt(), "Get cell content: " + columnElement + " / " + modifyElementNameIfNeeded(rowElement));
            LocatorType el = checkZoneAndElement(zoneName, columnElement);
            LocatorType el2 = checkZoneAndElement(zoneName, rowElement);

            if (winActiveWait(getSt())) {
                try {
                    ElementPosition columnLocation = waitForElementInt(zoneName, columnElement, columnIndex, opsTimeout, getWindow(), el, 0, null, textColor, null, CodeLoc.CL0075);
                    if (columnLocation != null) {
                        ElementPosition rowLocation = waitForElementInt(zoneName, rowElement, rowIndex, opsTimeout, getWindow(), el2, 0, null, secondTextColor, null, CodeLoc.CL0076);
                        if (rowLocation == null) {
                            getSt().setScreenshotOnce(zoneController.captureZone(zoneName, getWindow()));
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(rowElement, zoneName);
                        } else {
                            // Without an explicit size, the cell area is three times the column element's size
                            int cellWidth = width == 0 ? columnLocation.getWidth() * 3 : width;
                            int cellHeight = height == 0 ? columnLocation.getHeight() * 3 : height;
                            Rectangle rectangle = new Rectangle(columnLocation.getCenter().x - cellWidth / 2, rowLocation.getCenter().y - cellHeight / 2, cellWidth, cellHeight);
                            // The cell is clipped to the screenshot before its text is read. This
                            // relies on getSt() already holding a screenshot.
                            if (rectangle.x < 0) {
                                rectangle.x = 0;
                            }
                            if (rectangle.y < 0) {
                                rectangle.y = 0;
                            }
                            if (rectangle.x + rectangle.width > getSt().getScreenshot().getWidth()) {
                                rectangle.width = getSt().getScreenshot().getWidth() - rectangle.x;
                            }
                            if (rectangle.y + rectangle.height > getSt().getScreenshot().getHeight()) {
                                rectangle.height = getSt().getScreenshot().getHeight() - rectangle.y;
                            }
                            getSt().setElementLocation(ImageRegion.fromRectangle(rectangle).setDevice(getScreen(false)).build());
                            getSt().setText(zoneController.describeZone(zoneName, rectangle));
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(columnElement);
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> getPosition(String zone, String elementName) {
        try {
            zone = checkEmptyZoneName(zone);
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Get element " + elementName + " position" + ((zone != null) ? " in zone " + zone : ""));
            try {

                checkZoneAndElement(zone, elementName);
                if (winActiveWait(getSt())) {
                    // The element's anchor is reported as "x,y" text. isElementFoundInt is
                    // expected to set getSt()'s element location; a null location counts as not
                    // found.
                    getSt().setFound(isElementFoundInt(zone, elementName, 0, true, CodeLoc.CL0051));
                    if (getSt().getElementLocation() != null) {
                        getSt().setText(getSt().getElementLocation().getAnchor().x + "," + getSt().getElementLocation().getAnchor().y);
                        getSt().setStatus(true);
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName);
                        getSt().setStatus(false);
                    }
                }
            } catch (Exception e) {
                getSt().setException(e);
                getSt().setErrorMessage("Unexpected error");
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get position of element " + elementName + " at zone " + zone, DEFAULT_BUILD_RESPONSE);
        }
    }

    @Override
    public Map<String, ?> deviceAction(String action) {
        checkStop();
        setCommandLogLine(getSt(), "Device Action: " + action);
        DeviceControl h = getUiHandler();
        try {
            // isSupportedAction has the device perform the action (Android presses the key). An
            // unsupported action leaves status unset and records an error message.
            if (!h.isSupportedAction(action)) {
                getSt().setErrorMessage("Unsupported Operation: " + action);
            } else {
                getSt().setStatus(true);
            }
            return buildResponse(CHANGE_SCREEN_OPERATION | INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to preform device action: " + action);
        }
    }

    @Override
    public Map<String, ?> setNetworkConnection(String type, Boolean enable) {
        checkStop();
        setCommandLogLine(getSt(), "setConnection: " + type + " to " + enable);
        DeviceControl h = getUiHandler();
        try {
            h.setOption(type, enable);
            getSt().setStatus(true);
            return buildResponse(CHANGE_SCREEN_OPERATION | INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to preform device setConnection: " + type + " to " + enable);
        }
    }

    @Override
    public Map<String, ?> getNetworkConnection(String type) {
        checkStop();
        setCommandLogLine(getSt(), "get connection: " + type);
        DeviceControl h = getUiHandler();
        try {
            boolean res = h.isOptionEnabled(type);
            getSt().setText(Boolean.toString(res));
            getSt().setStatus(true);
            return buildResponse(CHANGE_SCREEN_OPERATION | INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to preform device getConnection: " + type);
        }
    }

    @Override
    public Map<String, ?> sendText(String text) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Send text '" + text + "'");
            String plainText = encryptConvert(text);
            DeviceControl h = getUiHandler();
            // Text that starts with "{" skips the input-element check. Otherwise, when no text
            // input element is present, there is one 500 ms pause before sending; the code does
            // not wait or retry beyond that.
            if (!plainText.startsWith("{") && !h.hasTextInputMethod()) {
                ThreadUtils.sleep(500L);
                log.debug("Could not find a text input element. Wait for half a second.");
            }
            String appTitle = getAppTitle();
            try {
                // The screenshot is taken before typing, so the report shows the screen as it was
                // before the text changed.
                getSt().setScreenshotOnce(getScreen(true));

                // When focused is true, the active window is assumed and not activated. Otherwise
                // the code waits for the window and asks sendKeys to activate it.
                if (focused) {
                    h.sendKeys(plainText, appTitle, currentWindowId, false, keySendDelay, keyToKeyDelay);
                } else {
                    winActiveWait(getSt());
                    h.sendKeys(plainText, appTitle, currentWindowId, true, keySendDelay, keyToKeyDelay);
                }

                getSt().setStatus(true);
                return buildResponse(CHANGE_SCREEN_OPERATION | INIT_OCR_PARAMS | GET_MISSING_SCREEN);
            } catch (Exception e) {
                getSt().setException(e);
                // An offline device is reported in the error message, and InternalExceptions are
                // tagged as device-interaction failures before being rethrown.
                if (!verifyDeviceConnected(appTitle)) {
                    getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
                    if(e instanceof InternalException) {
                        ((InternalException) e).setCauseId(InternalException.DEVICE_INTERACTION);
                    }
                }
                String exceptionText = textForNotSupportedOperationException(e);
                // The error message quotes the text the caller passed in, so encrypted text stays
                // encrypted in the report.
                text = "'" + text + "'" + (exceptionText != null ? " - " + exceptionText : "");
                getSt().setErrorMessage("Failed to send " + text);
                // The exception is rethrown so that the outer handler builds the response, while
                // the error details set above are kept.
                throw e;
            }
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to send text " + text);
        }
    }

	@Override
	public Map<String, ?> verifyElementFound(String anchor, String identifier, int occurrence) {
		identifier = modifyElementNameIfNeeded(identifier);
		setCommandLogLine(getSt(), "Verify '" + identifier + "' is found in zone '" + anchor + "' index " + occurrence);
		try {
			LocatorType locatorType = checkZoneAndElement(anchor, identifier);
			if (winActiveWait(getSt())) {
				boolean useNclick = false;
				// The nclick: prefix is only stripped for WEB locators; for any other locator it
				// stays part of the identifier.
				if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
					if (locatorType.equals(LocatorType.WEB)) {
						useNclick = true;
						identifier = identifier.substring("nclick:".length());
						log.debug("Will use nclick");
					}
				}
				anchor = checkEmptyZoneName(anchor);
				// The value 2 sets bit 2 of the option mask, which the int overload unpacks into
				// its fourth flag.
				int opts = useNclick ? 2 : 0;
				getSt().setElementLocation(waitForElementInt(anchor, identifier, occurrence, opsTimeout, getWindow(), locatorType, opts, null, textColor, null, CodeLoc.CL0077));
				getSt().setFound(getSt().getElementLocation() != null);
				getSt().setStatus(getSt().isFound());
				if (!getSt().isStatus()) {
					buildErrorMessage(getSt().getErrorMessage() != null ? getSt().getErrorMessage() : "Element " + identifier + " wasn't found");
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: " + identifier, DEFAULT_BUILD_RESPONSE);
		}
		// For zone "WEB" with a found element the flags become 5 | 32 = 37 when report images are
		// enabled; every other case returns flags 5.
		return "WEB".equalsIgnoreCase(anchor) && getSt().isFound() ? buildResponse(DEFAULT_BUILD_RESPONSE | SCROLL_TO_FIND_OPERATION) : buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * Translation is applied only once a project is set; before that, identifiers pass through
	 * unchanged.
	 */
	private String modifyElementNameIfNeeded(String identifier) {
		if (project == null) {
			return identifier;
		}

		if (languageProperties.hasTranslatableText(identifier)) {
			identifier = languageProperties.translateTemplate(identifier);
		}
		return identifier;
	}

	public Map<String, ?> verifyElementNotFound(String anchor, String identifier, int occurrence) {
		identifier = modifyElementNameIfNeeded(identifier);
		setCommandLogLine(getSt(), "Verify '" + identifier + "'" + (anchor != null ? " in zone " + anchor : "") + ", index: " + occurrence + ", is not found");
		try {
			LocatorType locatorType = checkZoneAndElement(anchor, identifier);
			if (winActiveWait(getSt())) {
				boolean useNclick = false;
				if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
					if (locatorType.equals(LocatorType.WEB)) {
						useNclick = true;
						identifier = identifier.substring("nclick:".length());
						log.debug("Will use nclick");
					}
				}
				String ancName = checkEmptyZoneName(anchor);
				int opts = useNclick ? 2 : 0;
				// A 1 ms timeout gives one search pass and at most a short retry, so a not-found
				// check returns without waiting.
				getSt().setElementLocation(waitForElementInt(ancName, identifier, occurrence, 1, getWindow(), locatorType, opts, null, textColor, null, CodeLoc.CL0078));
				getSt().setFound(getSt().getElementLocation() != null);
				// Success means the element is absent: status follows isNotFound, not isFound.
				getSt().setStatus(getSt().isNotFound());
				if (!getSt().isStatus()) {
					getSt().setErrorMessage("Element " + identifier + " was found");
				} else {
					// Clears any exception left by the search so an absent element is not reported
					// as a failure.
					getSt().setException(null);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: " + identifier, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> waitForElement(String anchor, String element, int occurrence, int timeout) {
		CommandStatus status = new CommandStatus();
		try {
			// Runs on its own CommandStatus instead of the shared one, so the result is built from
			// that status.
			disableSt();
			ElementPosition pos = waitForElementPosition(anchor, element, occurrence, timeout, status, CodeLoc.CL0080);
			if (pos != null) {
				// Bounds are set only when a position came back; otherwise the response carries no
				// rectangle.
				status.setBounds(new Rectangle(pos.getLocation(), new Dimension(pos.getWidth(), pos.getHeight())));
			}
			return buildResponseWithSt(status, DEFAULT_BUILD_RESPONSE);
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(status, e, "Failed to wait for element " + element, DEFAULT_BUILD_RESPONSE);
		}
	}

	ElementPosition waitForElementPosition(String zone, String identifier, int instance, int timeout, CommandStatus status, CodeLoc codeLoc) {
		checkStop();
		identifier = modifyElementNameIfNeeded(identifier);
		setCommandLogLine(status, "Wait for '" + identifier + "' in zone " + zone + ", timeout: " + timeout);
		LocatorType locatorType = checkZoneAndElement(zone, identifier);
		boolean useNclick = false;
		if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
			if (locatorType.equals(LocatorType.WEB)) {
				useNclick = true;
				identifier = identifier.substring("nclick:".length());
				log.debug("Will use nclick");
			}
		}

		// Status is set to true even when nothing was found; callers read isFound, not the status,
		// for the outcome.
		if (winActiveWait(status)) {
			// The boolean order is useNclick, findVisibleOnly=false, isWindowSearch=useNclick,
			// legacyWindowSize=null, isDumpAnalysesType=false.
			status.setElementLocation(waitForElementInt(zone, identifier, instance, timeout, getWindow(), locatorType, false, null, this.textColor, useNclick, false, null, false, status, codeLoc));
			status.setFound(status.getElementLocation() != null);
			setStatusTextFound(status);
			status.setStatus(true);
		}

		return status.getElementLocation();
	}

	private void setStatusTextFound(CommandStatus status) {
		status.setText("Found: " + status.isFound() + (status.getErrorMessage() != null ? ". " + status.getErrorMessage() : ""));
	}

	public Map<String, ?> waitForElementToVanish(String anchor, String identifier, int occurrence, int timeout) {
		try {
			checkStop();
			identifier = modifyElementNameIfNeeded(identifier);
			setCommandLogLine(getSt(), "Wait for '" + identifier + "' in zone " + anchor + " to vanish, timeout: " + timeout);
			LocatorType locatorType = checkZoneAndElement(anchor, identifier);
			boolean useNclick = false;
			if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
				if (locatorType.equals(LocatorType.WEB)) {
					useNclick = true;
					identifier = identifier.substring("nclick:".length());
					log.debug("Will use nclick");
				}
			}

			if (winActiveWait(getSt())) {
				long start = System.currentTimeMillis();
				while (true) {
					checkStop();
					int opts = useNclick ? 2 : 0;
					// A timeout of 0 makes each call a single search pass; this loop handles the
					// waiting itself.
					getSt().setElementLocation(waitForElementInt(anchor, identifier, occurrence, 0, getWindow(), locatorType, opts, null, textColor, null, CodeLoc.CL0081));
					// Found is reused to mean "vanished": true once the element is gone.
					if (getSt().getElementLocation() == null) {
						getSt().setFound(true);
						getSt().setStatus(true);
						break;
					}
					// On timeout the command still succeeds but reports Vanished: false.
					if (System.currentTimeMillis() - start > timeout) {
						getSt().setFound(false);
						getSt().setStatus(true);
						break;
					}
					// Back-off grows with elapsed time: up to 100 ms waits 100, 450 ms waits 400,
					// beyond 1000 ms waits 1000.
					long delay = 100;
					long now = System.currentTimeMillis() - start;
					if (now <= 100) {
						delay = 100;
					} else if (now > 1000) {
						delay = 1000;
					} else {
						delay = (now / 100) * 100;
					}
					ThreadUtils.sleep(delay);
				}
				getSt().setText("Vanished: " + getSt().isFound());
			}

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to wait for element " + identifier, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);

	}

	@Override
	public Map<?, Object> waitForElementToAppear(String zone, String elementName, int instance, int timeout, Rectangle tl, LocatorType locatorType, boolean useNclick, String
			textColor, boolean findVisibleOnly, boolean isWindow, Rectangle legacyWindowSize) {
		ElementPosition pos = waitForElementInt(zone, elementName, instance, timeout, tl, locatorType, useNclick, null,
				textColor, findVisibleOnly, isWindow, legacyWindowSize, false, getSt(), CodeLoc.CL0009);
		// Callers read the position under the key "pos"; the value is null when nothing was found.
		HashMap<String, Object> res = new HashMap<>();
		res.put("pos", pos);
		return res;
	}

	// Unpacks the option bits (1, 2, 4, 8) into the flags of the full overload
	final ElementPosition waitForElementInt(String zone, String elementName, int instance, int timeout, Rectangle tl, LocatorType locatorType, int opts,
							  ElementPosition innerAnchorPos, String textColor, Rectangle legacyWindowSize, CodeLocatable codeLoc) {
		return waitForElementInt(zone, elementName, instance, timeout, tl, locatorType, (opts & 1) != 0, innerAnchorPos,
				textColor, (opts & 2) != 0, (opts & 4) != 0, legacyWindowSize,
				(opts & 8) != 0, getSt(), codeLoc);

	}

	private ElementPosition waitForElementInt(String zone, String identifier, int instance, int timeout, Rectangle tl, LocatorType locatorType, boolean useNclick, ElementPosition innerAnchorPos, String textColor, boolean
			findVisibleOnly, boolean isWindowSearch, Rectangle legacyWindowSize, boolean isDumpAnalysesType, CommandStatus status, CodeLocatable codeLoc) {
		loginfo("waitForElementInt: z=" + zone + ", e=" + identifier + ", i=" + instance + ", t=" + timeout + ", " + locatorType);
		controllerUI.reportEvent("Test_Executor", "Waiting for element: " + identifier, LogLevel.Debug);
		DeviceControl uiHandler = getUiHandler();
		// Emulators get twice the time; for example 10000 ms becomes 20000 ms.
		if (uiHandler.isEmulator()) {
			timeout = timeout * 2;
		}
		DeviceType devType = uiHandler.getDeviceType();
		boolean withScreen = false;
		boolean reviseUsingTxt = false;
		// A screenshot is needed for image-based elements and for WEB and NATIVE; text-only or
		// screen-independent elements skip it.
		switch (locatorType) {
			case ELEMENT:
				List<ImageElement> result = zoneController.findObjectsNamed(zone, identifier);
				if (result.size() > 0) {
					// Only the first matching element decides whether a screenshot and a text
					// revision are needed.
					withScreen = !result.get(0).isTextEnabled() && !result.get(0).isNonImageSearchEnabled();
					reviseUsingTxt = result.get(0).isTextEnabled() && !result.get(0).isTextResolved();
				}
				break;
			case COMPLEX:
				ImageElement element = zoneController.findEnabledObject(zone, identifier);
				if (element != null) {
					withScreen = !element.isTextEnabled() && !element.isNonImageSearchEnabled();
				}
				break;
			case WEB:
			case NATIVE:
				withScreen = true;
				break;
		}
		// Take screen-shot if needed
		status.setScreenshotOnce(getScreen(withScreen));
		String search = uiHandler.createController(languageProperties).convert(zone, identifier, uiHandler.getPlatform());
		ElementPosition result = null;
		String xpath;
		long start = System.currentTimeMillis();
		// Declared but not read in the loop shown.
		long lastWebXpathCall = -1;
		try {
			while (true) {
				checkStop();
				// The sleep at the end is based on how long this single pass took, not on total
				// elapsed time.
				long iterationStart = System.currentTimeMillis();
				switch (locatorType) {
					case ELEMENT:
						result = (ElementPosition) zoneController.search(search, zone, instance, tl, getScreen(withScreen).getImage());
						// On WP8 a hit is enriched with the UI element under its center so later
						// actions can target it.
						if (devType == DeviceType.WP8) {
							if (result != null && reviseUsingTxt) {
								WpUiHandler wpUiHandler = (WpUiHandler) uiHandler;
								UiNode rootNode = getDumpSearch(isDumpAnalysesType, wpUiHandler, codeLoc);

								ClickHandler wpClickHandler = new ClickHandler(wpUiHandler, result.getCenter(), false);
								HybridWebElement webElement = wpClickHandler.findElementAt(wpUiHandler.getElementTree(rootNode));
								if (webElement != null) {
									result.setElement(webElement);
								}

							}
						}
						break;
					case OCR:
						OcrHelper ocrHelper = OcrHelper.getInstance();
						OcrWord[] found = ocrHelper.findText(modifyElementNameIfNeeded(search), getScreenInFullQuality(withScreen).getImage(), tl, ocrIgnoreKeySensitive
								, ocrZoom, ocrProcessAll, textColor != null, ocrTrainingPath, textColor, sensitivity, language, isWindowSearch, legacyWindowSize, ignoreOcrRecommendation);
						// Instance is a zero-based index into the OCR hits; an index past the last
						// hit leaves the result null and the loop retries.
						if (instance < found.length) {
							// Coordinates are shifted by the search window origin except for
							// window searches, which are already absolute.
							result = found[instance].toImageRegion(getScreenInFullQuality(withScreen), isWindowSearch ? 0 : tl.x, isWindowSearch ? 0 : tl.y);
							if (devType == DeviceType.WP8) {
								if (result != null) {
									WpUiHandler wpUiHandler = (WpUiHandler) uiHandler;
									UiNode rootNode = getDumpSearch(isDumpAnalysesType, wpUiHandler, codeLoc);
									ClickHandler wpClickHandler = new ClickHandler(wpUiHandler, result.getCenter(), false);
									HybridWebElement webElement = wpClickHandler.findElementAt(wpUiHandler.getElementTree(rootNode));
									if (webElement != null) {
										result.setElement(webElement);
									}

								}
							}
						}
						break;
					case COMPLEX:
						log.debug("(" + (System.currentTimeMillis() - start) + ") start identify");
						ImageIdentifier imageIdentifier = new ImageIdentifier();
						Screen s = getScreen(withScreen);
						SearchOutcome searchResult = imageIdentifier.identify(zoneController, uiHandler, zone, search, s == null ? null : s.getImage(), tl, instance, false, timeout, true, getWindow().equals(tl),
								language, isWindowSearch, legacyWindowSize, project, defaultWebView, this);
						if ((uiHandler.getDeviceType() == DeviceType.WP8) && (searchResult.getRegion() != null)) {
							result = searchResult.getRegion();
						} else {
							if (devType == DeviceType.WP8) {
								if (result != null) {
									WpUiHandler wpUiHandler = (WpUiHandler) uiHandler;
									UiNode rootNode = getDumpSearch(isDumpAnalysesType, wpUiHandler, codeLoc);
									ClickHandler wpClickHandler = new ClickHandler(wpUiHandler, result.getCenter(), false);
									HybridWebElement webElement = wpClickHandler.findElementAt(wpUiHandler.getElementTree(rootNode));
									if (webElement != null) {
										result.setElement(webElement);
									}

								}
							}
						}
						log.debug("(" + (System.currentTimeMillis() - start) + ") end identify");
						// A failure here is only logged, so the loop keeps retrying until the
						// timeout.
						try {
							searchResult.screen = s;
							searchResult.xOffset = tl.x;
							searchResult.yOffset = tl.y;
							result = searchResult.getRegion();
							if (result == null) {
								throw new InternalException(null, "Element " + search + " was not found", InternalException.ELEMENT_IDENTIFICATION);
							}
						} catch (Throwable t) {
							logwarn("waitForElementInt", t);
						}
						break;
					case NATIVE: {
						// In legacy match mode a full-window rectangle becomes null, meaning no
						// restriction.
						tl = fixWindowByLegacyMode(tl);

						long analyzeTimeStart = System.currentTimeMillis();
						xpath = search;
						if (xpath != null && xpath.toLowerCase().startsWith(("xpath="))) {
							xpath = xpath.substring("xpath=".length());
							result = getIdleObjPositionByXpath(xpath, zone, instance, tl, isWindowSearch, legacyWindowSize, isDumpAnalysesType, codeLoc);
						} else if (xpath != null && xpath.toLowerCase().startsWith(("nixpath="))) {
							xpath = xpath.substring("nixpath=".length());
							UiNode listeners = checkMobileListeners(tl, zone, codeLoc, xpath);
							// Falls back to a forced dump that includes Safari web views when the
							// listeners give nothing to search.
							if (listeners == null || !listeners.hasChildren()) {
								listeners = getDumpSearch(isDumpAnalysesType, null,
										DumpOptions.builder().addExtraDumpOption("safari.webview.include", "true").build());
							}
							ElementFinder finder = ElementFinder.getInstance();
							result = finder.findElement(instance, tl, isWindowSearch, legacyWindowSize, xpath, listeners);
						} else {
							long timeToWait = 1000;
							// With a zero timeout the native lookup makes one attempt instead of
							// waiting up to 1000 ms.
							if (timeout == 0) {
								timeToWait = 0;
							}
							try {
								uiHandler.findElementInArea(null, xpath, instance, timeToWait, tl, isWindowSearch, legacyWindowSize);
								result = uiHandler.getLastFoundElement(true);
							} catch (ElementNotFoundException e) {
								// Not found is recorded as a message only; result stays null and
								// the loop retries.
								status.setErrorMessage("Native Element " + xpath + " was not found");
							}
						}
						assertElementDimension(result);
						long analyzeTimeEnd = System.currentTimeMillis();
						log.debug("Native analyze time: " + (analyzeTimeEnd - analyzeTimeStart));
						if (result == null) {
							loginfo("Native Element " + xpath + " was not found");
						}
						break;
					}
					case WEB:
						try {
							tl = fixWindowByLegacyMode(tl);
							String prefixMethod = "text";
							search = modifyElementNameIfNeeded(search);
							String postFixMethod = search;
							// Split at the first '=': "xpath=//a" gives method "xpath" and value
							// "//a"; with no '=' the method is "text" and the whole string is the
							// value.
							int idx = search.indexOf('=');
							if (idx >= 0) {
								prefixMethod = search.substring(0, idx);
								postFixMethod = search.substring(idx + 1);
							}

							if (isOnDeviceIdentification(prefixMethod, postFixMethod)) {
								result = getObjPositionByKVP(zone, search, instance, tl, findVisibleOnly, isWindowSearch, uiHandler, result, prefixMethod, postFixMethod, codeLoc);
								// Leaves only the switch, so the found check below still runs.
								break;
							}

							result = getIdleObjPositionByXpath(postFixMethod, zone, instance, tl, isWindowSearch, legacyWindowSize, isDumpAnalysesType, codeLoc);
						} catch (NoWebInspectorDetected | XPathListenerException e) {
							throw e;
						} catch (Throwable e) {
							logwarn("waitForElementInt ", e);
						}
						break;
					case COMPOSE:
						result = (ElementPosition) zoneController.searchRepeated(zone, search, instance, useNclick, tl, innerAnchorPos, getScreen(withScreen).getImage());
						break;
					default:
						throw new InternalException(null, "Unknown identification method " + locatorType, InternalException.USER_INPUT_ERROR);
				}
				// The first hit ends the wait; the timeout check only runs after a miss.
				if (result != null) {
					log.debug("Element identified: " + result.toString());
					controllerUI.reportEvent("Test_Executor",
							"Element found, (" + result.getLocation().x + "," + result.getLocation().y + "). Total search time is "
							+ (int) ((System.currentTimeMillis() - start) / 1000L) + " sec.",
							LogLevel.Debug);
					if (result.getLocation() != null) {
						uiHandler.displayTmpRectangle(new Rectangle(result.getLocation().x, result.getLocation().y, result.getWidth(), result.getHeight()));
					}
					break;
				}
				// Checked after the search, so even a timeout of 0 runs exactly one pass.
				if (System.currentTimeMillis() - start > timeout) {
					break;
				}
				long delay;
				long now = System.currentTimeMillis() - iterationStart;
				// A pass under 100 ms sleeps 100, over 1000 ms sleeps 1000, and otherwise as long
				// as the pass took; for example 300 ms sleeps 300.
				if (now < 100) {
					delay = 100;
				} else if (now > 1000) {
					delay = 1000;
				} else {
					delay = now;
				}
				ThreadUtils.sleep(delay);

			}
		} catch (StopException ex) {
			throw ex;
		} catch (XPathListenerException ex) {
			throw ex;
		} catch (Exception e) {
			// The offline check comes first, so a disconnected device is reported as such,
			// whatever the original error was.
			if (!verifyDeviceConnected(getAppTitle())) {
				throw new InternalException(e, "The device is offline", InternalException.DEVICE_INTERACTION);
			}
			log.error("Failed to wait for element", e);
			// A wrapped XPath syntax error gets a short message; the exception itself is not
			// stored.
			if (e.getCause() != null && e.getCause() instanceof XPathExpressionException) {
				status.setErrorMessage("Invalid XPath expression");
			} else {
				if (e instanceof NoWebInspectorDetected) {
					status.setErrorMessage(e.getMessage());
					status.setException(e);
				} else {
					// The exception is stored only when it has no message; otherwise only the
					// class name and message are kept.
					if (e.getMessage() != null) {
						status.setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
					} else {
						status.setErrorMessage("Unexpected error in waiting for element: " + e.getClass().getSimpleName());
						status.setException(e);
					}
				}
			}
		}
		log.debug("(" + (System.currentTimeMillis() - start) + ") end wait");
		// Null means not found within the timeout or the search failed; the details are in status.
		return result;
	}
	@Deprecated
	private Rectangle fixWindowByLegacyMode(Rectangle tl) {
		// A search area equal to the whole window is turned into null only in legacy mode; other
		// areas are kept.
		if (VisibilityLevel.LEGACY_MODE.equals(ElementFinder.getInstance().getMatchMode())) {
			if (getWindow().equals(tl)) {
				tl = null;
			}
		}
		return tl;
	}

	/**
	 * Every method except xpath is resolved on the device. An xpath is resolved on the device only
	 * when onDeviceXPath is set and the expression uses none of the listed attributes.
	 */
	private boolean isOnDeviceIdentification(String prefixMethod, String postFixMethod) {
		boolean onDevice = true;
		if (prefixMethod != null && prefixMethod.toLowerCase().startsWith(("xpath"))) {
			onDevice = false;
			if (onDeviceXPath) {
				log.info("On device XPath was set to true");
				onDevice = postFixMethod != null ? true : false;
				if (postFixMethod != null && (postFixMethod.contains("@onScreen") || postFixMethod.contains("@top") || postFixMethod.contains("@css") ||
						postFixMethod.contains("@width") || postFixMethod.contains("@height") || postFixMethod.contains("@x") || postFixMethod.contains("@y") ||
						postFixMethod.contains("@hidden") || postFixMethod.contains("@text") || postFixMethod.contains("@nodeName"))) {
					log.info("Will not use on device XPath due to xpath competabilities");
					onDevice = false;
				}
			}
		}
		return onDevice;
	}

	/**
	 * The first argument to checkMobileListeners is the boundary rectangle and the second is the
	 * zone; a listener match throws instead of returning. A null aResult with no element found is
	 * an error, and a non-null aResult is returned unchanged as a fallback.
	 */
	private ElementPosition getObjPositionByKVP(String aZone, String aElementName, int aIndex, Rectangle aBoundary,
			boolean aConfirmVisible, boolean aReadOnly, DeviceControl aUiHandler, ElementPosition aResult, String aKey,
			String aValue, CodeLocatable aCodeLocatable) {

		HybridWebElement webElement = (HybridWebElement) checkMobileListeners(aBoundary, aZone, aCodeLocatable,
				aElementName);

		if (webElement == null) {
			webElement = (HybridWebElement) aUiHandler.findElementWithOptions(defaultWebView, 0, aKey, aValue, aIndex,
					aConfirmVisible, aBoundary, aReadOnly, webAutoScroll);
		}

		if (webElement != null) {
			org.openqa.selenium.Point loc = webElement.getLocation();
			org.openqa.selenium.Dimension size = webElement.getSize();
			org.openqa.selenium.Point webViewLoc = webElement.getWebViewElement().getLocation();
			org.openqa.selenium.Dimension webViewSize = webElement.getWebViewElement().getSize();
			aResult = ImageRegion.builder()
					.setLocation(loc.x, loc.y)
					.setWidth(size.width)
					.setHeight(size.height)
					.setAnchorBounds(loc.x + size.width / 2, getScreenLimitation(webViewLoc.x, webViewSize.getWidth(), aUiHandler.getScaleX()),
							loc.y + size.height / 2, getScreenLimitation(webViewLoc.y, webViewSize.getHeight(), aUiHandler.getScaleY()))
					.setElement(webElement).build();
		} else if (null == aResult) {
			throw new InternalException(null, "Element " + aElementName + " was not found",
					InternalException.ELEMENT_IDENTIFICATION);
		}

		return aResult;
	}

	private static String convertTypeToZoneName(String zone) {
		if ("native".equalsIgnoreCase(zone)) {
			return "NATIVE";
		} else if ("web".equalsIgnoreCase(zone)) {
			return "WEB";
		}
		// Keep the value as it was if not valid.
		return zone;
	}

	@Override
	public Map<String, ?> findElements(String aZone, String aXpath, String aBy, String aValue) {
		try {
			checkStop();

			// Validate input params
			if (null == aZone) {
				throw new InternalException(null, "'zone' is null", InternalException.USER_INPUT_ERROR);
			}
			if (null == aBy) {
				throw new InternalException(null, "'by' is null", InternalException.USER_INPUT_ERROR);
			}
			if (!"xpath".equalsIgnoreCase(aBy)) {
				throw new InternalException(null, "'by' = '" + aBy + "'. Only by='xpath' syntax supported",
						InternalException.USER_INPUT_ERROR);
			}
			if (null == aValue) {
				throw new InternalException(null, "'value' is null", InternalException.USER_INPUT_ERROR);
			}

			String vXpathLogLine = StringUtils.isBlank(aXpath) //
					? "parent xpath is empty" //
					: String.format("parent xpath is '%s'", aXpath);

			loginfo(String.format("Find Element [zone='%s' %s by='%s' value='%s']", aZone, vXpathLogLine, aBy,
					aValue));

			// Parent and child xpaths are combined first, so each match can then be addressed by a
			// 1-based index on the combined path.
			String vFullXpath = CacheEntry.combineXpath(aXpath, aValue);
			String vBySpace = aBy + "=" + vFullXpath;

			// The poller runs on its own thread, but join blocks right away, so the count is read
			// only after polling has finished or the timeout has run out.
			ElementCountPoller vPoller = new ElementCountPoller(this, aZone, vBySpace, getWindow(),
					opsTimeout.intValue());
			vPoller.start();
			try {
				vPoller.join();
			} catch (InterruptedException vE) {
				// Sets the interrupt flag again so that callers up the stack can still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted while waiting for element count", vE);
			}
			int vCount = vPoller.getCount();

			// In case of zero element found - create an empty ids array.
			if (vCount == 0) {
				getSt().setValues(new String[0]);
				getSt().setStatus(true);
				getSt().setReport(false);

				Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);
				response.put("ids", new String[0]);
				return response;
			}

			LocatorType vZoneAndElement = checkZoneAndElement(aZone, aValue);

			String vVld[] = new String[vCount];
			String vIds[] = new String[vCount];

			// The first element gets a shorter wait than the following ones.
			int vTimeout = 2;

			// XPath indexes are 1-based, so match i is stored at array slot i - 1.
			for (int i = 1; i <= vCount; ++i) {
				String vNewXpath = CacheEntry.indexXpath(vFullXpath, i);

				ImageRegion vCurE = (ImageRegion) waitForElementInt(aZone, "xpath=" + vNewXpath, 0, 0, getWindow(), vZoneAndElement,
						vTimeout, null, textColor, null, CodeLoc.CL0010);
				// Each indexed match gets its own cache id, which getById and
				// setAppiumContextForAll use later.
				String vNewId = mAppiumCache.addEntry(aZone, vNewXpath, vCurE);

				vVld[i - 1] = vNewXpath;
				vIds[i - 1] = vNewId;

				// Every match after the first waits 10 instead of 2, because the count has already
				// confirmed that they exist.
				vTimeout = 10;
			}

			getSt().setValues(vVld);
			getSt().setStatus(true);
			getSt().setReport(false);

			Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);
			response.put("ids", vIds);

			return response;
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to find elements.", DEFAULT_BUILD_RESPONSE);
		}
	}

	@Override
	@CommandAnnotation
	public Optional<CacheEntry> getById(String aId) {
		return mAppiumCache.getById(aId);
	}

	@Override
	@CommandAnnotation
	public void setAppiumContextForAll(String[] aIds, AppContext aNewContext) {
		mAppiumCache.updateSources(aIds, aNewContext);
	}

	@Override
	public Map<String, ?> getCurrentBrowserTabId() {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Get Current Window Handle.");

			DeviceControl vCtrl = getUiHandler();
			if (!(vCtrl instanceof Device)) {
				return buildExceptionResponse(null, "No device is set.");
			}

			String vRet = vCtrl.getCurrentBrowserTabId();

			getSt().setText(vRet);
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get current Window Handle.");
		}
	}

	@Override
	public Map<String, ?> getBrowserTabIdList() {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Get Current Window Handles.");

			DeviceControl vCtrl = getUiHandler();
			if (!(vCtrl instanceof Device)) {
				return buildExceptionResponse(null, "No device is set.");
			}

			List<String> vRet = vCtrl.getBrowserTabIds();

			getSt().setValues(vRet.toArray(new String[0]));
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get Window Handles.");
		}
	}

	@Override
	public Map<String, ?> switchToBrowserTab(String aWId) {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Switch to Window.");

			DeviceControl vCtrl = getUiHandler();
			if (!(vCtrl instanceof Device)) {
				return buildExceptionResponse(null, "No device is set.");
			}

			boolean vRet = vCtrl.switchTab(aWId);

			getSt().setStatus(vRet);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to Switch to Window.");
		}
	}

	private Document dump(String type) {
		DumpType vDumpType = null;
		// The type is matched without regard to case; any type other than web, native or
		// non-instrumented is a user input error. A null type throws NullPointerException.
		if (type.equalsIgnoreCase("web")) {
			vDumpType = DumpType.WEB;
		} else if (type.equalsIgnoreCase("native")) {
			vDumpType = DumpType.APP;
		} else if (type.equalsIgnoreCase("non-instrumented")) {
			vDumpType = DumpType.OUT_APP;
		} else {
			throw new InternalException(null, "Dump type is not supported: " + type,
					InternalException.USER_INPUT_ERROR);
		}
		UiNode root = DumpFactory.createDump(vDumpType, (Device) getUiHandler(), defaultWebView);
		root.prepare();
		return root.toXml(false);
	}

	private void assertElementDimension(ElementPosition element) {
		boolean assertElementSize = true;
		try {
			assertElementSize = ProjectModel.getInstance().getProject()
					.getBooleanProperty(ProjectProperty.ASSERT_ELEMENT_DIMENSION);
		} catch (InternalException e) {
			log.debug("Could not parse property, using " + assertElementSize + " a default.", e);
		}
		// Only an element with both width and height equal to zero is rejected; a 0x5 region
		// passes. A null element is never rejected.
		if (assertElementSize && element != null && element.getWidth() == 0 && element.getHeight() == 0) {
			throw new InternalException(null,
					"Element can't have zero size. To disable this assertion use "
							+ ProjectProperty.ASSERT_ELEMENT_DIMENSION + "=false in app.properties.",
					InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * Returns the cached region for this zone and key if there is one; otherwise it searches a
	 * fresh or reused dump, repeating while the found element reports busy=true, until the idle
	 * timeout runs out. Returns null only when the first round finds nothing.
	 */
	private ImageRegion getIdleObjPositionByXpath(String key, String zone, int aIndex, Rectangle rect,
			boolean aConfirmVisible, Rectangle aNearbyRect, boolean avoidReread, CodeLocatable aCodeLocatable) {
		ImageRegion res = mAppiumCache.getResource(zone, key);
		if (null != res) {
			return res;
		}
		ImageRegion tmp = null;
		int idleTimeMillis = 1500;
		boolean shouldAssertIdle = false;
		Device vDevice = (Device) getUiHandler();
		try {
			idleTimeMillis = ProjectModel.getInstance().getProject().getIntegerProperty(ProjectProperty.ELEMENT_IDLE_TIMEOUT);
		} catch (Exception e) {
			log.warn("Using default value: " + idleTimeMillis, e);
		}
		try {
			shouldAssertIdle = vDevice.isAssertElementIdle() && !"false".equalsIgnoreCase(
					StudioConfiguration.getInstance2().getPropertyValue(ProjectProperty.ASSERT_ELEMENT_IDLE.toString()));
		} catch (Exception e) {
			log.warn("Using default value: " + shouldAssertIdle, e);
		}
		StopWatch sw = new StopWatch();
		sw.start();
		// A candidate found in an earlier round is kept in tmp, so if the element disappears while
		// busy, the last busy match is still returned after the timeout.
		do {
			if (null != tmp)// Found and busy in previous round
			{
				log.debug("Element is busy being drawn, waiting for it to complete loading");
				ThreadUtils.sleep(40L);
			}

			UiNode vRootNode = checkMobileListeners(rect, zone, aCodeLocatable, key);

			if (null == vRootNode) {
				if (ZoneType.NATIVE.is(zone)) {
					vRootNode = getDumpSearch(avoidReread, null, aCodeLocatable, key);
				} else if (ZoneType.WEB.is(zone)) {
					// With avoidReread set, the previous web dump is reused instead of fetching a
					// new one; the first call always fetches because lastWebDump starts as null.
					if (null == lastWebDump || !avoidReread) {
						WebDumpFetcher dumpFetcher = HybridWebElement.createWebDump(vDevice, defaultWebView);
						DefaultDumpNode vXmlDoc = new DefaultDumpNode(null, null);
						vRootNode = new WebElementNode(vXmlDoc, dumpFetcher, null);
						IosDumpNode.markOnScreen(vRootNode, vDevice.getDeviceRectangle());
						IosDumpNode.markTopFromRoot(vRootNode);
						lastWebDump = vRootNode;
					} else
						vRootNode = lastWebDump;
				}
			}

			if (null == vRootNode) {
				throw new InternalException(null, "Can't get dump from Device",
						InternalException.ELEMENT_IDENTIFICATION);
			}
			ImageRegion vCandidate = ElementFinder.getInstance().findElement(aIndex, rect, aConfirmVisible,
					aNearbyRect, key, vRootNode);

			// An element counts as obscured only when a candidate exists and the device's region
			// capture fails for it.
			boolean isObscured = (null != vCandidate) && !vDevice.captureRegion(vCandidate.asRectangle(),
					new RegionLookup(aIndex, rect, aConfirmVisible, aNearbyRect), vCandidate.getSearchElement().isWeb());

			// After scrolling, the page has moved, so a new web dump is taken and the element
			// searched again; the old candidate's coordinates would be out of date.
			if (webAutoScroll && vCandidate != null && (isObscured || vCandidate.getSearchElement().isClickable())
					&& (vCandidate.getSearchElement() instanceof WebElementNode)) {
				try {
					if (isObscured) {
						((WebElementNode) vCandidate.getSearchElement()).performOperation(vDevice,
								OperationType.FORCE_MAKE_VISIBLE);
					} else {
						((WebElementNode) vCandidate.getSearchElement()).performOperation(vDevice,
								OperationType.MAKE_VISIBLE);
					}
					WebDumpFetcher dumpFetcher = HybridWebElement.createWebDump(vDevice, defaultWebView);
					DefaultDumpNode vXmlDoc = new DefaultDumpNode(null, null);
					vRootNode = new WebElementNode(vXmlDoc, dumpFetcher, null);
					IosDumpNode.markOnScreen(vRootNode, vDevice.getDeviceRectangle());
					IosDumpNode.markTopFromRoot(vRootNode);
					vCandidate = ElementFinder.getInstance().findElement(aIndex, rect, aConfirmVisible, aNearbyRect, key, vRootNode);
				} catch (Exception e) {
					log.warn("Failed to scroll the element into view", e);
				}
			}
			// On the first round a miss returns null at once; later rounds keep the earlier busy
			// match.
			if (null == vCandidate && null == tmp) {
				return null;
			}
			if (null != vCandidate) {
				tmp = vCandidate;
			} else {
				log.warn("The element was found in a busy state, and disappeared before exceeding timeout");
			}
			String busyStr = null;
			try {
				busyStr = tmp.getSearchElement().getPropertyValue("busy");
				// A missing or non-boolean-looking busy value is read as false, so the element
				// counts as idle and is returned at once.
				if (!CommonFuncs.parseBooleanOr(busyStr, false)) {
					// Only an empty cache entry is filled, so a region that is already cached is
					// never overwritten here.
					if (mAppiumCache.isEmptyEntry(zone, key)) {
						mAppiumCache.setResource(zone, key, tmp);
					}

					return tmp;
				}
			} catch (InternalException e) {
				log.error("Cannot parse busy property value: '" + busyStr + "'.", e);
				if (mAppiumCache.isEmptyEntry(zone, key)) {
					mAppiumCache.setResource(zone, key, tmp);
				}
				return tmp;
			}
		} while (sw.getTime() < idleTimeMillis);
		log.debug("Reached idle timeout: " + idleTimeMillis + "ms");
		// On emulators the busy state after timeout is an error, unless app.properties sets
		// assert.element.idle=false; otherwise the last busy match is cached and returned.
		if (shouldAssertIdle) {
			throw new InternalException(null,
					"The element was found in a busy state. It is still busy after exceeding a timeout of: "
							+ idleTimeMillis + "[milliseconds].\n" + "To disable the idle assertion use: "
							+ ProjectProperty.ASSERT_ELEMENT_IDLE + "=false in app.properties.",
					InternalException.OPERATION_FAILURE);
		}
		if (mAppiumCache.isEmptyEntry(zone, key)) {
			mAppiumCache.setResource(zone, key, tmp);
		}
		return tmp;
	}

	/**
	 * Edge of the web view in screen pixels, for example location 100, size 300 and scale 2.0 give
	 * 800; the center passed with it is limited by this value.
	 */
	private int getScreenLimitation(int location, int limit, double scale) {
		return (int) ((location + limit) * scale);
	}

	/**
	 * Every registered listener xpath is checked against at most one native dump and one web dump,
	 * each taken lazily and shared by all listeners. A match is reported by throwing
	 * XPathListenerException, not by a return value. The dump matching aZone is returned so the
	 * caller can reuse it, or null if no listener needed that zone.
	 */
	private UiNode checkMobileListeners(Rectangle aBoundary, String aZone, CodeLocatable aCodeLocatable,
			String aKV) {
		UiNode vCurRet = null;
		UiNode vNativeRet = null;
		WebElementNode vWebRet = null;
		DeviceControl vCtrl = getUiHandler();
		boolean vWebFailure = false;
		// Listeners are skipped during recovery, so recovery actions cannot fire a listener again.
		if (!inRecovery) {
			ImageRegion vRetR = null;
			for (String xpathKey : xpathListeners.keySet()) {
				LocatorInfo xpathListener = xpathListeners.get(xpathKey);
				String xpath = xpathListener.xpath;
				// "xpath=" is 6 characters; the prefix is removed case-insensitively, so
				// "XPath=//a" becomes "//a".
				if ((xpath.toLowerCase().startsWith("xpath="))) {
					xpath = xpath.substring(6);
				}
				String curZone = xpathListener.type;
				try {
					if (ZoneType.NATIVE.is(curZone) && (null == vNativeRet)) {
						((Device) vCtrl).setReadOnly(true);
						vNativeRet = getDumpSearch(false, null, aCodeLocatable, xpath, aKV);
						((Device) vCtrl).setReadOnly(false);
					} else if (ZoneType.WEB.is(curZone) && (null == vWebRet) && (!vWebFailure)) {
						try {
							((Device) vCtrl).setLocked(true);
							WebDumpFetcher dumpFetcher = HybridWebElement.createWebDump((Device) vCtrl, defaultWebView);
							DefaultDumpNode vXmlDoc = new DefaultDumpNode(null, null);
							vWebRet = new WebElementNode(vXmlDoc, dumpFetcher, null);
							IosDumpNode.markOnScreen(vWebRet, ((Device) vCtrl).getDeviceRectangle());
							IosDumpNode.markTopFromRoot(vWebRet);
						} catch (Exception vInnerErr) {
							vWebFailure = true;
						} finally {
							((Device) vCtrl).setLocked(false);
						}
					}
				} catch (Exception e) {
					log.warn("Failed to take " + curZone + " dump. " + e.getMessage());
					((Device) vCtrl).setReadOnly(false);
				}

				if (ZoneType.WEB.is(curZone) && null != vWebRet) {
					vRetR = ElementFinder.getInstance().findElement(0, aBoundary, false, null, xpath, vWebRet);
				} else if (ZoneType.NATIVE.is(curZone) && null != vNativeRet) {
					vRetR = ElementFinder.getInstance().findElement(0, aBoundary, false, null, xpath, vNativeRet);
				}

				if (vRetR != null) {
					log.info("xpath listener identified: " + xpath);
					XPathListenerException vListenerFoundException = new XPathListenerException();
					vListenerFoundException.listener = xpathListener;
					throw vListenerFoundException;
				}
			}
		}

		if (ZoneType.NATIVE.is(aZone)) {
			vCurRet = vNativeRet;
		} else if (ZoneType.WEB.is(aZone)) {
			vCurRet = vWebRet;
		}

		return vCurRet;
	}

	/**
	 * With freeze set, the cached search dump is returned without reading the device again;
	 * otherwise a new dump replaces the cache.
	 */
	private UiNode getDumpSearch(boolean freeze, DeviceControl aCtrl, CodeLocatable aCodeLocatable,
			String... aKeyValue) {
		if (freeze && null != lastDumpKeybord) {
			return lastDumpKeybord;
		}
		DeviceControl vCtrl = aCtrl;
		if (null == vCtrl) {
			vCtrl = getUiHandler();
		}
		if (!(vCtrl instanceof Device)) {
			throw new InternalException(null, "Can't get UI dump; No Device is set.",
					InternalException.USER_INPUT_ERROR);
		}

		lastDumpKeybord = vCtrl.dumpUi(aCodeLocatable, aKeyValue);

		return lastDumpKeybord;
	}

	private UiNode getDumpSearch(boolean freeze, DeviceControl aCtrl, DumpOptions aOption) {
		if (freeze && null != lastDumpNonInstrumented) {
			return lastDumpNonInstrumented;
		}
		DeviceControl vDesignateDevice = aCtrl;
		if (null == vDesignateDevice) {
			vDesignateDevice = getUiHandler();
		}

		lastDumpNonInstrumented = (vDesignateDevice).dumpScreen(aOption);

		return lastDumpNonInstrumented;
	}

	@Override
	public Map<String, ?> click(String aZone, String aKv, int aIndex, int aX) {
		return click(aZone, aKv, aIndex, aX, 0, 0);
	}

	public Map<String, ?> rightClick(String aZone, String aKv, int aIndex, int aX, int aY, int downTime) {
		return clickInt(aZone, aKv, aIndex, aX, aY, downTime, true, defaultClickDownTime, CodeLoc.CL0020);
	}

	public Map<String, ?> click(String aZone, int aX, int aY, int downTime, int count, int downTime2) {
		return click(aZone, String.valueOf(aX), aY, downTime, count, downTime2);
	}

	@Override
	public Map<String, ?> click(String aZone, String aKv, int aIndex, int aX, int aY, int downTime) {
		return clickInt(aZone, aKv, aIndex, aX, aY, downTime, false, defaultClickDownTime, CodeLoc.CL0021);
	}

	@Override
	public Map<String, ?> clickCoordinate(int aX, int aY, int downTime) {
		Point point;
		setCommandLogLine(getSt(), "Click at window offset x: " + aX + ", y: " + aY);
		boolean r;
		try {
			r = winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			if (r) {
				getSt().setStatus(true);
				// Offsets are relative to the application window origin (appX, appY), which starts
				// at -1 until it is set.
				point = new Point(appX + aX, appY + aY);
				ImageRegionBuilder builder = ImageRegion.builder().setDevice(getScreen(true)).setCenter(point)
						.anchorToCenter().setHeight(9).setWidth(9).setLocation(new Point(appX + aX - 4, appY + aY - 4));
				Rectangle vRegion = null;
				getSt().setElementLocation(builder.build());
				if (null == vRegion) {
					getUiHandler().click(getAppTitle(), currentWindowId, appX + aX, appY + aY, downTime, false,
							defaultClickDownTime);

				}
				point = new Point(appX + aX, appY + aY);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to click at x: " + aX + ", y: " + aY, DEFAULT_BUILD_RESPONSE);
		}
		// The response flags are 1, 4 and, when report images are enabled, 2.
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	public Map<String, ?> forceTouch(String aZone, String aKv, int aIndex, int aTouchDelay, int aPressure, int aAngle,
			int aRotation, int aDuration) {
		aKv = modifyElementNameIfNeeded(aKv);
		setCommandLogLine(getSt(), "Force touch on element '" + aKv + "'" + ((aZone != null) ? " in zone " + aZone : ""));
		try {
			checkStop();
			LocatorType res = checkZoneAndElement(aZone, aKv);
			getSt().setElementLocation(
					waitForElementInt(aZone, aKv, aIndex, 10000, getWindow(), res, 0, null, textColor, null, CodeLoc.CL0011));
			if ((getSt().getElementLocation()) != null) {
				Point loc = getSt().getElementLocation().getAnchor();
				// Pressure is clamped to 0..100 percent before the touch is sent, so for example
				// 150 becomes 100.
				if (aPressure > 100) {
					aPressure = 100;
					log.warn("Limited force to max value (100%)");
				} else if (aPressure < 0) {
					aPressure = 0;
					log.warn("Limited force to min value (0%)");
				}
				drawArrowWithinBoundaries(aAngle, aRotation, loc);
				getUiHandler().performGesture(loc.x, loc.y, aTouchDelay, aPressure, aAngle, aRotation, aDuration);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(DEFAULT_BUILD_RESPONSE | CHANGE_SCREEN_OPERATION);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to force touch on element", DEFAULT_BUILD_RESPONSE);
		}
	}

	/**
	 * The arrow end point is clamped to the screen: x stays within 0..width and y within
	 * 0..height, so a move of -50 from x=20 ends at 0.
	 */
	private void drawArrowWithinBoundaries(int moveX, int moveY, Point pFound) {

		DeviceControl uiHandler = getUiHandler();
		int h = (int) uiHandler.getPhysicalScreenSize().getHeight();
		int w = (int) uiHandler.getPhysicalScreenSize().getWidth();
		int newX, newY;
		if (moveX > 0) {
			newX = pFound.x + moveX <= w ? pFound.x + moveX : w;
		} else {
			newX = pFound.x + moveX > 0 ? pFound.x + moveX : 0;
		}
		if (moveY > 0) {
			newY = pFound.y + moveY <= h ? pFound.y + moveY : h;
		} else {
			newY = pFound.y + moveY > 0 ? pFound.y + moveY : 0;
		}

		// The start and end points are stored before drawing so the same pair is kept for later
		// use.
		getSt().setClickPoint(new Point(pFound.x, pFound.y));
		getSt().setSecondPoint(new Point(newX, newY));
		uiHandler.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);
	}

	public Map<String, ?> longClick(final String screenshotName, final String elementName, final int xOffset, final int yOffset, final int index,
			final int elementSearchTimeout) {
		// A fixed 2000 ms value is passed to clickInt for a long press.
		return clickInt(screenshotName, elementName, xOffset, yOffset, index, elementSearchTimeout, false, 2000, CodeLoc.CL0022);
	}

	public Map<String, ?> p2cx(int value) {
		setCommandLogLine(getSt(), "Percentage to pixels");
		getSt().setStatus(true);
		// On failure the response is rebuilt after the error is set, so the map carries the error
		// instead of the earlier success.
		Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
		Point point = p2cPoint(value);
		if (point != null) {
			map.put("pixel", point.x);
			map.put("text", "Pixels: " + point.x);
		} else {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to get screen dimension");
			map = buildResponse(DEFAULT_BUILD_RESPONSE);
		}
		return map;
	}

	public Map<String, ?> p2cy(int value) {
		setCommandLogLine(getSt(), "Percentage to pixels");
		getSt().setStatus(true);
		Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
		Point point = p2cPoint(value);
		if (point != null) {
			map.put("pixel", point.y);
			map.put("text", "Pixels: " + point.y);
		} else {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to get screen dimension");
			map = buildResponse(DEFAULT_BUILD_RESPONSE);
		}
		return map;
	}

	@Override
	public Map<String, ?> getConnectedDevices() {
		setCommandLogLine(getSt(), "Collect all the connected devices");
		getSt().setStatus(true);
		String val = "";
		for (Device d : DeviceManager.getInstance().getDevices()) {
			// Devices in Ready, Open or Unknown state are listed; others are left out.
			if (d.getState() == DeviceStatus.Ready || d.getState() == DeviceStatus.Open || d.getState() == DeviceStatus.Unknown) {
				val += d.getDeviceInfo().toString() + "\n";
			}
		}
		getSt().setText("\nconnected devices:\n" + val);
		Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
		map.put("text", val);
		return map;
	}

	public Map<String, ?> getSimCard() {
		GetDeviceSimCard getDeviceSimCard;
		getDeviceSimCard = new GetDeviceSimCard(getSt(), DEFAULT_BUILD_RESPONSE);
		return executeCommand(getDeviceSimCard);
	}

	public Map<String, ?> getSimCards(boolean status) {
		ListSimCards listSimCards;
		listSimCards = new ListSimCards(getSt(), status, DEFAULT_BUILD_RESPONSE);
		return executeCommand(listSimCards);
	}

	public Map<String, ?> setSimCard(String simNumber) {
		BaseCommand simCard;
		simCard = new SimCardCommand(getSt(), simNumber, DEFAULT_BUILD_RESPONSE);
		return executeCommand(simCard);
	}

	/**
	 * The command acts on the device whose serial is stored in appTitle; without one it only
	 * records an error and still returns a response built from the command.
	 */
	private Map<String, ?> executeCommand(final BaseCommand command) {
		Device d = DeviceManager.getInstance().findDeviceBySerial(appTitle);
		if (d != null) {
			try {
				command.addArgument(d.getDeviceInfo().getSerialNumber());
				command.execute();
			} catch (Exception e) {
				return buildExceptionResponse(e, e.getMessage());
			}
		} else {
			command.getSt().setErrorMessage("You must set a device first");
		}
		return buildResponseFromCommandAction(command);
	}

	public Map<String, ?> getPickerValues(final String screenshotName, final String elementName, final int duration, int index) {
		final String checkedUnifiedElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Get Picker Values for" + checkedUnifiedElementName);

		try {
			checkStop();

			LocatorType locatorType = checkZoneAndElement(screenshotName, checkedUnifiedElementName);
			getSt().setElementLocation(
					waitForElementInt(screenshotName, checkedUnifiedElementName, duration, opsTimeout.intValue(), getWindow(), locatorType, 0, null, textColor, null,
							CodeLoc.CL0012));

			// A missing location means the element was not found within the timeout, reported as
			// status false rather than an exception.
			if (getSt().getElementLocation() != null) {
				final UiNode node = getSt().getSearchElement();
				getSt().setFound(true);
				getSt().setValues(getUiHandler().getPickerValues(node, index));
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
				getSt().setErrorMessage("Picker element " + checkedUnifiedElementName + "from zone" + screenshotName + "was not found");
			}
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to execute get picker values", DEFAULT_BUILD_RESPONSE);
		}

	}

	public Map<String, ?> getElementCount(final String screenshotName, String elementName) {
		final String checkedUnifiedElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Count the number of times '" + checkedUnifiedElementName + "' is found");
		int count;
		try {
			checkStop();
			count = getElementCountInt(screenshotName, checkedUnifiedElementName, getWindow());
			getSt().setStatus(true);
			Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
			map.put("count", count);
			map.put("text", "Count: " + count);
			return map;

		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to execute get element count", DEFAULT_BUILD_RESPONSE);
		}
	}

	@Override
	public Map<String, ?> getAllValues(final String screenshotName, final String elementName, String property) {
		final String checkedUnifiedElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Get all values with property - " + property + " - for " + checkedUnifiedElementName + "'"
				+ ((screenshotName != null) ? " in zone " + screenshotName : ""));
		UiNode[] nodes = null;
		UiNode dump;
		// The screenshot is taken before the search, so the reported image shows the screen being
		// queried.
		getSt().setScreenshotOnce(getScreen(true));

		checkZoneAndElement(screenshotName, checkedUnifiedElementName);
		try {

			winActiveWait(this.getSt());

			String[] xpath = getXPath(screenshotName, checkedUnifiedElementName, 0);
			if (xpath == null) {
				throw new InternalException(null, MessageBundle.getString("message.non.zone.support.error"), InternalException.USER_INPUT_ERROR);
			}
			// Index 0 holds the kind ("WEB" or "NATIVE") and index 1 the XPath, as built by
			// getXPath.
			String theXpath = xpath[1];

			DeviceControl uiHandler = getUiHandler();
			if (xpath[0].equals("WEB")) {
				if (theXpath != null) {
					// The "xpath=" prefix is stripped case-insensitively before evaluation.
					if (theXpath.toLowerCase().startsWith("xpath=")) {
						theXpath = theXpath.substring(6);
					}
					WebDumpFetcher webFetcher = HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);
					DefaultDumpNode nativeDump = new DefaultDumpNode(null, null);
					WebElementNode webDump = new WebElementNode(nativeDump, webFetcher, null);

					Rectangle markRect = null;
					// An XPath mentioning "onscreen" gets the device rectangle so on-screen
					// marking can be applied.
					if (theXpath.toLowerCase().contains("onscreen")) {
						markRect = uiHandler.getDeviceRectangle();
					}
					var options1 = OptionsFactory.withSkipHidden(true);
					nodes = ElementFinder.getInstance().evaluateXPath(theXpath, webDump, options1.setBounds(markRect));
				}

			} else {
				dump = uiHandler.dumpUi(CodeLoc.CL0122, new String[] { theXpath });

				String finalXpath = fixElementName(uiHandler, ZoneType.NATIVE, theXpath);
				// The prefix of six characters matches "xpath=", which fixElementName is expected
				// to keep on the native path; a shorter or missing prefix would cut into the
				// expression itself.
				finalXpath = finalXpath.substring(6);
				nodes = ElementFinder.getInstance().evaluateXPath(finalXpath, dump, false, true);
			}

			ArrayList<UiNode> l = new ArrayList<UiNode>();
			List<String> values = Lists.newArrayList();

			if (nodes != null && nodes.length > 0) {

				for (UiNode e : nodes) {
					l.addAll(getAllElementsWithProperty(property, e));
				}

				if (l.size() > 0) {
					values.addAll(Collections2.transform(l, new PropertyValueFunction(this, property)));
				} else {
					values.add("NULL");
				}
			}
			// An empty list means no node matched at all; a single "NULL" entry instead means
			// nodes matched but none of them or their descendants carried the property, so status
			// is still true.
			getSt().setStatus(values.size() > 0);
			getSt().setValues(new String[values.size()]);
			getSt().setValues(values.toArray(getSt().getValues()));
			StringBuffer stringBuffer = new StringBuffer();
			for (String value : getSt().getValues()) {
				stringBuffer.append(value + "\n");
			}
			getSt().setText("\n" + stringBuffer.toString());
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get All values with property of '" + checkedUnifiedElementName + "'", DEFAULT_BUILD_RESPONSE);
		}
	}

	/**
	 * Walks the whole subtree depth first and collects every node, the root included, whose
	 * property value is non-null; an empty string still counts as present.
	 */
	private List<UiNode> getAllElementsWithProperty(String property, UiNode node) {
		List<UiNode> list = Lists.newArrayList();
		String val = node.getPropertyValue(property);
		if (val != null) {
			list.add(node);
		}
		for (UiNode child : node.getChildren()) {
			list.addAll(getAllElementsWithProperty(property, child));
		}
		return list;
	}

	/**
	 * Returns a pair of kind and XPath, or null for locator types that have no XPath form
	 * (ELEMENT, COMPOSE, OCR, or a COMPLEX zone with neither a native name for this device type
	 * nor a web element).
	 */
	private String[] getXPath(String zoneName, String elementName, int index) {
		LocatorType locatorType = checkZoneAndElement(zoneName, elementName);
		winActiveWait(this.getSt());
		switch (locatorType) {
		case ELEMENT:
			return null;
		case COMPLEX:
			// if the zone has a defined element name for the current device type, return this name as xpath
			DeviceType deviceType = getUiHandler().getDeviceType();
			ImageElement zone = zoneController.findEnabledObject(zoneName, elementName);
			if (zone != null && zone.isEnabledFor(deviceType) && zone.getNativeSpec(deviceType) != null) {
				return new String[] { "NATIVE", valueToXPath(zone.getNativeSpec(deviceType), null) };
			} else if (zone != null && zone.isWebEnabled()) {
				return new String[] { "WEB", valueToXPath(zone.getWebMethod() + "=" + zone.getWebValue(), null) };
			}
			return null;
		case NATIVE:
			return new String[] { "NATIVE", valueToXPath(elementName, null) };
		case WEB:
			return new String[] { "WEB", valueToXPath(elementName, null) };
		case COMPOSE:
			return null;
		case OCR:
			return null;
		default:
			return null;
		}
	}

	private String valueToXPath(String elementName, String mode) {
		if (elementName == null) {
			return null;
		}
		if (mode == null) {
			mode = "";
		}
		// if it is already an xpath, return it as is.
		if (elementName.toLowerCase().startsWith("xpath=")) {
			return elementName;
		}
		int ix = elementName.indexOf('=');
		// A name without "=" is matched against the text attribute.
		if (ix == -1) { // text only, no search mode.
			elementName = "xpath=//*[@text=" + XPathUtils.generateConcatForXPath(elementName) + " " + mode + "]";
		} else { // text with search mode.
			// A name starting with "/" that contains "=" is taken as a full path already and
			// returned unchanged, without the "xpath=" prefix.
			if (elementName.toLowerCase().startsWith("/")) { // can't fix elementName, already long path to element.
				return elementName;
			} else {
				String name = elementName.substring(ix + 1);
				String searchType = elementName.substring(0, ix);
				if ("text".equals(searchType)) {
					elementName = "xpath=//*[@" + searchType + "=" + XPathUtils.generateConcatForXPath(name) + " " + mode + "]";
				} else {
					elementName = "xpath=//*[@" + searchType + "='" + name + "' " + mode + "]";
				}
			}
		}
		return elementName;
	}

	@Override
	public int getElementCountInt(final String screenshotName, final String elementName, final Rectangle deviceRect) {
		return getElementCountInt(screenshotName, elementName, deviceRect, 1);
	}

	@Override
	public int getElementCountInt(final String screenshotName, final String elementName, final Rectangle deviceRect, int options) {
		// Bit 1 is always forced on, so callers cannot clear it even when passing options without
		// it.
		options |= 1;

		LocatorType locatorType;
		locatorType = checkZoneAndElement(screenshotName, elementName);

		getSt().setScreenshotOnce(getScreen(false));
		final DeviceControl uiHandler = getUiHandler();

		// COMPOSE locators cannot be counted, so -1 tells callers the count is unavailable.
		if (locatorType == LocatorType.COMPOSE) {
			return -1;
		} else if (locatorType == LocatorType.OCR) {
			if (!winActiveWait(getSt()) || !LicenseUtils.getLicenseHolder().isLicensed()) {
				throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
			}
			return OcrHelper.getInstance().findText(elementName, getScreenInFullQuality(false).getImage(), deviceRect, ocrIgnoreKeySensitive, ocrZoom, ocrProcessAll, textColor != null,
					ocrTrainingPath, textColor, sensitivity, language, false, null, ignoreOcrRecommendation).length;

		} else if (locatorType == LocatorType.NATIVE) {
			winActiveWait(this.getSt());
			int count = 0;
			String finalElementName = fixElementName(uiHandler, ZoneType.NATIVE, elementName);
			// Only a name already in XPath form is evaluated against a fresh native dump; a null
			// dump leaves the count at 0.
			if (finalElementName != null && finalElementName.toLowerCase().startsWith("xpath=")) {
				if (finalElementName.toLowerCase().startsWith("xpath=")) {
					finalElementName = finalElementName.substring(6);
				}
				UiNode dump = uiHandler.dumpUi(CodeLoc.CL0125, new String[0]);
				if (dump != null) {
					count = ElementFinder.getInstance().evaluateXPath(finalElementName, dump, false, true).length;
				}
			} else {
				// Waits up to 2000 ms for the element first so that findElements sees a settled
				// screen; the wait result itself is not used.
				waitForElementInt("NATIVE", finalElementName, 0, 2000, getWindow(), LocatorType.NATIVE, options, null, textColor, null, CodeLoc.CL0013);
				final List result = uiHandler.findElements(null, finalElementName);

				if (result != null) {
					count = getElementsIn(result).size();
				}
			}

			return count;
		} else {
			if (locatorType == LocatorType.COMPLEX) {

				DeviceType deviceType = uiHandler.getDeviceType();
				// if the zone has a defined element name for the current device type, check if present
				final ImageElement zone = zoneController.findEnabledObject(screenshotName, elementName);
				if (zone != null && zone.isEnabledFor(deviceType) && zone.getNativeSpec(deviceType) != null) {
					// The native wait is only a best effort before image identification, so any
					// failure here is ignored and identification still runs.
					try {
						waitForElementInt("NATIVE", zone.getNativeSpec(deviceType), 0, 2000, getWindow(), LocatorType.NATIVE, options, null, textColor, null,
								CodeLoc.CL0014);
					} catch (Throwable t) {
					}
				}
				SearchOutcome result = new ImageIdentifier().identify(zoneController, uiHandler, screenshotName, elementName, getScreen(false).getImage(), deviceRect, 0, true,
						6000L, false, true, language, false, null, project, defaultWebView, this);
				// The largest count among the image, native, text and web searches wins; a result
				// where all four are -1 is reported as 0 rather than as an error.
				int count = Math.max(Math.max(Math.max(result.imageCount, result.nativeCount), result.textCount), result.webCount);
				if (count == -1) {
					count = 0;
				}
				return count;
			} else if (locatorType == LocatorType.WEB) {
				String searchColumn = "text";
				int count = 0;
				String finalElementName = fixElementName(uiHandler, ZoneType.WEB, elementName);
				String xpathPrefix = "xpath=";
				if (finalElementName != null && finalElementName.toLowerCase().startsWith(xpathPrefix)) {
					String xpathExpression = finalElementName.substring(xpathPrefix.length());

					WebDumpFetcher webFetcher = HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);
					DefaultDumpNode nativeDump = new DefaultDumpNode(null, null);
					WebElementNode webDump = new WebElementNode(nativeDump, webFetcher, null);
					// Visibility and top position are marked on the web dump before evaluating, so
					// XPath predicates depending on them can match.
					IosDumpNode.markOnScreen(webDump, ((Device) uiHandler).getDeviceRectangle());
					IosDumpNode.markTopFromRoot(webDump);
					count = ElementFinder.getInstance().evaluateXPath(xpathExpression, webDump, false, true).length;
					return count;
				}
				String elementNameToFind = finalElementName;
				// A name such as "id=login" searches the id column for "login"; without "=" the
				// whole name is searched in the text column.
				int iEqualsIx = finalElementName.indexOf('=');
				if (-1 < iEqualsIx) {
					searchColumn = finalElementName.substring(0, iEqualsIx);
					elementNameToFind = finalElementName.substring(iEqualsIx + 1);
				}
				count = uiHandler.countElements(defaultWebView, 0, searchColumn, elementNameToFind);
				return count;
			} else {
				if (winActiveWait(getSt())) {
					return zoneController.countObjectMatches(getScreen(false).getImage(), elementName, screenshotName, getWindow());
				} else {
					throw new InternalException(null, "Failed to init device", InternalException.DEVICE_INTERACTION);
				}
			}
		}
	}

	public Map<String, ?> getElementCountIn(final String screenshotName, final String elementName, int searcIn, String boundaryAnchor,
			final String boundaryScreenshotName, final String boundaryElementName, final int xOffset, final int yOffset) {
		// The name passed through modifyElementNameIfNeeded is the searched element, not the
		// boundary one, despite the variable name.
		final String finalBoundaryElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Count the number of times '" + boundaryElementName + " : " + boundaryScreenshotName + "' is found " + boundaryAnchor.toLowerCase()
				+ " relative to '" + finalBoundaryElementName + " : " + screenshotName + "'");

		final int count = getElementCountForInCmd(screenshotName, finalBoundaryElementName, boundaryAnchor, boundaryScreenshotName, boundaryElementName, xOffset, yOffset, searcIn);

		// Status is set true only for a non-negative count; -1 leaves whatever status was set
		// before.
		if (count > -1) {
			getSt().setStatus(true);
		}
		Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
		map.put("count", count);
		map.put("text", "Count: " + count);
		return map;
	}

	@Override
	public Map<String, ?> touchDown(final String screenshotName, String elementName, final int elementSearchTimeout) {
		elementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Hold Touch on element '" + elementName + "'" + ((screenshotName != null) ? " in zone " + screenshotName : ""));
		final int duration = 10000;
		try {
			checkStop();
			LocatorType locatorType = checkZoneAndElement(screenshotName, elementName);
			getSt().setElementLocation(
					waitForElementInt(screenshotName, elementName, elementSearchTimeout, duration, getWindow(), locatorType, 0, null, textColor, null, CodeLoc.CL0015));

			if (getSt().getElementLocation() != null) {
				final Point point = getSt().getElementLocation().getAnchor();
				getUiHandler().touchDown(point);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			// The response flags include the screen-change bit so a report image can be posted
			// after the touch.
			return buildResponse(DEFAULT_BUILD_RESPONSE | CHANGE_SCREEN_OPERATION);
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to touch down on element.", DEFAULT_BUILD_RESPONSE);
		}
	}

	@Override
	public Map<String, ?> touchMove(final String screenshotName, String elementName, final int elementSearchTimeout) {
		elementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "TouchMove to element '" + elementName + "'" + ((screenshotName != null) ? " in zone " + screenshotName : ""));
		final int duration = 10000;
		try {
			checkStop();

			LocatorType locatorType = checkZoneAndElement(screenshotName, elementName);
			getSt().setElementLocation(
					waitForElementInt(screenshotName, elementName, elementSearchTimeout, duration, getWindow(), locatorType, 0, null, textColor, null, CodeLoc.CL0016));

			if (getSt().getElementLocation() != null) {
				final Point point = getSt().getElementLocation().getAnchor();
				// The element is located before this check, so a touchMove without a prior
				// touchDown still spends the search time before failing.
				if (!getUiHandler().isTouching()) {
					throw new InternalException(null, "TouchDown should be performed before touchMove", InternalException.USER_INPUT_ERROR);
				}
				getUiHandler().touchMove(point.x, point.y);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(DEFAULT_BUILD_RESPONSE | CHANGE_SCREEN_OPERATION);
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to TouchMove to element.", DEFAULT_BUILD_RESPONSE);
		}
	}

	@Override
	public Map<String, ?> touchUp() {
		setCommandLogLine(getSt(), "Touch Up from last coordinate touched down.");
		try {
			if (!getUiHandler().isTouching()) {
				throw new InternalException(null, "TouchDown should be performed before touchUp", InternalException.USER_INPUT_ERROR);
			}
			getUiHandler().touchUp();
			getSt().setFound(true);
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE | CHANGE_SCREEN_OPERATION);
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to Touch Up from last coordinate touched down.", DEFAULT_BUILD_RESPONSE);
		}
	}

	@Override
	public Map<String, ?> touchDownCoordinate(final int x, final int y) {
		setCommandLogLine(getSt(), "Hold Touch down at X,Y coordinates related to the device screen");
		int realX = x;
		int realY = y;
		try {
			boolean apSwitched = winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			if (apSwitched) {
				// The point shown in the report is offset by the application origin, while the
				// device is touched at the raw x and y.
				final Point anchor = new Point(appX + realX, appY + realY);
				// The offset point must fall inside the screen size, otherwise the touch is
				// rejected as user input error.
				if (new Rectangle(getUiHandler().getPhysicalScreenSize()).contains(anchor)) {
					// Builds a 9 by 9 marker centred on the point; for x=100, y=200 with a zero
					// origin the box starts at (96, 196).
					ImageRegionBuilder builder = ImageRegion.builder().setDevice(getScreen(true)).setCenter(anchor).anchorToCenter().setHeight(9).setWidth(9)
							.setLocation(new Point(appX + realX - 4, appY + realY - 4));
					getSt().setElementLocation(builder.build());
					getUiHandler().touchDown(new Point(realX, realY));
					getSt().setStatus(true);
				} else {
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point", InternalException.USER_INPUT_ERROR);
				}
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to touch down at x: " + realX + ", y: " + realY);
		}
		// Flags 1 and 4 are always sent, plus the screen-change bit when it is enabled.
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}
	

	@Override
	public Map<String,?> touchMoveCoordinate(final int x, final int y) {
		setCommandLogLine(getSt(), "Move from last Touched down element/coordinate to specified coordinate location");
		try {
			final boolean active = winActiveWait(getSt());
			// The screenshot is taken before the activity check, so a failed step still has an
			// image attached.
			getSt().setScreenshotOnce(getScreen(true));
			if (!active) {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
			// The caller's x and y are relative to the application, so appX and appY are added to
			// get a screen point.
			Point screenPoint = new Point(this.appX + x, this.appY + y);
			Rectangle screenDimension = new Rectangle(getUiHandler().getPhysicalScreenSize());

			if (!screenDimension.contains(screenPoint)) {
				throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",
						InternalException.USER_INPUT_ERROR);
			}

			// 9x9 region centered on the target point
			ImageRegionBuilder imgRe = ImageRegion.builder().setDevice(getScreen(true)).setCenter(screenPoint).anchorToCenter();
			imgRe = imgRe.setHeight(9).setWidth(9);
			// Shifting the origin back by 4 centres the 9x9 box on the target, so it spans x-4 to
			// x+4. For example, a target at 100 gives columns 96 to 104.
			imgRe = imgRe.setLocation(new Point(this.appX + x - 4, this.appY + y - 4));
			getSt().setElementLocation(imgRe.build());
			// The touch-down check runs after the element location is recorded, so the report
			// marks the requested point even when the move is rejected.
			if (!getUiHandler().isTouching()) {
				throw new InternalException(null, "TouchDown should be performed before touchMove",
						InternalException.USER_INPUT_ERROR);
			}
			getUiHandler().touchMove(screenPoint.x, screenPoint.y);
			getSt().setStatus(true);
		} catch (final Throwable e) {
			return buildExceptionResponse(e, ("Failed to touch move to x: " + x + ", y: " + y));
		}
		// The flags combine to 5, or to 7 when posting images in the report is enabled, because
		// CHANGE_SCREEN_OPERATION is then 1 << 1 = 2.
		return buildResponse(INIT_OCR_PARAMS | Controller.CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}
	
	@Override
	public Map<String, ?> startMultiGesture(final String gestureName) {
		checkStop();
		// Only one gesture can be built at a time. It is cleared when performMultiGesture gets
		// past its start and non-gesture command checks, whether or not performing succeeds.
		if (null != multiGesture) {
			getSt().setStatus(false);
			final String exceptionMessage = "A previous multi gesture has not been performed yet.\n" +
			  "Please finish previous multi gesture before starting a new one.";
			log.error("Gesture can't be started, since a previous gesture hasn't been performed yet.");
			
			return buildExceptionResponse(new InternalException(null, exceptionMessage,
					InternalException.USER_INPUT_ERROR), exceptionMessage);
		}
		// A null or empty name is replaced, so the log line and the later perform message always
		// have a name.
		String nameToSet = (null != gestureName && !gestureName.isEmpty()) ? gestureName : "Unnamed gesture";
		multiGesture = new GestureSequence(nameToSet);
		final String commandLog = "Start gesture steps - " + nameToSet;
		setCommandLogLine(getSt(), commandLog);
		getSt().setStatus(true);
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> performMultiGesture() {
		checkStop();
		final String errorMessage;

		if (null == multiGesture) {
			getSt().setStatus(false);
			errorMessage = "Gesture can't be performed, since it was not started!";
			setCommandLogLine(getSt(), errorMessage);
			getSt().setErrorMessage(errorMessage);
			log.error(errorMessage);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture should be started before it's performed.");
		} else if (nonGestureCommandExecutedDuringGestureBuilding) {
			// The flag is reset here, but the gesture itself stays open, so the next perform call
			// can run it.
			nonGestureCommandExecutedDuringGestureBuilding = false;
			getSt().setStatus(false);
			errorMessage = "Gesture not performed - non-gesture commands are not allowed " +
					"between start- and perform- gesture commands.";
			setCommandLogLine(getSt(), "Gesture not performed");
			getSt().setErrorMessage(errorMessage);
			return buildExceptionResponse(new InternalException(null, errorMessage,
					InternalException.USER_INPUT_ERROR), errorMessage);
		}

		log.debug("Perform Gesture command - will get position of any element that was not given with coordinates.");
		try {
			// Events given by zone and element are resolved to screen points only now, from the
			// current screen, and not when they were added.
			List actions = multiGesture.resolveEvents(this::getElementCenterFromLastDump);
			String name = multiGesture.getName();
			// The gesture is cleared before it is performed, so a failure inside performGesture
			// still discards it and a new start is required. If resolveEvents throws, the catch
			// below discards it.
			multiGesture = null; // after it was performed, nullify the gesture - new one should be started.
			getUiHandler().performMultiTouch(actions);
			setCommandLogLine(getSt(), "Perform gesture: " + name);
			getSt().setStatus(true);
		} catch (Throwable e) {
			errorMessage = "Error encountered while building gesture" +
					(null != e.getMessage() ? (" : " + e.getMessage()) : "");
			log.error(errorMessage, e);
			multiGesture = null;
			setCommandLogLine(getSt(), "Failed to perform gesture. " + errorMessage);
			getSt().setErrorMessage(errorMessage);
			getSt().setException(e);
			getSt().setStatus(false);
			return buildExceptionResponse(e, errorMessage);
		}

		return buildResponse(INIT_OCR_PARAMS | Controller.CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	/**
	 * Returns the anchor of the element found. When nothing is found it throws, and
	 * performMultiGesture catches that and reports the gesture as failed.
	 */
	private Point getElementCenterFromLastDump(String zoneName, String elementName, int timeout) {
		ElementPosition r = this.waitForElementInt(zoneName, elementName, timeout, 1000,
				this.getWindow(), this.checkZoneAndElement(zoneName, elementName),
				8, null, this.textColor,
				null, CodeLoc.CL0017);
		if (null == r) {
			final String errorMessage = "Unable to find element " + elementName + " from zone " + zoneName;
			log.error(errorMessage);
			throw new ElementNotFoundException(errorMessage);
		}
		return r.getAnchor();
	}

	@Override
	public Map<String, ?> multiTouchDown(final String zone, final String element, final int timeout, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch down with finger " + contactID + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new ZoneEvent(zone, element, timeout, contactID, TouchAction.TOUCH_DOWN))
		);
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiTouchDownCoordinate(final int x, final int y, final int contactID) {
		checkStop();

		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}

		// The point is checked exactly as given, without the appX/appY shift that
		// touchMoveCoordinate applies.
		if (!isPointOnScreenDimension(x, y)) {
			final String errorMessage = "The screen dimension doesn't contain the X, Y point";
			log.error(errorMessage);
			return buildExceptionResponse(
					null,
					errorMessage
			);
		}

		setCommandLogLine(getSt(), "Add touch down with finger " + contactID + ", on x: " + x + ", y:" + y);

		executeAndSetStatus(
				() -> multiGesture.addEvent(new PointEvent(x, y, contactID, TouchAction.TOUCH_DOWN))
		);
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiTouchMove(final String zone, final String element, final int timeout, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + contactID + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(() -> multiGesture.addEvent(new ZoneEvent(zone, element, timeout, contactID, TouchAction.TOUCH_MOVE)));
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiTouchMoveCoordinate(final int x, final int y, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + contactID + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(() -> multiGesture.addEvent(new PointEvent(x, y, contactID, TouchAction.TOUCH_MOVE)));
		return buildResponse(NO_OPTION);
	}
	
	@Override
	public Map<String, ?> multiTouchUp(final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch up with finger " + contactID);

		executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateIndependentEvent(contactID, TouchAction.TOUCH_UP)));
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiClick(String zone, String element, int timeout, int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add click with finger " + contactID + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new ZoneEvent(zone, element, timeout, contactID, TouchAction.CLICK))
		);
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiClickOffset(String zone, String element, int timeout, int offsetX, int offsetY, int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add click with finger " + contactID + "in offset x: " + offsetX + ", y: " + offsetY + " , on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new OffsetZoneEvent(zone, element, timeout, offsetX, offsetY, contactID, TouchAction.CLICK))
		);
		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiClickCoordinate(final int x, final int y, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		if (!isPointOnScreenDimension(x, y)) {
			final String errorMessage = "The screen dimension doesn't contain the X, Y point";
			log.error(errorMessage);
			return buildExceptionResponse(
					null,
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add click with finger " + contactID + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new PointEvent(x, y, contactID, TouchAction.CLICK))
		);
		return buildResponse(NO_OPTION);
	}

	/**
	 * Rectangle.contains leaves out the far right and bottom edges. With a width of 1080 and
	 * origin 0, x = 1079 passes and x = 1080 fails.
	 */
	private boolean isPointOnScreenDimension(int x, int y) {
		Point screenPoint = new Point(x, y);
		Rectangle screenDimension = new Rectangle(getUiHandler().getPhysicalScreenSize());
		if (!screenDimension.contains(screenPoint)) {
			return false;
		}
		return true;
	}

	/**
	 * Perform a swipe on the screen from offset distance from the edge in given
	 * direction, for given time.
	 * @param direction- Directions available: {Up, Down, Left, Right, Inside}.
	 * 			- If direction is Inside, an error response is returned.
	 * @param offset- Distance from the edge of the screen from which to start the swipe.
	 * @param time- Duration of the swipe in milliseconds.
	 * @param contactId- Finger ID.
	 */
	public Map<String, ?> multiSwipe(String direction, int offset, int time, int contactId) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		try {
			// An unknown direction string throws here and is reported by the catch below. Inside
			// is parsed fine but rejected explicitly.
			Direction directionEnum = Direction.valueOfIgnoringCaseOrThrow(direction);
			if (Direction.Inside.equals(directionEnum)) {
				final String errorMessage = "Unsupported direction for swupe - " + direction;
				log.error(errorMessage);
				getSt().setStatus(false);
				return buildExceptionResponse(
						new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR),
						errorMessage
				);
			}
		} catch (Exception e) {
			final String errorMessage = "Unsupported direction for swipe. Should be one of: Up, Down, Left, Right.";
			log.error(errorMessage);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMessage);
			return buildExceptionResponse(
					e,
					errorMessage
			);
		}
		// Zero is accepted for both offset and time; only negative values are rejected.
		if (offset < 0 || time < 0) {
			final String errorMessage = "Offset and swipe time must no be negative.";
			log.error(errorMessage);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMessage);
			return buildExceptionResponse(
					new IllegalArgumentException(errorMessage),
					errorMessage
			);
		}

		final String msgLog = "Add swipe with finger " + contactId + " from offset " + offset + ", in direction: "
				+ direction + ", for " + time + "ms.";
		log.debug(msgLog);
		setCommandLogLine(getSt(), msgLog);

		// An empty result throws InternalException, which is not caught in this method and
		// propagates to the caller.
		FiniteLine line = getLineAcrossScreenByDirection(direction, getWindow(), offset)
				.orElseThrow(() -> new InternalException(
						null,
						"Failed to prepare swipe operation.",
						InternalException.UNKNOWN
					)
				);

		// The swipe is added directly to the sequence, so the status is set here rather than
		// through executeAndSetStatus.
		multiGesture.addSwipe(time, contactId, line);
		getSt().setStatus(true);

		return buildResponse(NO_OPTION);
	}

	@Override
	public Map<String, ?> multiWait(final int time, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add wait of " + time + "ms for finger " + contactID);
		executeAndSetStatus(() -> multiGesture.addEvent(new WaitEvent(contactID, time)));
		return buildResponse(NO_OPTION);
	}
	
	/**
	 * Counts the elements matching inZone/inElement that lie inside the region found for
	 * zone/element. Any failure returns 0.
	 */
	private int getElementCountForInCmd(String zone, String element, String inZone, String inElement,
			String region, int offsetX, int offsetY, int timeout) {
		int result = 0;
		// Auto scroll is turned off only during the lookup of the outer element. It is restored on
		// success and again in the catch, so a failed lookup cannot leave it disabled.
		final boolean oldAutoScroll = this.webAutoScroll;
		try {
			this.checkStop();
			final LocatorType lt = this.checkZoneAndElement(zone, element);
			this.webAutoScroll = false;
			this.getSt().setElementLocation(this.waitForElementInt(zone, element, timeout, 10, this.getWindow(), lt,
					0, null, this.textColor, null, CodeLoc.CL0018));
			this.webAutoScroll = oldAutoScroll;
			if (this.getSt().getElementLocation() == null) {
				throw new Exception("Element was not found");
			}
			this.calcAreaRelativeToElement(region, offsetX, offsetY, 0, 0, false);
			final LocatorType inLocatorType = this.checkZoneAndElement(inZone, inElement);
			DeviceControl uiHandler = this.getUiHandler();
			// COMPOSE locators are not counted and always give 0.
			if (inLocatorType == LocatorType.COMPOSE) {
				return result;
			} else if (inLocatorType == LocatorType.OCR) {
				final boolean active = this.winActiveWait(this.getSt());
				this.getSt().setScreenshotOnce(this.getScreen(false));
				if (!active || !LicenseUtils.getLicenseHolder().isLicensed()) {
					throw new Exception("Failed to operate OCR");
				}
				// The OCR count is the number of text matches returned for inElement.
				result = OcrHelper.getInstance().findText(inElement,
						this.getScreenInFullQuality(false).getImage(), this.getWindow(),
						this.ocrIgnoreKeySensitive, this.ocrZoom, this.ocrProcessAll,
						this.textColor != null, this.ocrTrainingPath, this.textColor, this.sensitivity,
						this.language, false,
						null, this.ignoreOcrRecommendation).length;
				return result;
			} else if (inLocatorType == LocatorType.NATIVE) {
				if ((inElement != null)
						&& ((inElement.startsWith("/") || inElement.toLowerCase().startsWith("xpath=")))) {
					if (inElement.toLowerCase().startsWith("xpath=")) {
						// Removes the six-character "xpath=" prefix, matched case-insensitively,
						// leaving the bare expression.
						inElement = inElement.substring(6);
					}
					UiNode root = uiHandler.dumpUi(CodeLoc.CL0123, new String[] { inElement });
					UiNode[] nodes = com.torlelin.image.xpath.ElementFinder.getInstance().evaluateXPath(inElement, root, false, true);
					// Only nodes whose visible bounds fall inside the step bounds are counted.
					return this.getElementsIn(nodes).size();
				} else {
					// Non-XPath native locators go straight to findElements. A null result counts
					// as 0, and only elements visible inside the step bounds are counted.
					final List<WebElement> elements = uiHandler.findElements(null, inElement);
					final List<WebElement> visibleNative = new ArrayList<WebElement>();
					if (elements != null) {
						for (WebElement e : elements) {
							final Rectangle rec = new Rectangle(e.getLocation().getX(), e.getLocation().getY(),
									e.getSize().getWidth(), e.getSize().getHeight());
							if (com.torlelin.image.xpath.ElementFinder.getInstance().isVisible(this.getSt().getBounds(), rec, false)) {
								visibleNative.add(e);
							}
						}
					}
					return visibleNative.size();
				}
			} else if (inLocatorType == LocatorType.WEB) {
				String what = "text";
				if ((inElement != null)
						&& ((inElement.startsWith("/") || inElement.toLowerCase().startsWith("xpath=")))) {
					if (inElement.toLowerCase().startsWith("xpath=")) {
						inElement = inElement.substring(6);
					}
					final WebDumpFetcher dumpNode = HybridWebElement.createWebDump(((Device) uiHandler), this.defaultWebView);
					DefaultDumpNode start = new DefaultDumpNode(null, null);
					WebElementNode root = new WebElementNode(start, dumpNode, null);
					IosDumpNode.markOnScreen(root, ((Device) uiHandler).getDeviceRectangle());
					IosDumpNode.markTopFromRoot(root);
					UiNode[] nodes = com.torlelin.image.xpath.ElementFinder.getInstance().evaluateXPath(inElement, root, false, true);
					return this.getElementsIn(nodes).size();
				}
				String name = inElement;
				// The locator is split at the first '='. For example, "id=login" gives what "id"
				// and name "login", and "a=b=c" gives "a" and "b=c". Without '=', what stays
				// "text" and the whole string is the name.
				int pos = inElement.indexOf('=');
				if (pos >= 0) {
					what = inElement.substring(0, pos);
					name = inElement.substring(pos + 1);
				}
				// The dump is created before counting, and its return value is not used here.
				HybridWebElement.createWebDump(((Device) uiHandler), this.defaultWebView);
				// Web elements are counted only within the rectangle of the outer element found
				// earlier.
				final Rectangle rec = new Rectangle(this.getSt().getElementLocation().getLocation().x,
						this.getSt().getElementLocation().getLocation().y,
						this.getSt().getElementLocation().getWidth(),
						this.getSt().getElementLocation().getHeight());
				return uiHandler.countElementsInArea(this.defaultWebView, 0, what, name, rec);
			} else if (inLocatorType == LocatorType.COMPLEX) {
				DeviceType t = uiHandler.getDeviceType();
				ImageElement elem = this.zoneController.findEnabledObject(inZone,
						inElement);
				if ((elem != null) && (elem.isEnabledFor(t))) {
					if (elem.getNativeSpec(t) != null) {
						try {
							// Failures of this native wait are ignored, and the count below runs
							// either way.
							this.waitForElementInt(LocatorType.NATIVE.name(), elem.getNativeSpec(t), 0, 2000,
									this.getWindow(), LocatorType.NATIVE, 1, null, this.textColor, null, CodeLoc.CL0019);
						} catch (Throwable t2) {
						}
					}
				}
				final ImageIdentifier identifier = new ImageIdentifier();
				final SearchOutcome result2 = identifier.identify(this.zoneController, uiHandler,
						inZone, inElement, this.getScreen(false).getImage(),
						this.getSt().getBounds(), 0, true, 0L, false, true,
						this.language, false, null, this.project, this.defaultWebView, this);
				// The largest of the visual, native and web counts wins. For example, -1, 2 and -1
				// give 2. Only when all three are -1 is the result mapped to 0.
				result = Math.max(Math.max(result2.imageCount, result2.nativeCount), result2.webCount);
				if (result == -1) {
					result = 0;
				}
				return result;
			} else {
				final boolean active = this.winActiveWait(this.getSt());
				this.getSt().setScreenshotOnce(this.getScreen(false));
				if (!active) {
					throw new Exception("Failed to init device");
				}
				// The default branch counts image matches for inZone/inElement in the current
				// screenshot within the step bounds.
				result = this.zoneController.countObjectMatches(this.getScreen(false).getImage(), inElement, inZone,
						this.getSt().getBounds());
				return result;
			}
		} catch (Exception e2) {
			// Any failure, including a missing outer element, ends up here and returns the current
			// result, which is 0 on every path that can reach this point.
			this.webAutoScroll = oldAutoScroll;
			return result;
		}
	}


	/**
	 * Keeps only the nodes whose visible bounds are visible within the step bounds. A null array
	 * gives an empty list.
	 */
	private List<UiNode> getElementsIn(UiNode nodes[]) {
		List<UiNode> visibleNodes = new ArrayList<UiNode>();
		if (nodes != null) {
			for (UiNode n : nodes) {
				final Rectangle rec = new Rectangle(n.getVisibleBounds().x, n.getVisibleBounds().y,
						n.getVisibleBounds().width, n.getVisibleBounds().height);
				if (com.torlelin.image.xpath.ElementFinder.getInstance().isVisible(this.getSt().getBounds(), rec, false)) {
					visibleNodes.add(n);
				}
			}
		}
		return visibleNodes;
	}

	/**
	 * Keeps only the elements whose bounds fall inside the region validated for the current window
	 * title. A null list gives an empty result. The window is attached first when no title is set
	 * yet, so that the region check has a title to match.
	 */
	private List<WebElement> getElementsIn(List<WebElement> elems) {
		List<WebElement> res = new LinkedList<WebElement>();
		if (elems != null) {
			for (WebElement el : elems) {
				Rectangle r = new Rectangle(el.getLocation().x, el.getLocation().y, el.getSize().getWidth(), el.getSize().getHeight());
				boolean checkActiveWindow = false;
				if (getSt().getBounds() ==  null) {
					getSt().setBounds(getWindow());
				}
				if (ElementFinder.getInstance().isVisible(getSt().getBounds(), r, checkActiveWindow)) {
					res.add(el);
				}
			}
		}
		
		return res;
	}

	
	/**
	 * Exactly 2000 ms of mouse-down time is reported as a long click. An "nclick:" or "rclick:"
	 * prefix, matched case-insensitively, is stripped from the element name before the search. Any
	 * Throwable becomes an error response with code 5.
	 */
	private Map<String, ?> clickInt(String zone, String element, int index, int count, int xOffset, int yOffset, boolean oneClkperTest, int mouseDownTime, CodeLocatable codeLocation) {
		
		String xOffsetStr = "";
		String yOffsetStr = "";
		if (xOffset != 0) {
			xOffsetStr = ", x: " + xOffset;
		}
		
		if (yOffset != 0) {
			yOffsetStr = ", y: " + yOffset;
		}
		
		// Only the exact value 2000 is logged as a long click, so 1999 or 2001 is logged as a
		// plain click.
		boolean longClick = 2000 == mouseDownTime;
				
		String modElement = modifyElementNameIfNeeded(element);
		
		setCommandLogLine(getSt(), (longClick ? "Long click '" : "Click '" ) + modElement + "'" + (zone != null ? " in zone " + zone : "") + ", index: " + index + ", click count: " + count + xOffsetStr + yOffsetStr);
		
		try {
			LocatorType reco = checkZoneAndElement(zone, modElement);
			if (winActiveWait(getSt())) {
				zone = checkEmptyZoneName(zone);
				getSt().setStatus(true);
				
				boolean nclick = false;
				boolean rclick = false;
				
				// The prefix is checked before the hybrid flag, so an explicit "nclick:" or
				// "rclick:" wins over hybrid mode.
				if (modElement != null && modElement.toLowerCase().startsWith("nclick:")) {
					nclick = true;
					modElement = modElement.substring("nclick:".length());
					log.debug("Will use nclick");
				} else if (modElement != null && modElement.toLowerCase().startsWith("rclick:")) {
					rclick = true;
					modElement = modElement.substring("rclick:".length());
					log.debug("Will use rclick");
				} else if (hybridClick) {
					nclick = true;
					log.debug("Will use hybrid click");
				}
				
				DeviceControl dc = getUiHandler();
				
				// On a WP handler, a hold longer than 1000 ms on a native or complex element
				// becomes a right click. For example, 1500 ms takes the rclick path.
				if (mouseDownTime > 1000 && (LocatorType.NATIVE == reco || LocatorType.COMPLEX == reco) && dc instanceof WpUiHandler) {
					rclick = true;
				}
				
				// Web-click wait type 2 is passed only for an explicit or hybrid nclick on a WEB
				// element. Every other case uses wait type 0.
				boolean nativeWebClick = nclick && reco.equals(LocatorType.WEB);
				int webClickWaitType = nativeWebClick ? 2 : 0;
				getSt().setElementLocation(waitForElementInt(zone, modElement, index, opsTimeout, getWindow(), reco, webClickWaitType, null, textColor, null, codeLocation));
				
				if (getSt().getElementLocation() == null) {
					
					// A missing web inspector is rethrown so the outer catch reports it. Any other
					// miss falls back to the zone location and is reported as not identified,
					// without throwing.
					if (getSt().getException() != null && getSt().getException() instanceof NoWebInspectorDetected) {
						throw getSt().getException();
					}
					
					getSt().setElementLocation((ElementPosition) zoneController.findInZone(zone, getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(modElement, zone);
				} else {					
					if (hybridClick) {
						if (getSt().getElementLocation().getElement() != null) {
							getSt().getElementLocation().getElement().click();
						} else {
							OperationResult opRes = ((WebElementNode) getSt().getSearchElement()).performOperation((Device)dc, OperationType.WEB_CLICK);
							getSt().setStatus(!opRes.isError());
						}
						
						// The hybrid click returns here, so none of the device-specific click
						// paths below run.
						return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN); 
					}
					
					if (LocatorType.WEB == reco && dc.isWebInspectable()) {
						nclick = true;
					}
					
					// Java precedence reads this as (!supportsHybrid && !nclick) || rclick, so a
					// right click always goes through internalClick.
					if (!dc.supportsHybridClick() && !nclick || rclick) {
						internalClick(false, rclick, xOffset, yOffset, oneClkperTest, count, mouseDownTime);
					} else if (dc instanceof AdbDevice && !((AdbDevice)dc).isChromeMode()) {
						Point p = getSt().getElementLocation().getAnchor();
						// check if there is a visible element
						((AdbDevice)dc).findWebElement("class", "android.view.View", 0, 1000L, null, false, null);
						((AdbDevice)dc).execute("clicknative:" + p.x + "," + p.y, null);
					} else if (getSt().getElementLocation().getElement() != null) {
						if (xOffset != 0 || yOffset != 0) {							
							// On non-WP8 devices the offset is passed to the element as a special
							// attribute. On WP8 the element at the offset point is looked up
							// first, and the attribute is used only when nothing is found there.
							if (dc.getDeviceType() != DeviceType.WP8) {
								getSt().getElementLocation().getElement().getAttribute("set.click.offset:" + xOffset + "," + yOffset);
							} else {
								WpUiHandler wph = (WpUiHandler) dc;
								UiNode node = wph.findUiNode(CodeLoc.CL0135, new String[0]);
								ClickHandler ch = new ClickHandler((WpUiHandler)dc, new Point(getSt().getElementLocation().getAnchor().x + xOffset, getSt().getElementLocation().getAnchor().y + yOffset), false);
								HybridWebElement findElementAt = ch.findElementAt(wph.collectElements(node));
								if (findElementAt != null) {									
									getSt().getElementLocation().setElement(findElementAt);
								} else {
									getSt().getElementLocation().getElement().getAttribute("set.click.offset:" + xOffset + "," + yOffset);
								}
							}
						}
						
						getSt().showSight(getSt().getElementLocation().getAnchor().x + xOffset, getSt().getElementLocation().getAnchor().y + yOffset, dc);
						getSt().getElementLocation().getElement().click();						
					} else if (dc.getDeviceType() == DeviceType.WP8 && getSt().getSearchElement() != null && !(getSt().getSearchElement() instanceof WebElementNode) && !"web".equalsIgnoreCase(zone)) {
						WPElement el = ((WpUiHandler)dc).findWpElement(getSt().getSearchElement(), 0);
						el.getAttribute("set.click.offset:" + xOffset + "," + yOffset);
						el.click();						
					} else {
						// fall back to an internal click
						internalClick(false, rclick, xOffset, yOffset, oneClkperTest, count, mouseDownTime);
					}
				}
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to click '" + modElement + "'", DEFAULT_BUILD_RESPONSE);
		}

		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	@Override
	public Map<String, ?> elementSendText(String zone, String elementName, int idx, String txt) {
		try {
			elementName = modifyElementNameIfNeeded(elementName);
			setCommandLogLine(getSt(), "Send text " + txt + " to element " + zone + ":" + elementName + "[" + idx + "]");
			String encText = encryptConvert(txt);
			LocatorType reco = checkZoneAndElement(zone, elementName);
			
			winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			zone = checkEmptyZoneName(zone);
						
			String searchedElement = elementName;
			DeviceControl dc = getUiHandler();
			
			boolean transformedToNative = false;
			boolean isIosDevice = DeviceUtils.isIosDevice(dc);
			
			// A COMPLEX element becomes native when it supports the device type. Otherwise it
			// becomes WEB, using its web locator as "name=value". If it has neither, this is a
			// user-input error.
			if (LocatorType.COMPLEX == reco) {
				ImageElement elm = zoneController.findEnabledObject(zone, elementName);
				DeviceType deviceType = dc.getDeviceType();
				if (!elm.isEnabledFor(deviceType) && !elm.isWebEnabled()) {
					throw new InternalException(null, "No native/web values for element: " + elementName, InternalException.USER_INPUT_ERROR);					
				}
				
				transformedToNative = elm.isEnabledFor(deviceType);
				if (!transformedToNative && elm.isWebEnabled()) {					
					reco = LocatorType.WEB;				
					zone = "WEB";				
					elementName = elm.getWebMethod() + "=" + elm.getWebValue();
					searchedElement = elementName;
				} else {
					// A native value that already contains '=' is used as the full locator.
					// Otherwise the locator name and value are joined with '='.
					if (elm.getNativeValueFor(deviceType).contains("=")) {
						searchedElement = elm.getNativeValueFor(deviceType);
					} else {
						searchedElement = elm.getNativeMethodFor(deviceType) + "=" + elm.getNativeValueFor(deviceType);
					}
				}
				
			}

			// on iOS, native elements described with xpath first try the dedicated send-text path
			boolean isAppBuildMacOS13Plus = isIosDevice
					&& ((transformedToNative || (LocatorType.NATIVE == reco)) &&
							elementName != null && (elementName.toLowerCase().startsWith("xpath=") || elementName.toLowerCase().startsWith("//"))) 
							&& ((IosDevice)dc).isDirectTypingAvailable();

			// A null result from this path means it did not complete, so execution falls through
			// to the generic retry loop.
			if (isAppBuildMacOS13Plus) {
				Map<String, ?> res = tryElementSendTextWithPaltielX(zone, elementName, idx, encText, searchedElement);
				if (res != null) {
					return res;
				}
			}
			
			final int attemptsCount = 5;
			for (int i = 0; i < attemptsCount; i++) {
				if (LocatorType.NATIVE == reco || LocatorType.COMPLEX == reco) {
					getSt().setElementLocation(waitForElementInt("NATIVE", searchedElement, idx, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0023));
					if (getSt().getElementLocation() != null) {
						boolean hasElementAttribute = getSt().hasSearchElementAttribute();
						ElementPosition currrent = null;

						boolean androidPlatform = dc.getDeviceType() == DeviceType.ANDROID;						
						
						// The located element is saved before the UIFieldEditor search replaces
						// the location, and it is restored after typing so the reported location
						// is the target element.
						currrent = getSt().getElementLocation().copy();
						boolean uiFieldDetected = false;
						// On iOS, a plain locator that does not start with "class=" is tapped, and
						// then UIFieldEditor is awaited. A second tap on the saved anchor is made
						// before giving up with an identification error.
						if (isIosDevice && !hasElementAttribute && !searchedElement.startsWith("class=")) {
							dc.click(getAppTitle(), currentWindowId, getSt().getElementLocation().getAnchor().x,
									getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
							getSt().setElementLocation(waitForElementInt("NATIVE", "class=UIFieldEditor", 0, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0024));
							
							if (getSt().getElementLocation() == null) {
								log.warn("Failed to find UIFieldEditor will go for second try");
								dc.click(getAppTitle(), currentWindowId, currrent.getAnchor().x, currrent.getAnchor().y, 1, false, defaultClickDownTime);
								getSt().setElementLocation(waitForElementInt("NATIVE", "class=UIFieldEditor", 0, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0025));
								if (getSt().getElementLocation() == null) {
									throw new InternalException(null, "UIFieldEditor could not be identified", InternalException.ELEMENT_IDENTIFICATION);
								}
							}
							
							// reset the error state left by the UIFieldEditor search
							getSt().setException(null);
							getSt().setErrorMessage(null);
							uiFieldDetected = true;
							
							// The 750 ms pause lets the field editor settle before typing starts.
							ThreadUtils.sleep(750);
						}

						if (hasElementAttribute && isIosDevice) {
							dc.click(null, -1, getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
							// The 100 ms pause after tapping is skipped when the device accepts
							// scale 9.0.
							if (!((IosDevice)dc).isScaleAccepted(9.0)) {
								ThreadUtils.sleep(100);
							}
							
							dc.sendKeys(encText, null, -1, false, 0, 0);
							
						} else if (getSt().getSearchElement() != null) {
							OperationResult result = dc.executeOperation(getSt().getSearchElement(), OperationType.SEND_TEXT, encText);
							
							// The loop counter is read here as a 0-based try index, so the Android
							// give-up happens only when i equals 4.
							if (result.isError()) {
								if (androidPlatform && i == attemptsCount - 1) {
									getSt().setStatus(false);
									getSt().setErrorMessage("Failed to send text to '" + elementName + "'. " + result.isError());
									return buildResponse(DEFAULT_BUILD_RESPONSE);
								}
								
								ThreadUtils.sleep(500);
								continue;
							}
						} else if (isIosDevice && ((IosDevice)dc).isKeyboardConnected()) {
							if (!uiFieldDetected) {
								dc.click(null, -1, getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
								ThreadUtils.sleep(250);
							}
							
							if (elementSendTextWithBackSpaceBefore || StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.IOS_ELEMENTSENDTEXT_ACTION_FIRE)) {
								/* type a space and erase it with bksp before and after typing the text */
								((IosDevice)dc).typeText(" ", this, (ImageRegion) getSt().getElementLocation());
								dc.sendKeys("{bksp}", null, -1, false, 0, 0);
								((IosDevice)dc).typeText(encText + " ", this, (ImageRegion) getSt().getElementLocation());
								ThreadUtils.sleep(250);
								dc.sendKeys("{bksp}", null, -1, false, 0, 0);
							} else { 
								((IosDevice)dc).typeText(encText, this, (ImageRegion) getSt().getElementLocation());
							}
						} else {
							((IosDevice)dc).typeText(encText, this, (ImageRegion) getSt().getElementLocation());
						}
						
						getSt().setElementLocation(currrent);

						getSt().setStatus(true);
						getSt().setFound(true);
						
						return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
					} else {
						getSt().setStatus(false);
						getSt().setFound(false);
						buildElementNotIdentifiedErrorMessage(elementName, zone);
						break;
					}
					
				} else if (LocatorType.WEB == reco) {				
					boolean nativeWebClick = false;
					if (elementName != null && elementName.toLowerCase().startsWith("nclick:")) {
						nativeWebClick = true;
						elementName = elementName.substring("nclick:".length());
						log.debug("Will use nclick");
					}
					
					getSt().setElementLocation(waitForElementInt("WEB", elementName, idx, opsTimeout, getWindow(), LocatorType.WEB, nativeWebClick ? 2 : 0, null, textColor, null, CodeLoc.CL0082));
					if (getSt().getElementLocation() != null) {
						
						if (getSt().getSearchElement() != null) {
						
							OperationResult operationResult = ((WebElementNode)getSt().getSearchElement()).performOperation((Device) dc, OperationType.SEND_TEXT, encText);
							if (operationResult.isError()) {
								ThreadUtils.sleep(500);
								continue;
							}
							
							getSt().setFound(true);
							getSt().setStatus(true);
						} else {
							// A web element with no search node is typed into through WebDriver
							// directly, and the status is set true while found is set false.
							getSt().getElementLocation().getElement().sendKeys(encText);
							getSt().setFound(false);
							getSt().setStatus(true);
						}
					} else {
						getSt().setStatus(false);
						getSt().setFound(false);
						buildElementNotIdentifiedErrorMessage(elementName, zone);
					}
					
					return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
					
				} else {
					throw new InternalException(null, "The ElementSendText command is supported only for Native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
				}
			}

		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to send text to '" + elementName + "'", DEFAULT_BUILD_RESPONSE);
		}

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * This is the iOS direct-typing path. It returns a response when it completes, or null when it
	 * cannot pick a selection point so the caller can fall back. The text is pasted with typing
	 * when the element overlaps the on-screen keyboard.
	 */
	private Map<String, ?> tryElementSendTextWithPaltielX(String zone, String elementName, int idx, String txt,
			String searchedElementValue) {
		boolean pasteWithTyping = false;
		Device dc = (Device) getUiHandler();
		
		int backspacesShift = 0;
		
		boolean xSelection = true;
		
		ElementPosition elmToClick = waitForElementInt("NATIVE", searchedElementValue, idx, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0026);
		getSt().setElementLocation(elmToClick);
		if (dc.isLandscape()) {
			ElementPosition kb = ((AbstractIosDevice)dc).findKeyboardElement(this.lastDumpKeybord);
			if (elmToClick != null && kb != null && elmToClick.asRectangle().intersects(kb.asRectangle())) {
				pasteWithTyping = true;
			}
		}
		
		
		// Clearing runs when the search has no element attribute or the text is empty. Empty text
		// on a device with screen scale 10.0 or more only taps the element and succeeds.
		if (!getSt().hasSearchElementAttribute() || txt != null && txt.isEmpty()) {
			if (elmToClick == null) {
				getSt().setStatus(false);
				getSt().setFound(false);
				buildElementNotIdentifiedErrorMessage(elementName, zone);
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			}
			
			if (txt != null && txt.isEmpty() && 10.0 <= dc.getScreenScale()) {
				getSt().showSight(elmToClick.getAnchor().x, elmToClick.getAnchor().y, dc);
				((IPhoneHandler)dc).tapAtPoint(getSt().getSightPoint(), pasteWithTyping, defaultClickDownTime);
				getSt().setStatus(true);
				getSt().setFound(true);
				return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
			}
			
			boolean charsCountGranted = false;
			if (getSt().getSearchElement() != null) {
				getSt().showSight(elmToClick.getAnchor().x, elmToClick.getAnchor().y, dc);
				String value = getSt().getSearchElement().getPropertyValue("value");
				if (value == null) {
					value = getSt().getSearchElement().getPropertyValue("text");
				}

				// A known current value is deleted by typing that many backspaces before the new
				// text is entered. For example, "abc" gives a backspacesShift of 3.
				charsCountGranted = value != null;
				if (charsCountGranted) {
					backspacesShift = value.length();
					int backspacePadding = 3;
					((IPhoneHandler)dc).typeCharacters(backspacesShift, "", defaultClickDownTime, getSt().getSightPoint(), 2, pasteWithTyping);
				}
			}

			// With no value on the element, the parent's value is tried and the sight is moved to
			// the parent's center. For a parent rect (10, 20, 100, 40) the center is (60, 40). If
			// no value is found there either, the selection is dropped and null is returned.
			if (!charsCountGranted && lastDumpKeybord != null) {
				UiNode parent = getSt().getSearchElement().getParent();
				if (null != parent) {
					String value = parent.getPropertyValue("value");
					if (value == null) {
						value = getSt().getSearchElement().getPropertyValue("text");
					}
					
					Rectangle parentRect = parent.getVisibleBounds();
					Point parentCenter = new Point(parentRect.x + parentRect.width / 2, parentRect.y + parentRect.height / 2);
					getSt().showSight(parentCenter.x, parentCenter.y, dc);
					
					if (value != null) {
						backspacesShift = value.length();
						int backspacePadding = 3;
						((IPhoneHandler)dc).typeCharacters(backspacesShift, "", defaultClickDownTime, getSt().getSightPoint(), 2, pasteWithTyping);
					} else {
						xSelection = false;
					}
				}
			}
		}

		if (xSelection) {
			if (((AbstractDevice)dc).isLandscape()) {
				// The element is found again here because clearing may have moved it or changed
				// the keyboard overlap.
				elmToClick = waitForElementInt("NATIVE", searchedElementValue, idx, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0027);
				ElementPosition kb = ((AbstractIosDevice)dc).findKeyboardElement(this.lastDumpKeybord);
				if (elmToClick != null && kb != null && elmToClick.asRectangle().intersects(kb.asRectangle())) {
					pasteWithTyping = true;
				}
			}
			if (elmToClick == null) {
				getSt().setStatus(false);
				getSt().setFound(false);
				buildElementNotIdentifiedErrorMessage(elementName, zone);
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			}
			
			getSt().setElementLocation(elmToClick);
			getSt().showSight(elmToClick.getAnchor().x, elmToClick.getAnchor().y, dc);
			
			((IPhoneHandler)dc).typeCharacters(backspacesShift, txt, defaultClickDownTime, getSt().getSightPoint(),
					1, 
					pasteWithTyping);

			getSt().setStatus(true);
			getSt().setFound(true);

			
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		}
		
		return null;
	}

    @Override
    public Map<String, ?> elementGetText(String zoneName, String elementName, int matchIndex) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Get text from element " + zoneName + ":" + elementName + "[" + matchIndex + "]");
            LocatorType type = checkZoneAndElement(zoneName, elementName);
            if (winActiveWait(getSt())) {
                String pureNativeZoneName = checkEmptyZoneName(zoneName);
                DeviceControl uiHandler = getUiHandler();
                // A complex element is resolved to its native locator when the device type
                // supports one, otherwise to its web locator; an element with neither is rejected
                // as user input.
                if (type == LocatorType.COMPLEX) {
                    ImageElement imageElement = zoneController.findEnabledObject(pureNativeZoneName, elementName);
                    DeviceType deviceType = uiHandler.getDeviceType();
                    if (imageElement.isEnabledFor(deviceType)) {
                        getSt().setElementLocation(waitForElementInt("NATIVE", imageElement.getNativeMethodFor(deviceType) + "=" +imageElement.getNativeValueFor(deviceType), matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0028));

                    } else if (imageElement.isWebEnabled()) {
                        getSt().setElementLocation(waitForElementInt("WEB", imageElement.getWebMethod() + "=" + imageElement.getWebValue(), matchIndex, opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0029));
                    } else {
                        throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
                    }
                    // When the search yielded a dump node its "text" property is used; otherwise
                    // the text falls back from textContent to value to the visible text, taking
                    // the first non-empty one.
                    if (getSt().getElementLocation() != null) {
                        if( getSt().getSearchElement() != null){
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                        } else {
                            getSt().setText(getSt().getElementLocation().getElement().getAttribute("textContent"));
                            // getAttribute must not return null here, because isEmpty would throw
                            // and the whole command would fail as an exception.
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getAttribute("value"));
                            
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getText());
                        }
                        // Only this complex branch turns a null text into an empty string; the
                        // native and web branches can return null.
                        if( getSt().getText() == null)
                            getSt().setText("");
                        getSt().setStatus(true);
                    }
                } else if (type == LocatorType.NATIVE) {

                    getSt().setElementLocation(waitForElementInt("NATIVE", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0030));
                    if (getSt().getElementLocation() != null ) {
                        if( getSt().getSearchElement() != null){
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            getSt().setStatus(true);
                        }
                        else{
                            // With no dump node the text is read from the device after a fresh
                            // capture, so the screenshot and the text describe the same screen.
                            getSt().setScreenshotOnce(uiHandler.getScreen(true));
                            getSt().setText(uiHandler.getText());
                            getSt().setStatus(true);
                        }
                        
                    }
                } else if (type == LocatorType.WEB) {
                    getSt().setElementLocation(waitForElementInt("WEB", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0031));
                    if (getSt().getElementLocation() != null) {
                        if( getSt().getSearchElement() != null){
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            // A null "text" property falls back to asking the device for
                            // textContent and then value; the status follows the last operation's
                            // error flag.
                            if( getSt().getText() != null ){
                                getSt().setStatus(true);
                            } else{
                                OperationResult or = ((WebElementNode)getSt().getSearchElement()).performOperation((Device)uiHandler, OperationType.GET_PROPERTY, "textContent");
                                if( !or.isError() ){
                                    getSt().setText(or.getResult());
                                    if( getSt().getText().isEmpty()){
                                        or = ((WebElementNode)getSt().getSearchElement()).performOperation((Device)uiHandler, OperationType.GET_PROPERTY, "value");
                                        if( !or.isError() )
                                            getSt().setText(or.getResult());
                                    }
                                } else {
                                	getSt().setErrorMessage(or.getResult());
                                }
                                getSt().setStatus(!or.isError());
                            }
                        } else {
                            getSt().setText(getSt().getElementLocation().getElement().getAttribute("textContent"));
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getAttribute("value"));
                            
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getText());
                            getSt().setStatus(true);
                        }
                    }
                } else throw new InternalException(null, "ElementGetText is supported only for native/web elements", InternalException.USER_INPUT_ERROR);

                // When no element was located, the zone's bounds are recorded as the location so
                // the report still shows where the search took place, and the status is forced to
                // false.
                if (getSt().getElementLocation() == null) {
                    
                    getSt().setElementLocation((ElementPosition) zoneController.findInZone(pureNativeZoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get text from '" + elementName + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> hybridGetHtml(String webViewId, int index) {
        try {

            setCommandLogLine(getSt(), "Get HTML content of: " + webViewId);
            // The wait runs before the screenshot so the captured image shows the screen the
            // command acted on; the command is skipped when the window never becomes active.
            boolean winActiveWait = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));

            if (winActiveWait) {

                DeviceControl uiHandler = getUiHandler();
                // The script assigns to result, which the device side returns inside a JSON
                // envelope that JSResult parses.
                String json = ((Device) uiHandler).executeScript(webViewId, index, "result = document.body.parentNode.innerHTML;", opsTimeout);
                JSResult jsResult = JSResult.createJSResult(json);

                getSt().setText(jsResult.getResult());
                getSt().setScreenshotOnce(uiHandler.getScreen(true));
                getSt().setStatus(jsResult.isSucceed());

            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get HTML content '" + webViewId + "'");
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    private Map<String, ?> hybridGet(String url, boolean returnToMainWindow, boolean waitForPage) {
        try {
            checkStop();
            // Surrounding spaces are trimmed before navigating and logging; a null url throws here
            // and is reported as a failed launch.
            url = url.trim();
            setCommandLogLine(getSt(), "Launch URL: " + url);
            DeviceControl uih = getUiHandler();
            // Only a Device can launch a URL; any other handler, including none, yields a "No
            // device is set" response.
            if (uih instanceof Device) {

                boolean result = uih.checkElementState(url , returnToMainWindow, waitForPage);
                getSt().setStatus(result);
                if (!result) {
                    getSt().setErrorMessage("Failed to navigate to " + url);
                }
                return buildResponse(DEFAULT_BUILD_RESPONSE);
            } else
                return buildExceptionResponse(null, "No device is set.");
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to launch URL: " + url);
        }
    }

    /**
     * @param context  -  The context holding the element identifier.
     * @param selectValue  -  The value to select.
     * @return The command result.
     */
    private Map<String, ?> hybridSelect(ElementContext context, String selectValue) {

        String webViewId = context.getElementName();
        String identifierType;
        if (webViewId.startsWith("//*") || webViewId.startsWith("xpath=")) {
            identifierType = "xpath";
        } else if (webViewId.startsWith("name=")) {
            identifierType = "name";
            webViewId = webViewId.replace("name=", "");
        } else if (webViewId.startsWith("id=")) {
            identifierType = "id";
            webViewId = webViewId.replace("id=", "");
        } else if (webViewId.startsWith("css")) {
            throw new RuntimeException("css identifier not supported for Set Picker values");
        } else {
            webViewId = valueToXPath(webViewId, null);
            identifierType = "xpath";
        }
        // A null WebView id and index 0 are passed, so the public overload's xpath path finds the
        // element itself instead of targeting a specific WebView.
        return hybridSelect(null, 0, identifierType, webViewId, selectValue);
    }

    /**
     * @param webViewId  -  The WebView identifier 
     * @param index  -  The index, in case that the WebView identifier found multiple  match.
     * @param identifierType  -  The identifier value can be one of the following:
                             <ol>
                                 <li>id</li>
                                 <li>name</li>
                                 <li>xpath</li>
                                 <li>css</li>
                             </ol> 
     * @param elementName  -  The element identifier value.
     * @param selectValue  -  The value to select.
     * @return The command result.
     */
    @Override
    public Map<String, ?> hybridSelect(String webViewId, int index, String identifierType, String elementName, String selectValue) {
        try {
            setCommandLogLine(getSt(), "Select " + selectValue + " in WebView " + identifierType + ":" + elementName);
            boolean winActiveWait = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));
            // The status starts false so that an xpath search that finds no element, or finds one
            // without a dump node, reports failure.
            getSt().setStatus(false);
            if (winActiveWait) {
                DeviceControl uiHandler = getUiHandler();
                if(identifierType.toLowerCase().equals("xpath"))
                {   
                    // The prefix is stripped and then added back, so a locator given with or
                    // without xpath= reaches the search in one form.
                    if (elementName.startsWith("xpath=")) {
                        elementName = elementName.substring("xpath=".length());
                    }
                    getSt().setElementLocation(waitForElementInt("WEB", "xpath="+elementName, 0, opsTimeout,  getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0032));
                    if (getSt().getElementLocation() != null && getSt().getSearchElement() != null) {
                        OperationResult or = null;
                        or = ((WebElementNode) getSt().getSearchElement()).performOperation((Device) uiHandler, OperationType.WEB_SELECT, selectValue);
                        getSt().setStatus(!or.isError());
                    }
                    
                } else {  
                    uiHandler.selectOption(webViewId, index, identifierType, elementName, selectValue, opsTimeout);
                    getSt().setScreenshotOnce(uiHandler.getScreen(true));
                    getSt().setStatus(true);
                }
                
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to HTML select '" + webViewId + "'", DEFAULT_BUILD_RESPONSE);
        }
        // With reporting images enabled the mask is 1 | 2 | 4 = 7, otherwise 1 | 0 | 4 = 5, the
        // same value the other commands pass.
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    @Override
    public Map<String, ?> hybridRunJavascript(String webViewId, int index, String javascript) {
        try {
            setCommandLogLine(getSt(), "Run javascript on WebView");
            boolean winActiveWait = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));

            if (winActiveWait) {
                // A trailing semicolon is added so the script ends as a complete statement.
                if (!javascript.endsWith(";")) {
                    javascript = javascript + ";";
                }
                DeviceControl uiHandler = getUiHandler();
                String json = ((Device) uiHandler).executeScript(webViewId, index, javascript, opsTimeout);
                JSResult jsResult = JSResult.createJSResult(json);

                getSt().setStatus(jsResult.isSucceed());
                // On success the text holds the script result; on failure it holds the message,
                // which is also set as the error.
                getSt().setText(getSt().isStatus() ? jsResult.getResult() : jsResult.getMessage());
                getSt().setErrorMessage(getSt().isStatus() ? null : jsResult.getMessage());
                getSt().setScreenshotOnce(uiHandler.getScreen(true));

                Map<String, Object> resp = buildResponse(DEFAULT_BUILD_RESPONSE);
                resp.put("type", jsResult.getResultType());
                resp.put("jslog", jsResult.getConsoleLog());

                // The raw JSON can be long, so it is logged only in automation-only mode.
                if (ProductConfig.automationOnly) {
                    log.debug("json=" + json);
                }
                return resp;
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to run javascript '" + webViewId + "'");
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    @Override
    public Map<String, ?> elementGetProperty(String zoneName, String elementName, int matchIndex, String propertyName) {
        // Text reads are routed to elementGetText, which tries textContent, value and visible text
        // in turn; an xpath= locator skips this and reads the property directly.
        if ("text".equalsIgnoreCase(propertyName) && !elementName.startsWith("xpath=")) { // text is handled by elementGetText()
            return elementGetText(zoneName, elementName, matchIndex);
        }

        elementName = modifyElementNameIfNeeded(elementName);
        try {
            setCommandLogLine(getSt(), "Get " + propertyName + " from element " + zoneName + ":" + elementName + "[" + matchIndex + "]");
            LocatorType type = checkZoneAndElement(zoneName, elementName);

            boolean winActiveWait = winActiveWait(getSt());
            DeviceControl uiHandler = getUiHandler();
            if (winActiveWait) {
                String pureNativeZoneName = checkEmptyZoneName(zoneName);
                if (type == LocatorType.COMPLEX) {
                    ImageElement imageElement = zoneController.findEnabledObject(pureNativeZoneName, elementName);
                    DeviceType deviceType = uiHandler.getDeviceType();
                    if (imageElement.isEnabledFor(deviceType)) {
                        int maxGetPropertyTimeout = 5;
                        boolean nclick = false;
                        // deviceType is compared against a LocatorType constant, so this condition
                        // holds only if equals treats the two as equal; otherwise nclick stays
                        // false and the name keeps its prefix.
                        if( elementName != null && elementName.toLowerCase().startsWith("nclick:") && deviceType.equals(LocatorType.WEB) ){
                            nclick = true;
                            elementName = elementName.substring("nclick:".length());
                            log.debug("Will use nclick");
                        }
                            
                        // Each pass waits for the element again and retries only when the property
                        // read reports an error, pausing 500 ms; a missing element or a successful
                        // read ends the loop.
                        for (int i = 0; i < maxGetPropertyTimeout; ++i) {
                            getSt().setElementLocation(waitForElementInt("NATIVE", imageElement.getNativeMethodFor(deviceType) + "=" + imageElement.getNativeValueFor(deviceType), matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, nclick?2:0, null, textColor, null, CodeLoc.CL0033));
                            if (getSt().getElementLocation() == null) {
                                break;
                            } else {
                                if (getSt().getSearchElement() != null) {
                                	OperationResult or = uiHandler.executeOperation(getSt().getSearchElement(), OperationType.GET_PROPERTY, propertyName);
                                    // A null result is replaced by a failure result carrying a
                                    // "Wrong property" message, which is retried like any error.
                                    if( or.getResult() == null )
                                        or = new FailureResult("Wrong property '"+propertyName+"'");
                                    getSt().setText(or.getResult());
                                	getSt().setStatus(!or.isError());
                                    if( or.isError() ){
                                        ThreadUtils.sleep(500L);
                                    }
                                    else{
                                        break;
                                    }
                                } else {
                                    getSt().setScreenshotOnce(uiHandler.getScreen(true));
                                    getSt().setText(uiHandler.getDeviceProperty(propertyName, null));
                                    getSt().setStatus(true);
                                    break;
                                }
                            }
                        }
                    } else {
                        throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
                    }
                } else if( type == LocatorType.NATIVE){
                    int getPropertyTimeout  = 3;
                    
                    for( int i=0;i<getPropertyTimeout;++i){
                        getSt().setElementLocation(waitForElementInt("NATIVE", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0034));
                        if( getSt().getElementLocation() == null ){
                            break;
                        } else {
                            if (getSt().getSearchElement() != null) {
                                OperationResult or = null;
                                // The element's own dump properties are checked first, matched by
                                // name without regard to case; the device is asked only when none
                                // matches.
                                NameFilter nameFilter = NameFilter.of(propertyName);
                                for (NodeProperty property : getSt().getSearchElement().getProperties(nameFilter)) { 
                                    String name = property.getType();
                                    if( name.equalsIgnoreCase(propertyName )){
                                        or = new OperationResult(getSt().getSearchElement().getPropertyValue(name), false);
                                        break;
                                    }
                                }
                                if( or == null ){
                                    or = uiHandler.executeOperation(getSt().getSearchElement(), OperationType.GET_PROPERTY, propertyName);
                                    if( or.getResult() == null )
                                        or = new FailureResult("Wrong property '"+propertyName+"'");
                                }
                                getSt().setText(or.getResult());
                                getSt().setStatus(!or.isError());
                                if( or.isError() ){
                                    ThreadUtils.sleep(500L);
                                }
                                else{
                                    break;
                                }
                            } else {
                                getSt().setScreenshotOnce(uiHandler.getScreen(true));
                                getSt().setText(uiHandler.getDeviceProperty(propertyName, null));
                                getSt().setStatus(true);
                                break;
                            }
                        }
                    }
                } 
                else if (type == LocatorType.WEB) {
                    
                    int getPropertyTimeout  = 3;
                    
                    for( int i=0;i<getPropertyTimeout;++i){
                        getSt().setElementLocation(waitForElementInt("WEB", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0035));
                        // In the web branch a missing element does not break the loop, so the
                        // search is repeated up to getPropertyTimeout times, unlike the native
                        // branches which stop at the first miss.
                        if( getSt().getElementLocation() == null ){

                        } else {
                            if (getSt().getSearchElement() != null) {
                                getSt().setFound(true);
                                
                                // The filter also admits text, value and textContent so that a
                                // request for "text" can be answered by either of the latter two,
                                // whichever comes first in the property list.
                                NameFilter nameFilter = NameFilter.of(propertyName,"text","value", "textContent" );
                                OperationResult or = null;
                                for (NodeProperty property : getSt().getSearchElement().getProperties(nameFilter)){  
                                    String name = property.getType();
                                    if( name.equalsIgnoreCase(propertyName) || ( propertyName.equalsIgnoreCase("text") && (name.equalsIgnoreCase("value") || name.equalsIgnoreCase("textContent"))) ){
                                        or = new OperationResult(getSt().getSearchElement().getPropertyValue(name), false);
                                        break;
                                    }
                                }
                                
                                if( or == null ){
                                    // locationSize is built from the four dump properties as
                                    // "x,y,width,height", for example "10,20,300,40".
                                    if ("locationSize".equals(propertyName)) {
                                        or = new OperationResult(getSt().getSearchElement().getPropertyValue("x") + 
                                                "," + getSt().getSearchElement().getPropertyValue("y") +
                                                "," + getSt().getSearchElement().getPropertyValue("width") + 
                                                "," + getSt().getSearchElement().getPropertyValue("height"), false);
                                        
                                    } else {
                                        or = ((WebElementNode) getSt().getSearchElement()).performOperation((Device) uiHandler, OperationType.GET_PROPERTY, propertyName);
                                    }
                                }    
                                getSt().setStatus(!or.isError());
                                getSt().setText(or.getResult());
                                if( or.isError() ){
                                    ThreadUtils.sleep(500L);
                                }
                                else{
                                    break;
                                }
                            } else {
                                
                                // For hybrid elements the geometry properties come from the
                                // element's location and size, and any other property is read
                                // through JavaScript; a failed script ends the loop with status
                                // false and its message as text.
                                if (getSt().getElementLocation().getElement() instanceof HybridWebElement) {
                                    
                                    if ("x".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getLocation().x + "");
                                        getSt().setStatus(true);
                                        break;
                                    } else if ("y".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getLocation().y + "");
                                        getSt().setStatus(true);
                                        break;
                                    } else if ("width".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getSize().width + "");
                                        getSt().setStatus(true);
                                        break;
                                    } else if ("height".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getSize().height + "");
                                        getSt().setStatus(true);
                                        break;
                                    } 
                                    JSResult jsRes = ((HybridWebElement) getSt().getElementLocation().getElement()).getProperty(propertyName);
                                    if (jsRes.isSucceed()) {
                                        getSt().setText(jsRes.getResult());
                                        getSt().setStatus(true);
                                        break;
                                    } else{
                                        getSt().setText(jsRes.getMessage());
                                        getSt().setStatus(false);
                                        break;
                                    } 
                                } else {
                                    // Elements of other kinds are read as a plain attribute and
                                    // always report success, even when the attribute is absent.
                                    getSt().setText(getSt().getElementLocation().getElement().getAttribute(propertyName));
                                    getSt().setStatus(true);
                                    break;
                                }
                            }
                        }
                    }
                }   
                else {
                    throw new InternalException(null, "The ElementGetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
                // When no element was located, the zone's bounds are recorded as the location so
                // the report still shows where the search took place, and the status is forced to
                // false.
                if (getSt().getElementLocation() == null) {
                    getSt().setElementLocation((ElementPosition) zoneController.findInZone(pureNativeZoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get property from '" + elementName + "'", DEFAULT_BUILD_RESPONSE);
        }
        // A failed property read leaves its message in the text field; it is moved into an
        // exception response and the text cleared, so callers get an error rather than a value
        // that looks like a result.
        if( getSt().isStatus() == false && getSt().getText() != null ){
            String msg = getSt().getText();
            getSt().setText(null);
            return buildExceptionResponse(null,  msg, DEFAULT_BUILD_RESPONSE);
        }
        else{
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> elementGetTableValue(String rowMarker, int matchIndex, String columnNameToFind) {
        try {
            setCommandLogLine(getSt(), "Get table value for '" + rowMarker + "' / '" + columnNameToFind + "'");

            if (winActiveWait(getSt())) {
                ElementPosition rowRectangle = waitForElementInt("NATIVE", rowMarker, matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor,  null, CodeLoc.CL0036);
                if (rowRectangle != null) {
                    ElementPosition colRectangle = waitForElementInt("NATIVE", columnNameToFind, 0, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0037);
                    if (colRectangle != null) {
                        // The cell is the column header's x and width combined with the row's y
                        // and height, e.g. column at x=200, width 80 and row at y=400, height 30
                        // give a cell at (200,400) sized 80x30.
                        getSt().setElementLocation(ImageRegion.builder().setLocation(new Point(colRectangle.getLocation().x, rowRectangle.getLocation().y)).setWidth(colRectangle.getWidth()).setHeight(rowRectangle.getHeight()).build());
                        List list = getUiHandler().findElements(null, null);
                        if (list != null) {
                            // The cell is widened by 5 pixels on each side, e.g. 80x30 at
                            // (200,400) becomes 90x40 at (195,395), so text touching the edges is
                            // still caught.
                            getSt().setText(UiDumpTextExtractor.getTextInRegion(list, new Rectangle(getSt().getElementLocation().getLocation().x - 5, getSt().getElementLocation().getLocation().y - 5, getSt().getElementLocation().getWidth() + 10, getSt().getElementLocation().getHeight() + 10), false, null));
                            getSt().setStatus(true);
                        }
                        // The status is true whenever both row and column were found, even when
                        // the dump list is null and no text was read.
                        getSt().setStatus(true);
                    } else {
                        getSt().setErrorMessage("Column location wasn't found: " + columnNameToFind);
                        getSt().setStatus(false);
                    }
                } else {
                    getSt().setErrorMessage("Row location wasn't found: " + rowMarker + "[" + matchIndex + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get table value from '" + rowMarker + "' / '" + columnNameToFind + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> elementGetTableRowsCount(String elementName, int index, boolean allRowsIncludeDeselected) {
        // This overload always uses the native locator type.
        return elementGetTableRowsCount("NATIVE", elementName, index, allRowsIncludeDeselected);
    }

    public Map<String, ?> elementGetTableRowsCount(String zone, String elementName, int index, boolean allVisible) {
		try {
			setCommandLogLine(getSt(), "Get table rows count for '" + elementName + "'");
			if (winActiveWait(getSt())) {
				LocatorType l = checkZoneAndElement(zone, elementName);
				String z = checkEmptyZoneName(zone);

				String name = elementName;
				getSt().setElementLocation(waitForElementInt(z, name, index, opsTimeout, getWindow(), l, 0, null, textColor, null, CodeLoc.CL0038));

				if (getSt().getElementLocation() != null) {
					int count = 0;
					DeviceControl uiHandler = getUiHandler();

					// A located UI node takes precedence over the handler's name-and-index lookup.
					if (getSt().getSearchElement() != null) {
						OperationResult res = uiHandler.executeOperation(getSt().getSearchElement(),
								OperationType.TABLE_GET_ROWS, Boolean.toString(allVisible));

						if (res.isError()) {
							getSt().setStatus(false);
							getSt().setErrorMessage(res.getResult());
							return buildResponse(DEFAULT_BUILD_RESPONSE);
						}

						// A non-numeric result throws NumberFormatException, which the catch turns
						// into an exception response.
						count = Integer.parseInt(res.getResult());

					} else {
						count = uiHandler.getElementCount(elementName, index, allVisible);
					}

					getSt().setStatus(true);
					getSt().setText("Count: " + count);
					Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);
					response.put("count", count);
					return response;
				}
				getSt().setErrorMessage("Table wasn't found: " + elementName + '[' + index + ']');
				getSt().setStatus(false);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get table rows count from '" + elementName + "' [" + index + "]", DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

    public Map<String, ?> elementScrollToTableRow(String zone, String elementName, int index, int row) {
		try {
			setCommandLogLine(getSt(), "Scroll table '" + elementName + "[" + index + "]' to row " + row);
			if (winActiveWait(getSt())) {
				LocatorType l = checkZoneAndElement(zone, elementName);
				String z = checkEmptyZoneName(zone);
				String name = elementName;
				getSt().setElementLocation(waitForElementInt(z, name, index, opsTimeout, getWindow(), l, 0, null, textColor, null, CodeLoc.CL0039));

				if (getSt().getElementLocation() != null) {
					OperationResult res = null;
					DeviceControl uiHandler = getUiHandler();

					// As with the row count, the UI node is used when present; otherwise the
					// handler scrolls using the located element. Either path must return a
					// non-null result.
					if (getSt().getSearchElement() != null) {
						res = uiHandler.executeOperation(getSt().getSearchElement(),
								OperationType.TABLE_SCROLL_TO_ROW, Integer.toString(row));

					} else {
						res =  uiHandler.performOnElement(elementName, index, row,
								getSt().getElementLocation().getElement());

					}

					if (res.isError()) {
						getSt().setStatus(false);
						getSt().setErrorMessage(res.getResult());
						return buildResponse(CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS);
					}

					getSt().setStatus(true);
					return buildResponse(CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS);
				}
				getSt().setErrorMessage("Table wasn't found: " + elementName + '[' + index + ']');
				getSt().setStatus(false);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get table rows count from '" + elementName + "' [" + index + "]", DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS);
	}

    /**
     * Convenience overload that always targets the "NATIVE" zone.
     */
    public Map<String, ?> elementScrollToTableRow(String elementName, int index, int row) {
        return elementScrollToTableRow("NATIVE", elementName, index, row);
    }

    @Override
    public Map<String, ?> runNativeAPICall(String zone, String elementName, int i, String script) {
		try {
            String newElementName = modifyElementNameIfNeeded(elementName);

			setCommandLogLine(getSt(),
                    "Run native API call, element '" + newElementName + '\'' + ((zone != null) ? " in zone " + zone : "")
							+ ", index: " + i
							+ " script: " + script.split("[\\r\\n]+")[0]
			);
			if (winActiveWait(getSt())) {
				DeviceControl uiHandler = getUiHandler();
				UiNode pageSourceNode = uiHandler.dumpUi(CodeLoc.CL0130, new String[0]);
				// This rejects the call when the handler asks for the check and the page source is
				// a non-web tree with children. A null page source skips the check.
				if(uiHandler.isInstrumentationCheckNeeded() && pageSourceNode != null && (!pageSourceNode.isWeb() && pageSourceNode.hasChildren())) {
					throw new InternalException(null, "The RunNativeAPICall command is supported only on instrumented applications.", InternalException.USER_INPUT_ERROR);
				}

				// retry the script up to 5 times while the device reports an error
				for (int j = 0; j < 5; j++) {
                    getSt().setElementLocation(waitForElementInt(zone, newElementName, i, opsTimeout, getWindow(),
                            LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0040));

					if (getSt().hasSearchElement()) {
						OperationResult result = uiHandler.executeOperation(getSt().getSearchElement(),
								OperationType.GET_PROPERTY, "jsExe:" + script);
						// The status is set true and the text is filled before the error check, so
						// a failed attempt still leaves the device's error output as the text.
						getSt().setStatus(true);
						getSt().setText(result.getResult());
						if (result.isError()) {
							getSt().setStatus(false);
							ThreadUtils.sleep(500L);
							continue;
						}

						break;
					}
					getSt().setElementLocation((ElementPosition) zoneController.findInZone(zone, getWindow()));
					getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(newElementName);
					throw new ElementNotFoundException(getSt().getErrorMessage());
				}
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to perform native API call", DEFAULT_BUILD_RESPONSE);
		}

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

    @Override
    public Map<String, ?> setPickerValues(String zone, String elementName, int index, int columnIndex, String value) {

        final int disallowRefreshDevices = CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS;
        try {
            if (!winActiveWait(getSt())) {
                getSt().setText("");
                return buildResponse(disallowRefreshDevices);
            }

            ElementContext elementContext = generateCommandProperties(zone, elementName, index, disallowRefreshDevices);
            return this.setPickerValues(elementContext, columnIndex, value);

        } catch (Throwable t) {
            return buildExceptionResponse(t, t.getMessage(), DEFAULT_BUILD_RESPONSE);
        }
    }

    private Map<String, ?> setPickerValues(ElementContext elementContext, int columnIndex, String value) {
        // Web pickers go to hybridSelect without the native element wait below.
        if (elementContext.getElement() == LocatorType.WEB) {
            return hybridSelect(elementContext, value);
        }

        // The picker command reads the element location from the shared state, so it must be set
        // before the factory is created.
        getSt().setElementLocation(waitForElementInt("NATIVE", elementContext.getValue(), elementContext.getIndex(), opsTimeout, getWindow(),
                LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0041));
        PickerCommandFactory pickerCommandFactory = new PickerCommandFactory(getSt(), elementContext, value, columnIndex);
        BaseCommand command = pickerCommandFactory.create();
        return executeCommand(command);
    }

	@Override
	public Map<String, ?> elementSetProperty(String zone, String elementName, int index, String field, String value) {

	    final int disallowRefreshDevices = CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS;

        try {
            // This runs before the property is validated, so a bad locator type or a complex
            // element without native values throws here, and the exception response is returned.
            ElementContext elementContext = generateCommandProperties(zone, elementName, index, disallowRefreshDevices);
            setCommandLogLine(zone, elementName, index, field, value);

            DeviceControl uiHandler = elementContext.getUiHandler();

            // An invalid field or value returns the normal flag response without touching the
            // device.
            if (!validateProperty(field, value)) {
                return buildResponse(disallowRefreshDevices);
            }

			// The "uiautomation" field is applied straight through the handler, before the
			// window-active wait and without any element lookup.
			if (field.equals("uiautomation")) {
				String response = uiHandler.setPropertyValue(field, value);
				getSt().setText(response);
				getSt().setStatus(true);
				return buildResponse(disallowRefreshDevices);
			}

            if (!winActiveWait(getSt())) {
                getSt().setText("");
				return buildResponse(disallowRefreshDevices);
            }

            if (elementContext.getElement() == LocatorType.WEB) {
				executeWebCommand(elementContext, field, value);
				return buildResponse(disallowRefreshDevices);
            }


            // retry setting the property up to 5 times while the device reports an error
            for (int j = 0; j < 5; j++) {
                getSt().setElementLocation(waitForElementInt("NATIVE", elementContext.getValue(),
                        elementContext.getIndex(), opsTimeout, getWindow(), LocatorType.NATIVE, 0,
                        null, textColor, null, CodeLoc.CL0042));

                if (getSt().getElementLocation() != null) {
                    if (getSt().getSearchElement() != null) {
                        getSt().setStatus(true);

                        UiNode searchElement = getSt().getSearchElement();

                        // For "text" on a non-picker element this delegates to elementSendText and
                        // returns its response directly. On iOS an element that has a search
                        // attribute is excluded and instead goes through SET_PROPERTY.
                        if (field.equalsIgnoreCase("text")
                                && !PickerWheelCommand.isPickerElement(searchElement)
                                && !(DeviceUtils.isIosDevice(uiHandler) && getSt().hasSearchElementAttribute())) {
                            return elementSendText(zone, elementName, index, value);
                        }

                        OperationResult result = uiHandler.executeOperation(searchElement, OperationType.SET_PROPERTY, new String[]{field, value});
                        if (result.isError()) {
                            getSt().setStatus(false);
                            ThreadUtils.sleep(500);
                            continue;
                        }

                        break;
                    }

                    // The element was located but has no UI node, so the property is set through
                    // the handler against the whole screen location.
                    getSt().setElementLocation(uiHandler.getScreenLocation(true));
                    getSt().setText(uiHandler.setPropertyValue(field, value));
                    getSt().setStatus(true);
                }

                if (getSt().getElementLocation() == null) {
                    getSt().setElementLocation((ElementPosition) zoneController.findInZone(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                }
                break;
            }
            // The text is cleared on every normal exit from the loop, including after a successful
            // SET_PROPERTY or handler call.
            getSt().setText("");

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to set property for '" + elementName + "'");
		}

		return buildResponse(disallowRefreshDevices);
	}

    /**
     * Uses response flags 5, without the change-screen bit.
     */
    private ElementContext generateCommandProperties(String zone, String elementName, int index) {
        return generateCommandProperties(zone, elementName, index, 5);
    }

    private ElementContext generateCommandProperties(String zone, String elementName, int index, int responseFlags) {
        elementName = modifyElementNameIfNeeded(elementName);

        DeviceControl uiHandler = getUiHandler();
        LocatorType locatorType = checkZoneAndElement(zone, elementName);

        zone = checkEmptyZoneName(zone);
        String locator = getLocator(zone, elementName, uiHandler, locatorType);
        return new ElementContext(uiHandler, zone, elementName, locatorType, locator, index, responseFlags);
    }

    /**
     * Native and web locators are the element name itself. A complex element becomes
     * "propertyName=propertyValue" for the current device type. Any other locator type is
     * rejected.
     */
    private String getLocator(String zone, String elementName, DeviceControl uiHandler, LocatorType locatorType) {
        switch (locatorType) {
            case NATIVE:
            case WEB:
                return elementName;
            case COMPLEX:
                return getComplexNativeLocator(zone, elementName, uiHandler);
        }
        throw new InternalException(null, "The ElementSetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
    }

    private void setCommandLogLine(String zone, String elementName, int index, String field, String value) {
		setCommandLogLine(getSt(), "Set " + field + "=" + value + " from element "
				+ zone + ':' + elementName + '[' + index + ']');
	}

    /**
     * Only an empty string is mapped to null; null and non-empty names pass through unchanged.
     */
    private String checkEmptyZoneName(String zone) {
        if (zone != null && zone.isEmpty()) {
            return null;
        }
        return zone;
    }

    private String getComplexNativeLocator(String zone, String element, DeviceControl uiHandler) {
		ImageElement values = zoneController.findEnabledObject(zone, element);
        DeviceType deviceType = uiHandler.getDeviceType();
        if (!values.isEnabledFor(deviceType)) {
            throw new InternalException(null, "No native values for element: " + element, InternalException.USER_INPUT_ERROR);
        }
        return values.getNativeMethodFor(deviceType) + "=" + values.getNativeValueFor(deviceType);
	}

	private void executeWebCommand(ElementContext elementContext, String field, String value) {
        getSt().setElementLocation(waitForElementInt("WEB", elementContext.getElementName(), elementContext.getIndex(),
                opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0043));

        // A located web node is handled first. An error from it sets the status to false without
        // throwing, and leaves the found flag untouched.
        if (getSt().hasSearchElement()) {
            OperationResult opResult = ((WebElementNode)getSt().getSearchElement())
                    .performOperation(elementContext.getDevice(), OperationType.SET_PROPERTY, field, value);
            if (opResult.isError()) {
                getSt().setStatus(false);
                return;
            }
            getSt().setFound(true);
            getSt().setStatus(true);
            return;

        }

        // The fallback assumes the located element is a HybridWebElement. If neither a node nor an
        // element was found, an element-identification error is thrown.
        if (getSt().hasElement()) {
            HybridWebElement webElement = (HybridWebElement) getSt().getElementLocation().getElement();
            webElement.setProperty(elementContext.getElementName(), field, value);
            getSt().setFound(true);
            getSt().setStatus(true);
            return;
        }

        throw new InternalException(null, "Element " + elementContext.getElementName() + "was not found", InternalException.ELEMENT_IDENTIFICATION);
	}

	public Map<String, ?> elementSwipe(String zone, String elementName, int index, String direction, int wait,
			int dist) {
		try {
			elementName = modifyElementNameIfNeeded(elementName);
			setCommandLogLine(getSt(),
					"Element swipe " + zone + ":" + elementName + '[' + index + ']' + " direction " + direction);
			LocatorType l = checkZoneAndElement(zone, elementName);
			if (winActiveWait(getSt())) {
				zone = checkEmptyZoneName(zone);
				String name = elementName;
				getSt().setElementLocation(waitForElementInt(zone, name, index, opsTimeout, getWindow(), l, 0, null, textColor, null, CodeLoc.CL0044));
				getSt().setStatus(true);
				// On a miss the location falls back to the zone, so the response still carries a
				// location alongside the error.
				if (getSt().getElementLocation() == null) {
					getSt().setElementLocation((ElementPosition) zoneController.findInZone(zone, getWindow()));
					getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
				} else {
					// The swipe area is the located element's bounds: top-left corner plus width
					// and height.
					swipeOperation(new Rectangle(getSt().getElementLocation().getLocation().x, getSt().getElementLocation().getLocation().y,
							getSt().getElementLocation().getWidth(), getSt().getElementLocation().getHeight()),
							direction, wait, dist);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to swipe element '" + elementName + "'", DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS);
	}

    public Map<String, ?> elementListVisible(String zone, String listViewElement, int listViewIndex) {
        return elementListSelect(zone, listViewElement, listViewIndex, false);
    }

    public Map<String, ?> elementListPick(String zone, String listViewElement, String matchingElement,
                                          String containingElement, int listViewIndex, boolean scrollDown) {
		try {
			containingElement = modifyElementNameIfNeeded(containingElement);
			setCommandLogLine(getSt(), "Select element in a list " + containingElement + ((matchingElement != null) ? " in zone " + matchingElement : "") + " [" + listViewIndex + "] click: "
					+ scrollDown);
			LocatorType viewLocatorType = null;
			// When both the zone and the list view name are empty, the list view is treated as
			// native without a zone or element check.
			if ((zone != null && zone.length() != 0) || (listViewElement != null && listViewElement.length() != 0)) {
				viewLocatorType = checkZoneAndElement(zone, listViewElement);
			} else {
				viewLocatorType = LocatorType.NATIVE;
			}
			// matchingElement is used as the zone of the containing element here and in the
			// complex lookup below.
			LocatorType elementLocatorType = checkZoneAndElement(matchingElement, containingElement);
			if (winActiveWait(getSt())) {
				zone = checkEmptyZoneName(zone);
				// An empty matchingElement becomes null, like an empty zone.
				matchingElement = checkEmptyZoneName(matchingElement);
				DeviceType deviceType = getUiHandler().getDeviceType();
				if (viewLocatorType == LocatorType.COMPLEX) {
					ImageElement complexImageElement = null;
					// A complex list view with no name keeps its empty or null name and is passed
					// on unchanged.
					if (listViewElement != null && !listViewElement.isEmpty()) {
                        complexImageElement = zoneController.findEnabledObject(zone, listViewElement);
                        if (!complexImageElement.isEnabledFor(deviceType)) {
                            throw new InternalException(null, "No native values for element: " + listViewElement, InternalException.USER_INPUT_ERROR);
                        }
					}
					if (complexImageElement != null) {
						listViewElement = complexImageElement.getNativeMethodFor(deviceType) + "=" + complexImageElement
								.getNativeValueFor(deviceType);
					}
				}
				if (elementLocatorType == LocatorType.COMPLEX) {
                    ImageElement complexImageElement = zoneController.findEnabledObject(matchingElement, containingElement);
                    if (!complexImageElement.isEnabledFor(deviceType)) {
                        throw new InternalException(null, "No native values for element: " + containingElement, InternalException.USER_INPUT_ERROR);
                    }
                    containingElement = complexImageElement.getNativeMethodFor(deviceType) + "=" + complexImageElement.getNativeValueFor(deviceType);
				}
                // Only native or complex locators on both the list and the element reach the list
                // selection; a web locator on either side is rejected.
                if ((viewLocatorType == LocatorType.NATIVE || viewLocatorType == LocatorType.COMPLEX)
                        && (elementLocatorType == LocatorType.NATIVE || elementLocatorType == LocatorType.COMPLEX)) {
                    return elementListSelect(listViewElement, containingElement, listViewIndex, scrollDown);
                }
                throw new InternalException(null, "The ElementListPick command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to list select '" + containingElement + "' in list " + listViewElement, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN | INIT_OCR_PARAMS);
    }
    /**
     * Perform swipe operation.<br>
     * The direction should be one of the following: Right, Left, Up, Down.
     *
     * @param direction the direction of the swipe
     * @param duration  number of milliseconds
     */
    @Override
    public Map<String, ?> swipe(String direction, int distance, int duration) {
        // Returns early if a stop was requested, before anything is logged.
        checkStop();
        final String title = "Swipe '" + direction + "'";
        setCommandLogLine(getSt(), title);
        try {
            // The swipe is computed inside the window bounds, which swipeOperation may clip.
            Rectangle window = getWindow();
            swipeOperation(window, direction, distance, duration);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe '" + direction + "'");
        }

        // Flags 1 and 4 are always set; the screen change bit depends on CHANGE_SCREEN_OPERATION.
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * Perform drag operation.
     *
     * @param zone          If provided search should be done only on that zone.
     * @param elementLocator The ImageLocator for the operation
     * @param index         The index of the found element
     * @param xOffset       offset in the x axis to the drop location
     * @param yOffset       offset in the y axis to the drop location
     * @param delay         number of milliseconds passed to the drag operation.
     */
    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset, int delay) {
        String locatorLogStr = modifyElementNameIfNeeded(elementLocator);
        final String title = "Drag '" + locatorLogStr + "'"
                + (zone != null ? " in zone " + zone : "") + ", X offset: " + xOffset + ", Y offset: " + yOffset;
        setCommandLogLine(getSt(), title);
        try {
            LocatorType type = checkZoneAndElement(zone, locatorLogStr);
            // If the window never activates within opsTimeout, nothing is dragged and the method
            // still returns the success response below.
            if (winActiveWait(getSt())) {
                zone = checkEmptyZoneName(zone);
                getSt().setStatus(true);
                getSt().setElementLocation(waitForElementInt(zone, locatorLogStr, index, opsTimeout,
                        getWindow(), type, 0, null, textColor, null, CodeLoc.CL0055));
                // When the element is not found, the zone's location is stored so the report still
                // shows where the search ran.
                if (getSt().getElementLocation() == null) {
                    getSt().setElementLocation((ElementPosition) zoneController.findInZone(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(locatorLogStr, zone);
                } else {
                    // The drag starts at the top left corner of the visible bounds, not the
                    // center; the drop point is that corner shifted by the offsets.
                    getSt().setClickPoint(new Point(getSt().getElementLocation().getAnchor().x,
                                                    getSt().getElementLocation().getAnchor().y));
                    getSt().setSecondPoint(new Point(getSt().getElementLocation().getAnchor().x + xOffset,
                                                     getSt().getElementLocation().getAnchor().y + yOffset));
                    DeviceControl ui = getUiHandler();
                    ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);
                    ui.drag(getDragStartDelay(),
                            getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y,
                            getSt().getElementLocation().getAnchor().x + xOffset,
                            getSt().getElementLocation().getAnchor().y + yOffset, delay);
                }
            }
        } catch (Throwable e) {
            // Unlike swipe, the error response carries flag value 5.
            return buildExceptionResponse(e, "Failed to drag: '" + locatorLogStr + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * Perform drag operation.
     *
     * @param zone          If provided search should be done only on that zone.
     * @param elementLocator The ImageLocator for the operation
     * @param index         The index of the found element
     */
    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset) {
        // Uses 2000 ms as the drag delay.
        return drag(zone, elementLocator, index, xOffset, yOffset, 2000);
    }

    /**
     * Check if the element is blank
     *
     * @param zone          If provided search should be checked only on that zone.
     * @param elementLocator The ImageLocator of the element
     * @param index         The index of the searched element.
     * @param threshold     1 - 100
     */
    public Map<String, ?> isElementBlank(String zone, String elementLocator, int index, int threshold) {
        String locatorLogStr = modifyElementNameIfNeeded(elementLocator);
        setCommandLogLine(getSt(), "Check if '" + locatorLogStr + "' in zone '" + zone + "' index " + index + " is blank");

        try {
            checkStop();
            LocatorType type = checkZoneAndElement(zone, locatorLogStr);
            // Waits up to 2000 ms here, not opsTimeout.
            getSt().setElementLocation(waitForElementInt(zone, locatorLogStr, index, 2000, getWindow(),
                    type, 0, null, textColor, null, CodeLoc.CL0054));
            // Gives the screen 2 s to settle before the screenshot and the color check.
            ThreadUtils.sleep(2000);
            getSt().setScreenshotOnce(getScreen(false));
            if (getSt().getElementLocation() == null) {
                getSt().setStatus(false);
                buildElementNotIdentifiedErrorMessage(locatorLogStr, zone);
            } else {
                getSt().setStatus(true);
                // if threshold is illegal , we adjust it to closest legit value
                if (threshold > 100) threshold = 100;
                if (threshold < 1) threshold = 1;
                // The crop uses the parent's x,y with the element's own width and height. The
                // element is blank when the crop has at most threshold colors; 50 is passed as a
                // further parameter.
                getSt().setFound(ImageUtils.hasAtMostColors(ImageUtils.cropToRectangle(getScreen(false).getImage(),
                        new Rectangle(getSt().getElementLocation().getLocation().x,
                                      getSt().getElementLocation().getLocation().y,
                                      getSt().getElementLocation().getWidth(),
                                      getSt().getElementLocation().getHeight())), threshold, 50));
                getSt().setText("Is Blank: " + getSt().isFound());

            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + locatorLogStr, DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    /**
     * Check if the element is found
     */
    public Map<String, ?> isElementFound(String zone, String elementLocator) {
        return isElementFound(zone, elementLocator, 0);
    }

    /**
     * Check if the element is found
     *
     * @param zone If provided search should be checked only on that zone.
     */
    public Map<String, ?> isElementFound(String zone, String elementLocator, int index) {
        String locatorLogStr = modifyElementNameIfNeeded(elementLocator);

        setCommandLogLine(getSt(), "Check if '" + locatorLogStr + "' is found in zone '" + zone + "' index " + index);
        try {
            getSt().setStatus(false);
            // Passes isClick=true, so the search runs with locate option bit 1.
            getSt().setFound(isElementFoundInt(zone, locatorLogStr, index, true, CodeLoc.CL0050));
            setStatusTextFound(getSt());
            if (getSt().isFound()) {
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + locatorLogStr, DEFAULT_BUILD_RESPONSE);
        }

        int returnVal = DEFAULT_BUILD_RESPONSE;

        // zone must not be null here or this throws NullPointerException; a null zone is only safe
        // if checkZoneAndElement already threw above.
        if (zone.equals("WEB")) {
            if (getSt().isFound()) {
                // Only a found web element gets the scroll to find flag; any other result returns
                // DEFAULT_BUILD_RESPONSE.
                return buildResponse(INIT_OCR_PARAMS | SCROLL_TO_FIND_OPERATION | GET_MISSING_SCREEN);
            }
        }
        return buildResponse(returnVal);
    }

    /**
     * Check if the element is found.
     *
     * @param zone If provided search should be checked only on that zone.
     */
    final boolean isElementFoundInt(String zone, String elementLocator, int index, boolean isClick, CodeLocatable codeLocatable) {
        LocatorType type = checkZoneAndElement(zone, elementLocator);
        boolean active = winActiveWait(getSt());
        // The screenshot is taken even when the window did not activate, so the report still has
        // an image.
        getSt().setScreenshotOnce(getScreen(true));
        if (active) {
            // Bit 1 marks a click search; bit 2 marks nclick on a web locator.
            int locateOption = 0;
            if (isClick)
                locateOption |= 1;
            // An "nclick:" prefix on a web element is stripped and adds its own search flag
            if (elementLocator != null && elementLocator.toLowerCase().startsWith("nclick:")) {
                if (type.equals(LocatorType.WEB)) {
                    locateOption |= 2;
                    // 7 is the length of "nclick:"; the stripped locator is what gets searched.
                    elementLocator = elementLocator.substring(7);
                    log.debug("Will use nclick");
                }
            }
            zone = checkEmptyZoneName(zone);
            // Waits a fixed 3000 ms, not opsTimeout.
            getSt().setElementLocation(waitForElementInt(zone, elementLocator, index, 3000, getWindow(),
                    type, locateOption, null, textColor, null, codeLocatable));
            getSt().setStatus(true);
            return getSt().getElementLocation() != null;
        } else {
            return false;
        }
    }

    /**
     * Mutates relativeRect while clipping it; callers that reuse the rectangle see the clipped
     * values.
     */
    private void swipeOperation(Rectangle relativeRect, String direction, int distance, long duration) {
        boolean active = winActiveWait(getSt());
        getSt().setScreenshotOnce(getScreen(true));
        if (active) {
            getSt().setStatus(true);
            DeviceControl ui = getUiHandler();
            Optional<FiniteLine> swipeLine = getLineAcrossScreenByDirection(direction, relativeRect, distance);
            // An unknown direction has no line, so the direction string is sent as keys instead.
            if (swipeLine.isPresent()) {
                FiniteLine finiteLine = swipeLine.get();
                getSt().setClickPoint(finiteLine.getStart());
                getSt().setSecondPoint(finiteLine.getEnd());
                ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);
                ui.drag(
                        getDragStartDelay(),
                        finiteLine.getStart().x,
                        finiteLine.getStart().y,
                        finiteLine.getEnd().x,
                        finiteLine.getEnd().y,
                        duration);
            } else {
                winActiveWait(getSt());
                ui.sendKeys(direction, getAppTitle(), currentWindowId, true, keySendDelay, keyToKeyDelay);
            }
        }
    }

    /**
     * Builds a swipe line inside relativeRect. distance moves the start point inward from the side
     * the swipe begins at. The line ends 10 px from the opposite edge; for up and down that margin
     * also skips the status bar. Returns empty for any direction other than right, left, up or
     * down.
     */
    private Optional<FiniteLine> getLineAcrossScreenByDirection(String direction, Rectangle relativeRect, int distance) {
        DeviceControl ui = getUiHandler();

        int startX = 0, startY = 0, endX = 0, endY = 0;
        // Only Windows Phone handlers report a status bar height; others use 0.
        int statusBarHeight = (ui instanceof WpUiHandler ? ((WpUiHandler) ui).getStatusBarHeight() :  0);
        Rectangle window = getWindow();

        // If we set relativeRect then when we reach to max coordinates then the rectangular is out of bounds, so we need to decrease the width and height to be
        // inside the bounding box.
        if (relativeRect.x < 0) {
            int x = relativeRect.x;
            relativeRect.x = 0;
            relativeRect.width -= x;
        }
        if (relativeRect.y < 0) {
            int y = relativeRect.y;
            relativeRect.y = 0;
            relativeRect.height -= y;
        }
        if (relativeRect.x + relativeRect.width > window.width) {
            relativeRect.width = window.width - relativeRect.x;
        }
        // The bottom limit is the window height minus the status bar.
        if (relativeRect.y + relativeRect.height > (window.height - statusBarHeight)) {
            relativeRect.height = (window.height - statusBarHeight) - relativeRect.y;
        }

        if ("right".equalsIgnoreCase(direction)) {
            // "Right" moves from right to left, e.g. width 400, distance 0 gives startX 399 and
            // endX 10.
            startX = relativeRect.width - (1 + distance);
            startY = relativeRect.height / 2;
            endX = 10;
            endY = startY;
        } else if ("left".equalsIgnoreCase(direction)) {
            // "Left" moves from left to right, the reverse of "Right".
            startX = distance;
            startY = relativeRect.height / 2;
            endX = relativeRect.width - 10;
            endY = startY;
        } else if ("up".equalsIgnoreCase(direction)) {
            startX = relativeRect.width / 2;
            // "Up" moves downward on screen, from y=distance toward the bottom.
            startY = distance;
            endX = startX;
            endY = (relativeRect.height - statusBarHeight) - 10;
        } else if ("down".equalsIgnoreCase(direction)) {
            startX = relativeRect.width / 2;
            // "Down" moves upward on screen, e.g. height 800, distance 0, no status bar gives
            // startY 799 and endY 10.
            startY = (relativeRect.height - 1) - distance;
            endX = startX;
            endY = 10 + statusBarHeight;
        } else {
            return Optional.empty();
        }
        // The offsets are relative to the rectangle and are turned into absolute coordinates here.
        FiniteLine swipeLine = FiniteLine.builder()
                .setStartX(relativeRect.x + startX)
                .setStartY(relativeRect.y + startY)
                .setEndX(relativeRect.x + endX)
                .setEndY(relativeRect.y + endY)
                .build();
        return Optional.of(swipeLine);
    }

    public Map<String, ?> swipe(String direction, int distance) {
        // Uses a default duration of 1000 ms.
        return swipe(direction, distance, 1000);
    }

    @Override
    public Map<String, ?> elementListSelect(String listLocator, String optionLocator, int index, boolean click) {
        try {
            optionLocator = modifyElementNameIfNeeded(optionLocator);
            setCommandLogLine(getSt(), "Select element in a list " + optionLocator + "[" + index + "] click: " + click);
            winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));
            DeviceControl ui = getUiHandler();
            // Without a list locator on Android, fall back to the common scrollable containers
            if (ui.getDeviceType() == DeviceType.ANDROID && (listLocator == null || listLocator.isEmpty()) &&
                    ui.isInstrumented() && !ui.isWebViewActive(1L)) {
                // Searched as a NATIVE xpath over ListView, ScrollView or support RecyclerView
                // classes.
                listLocator = "xpath=//*[@class='android.widget.ListView' or @class='android.widget.ScrollView' or @class='android.support.v7.widget.RecyclerView']";
            }

            if (listLocator != null && !listLocator.isEmpty()) {
                getSt().setElementLocation(waitForElementInt("NATIVE", listLocator, 0,
                        opsTimeout, getWindow(), LocatorType.NATIVE, 0, null,
                        textColor, null, CodeLoc.CL0045));

                if (getSt().getElementLocation() == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("List '" + listLocator + "' could not be identified");
                    // The error message is set before throwing, so the catch below builds its
                    // response on it.
                    throw new InternalException(null, "List could not be identified: " + listLocator, InternalException.ELEMENT_IDENTIFICATION);
                }

                // When the list element is known, scroll inside it to the option and then select it
                if (getSt().hasSearchElementAttribute()) {
                    // A "text=" prefix is dropped (5 characters) before the option is turned into
                    // an xpath.
                    if (optionLocator.toLowerCase().startsWith("text="))
                        optionLocator = optionLocator.substring(5);

                    Rectangle boundingBoundRect;
                    if (DeviceUtils.isIosDevice(ui)) {
                        boundingBoundRect = getSt().getSearchElement().getVisibleBounds();
                        // Swipe only inside the middle 70% of the list, away from its edges
                        Rectangle swipeRect = new Rectangle(
                                boundingBoundRect.x,
                                (int) (boundingBoundRect.y + boundingBoundRect.height * 0.15),
                                boundingBoundRect.width,
                                (int) (boundingBoundRect.height * 0.7)
                        );

                        UiNode listNode = getSt().getElementLocation().getSearchElement();
                        // The option xpath is appended to the list xpath, so the option is
                        // searched only under the list node.
                        String listXpathQuery = valueToXPath(listLocator, null).substring("xpath=".length())
                                + valueToXPath(optionLocator, null).substring("xpath=".length());
                        UiNode[] targets = ElementFinder.getInstance().evaluateXPath(listXpathQuery, listNode, false, true);
                        // index is zero based; fewer matches than index+1 is an identification
                        // failure.
                        if (targets.length <= index) {
                            throw new InternalException(null, "Unable to identify element: " + listXpathQuery, InternalException.ELEMENT_IDENTIFICATION);
                        }
                        UiNode target = targets[index];
                        // No swipe is needed when the target's center lies inside the swipe area.
                        if (target.getVisibleBounds().getCenterY() > swipeRect.y
                                && target.getVisibleBounds().getCenterY() < swipeRect.y + swipeRect.height) {
                            log.info("No need to swipe");
                        } else {
                            DumpOptions dumpOptions = DumpOptions.builder().setDumpAllAttributes().build();
                            // Check if the element position is unknown
                            if (target.getVisibleBounds().x == 0 && target.getVisibleBounds().y == 0) {
                                int tries = 0;
                                String xpath = valueToXPath(listLocator, null).substring("xpath=".length());
                                UiNode firstChild = ElementFinder.getInstance().evaluateXPath(xpath + "/*", listNode, false, false)[0];
                                // Compares by x when the first child has a nonzero x, as in
                                // horizontally laid out lists, and by y otherwise.
                                boolean compareByX = firstChild.getVisibleBounds().x != 0;
                                // Scroll up until the first child of the list is the first one on screen
                                while (tries < 10 &&
                                        !firstChild.matches(ElementFinder.getInstance().evaluateXPath(xpath + "/*[@onScreen='true' and @" + (compareByX ? "x" : "y") + " > 0]", listNode, false, false)[0], true)) {
                                    // Four swipes with distance 0 and duration 0 per try, for at
                                    // most 10 tries, each followed by a 1 s wait and a fresh dump.
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    Thread.sleep(1000);
                                    listNode = ui.dumpScreen(dumpOptions);
                                    tries++;
                                    checkStop();
                                }

                                // The "@y > 0" condition keeps only matches that have a real on
                                // screen position.
                                String elementXpathWithoutPrefix = valueToXPath(optionLocator, "and @y > 0").substring("xpath=".length());
                                xpath = valueToXPath(listLocator, null).substring("xpath=".length()) + elementXpathWithoutPrefix;
                                // At most 10 downward swipes, stopping at the first match.
                                for (int i = 0; i < 10; ++i) {
                                    swipeOperation(swipeRect, "Down", 0, 1000);
                                    listNode = ui.dumpScreen(dumpOptions);
                                    checkStop();
                                    targets = ElementFinder.getInstance().evaluateXPath(xpath, listNode, false, true);
                                    if (targets.length > 0) {
                                        if (!targets[0].getVisibleBounds().intersects(swipeRect)) {
                                            // Swipe once more when the match is still outside the swipe area
                                            swipeOperation(swipeRect, "Down", 0, 1000);
                                        }
                                        break;
                                    }
                                }
                            } else { // The element position is known
                                // Positive deltaY means the target is below the swipe area's
                                // center.
                                int deltaY = (int) (target.getVisibleBounds().getCenterY() - swipeRect.getCenterY());
                                // We use the delta to determine whether we need to swipe up or down
                                boolean swipeUp = deltaY < 0;
                                deltaY = Math.abs(deltaY);
                                // Full swipe area heights, e.g. deltaY 950 with height 400 gives 2
                                // steps and a remainder of 150.
                                int swipeSteps = deltaY / swipeRect.height;
                                for (int i = 0; i < swipeSteps; ++i) {
                                    swipeOperation(swipeRect, swipeUp ? "Up" : "Down", 0, 1000);
                                }
                                int remaining = deltaY - swipeSteps * swipeRect.height;
                                if (remaining > 0) {
                                    // Passing height minus remainder as distance shortens the last
                                    // swipe to about the remainder (250 for the example above).
                                    swipeOperation(swipeRect, swipeUp ? "Up" : "Down", swipeRect.height - remaining, 1000);
                                }
                            }
                        }

                        if (click) {
                            getSt().setElementLocation(waitForElementInt("NATIVE", listXpathQuery, index, opsTimeout, getWindow(),
                                    LocatorType.NATIVE, 0, null,
                                    textColor, null, CodeLoc.CL0046));
                            if (getSt().getElementLocation() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(optionLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }
                        }
                    } else {
                        // Non iOS devices scroll to the text through the list element itself.
                        OperationResult r = ui.executeOperation(getSt().getSearchElement(), OperationType.SWIPE_TEXT, optionLocator);
                        getSt().setStatus(!r.isError());
                        if (click) {
                            optionLocator = valueToXPath(optionLocator, null).substring("xpath=".length());
                            getSt().setElementLocation(waitForElementInt("NATIVE", optionLocator, 0, opsTimeout, getWindow(),
                                    LocatorType.NATIVE, 0, null,
                                    textColor, null, CodeLoc.CL0047));
                            if (getSt().getElementLocation() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(optionLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }

                        }
                    }

                    return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                }
            }

            if (ui.getDeviceType() == DeviceType.BB) {
                if (getSt().getElementLocation() != null) {
                    // Only reached when no list search ran, so the location here is whatever an
                    // earlier command left in the status; it must be a BBUIElement.
                    BBUIElement elt = (BBUIElement) getSt().getElementLocation().getElement();
                    elt.select(optionLocator);
                    getSt().setStatus(true);
                } else {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("ChoiceField wasn't identified");
                }
            } else {
                int attempt = 0;
                // Up to 3 attempts with 1 s between them; the loop stops at the first success.
                while (attempt < 3) {
                    boolean found = ui.selectListItem(listLocator, optionLocator, index);
                    getSt().setFound(found);
                    if (!getSt().isFound()) {
                        ThreadUtils.sleep(1000);
                        attempt++;
                        continue;
                    }

                    if (!click) {
                        try {
                            // Timeout 0 means only a single lookup, used to record the position; a
                            // failure is only logged.
                            getSt().setElementLocation(waitForElementInt("NATIVE", optionLocator, index, 0, getWindow(), // no timeout
                                    LocatorType.NATIVE, 0, null,
                                    textColor, null, CodeLoc.CL0048));
                        } catch (Exception e) {
                            log.debug("pos is null maybe because elementLocator is: " + optionLocator);

                        }
                    }
                    break;
                }

                // On iOS, a miss may be an item shown in the notification center over the
                // springboard.
                if (!getSt().isFound() && ui instanceof IosDevice) {
                    IosDevice iosDevice = (IosDevice) ui;
                    String foregroundApp = null;
                    if (iosDevice.isNonInstrumentedMode()) {
                        foregroundApp = ((IosInjector) iosDevice.getImageAgent()).getUiAutomation().getFrontMostAppDisplayName();
                    }
                    if (foregroundApp != null && foregroundApp.equals("com.apple.springboard") &&
                            iosDevice.getMajorVersion() >= 8 &&
                            iosDevice.dumpUi(CodeLoc.CL0131) != null) { // Check if we're on iOS8+

                        String textToFindInNotification = "";
                        if (optionLocator != null && optionLocator.startsWith("xpath=//*[@text='")) {
                            textToFindInNotification = optionLocator.substring(17, optionLocator.indexOf("']"));
                        }
                        if (!textToFindInNotification.isEmpty()) {
                            boolean isFound = iosDevice.findInNotification(textToFindInNotification, click);
                            getSt().setFound(isFound);
                        }
                    }
                }

                if (!getSt().isFound()) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("can't find element: " + optionLocator + " in the list");
                } else {
                    // Lets the list settle before clicking.
                    ThreadUtils.sleep(1000);
                    if (click) {
                        if (ui.getDeviceType() == DeviceType.WP8) {
                            // Windows Phone 8 selects the item directly; if that fails it falls
                            // through to a coordinate click.
                            getSt().setStatus(((WpUiHandler) ui).selectListItem(listLocator, optionLocator, index));
                            if (getSt().isStatus()) {
                                return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                            }
                        }

                        // An "nclick:" prefix requests the element's own click
                        boolean publicInvokeIfFoxImageOverrideNClick = false;
                        if (optionLocator != null && optionLocator.toLowerCase().startsWith("nclick:")) {
                            publicInvokeIfFoxImageOverrideNClick = true;
                            // 7 is the length of "nclick:"; the stripped locator is searched and
                            // the element's own click is forced.
                            optionLocator = optionLocator.substring(7);
                        }

                        getSt().setElementLocation(waitForElementInt("NATIVE", optionLocator, index,
                                opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor,
                                                                     null, CodeLoc.CL0049));
                        if (getSt().getElementLocation() == null) {
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(optionLocator, "NATIVE");
                        } else {
                            internalClick(publicInvokeIfFoxImageOverrideNClick, false, 0, 0, false, 1, defaultClickDownTime);
                            getSt().setStatus(true);
                        }
                    } else {
                        getSt().setStatus(true);
                    }
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + optionLocator + "' in list " + listLocator, DEFAULT_BUILD_RESPONSE);
        }

        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * Needs a non null element location in the status. The coordinate path clamps the visible
     * bounds inside the screen, and it does so by changing the stored bounds in place.
     */
    private void internalClick(boolean isFoxImage, boolean doubleClick, int xOffset, int yOffset, boolean isUseHold, int numOfClicks, int clickDownTime) {
        DeviceControl ui = getUiHandler();
        // Use the element's own click when it is supported or requested
        if ((ui.supportsElementClick() || isFoxImage) && !doubleClick && getSt().getElementLocation().getElement() != null) {
            getSt().getElementLocation().getElement().click();
        } else {
            // Otherwise click on the element's coordinates, kept inside the screen
            if (getSt().getElementLocation().getAnchor().x < 0) {
                log.debug("Change x=0");
                getSt().getElementLocation().getAnchor().x = 0;
            }
            // Clamping to the right and bottom happens only when the screen size is known.
            if (deviceScreenDimension != null && getSt().getElementLocation().getAnchor().x >= deviceScreenDimension.width) {
                getSt().getElementLocation().getAnchor().x = deviceScreenDimension.width - 1;
                log.debug("Change x=" + getSt().getElementLocation().getAnchor().x);
            }
            if (getSt().getElementLocation().getAnchor().y < 0) {
                log.debug("Change y=0");
                getSt().getElementLocation().getAnchor().y = 0;
            }
            if (deviceScreenDimension != null && getSt().getElementLocation().getAnchor().y >= deviceScreenDimension.height) {
                getSt().getElementLocation().getAnchor().y = deviceScreenDimension.height - 1;
                log.debug("Change y=" + getSt().getElementLocation().getAnchor().y);
            }

            getSt().showSight(getSt().getElementLocation().getAnchor().x + xOffset, getSt().getElementLocation().getAnchor().y + yOffset, ui);
            ui.click(getAppTitle(), currentWindowId, getSt().getElementLocation().getAnchor().x + xOffset, getSt().getElementLocation().getAnchor().y + yOffset,
                               numOfClicks, isUseHold, clickDownTime);
        }
    }

    /**
     * Waits if window is deactivated and then {@code winActivate} is being called.
     *
     * @param st the status of the current execution
     * @return {@code true} if window is activated, {@code false} if timeout was passed and still deactivated.
     */
    private boolean winActiveWait(CommandStatus st) {
        checkStop();
        long now = System.currentTimeMillis();
        // Retries with no sleep between attempts until opsTimeout has passed.
        while (!winActivate(st)) {
            if (System.currentTimeMillis() - now > opsTimeout) {
                return false;
            }
        }
        return true;
    }

	@Override
	public Map<String, ?> flick(String d, int distance) {
		checkStop();
		setCommandLogLine(getSt(), "Flick '" + d + "'");
		Map<String, ?> map = null;
		try {
			Rectangle win = getWindow();
			boolean res = winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));

			if (res) {
				Rectangle fixedWinSize = getWindow();
				// Clip the window to the fixed window size before the start point is chosen. A
				// negative x or y is moved to 0 and the width or height is reduced by the same
				// amount.
				if (win.x < 0) {
					int shift = win.x;
					win.x = 0;
					win.width = win.width - shift;
				}
				if (win.y < 0) {
					int shift = win.y;
					win.y = 0;
					win.height = win.height - shift;
				}
				if (win.x + win.width > fixedWinSize.width) {
					int shift = win.x + win.width - fixedWinSize.width;
					win.width = win.width - shift;
				}
				if (win.y + win.height > fixedWinSize.height) {
					int shift = win.y + win.height - fixedWinSize.height;
					win.height = win.height - shift;
				}
				getSt().setStatus(true);
				int x = 0;
				int y = 0;
				int x2 = 0;
				int y2 = 0;
				// The direction names the side the flick starts from, and the flick then travels
				// the other way. For example, "right" with a width of 800 and a distance of 50
				// starts at x = 749 and flicks left.
				if ("right".equalsIgnoreCase(d)) {
					x = win.width - 1 - distance;
					y = win.height / 2;
					d = "left";
				} else if ("left".equalsIgnoreCase(d)) {
					x = distance;
					y = win.height / 2;
					d = "right";
				} else if ("up".equalsIgnoreCase(d)) {
					x = win.width / 2;
					y = distance;
					d = "down";
				} else if ("down".equalsIgnoreCase(d)) {
					x = win.width / 2;
					y = win.height - 1 - distance;
					d = "up";
				} else {
					winActiveWait(getSt());
					getUiHandler().sendKeys(d, getAppTitle(),
							currentWindowId, true, keySendDelay, keyToKeyDelay);
					return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
				}
				flickOperation(win, x, y, d);
			}
		} catch (Throwable e) {
			map = buildExceptionResponse(e, "Failed to flick '" + d + "'");
		}
		if (map != null) {
			return map;
		}
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	public Map<String, ?> flickCoordinate(int x, int y, String d) {
		checkStop();
		setCommandLogLine(getSt(), "Flick '" + d + "' from (" + x + ", " + y + ")");
		Map<String, ?> map = null;
		try {
			Rectangle win = getWindow();
			boolean res = winActiveWait(getSt());
			if (res) {
				getSt().setStatus(true);
				flickOperation(win, x, y, d);
			}
		} catch (Throwable e) {
			map = buildExceptionResponse(e, "Failed to flick from point " + x + ", " + y);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	public Map<String, ?> flickElement(String zone, String ob, int index, String d) {
		checkStop();
		Map<String, ?> map = null;
		try {
			ob = modifyElementNameIfNeeded(ob);
			setCommandLogLine(getSt(), "Flick element" + zone + ":" + ob + "[" + index + "], direction: '" + d + "'");

			LocatorType type = checkZoneAndElement(zone, ob);
			Rectangle win = getWindow();
			boolean res = winActiveWait(getSt());
			if (res) {
				String ZONE = checkEmptyZoneName(zone);

				getSt().setElementLocation(waitForElementInt(ZONE, ob, index,
						opsTimeout, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0056));
				getSt().setStatus(true);
				if (getSt().getElementLocation() == null) {
					getSt().setElementLocation((ElementPosition) zoneController.findInZone(ZONE,
							getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(ob);
				} else {
					flickOperation(win, getSt().getElementLocation().getLocation().x
							+ getSt().getElementLocation().getWidth() / 2, getSt()
							.getElementLocation().getLocation().y + getSt()
							.getElementLocation().getHeight() / 2, d);
				}
			}
		} catch (Throwable e) {
			map = buildExceptionResponse(e, "Failed to flick element '" + ob + "'", DEFAULT_BUILD_RESPONSE);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	private void flickOperation(Rectangle win, int x, int y, String d) {
		// Only the right and bottom edges are checked against width and height, so a point equal
		// to win.width is still accepted. Points are taken as coordinates inside the window.
		if ((x > win.width) || (y > win.height) || (x < win.x) || (y < win.y)) {
			getSt().setStatus(false);
			buildErrorMessage("Cannot flick from point x: " + x + " y: " + y + ". Outside screen limits.");
			return;
		}
		int x2 = 0;
		int y2 = 0;

		// The end point stays 10 pixels in from the edge it moves toward, and the other axis does
		// not change.
		if ("right".equalsIgnoreCase(d)) {
			x2 = win.width - 10;
			y2 = y;
		} else if ("left".equalsIgnoreCase(d)) {
			x2 = 10;
			y2 = y;
		} else if ("up".equalsIgnoreCase(d)) {
			x2 = x;
			y2 = 10;
		} else if ("down".equalsIgnoreCase(d)) {
			x2 = x;
			y2 = win.height - 10;
		} else {
			// An unknown direction throws here, which is unlike flick(). The caller's catch turns
			// this into an exception response.
			throw new InternalException(null, "unrecognized direction", InternalException.USER_INPUT_ERROR);
		}
		getSt().setClickPoint(new Point(x, y));
		getSt().setSecondPoint(new Point(x2, y2));

		DeviceControl ui = getUiHandler();
		ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);

		ui.flick(x, y, x2, y2, 5);
	}

	public Map<String, ?> swipeWhileNotFound(String d, int o, String z, String e, int dl, int r, boolean c) {
		return swipeWhileNotFound(d, o, 1000, z, e, dl, r, c);
	}

	public Map<String, ?> swipeWhileNotFound(String d, int o, int t, String z, String e, int dl, int r, boolean c) {
		return swipeWhileNotFound(d, o, t, z, e, 0, dl, r, c);
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String d, int o, int t, String z, String e, int index, int dl, int r,
											 boolean c) {
		checkStop();
		log.debug("swipeWhileNotFound: d=" + d + ", o=" + o + ", t=" + t + ", z=" + z + ", e=" + e + ", dl="
				+ dl + ", r=" + r + ", c=" + c);
		String z2 = null;
		String e2 = null;
		// A direction in the form "dir:element" names a NATIVE container element to swipe inside.
		// The part before the colon is the direction that is used.
		int i = d.indexOf(':');
		if (i >= 0) {
			e2 = d.substring(i + 1);
			z2 = "NATIVE";
			d = d.substring(0, i);
		}
		return swipeWhileNotFoundInt(z2, e2, d, o, t, z, e, index, dl, r, c, new ControllerElementFinder(this),
				CodeLoc.CL0053);
	}

	public Map<String, ?> elementSwipeWhileNotFound(String z1, String e1, String d, int o, int t, String z, String e,
													int index, int dl, int r, boolean c) {
		checkStop();
		log.debug("elementSwipeWhileNotFound: cz=" + z1 + "ce" + e1 + "d=" + d + ", o=" + o + ", t=" + t
				+ ", z=" + z + ", e=" + e + ", dl=" + dl + ", r=" + r + ", c=" + c);
		// A drag start delay of zero or less is raised to 1 for the duration of the search and
		// then restored. It is not restored if swipeWhileNotFoundInt throws.
		int ddby = getDragStartDelay();

		if (ddby <= 0) {
			setDragStartDelay(1);
		}

		Map<String, ?> m = swipeWhileNotFoundInt(z1, e1, d, o, t, z, e, index, dl, r, c, new ZoneElementFinder(this),
				CodeLoc.CL0052);
		if (ddby <= 0) {
			setDragStartDelay(ddby);
		}
		return m;
	}

	private Map<String, ?> swipeWhileNotFoundInt(String z1, String e1, String d, int o, int t, String z,
												 String e, int index, int dl, int r, boolean c, com.torlelin.image.agent.ElementFinder listener, CodeLoc loc) {
		Map<String, ?> map = null;
		try {
			e = modifyElementNameIfNeeded(e);
			setCommandLogLine(getSt(), "Swipe to find " + e);

			getSt().setFound(false);

			LocatorType type = checkZoneAndElement(z, e);
			Rectangle win = getWindow();
			// When a container is given, its bounds replace the window as the area that is
			// searched and swiped. If the container is missing, the search fails at once.
			if (e1 != null) {
				LocatorType type1 = checkZoneAndElement(z1, e1);
				getSt().setElementLocation(waitForElementInt(z1, e1, 0,
						opsTimeout, win, type1, 0, null, null, null, loc.minor(0)));
				if (getSt().getElementLocation() == null) {
					throw new InternalException(null, "Failed to identify container: " + z1 + ':' + e1,
							InternalException.ELEMENT_IDENTIFICATION);
				}
				win = new Rectangle(getSt().getElementLocation().getLocation().x, getSt().getElementLocation().getLocation().y,
						getSt().getElementLocation().getWidth(), getSt().getElementLocation().getHeight());
			}
			boolean watchElementToSidePerformed = false;
			DeviceControl dc = getUiHandler();
			// There are r + 1 lookups and at most r swipes. No swipe follows the last lookup that
			// fails.
			for (int i = 0; i <= r; i++) {

				checkStop();
				if (listener.find(z, e, index, win, loc.minor(1))) {
					getSt().setFound(true);
					// On a watch, the first hit may first drag the element to the list center. The
					// next iteration then finds it again at its new position before acting.
					if (((Device) dc).getDeviceInfo().getCategory() != DeviceCategory.WATCH
							|| watchElementToSidePerformed || !swipeWatchElementToCenter()) {
						if (c) {
							boolean nclick = false;
							boolean rclick = false;
							// The prefixes "nclick:" and "rclick:" are 7 characters long. They are
							// stripped before the name is looked up again.
							if (e != null && e.toLowerCase().startsWith("nclick:")) {
								nclick = true;
								e = e.substring(7);
								log.debug("Will use nclick");
							} else if (e != null && e.toLowerCase().startsWith("rclick:")) {
								rclick = true;
								e = e.substring(7);
								log.debug("Will use rclick");
							}
							boolean dontWarmUp = true;
							if (nclick && type.equals(LocatorType.WEB)) {
								dontWarmUp = false;
							}

							// Non-native elements are located again with a timeout of zero after a
							// short pause, because the swipe may still have been moving them. The
							// old location is kept if this lookup fails.
							if (type != LocatorType.NATIVE) {
								ThreadUtils.sleep(100);
								com.torlelin.image.ElementPosition tmpE = waitForElementInt(z, e,
										index, 0, getWindow(), type, dontWarmUp ? 0 : 2, null, textColor, null,
										loc.minor(2));
								if (tmpE != null) {
									getSt().setElementLocation(tmpE);
								} else {
									log.debug("After wait element disapear");
								}
							}

							// Bring the anchor inside [0, appWidth) x [0, appHeight) before
							// clicking. If appWidth is still -1 the upper bound check makes x
							// equal -2, so the app size must be set before this runs.
							if (getSt().getElementLocation().getAnchor().x < 0) {
								log.debug("Change x=0");
								getSt().getElementLocation().getAnchor().x = 0;
							}
							int windowWidth = appWidth;
							int windowHeight = appHeight;
							if (getSt().getElementLocation().getAnchor().x >= windowWidth) {
								getSt().getElementLocation().getAnchor().x = windowWidth - 1;
								log.debug("Change x=" + getSt().getElementLocation().getAnchor().x);
							}
							if (getSt().getElementLocation().getAnchor().y < 0) {
								log.debug("Change y=0");
								getSt().getElementLocation().getAnchor().y = 0;
							}
							if (getSt().getElementLocation().getAnchor().y >= windowHeight) {
								getSt().getElementLocation().getAnchor().y = windowHeight - 1;
								log.debug("Change y=" + getSt().getElementLocation().getAnchor().y);
							}
							if (type == LocatorType.WEB && dc.forceNativeWebClick()) {
								nclick = true;
							}
							// A right click always goes through internalClick. An element-level
							// click needs a matched element.
							if ((dc.supportsElementClick() || nclick) && (getSt().getElementLocation().getElement() != null) && (!rclick)) {
								getSt().getElementLocation().getElement().click();
							} else {
								internalClick(false, rclick, 0, 0, false, 1, defaultClickDownTime);
							}
						}
						getSt().setStatus(true);
						break;
					}
					// the element was moved to the center of the watch screen; look for it again before acting
					watchElementToSidePerformed = true;
				} else if (i < r) {
					swipeOperation(win, d, o, t);
					// The delay after a swipe only applies to ADB devices or non-native locators.
					if (dc instanceof AdbDevice || (type != LocatorType.NATIVE)) {
						ThreadUtils.sleep(dl);
					}
				}
			}
			setStatusTextFound(getSt());
		} catch (Throwable ex) {
			map = buildExceptionResponse(ex, "Error in element search '" + e + "'", DEFAULT_BUILD_RESPONSE);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(INIT_OCR_PARAMS | SCROLL_TO_FIND_OPERATION | GET_MISSING_SCREEN);
	}

	private boolean swipeWatchElementToCenter() {
		DeviceControl dc = getUiHandler();
		if (((Device) dc).getDeviceInfo().getCategory() == DeviceCategory.WATCH) {
			boolean recyclerViewFound = false;
			UiNode parent = getSt().getSearchElement();
			// Walk up to the nearest RecyclerView ancestor. If none is found, parent ends at the
			// root and its center is used.
			while (!recyclerViewFound && parent.getParent() != null) {
				parent = parent.getParent();
				if ("android.support.v7.widget.RecyclerView".equals(parent.getPropertyValue("class"))) {
					recyclerViewFound = true;
					break;
				}
			}


			int centerY = (int) getSt().getSearchElement().getBounds().getCenterY();
			int screenHeight = dc.getPhysicalScreenSize().height;

			// Clamp the center into the screen. A negative value becomes 1, not 0.
			if (centerY < 0) {
				centerY = 1;
			}
			if (centerY > screenHeight) {
				centerY = screenHeight - 1;
			}
			int listCenterX = (int) parent.getBounds().getCenterX();
			int listCenterY = (int) parent.getBounds().getCenterY();
			// Drag only when the element is more than 10 pixels off the list center vertically.
			// This keeps an element that is already centered from being dragged again.
			if (Math.abs(listCenterY - centerY) > 10) {
				dc.drag(getDragStartDelay(), listCenterX, centerY, listCenterX, listCenterY, 1500);
				ThreadUtils.sleep(2000);
				return true;
			}
		}
		return false;
	}

	public Map<String, ?> dragCoordinates(int x, int y, int x2, int y2) {
		return dragCoordinates(x, y, x2, y2, defaultClickDownTime);
	}

	@Override
	public Map<String, ?> dragCoordinates(int x, int y, int x2, int y2, int delay) {
		setCommandLogLine(getSt(), "Drag from: X1: " + x + ", Y1: " + y + ", to X2: " + x2 + ", Y2: " + y2);

		Map<String, ?> map = null;
		try {
			winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			getSt().setStatus(true);
			getSt().setClickPoint(new Point(x, y));
			getSt().setSecondPoint(new Point(x2, y2));

			DeviceControl ui = getUiHandler();
			ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);

			ui.drag(getDragStartDelay(), x, y, x2, y2, delay);
		} catch (Throwable e1) {
			map = buildExceptionResponse(e1, "Failed to perform coordinate drag");
		}
		if (map != null) {
			return map;
		}
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	public Map<String, ?> dragDrop(String z, String o, int oi, String o2, int oi2) {
		return dragDrop(z, o, oi, o2, oi2, defaultClickDownTime);
	}

	@Override
	public Map<String, ?> dragDrop(String z, String e, int oi, String e2, int oi2, int delay) {
		String ob = modifyElementNameIfNeeded(e);
		Map<String, ?> map = null;
		setCommandLogLine(getSt(), "Drag '" + ob + "' and drop it on '" + e2 + "'");
		try {
			LocatorType type = checkZoneAndElement(z, ob);
			LocatorType type2 = checkZoneAndElement(z, e2);
			boolean res = winActiveWait(getSt());
			if (res) {
				String ZONE = checkEmptyZoneName(z);
				getSt().setStatus(true);
				getSt().setElementLocation(waitForElementInt(ZONE, ob, oi,
						opsTimeout, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0057));
				if (getSt().getElementLocation() == null) {
					getSt().setElementLocation((ElementPosition) zoneController.findInZone(ZONE,
							getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(ob, ZONE);
				} else {
					com.torlelin.image.ElementPosition r = getSt()
							.getElementLocation();

					getSt().setElementLocation(waitForElementInt(ZONE, e2, oi2,
							opsTimeout, getWindow(), type2, 0, null, secondTextColor, null,
							CodeLoc.CL0058));

					if (getSt().getElementLocation() == null) {
						getSt().setElementLocation((ElementPosition) zoneController.findInZone(ZONE, getWindow()));
						getSt().setStatus(false);
						buildElementNotIdentifiedErrorMessage(e2, ZONE);
					} else {
						getSt().setClickPoint(new Point(r.getAnchor().x,
								r.getAnchor().y));
						getSt().setSecondPoint(new Point(getSt().getElementLocation().getAnchor().x,
								getSt().getElementLocation().getAnchor().y));

						DeviceControl ui = getUiHandler();
						ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);

						ui.drag(getDragStartDelay(), r.getAnchor().x, r.getAnchor().y, getSt().getElementLocation()
										.getAnchor().x, getSt().getElementLocation().getAnchor().y,
								delay);
					}
				}
			}
		} catch (Throwable e1) {
			map = buildExceptionResponse(e1, "Failed to drag: '" + ob + "' and drop it at '" + e2 + "'", DEFAULT_BUILD_RESPONSE);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}

	@Override
	public Map<String, ?> run(String str) {
		str = str.trim();
		setCommandLogLine(getSt(), "Run '" + str + "'");
		getSt().setStatus(true);
		try {
			checkStop();
			String fullPath = null;
			String argumentsStr = null;
			// A quoted path runs up to the closing quote, so it may contain spaces. With no
			// closing quote, the rest of the string is the path and there are no arguments.
			if (str.startsWith("\"")) {
				int i = str.indexOf('\"', 1);
				if (i < 0) {
					fullPath = str.substring(1);
				} else {
					fullPath = str.substring(1, i);
					argumentsStr = str.substring(i + 1).trim();
				}
			} else {
				// An unquoted path ends at the first space, and everything after that space is the
				// argument string.
				int i = str.indexOf(' ');
				if (i >= 0) {
					fullPath = str.substring(0, i).trim();
					argumentsStr = str.substring(i + 1);
				} else {
					fullPath = str;
				}
			}
			DeviceControl dc = getUiHandler();
			// Android devices run the process with the ops timeout. Other devices use runProgram
			// with no timeout.
			if (DeviceType.ANDROID.equals(dc.getDeviceType())) {
				String output = ((AbstractAndroidDevice) dc)
						.runAdb(fullPath, argumentsStr, opsTimeout);
				getSt().setText(output);
			} else {
				getSt().setText(dc.runProgram(fullPath, argumentsStr));
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in running '" + str + "'");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile) {
		return setNetworkConditions(profile, 0);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile, int duration) {
		try {
			checkStop();
			String action = "";

			// A blank profile cancels the network conditions, and the duration is then ignored.
			if (NetworkConditions.isBlank(profile)) {
				action = String.format("Cancel network condition profile");
			} else {
				action = String.format("Set network condition profile to '%s' for a duration of %d milliseconds", profile, duration);
			}
			setCommandLogLine(getSt(), action);
			Device device = (Device) getUiHandler();
			NetworkConditions.getInstance().setConditionsWithDelay(device, profile, duration);
			getSt().setStatus(true);

			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable e) {
			getSt().setStatus(false);
			getSt().setErrorMessage(e.getMessage());

			return buildExceptionResponse(null, e.getMessage());
		}
	}

	public Map<String, ?> isTextFound(String zone, String text, boolean ignoreCase) {
		setCommandLogLine(getSt(), "Check if the text: '" + text + "' is found in zone: " + zone + ", ignore case: " + ignoreCase);
		getText(zone);
		// Both the text and the result are lowercased only when the text read succeeded.
		if (ignoreCase && getSt().isStatus() && getSt().getText() != null) {
			text = text.toLowerCase();
			getSt().setText(getSt().getText().toLowerCase());
		}
		getSt().setFound((getSt().isStatus()) && (getSt().getText() != null) && (getSt().getText().contains(text)));

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> textFilter(String textColor, int sensitivity) {
		setCommandLogLine(getSt(), "Set OCR text filter to color: " + textColor + ", sensitivity: " + sensitivity);
		getSt().setStatus(true);
		Map<String, ?> response = buildResponse(GET_MISSING_SCREEN);
		// "a,b" sets separate colors for the first and second elements of a drag. Any other value
		// sets both to the same color.
		if (textColor != null && textColor.split(",").length == 2) {
			this.textColor = textColor.split(",")[0];
			this.secondTextColor = textColor.split(",")[1];
		} else {
			secondTextColor = this.textColor = textColor;
		}
		this.sensitivity = sensitivity;
		return response;
	}

	public Map<String, ?> setOcrTrainingFilePath(String path) {
		setCommandLogLine(getSt(), "Set OCR training file path to : " + path);
		getSt().setStatus(true);
		Map<String, ?> response = buildResponse(GET_MISSING_SCREEN);
		// An empty string or the literal "null" clears the path.
		if (path != null && !path.isEmpty() && !path.equals("null")) {
			ocrTrainingPath = path;
		} else
			ocrTrainingPath = null;
		return response;
	}

	public Map<String, ?> setInKeyDelay(int KeyDelay) {
		setCommandLogLine(getSt(), "Set the delay between key down and key up " + KeyDelay);
		getSt().setStatus(true);
		Map<String, ?> response = buildResponse(DEFAULT_BUILD_RESPONSE);
		keySendDelay = KeyDelay;
		return response;
	}

	@Override
	public Map<String, ?> setProperty(String property, String value) {
		CommandStatus st = new CommandStatus();
		// disableSt runs before the local status is filled, so this command reports through st
		// rather than the shared status.
		disableSt();
		try {
			// Any Throwable, including parse errors from branches without their own handling,
			// becomes a failure response carrying the property and value.
			setPropertyInt(st, property, value, true);
		} catch (Throwable e) {
			st.setStatus(false);
			return buildExceptionResponseWithSt(st, e, "Failed to set '" + property + "' to '" + value + "'");
		}
		st.setStatus(true);
		return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * Property keys are matched case-insensitively except CHROME_LOAD_TIMEOUT, which uses equals.
	 * An unmatched key throws a user input error. If no device handler is available, the call only
	 * logs a warning and returns, so nothing is set or stored.
	 */
	final void setPropertyInt(CommandStatus st, String property, String value, boolean logAnnotation) {
		setCommandLogLine(st, "Set property " + property + " to: " + value);
		String oldProperty = null;
		DeviceControl deviceControl = getUiHandler();
		
		if(deviceControl == null) {
			log.warn("Can not set property " + property + ", can not get device.");
			return;
		}
		
		if (property.equalsIgnoreCase("adb.port.forward")) {
			if (logAnnotation) {
				oldProperty = String.valueOf(DeviceBridgeManager.getInstance().getForwardPort());
			}
			int port = Integer.parseInt(value);
			DeviceBridgeManager.getInstance().forwardAdbPorts(port);
		} 
		else 
		if (property.equalsIgnoreCase("manager.test.id")) 
		{
			managerHelper.setManagerTestId(value);
		} 
		else 
		if (TunableDeviceProperty.CHROME_LOAD_TIMEOUT.equals(property)) 

		{
			int oldTimeout = -1;
			if (logAnnotation) {
				// The previous value for this key is read through getChromeLoadTimeout and the new value is
				// applied through setChromeLoadTimeout; both casts assume a Device handler.
				oldTimeout = ((Device)deviceControl).getChromeLoadTimeout();
				oldProperty = String.valueOf(oldTimeout);
			}
			int timeoutInSeconds;
			try {
				timeoutInSeconds = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// A negative timeout is raised to 0 instead of being rejected, so "-5" behaves like
			// "0".
			if (timeoutInSeconds < 0) {
				log.warn("Invalid chrome tab loading timeout, timeout is set to 0.");
				timeoutInSeconds = 0;
			}
			try {
				((Device)deviceControl).setChromeLoadTimeout(timeoutInSeconds);
			} catch (Exception e) {
				// Any failure from the device call is reported as an Android-only key, whatever
				// the real cause.
				throw new InternalException(e, "The key " + property + " is supported only for Android devices ", InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("screen.quality")) 
		{
			int oldQuality = -1;
			if (logAnnotation) {
				oldQuality = ((Device)deviceControl).getCurrentScreenQuality();
				oldProperty = String.valueOf(oldQuality);
			}
			int quality;
			try {
				quality = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// Quality is clamped to the range 1 to 100, so "0" becomes 1 and "150" becomes 100.
			if (quality <= 0) {
				log.warn("change quality parameter from " + quality + " to 1.");
				quality = 1;
			} 
			else 
			if (quality > 100) {
				log.warn("change quality parameter from " + quality + " to 100.");
				quality = 100;
			}
			deviceControl.setScreenQuality(quality);
		} 
		else 
		if (property.equalsIgnoreCase("screen.refresh")) 
		{
			int oldRefresh = -1;
			if (logAnnotation) {
				// The old refresh value comes from a different device info property for iOS and
				// for ADB devices; other devices fall back to the raw "image.rate" string.
				if (deviceControl instanceof IosDevice) {
					oldRefresh = TunableDeviceProperty.IMAGE_RATE_IOS.readAsIntProperty(((Device)deviceControl).getDeviceInfo());
					oldProperty = String.valueOf(oldRefresh);
				} 
				else if (deviceControl instanceof AdbDevice) {
					oldRefresh = TunableDeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty(((Device)deviceControl).getDeviceInfo());
					oldProperty = String.valueOf(oldRefresh);
				} 
				else {
					oldProperty = ((Device)deviceControl).getDeviceProperty("image.rate");
				}
			}
			int refresh;
			try {
				refresh = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// A negative refresh is raised to 0.
			if (refresh < 0) {
				log.warn("change quality parameter from " + refresh + " to 0.");
				refresh = 0;
			}
			deviceControl.setScreenRefresh(refresh);
		} 
		else 
		if (property.equalsIgnoreCase("window.size")) 
		{
			int oldWindowSize = -1;

			if (logAnnotation) {
				oldWindowSize = TunableDeviceProperty.WINDOW_SIZE.readAsIntProperty(((Device)deviceControl).getDeviceInfo());
				oldProperty = String.valueOf(oldWindowSize);
			}
			int windowSize;
			try {
				windowSize = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// Any negative window size becomes -1, so "-7" and "-1" are applied the same way.
			if (windowSize < 0) {
				log.warn("change windowSize parameter from " + windowSize + " to -1");
				windowSize = -1;
			}
			deviceControl.setWindowSize(windowSize);
		} 
		else 
		if (property.equalsIgnoreCase("elementSwipe.partialAppearance")) 
		{
			if (logAnnotation) {
				oldProperty = "false";
			}
			try {
				// Boolean.parseBoolean does not throw, so any text other than "true" reads as
				// false and the catch below is not reached by bad values.
				boolean partialAppearance = Boolean.parseBoolean(value);
				// Turning partial appearance on only moves the match mode from LEGACY_MODE to
				// CENTER; turning it off leaves the current mode unchanged.
				if (partialAppearance && VisibilityLevel.LEGACY_MODE.equals(ElementFinder.getInstance().getMatchMode())) {
					ElementFinder.getInstance().setMatchMode(VisibilityLevel.CENTER);
				}
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be Boolean(\"true\"\\\"false\")", InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("element.visibility.level")) 
		{
			try {
				ElementFinder.getInstance().setMatchMode(VisibilityLevel.getLevel(value));
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, value + " is invalid for property key = " + property, InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("assert.element.idle")) 
		{

			int oldScreenOn = 0;
			if (logAnnotation) {
				oldProperty = String.valueOf(((Device)deviceControl).isPrepared());
			}
			boolean assertElementIdle = false;
			try {
				assertElementIdle = Boolean.parseBoolean(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be Boolean(\"true\"\\\"false\")", InternalException.USER_INPUT_ERROR);
			}
			try {
				((Device)deviceControl).setAssertElementIdle(assertElementIdle);
			} catch (Exception e) {
				throw new InternalException(null, "The key " + property + " is supported only for Android devices", InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("android.swipeWithFlick")) 
		{

			boolean swipeWithFlick = false;
			if (logAnnotation) {
				// The stored old value is always "false", not the device's current setting.
				oldProperty = String.valueOf(swipeWithFlick);
			}
			try {
				swipeWithFlick = Boolean.parseBoolean(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be Boolean(\"true\"\\\"false\")", InternalException.USER_INPUT_ERROR);
			}
			deviceControl.setFlickSwipe(swipeWithFlick);
		} 
		else if (property.equalsIgnoreCase("WPDevice.nonInstrumented.objects")) {
			if(deviceControl instanceof WpUiHandler == false) {
				throw new InternalException(null, "The key " + property + " is supported only for WindowsPhone devices", InternalException.USER_INPUT_ERROR);
			}
			if (logAnnotation) {
				oldProperty = ((WpUiHandler) deviceControl).getNonInstrumentedObjects();
			}
			((WpUiHandler) deviceControl).setNonInstrumentedObjects(value);
		} 
		else 
		if (property.equalsIgnoreCase("iosDevice.nonInstrumented")) 
		{
			if (deviceControl instanceof IosDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for ios devices", InternalException.USER_INPUT_ERROR);
			}
			if (logAnnotation) {
				oldProperty = ((IosDevice)deviceControl).isNonInstrumented() ? "enable" : "disable";
			}
			// getBooleanProperty accepts only true/false or enable/disable and throws otherwise.
			boolean nonInstrumented = getBooleanProperty(value, "iosDevice.nonInstrumented");
			((IosDevice)deviceControl).setNonInstrumented(nonInstrumented);
		} 
		else 
		if (property.equalsIgnoreCase("android.native.nonInstrumented")) 
		{
			if (deviceControl instanceof AdbDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices", InternalException.USER_INPUT_ERROR);
			}

			if (logAnnotation) {
				oldProperty = String.valueOf(((AdbDevice)deviceControl).isNativeNonInstrumented());
			}

			boolean nonInstrumented = getBooleanProperty(value, "android.native.nonInstrumented");
			// The value is validated first, so an invalid value is reported before the device
			// support check.
			if (!((AdbDevice)deviceControl).supportsNativeNonInstrumented()) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices version 4.1 and higher", InternalException.USER_INPUT_ERROR);
			}
			((AdbDevice)deviceControl).setNativeNonInstrumented(nonInstrumented);

		} 
		else 
		if (property.equalsIgnoreCase("clicks.time.gap")) 
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(((Device)deviceControl).getClicksTimeGap());
			}
			long timeGap;
			try {
				timeGap = Long.parseLong(value);
			} catch (Exception e) {
				throw new InternalException(null, "Illegal time value", InternalException.USER_INPUT_ERROR);
			}
			try {
				((Device)deviceControl).setClicksTimeGap(timeGap);
			} catch (Exception e) {
				throw new InternalException(null, "The key " + property + " is not supported for the selected device", InternalException.USER_INPUT_ERROR);
			}
		} 
		else if(property.equalsIgnoreCase("hybridClick")) {
			if (logAnnotation) {
				oldProperty = String.valueOf(hybridClick);
			}
			hybridClick = getBooleanProperty(value, "hybridClick");
		} 
		else if (property.equalsIgnoreCase("screen.latency")) 
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(deviceControl.getScreenLatency());
			}
			// Integer.parseInt throws NumberFormatException for non-numeric input; it is caught by
			// setProperty and reported as a failure.
			int latency = Integer.parseInt(value);
			deviceControl.setScreenLatency(latency);
		} 
		else 
		if (property.equalsIgnoreCase("report.image.width")) 
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(reportImageWidth);
			}
			reportImageWidth = Integer.parseInt(value);
			// A negative width resets to the default of 400; zero is kept.
			if (reportImageWidth < 0) {
				reportImageWidth = 400;
			}
		} 
		else 
		if (property.equalsIgnoreCase("on.device.xpath"))
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(onDeviceXPath);
			}
			// Any value other than "true", ignoring case, turns the flag off.
			onDeviceXPath = "true".equalsIgnoreCase(value);
		} 
		else 
		if (property.equalsIgnoreCase("ignore.ocr.recommendation")) 
		{
			if(logAnnotation) {
				oldProperty = String.valueOf(ignoreOcrRecommendation);
			}
			ignoreOcrRecommendation = "true".equalsIgnoreCase(value);
		} 
		else 
		if (property.equalsIgnoreCase("ios.elementsendtext.action.fire")) 
		{
			if(logAnnotation) {
				oldProperty = String.valueOf(elementSendTextWithBackSpaceBefore);
			}
			elementSendTextWithBackSpaceBefore = "true".equalsIgnoreCase(value);
		} 
		else 
		if (property.equalsIgnoreCase("ios.atomic.sendText")) 
		{
			if (deviceControl instanceof AppiphoneDevice) {				
				if (logAnnotation) {
					oldProperty = String.valueOf(((AppiphoneDevice) deviceControl).isAtomicSendText());
				}
				((AppiphoneDevice) deviceControl).setAtomicSendText(CommonFuncs.parseBooleanOr(value, false));
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());
			}
		} 
		else 
		if (property.equalsIgnoreCase("ios.native.nonInstrumented")) 
		{
			if (deviceControl instanceof IosDevice) {

				if (logAnnotation) {
					oldProperty = "false";
				}

				((IosDevice)deviceControl).setIosNativeNonInstrumented(CommonFuncs.parseBooleanOr(value, false));
			}
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());
			}
		} 
		else if (property.equalsIgnoreCase("xcelement.type.include")) {
			if (deviceControl instanceof IosDevice) {
				if (logAnnotation) {
					oldProperty = "null";
				}

				Boolean xcElementTypeInclude = null;
				// A value other than true or false passes null to the device. The warning is
				// logged only when logAnnotation is true.
				if("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					xcElementTypeInclude = Boolean.parseBoolean(value);
				} 
				else 
				if (logAnnotation) {
					log.warn("Got inavlid value, value is boolean but got: "+value+" will not use the value");						
				}
				((IosDevice) deviceControl).setXcElementTypeInclude(xcElementTypeInclude);
			}
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		}
		else if(property.equalsIgnoreCase("max.text.size")) {
			if(logAnnotation) {
				oldProperty = "255";
			}
			((Device)deviceControl).setMaxTextSize(Integer.parseInt(value));
		} 
		else 
		if (property.equalsIgnoreCase("ios.non-instrumented.dump.escape.attributes")) 
		{
			if (deviceControl instanceof AppiphoneDevice) {
				// This branch reads the old value even when logAnnotation is false, and device
				// errors are only logged, so the call still reports success.
				oldProperty = StudioConfiguration.getInstance().getStringProperty(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES);
				String escapeAttributes = value;
				try {
					((AppiphoneDevice) deviceControl).setEscapeDumpAttributes(CommonFuncs.parseBooleanOr(escapeAttributes, false));
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("ios.non-instrumented.dump.parameters")) 
		{
			if (deviceControl instanceof AppiphoneDevice) {
				try {
					if (logAnnotation) {
						oldProperty = StudioConfiguration.getInstance().getStringProperty(ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS);
					}
					((AppiphoneDevice) deviceControl).setDumpParameters(CommonFuncs.defaultIfEmpty(value, ""));
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("android.instrumentation.security")) 
		{
			if (deviceControl instanceof SecurityModeHandler) {
				if (logAnnotation) {
					oldProperty = "smart";
				}
				((SecurityModeHandler)deviceControl).setSecurityMode(value);
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("android.instrumentation.camera")) 
		{
			if (deviceControl instanceof AdbDevice) {
				if (logAnnotation) {
					oldProperty = StudioConfiguration.getInstance().getStringProperty(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA);
				}
				// ignoreAppProp is set before the value is parsed, so it stays true even when an
				// invalid value throws.
				ignoreAppProp = true;
				supportCamera = getBooleanProperty(value, "android.instrumentation.camera");
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("js.max.string.size")) 
		{
			// The old value is read from getMaxTextSize, and the new value is applied through
			// setMaxTextSize, the same setter that "max.text.size" uses.
			oldProperty = String.valueOf(((Device)deviceControl).getMaxTextSize());
			((Device)deviceControl).setMaxTextSize(Integer.parseInt(value));
		} 
		else if (property.equalsIgnoreCase("location.service.gps")) {
			if (deviceControl instanceof AdbDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices", InternalException.USER_INPUT_ERROR);
			}
			// Location services are changed but no old value is stored, so these keys are not
			// recorded for later restore.
			boolean enable = getBooleanProperty(value, "location.service.gps");
			((AdbDevice) deviceControl).setFeature(LocationProvider.GPS, enable);
		}
		else if (property.equalsIgnoreCase("location.service.network")) {
			if (deviceControl instanceof AdbDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices", InternalException.USER_INPUT_ERROR);
			}
			boolean enable = getBooleanProperty(value, "location.service.network");
			((AdbDevice) deviceControl).setFeature(LocationProvider.NETWORK, enable);
		} 
		else if("ios.auto.dismiss.alerts".equalsIgnoreCase(property)) {
			if(!(deviceControl instanceof AbstractIosDevice)) {
				throw new InternalException(null, "The key " + property + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
			}
			if(logAnnotation) {
				oldProperty = "false";
			}
			((Device) deviceControl).setDeviceProperty(property, value);
		} 
		else if("ios.auto.accept.alerts".equalsIgnoreCase(property)) {
			if(!(deviceControl instanceof AbstractIosDevice)) {
				throw new InternalException(null, "The key " + property + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
			}
			if(logAnnotation) {
				oldProperty = "false";
			}
			((Device) deviceControl).setDeviceProperty(property, value);
		}
		else if (property.toLowerCase().startsWith("report:")) {
			// Everything after the "report:" prefix is kept with its original case and stored as a
			// capability. A repeated key overwrites the earlier value.
			String capability = property.substring("report:".length());
			if (desiredCapabilities == null)
				desiredCapabilities = new HashMap<>();
			desiredCapabilities.put(capability, value);
		}
		else if (ProjectProperty.SPLIT_VIEW_DUMP_IOS.toString().equalsIgnoreCase(property)) {
			if (deviceControl instanceof IosDevice) {
				if (logAnnotation) {
					oldProperty = "null";
				}

				Boolean splitViewDumpValue = null;
				if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					splitViewDumpValue = Boolean.parseBoolean(value);
				}
				else if ("null".equals(value)) {
					splitViewDumpValue = null;
				}
				else if (logAnnotation) {
					log.warn("Got invalid value, value is boolean but got: "+value+" will not use the value");
				}

				((IosDevice) deviceControl).setSplitViewDump(splitViewDumpValue);
			}
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());
			}
		}
		else if (ProjectProperty.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED.toString().equalsIgnoreCase(property)) {
			if(!(deviceControl instanceof AbstractIosDevice)) {
				throw new InternalException(null, "Property " + property + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
			}
			if(logAnnotation) {
				oldProperty = "null";
			}
			((Device) deviceControl).setDeviceProperty(property, value);
		}
		else {
			throw new InternalException(null, "The key " + property + " is not supported", InternalException.USER_INPUT_ERROR);
		}
		// Old values are stored only when logAnnotation is true, the handler is a Device and a
		// previous value was captured; branches that leave oldProperty null record nothing.
		if (logAnnotation) {
			if (deviceControl instanceof Device) {
				if (oldProperty != null) {
					// storedProperties is assigned in the constructor.
					storedProperties.addProperty(((Device)deviceControl).getDeviceInfo().getSerialNumber(), property, oldProperty);
				}
			}
		}
	}

	/**
	 * The result must match a MockAuthenticationResponse constant name exactly. Otherwise valueOf
	 * throws IllegalArgumentException, which is reported as an illegal argument. Other failures,
	 * such as a handler that is not a Device, go through the generic branch.
	 */
	public Map<String, ?> setAuthenticationReply(String result, int transactionID) {
		CommandStatus st = new CommandStatus();
		disableSt();
		try {

			DeviceControl uiHandler = getUiHandler();
			((Device) uiHandler).handleAuthentication(MockAuthenticationResponse.valueOf(result), transactionID);
		} catch (IllegalArgumentException e) {
			st.setStatus(false);
			st.setLogLine("setAuthenticationReply failed. See errorMessage for details.");
			return buildExceptionResponseWithSt(st, new InternalException(null, "Illegal argument: " + result, InternalException.USER_INPUT_ERROR),
					"Failed to set authentication reply");
		} catch (Throwable e) {
			st.setStatus(false);
			st.setLogLine("setAuthenticationReply failed. See errorMessage for details.");
			return buildExceptionResponseWithSt(st, e, "Failed to set authentication reply");
		}
		st.setStatus(true);
		st.setLogLine("Authentication reply is set to " + result);
		return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * Accepts "enable"/"true" and "disable"/"false", ignoring case; anything else is logged and
	 * thrown as a user input error. A null value throws NullPointerException.
	 */
	private boolean getBooleanProperty(String value, String property) {
		boolean toReturn;
		if (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("true")) {
			toReturn = true;
		} 
		else 
		if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("false")) {
			toReturn = false;
		} 
		else {
			log.error("The value " + value + " is not supported for property " + property);
			throw new InternalException(null, "The property '" + property + "' can be set only to true/false or enable/disable.", InternalException.USER_INPUT_ERROR);
		}
		return toReturn;
	}

	public Map<String, ?> setKeyToKeyDelay(int amount) {
		setCommandLogLine(getSt(), "Set the delay between 2 key type to: " + amount);
		getSt().setStatus(true);
		// The response is built before the delay is stored, so it reflects the status set just
		// above.
		Map<String, ?> response = buildResponse(DEFAULT_BUILD_RESPONSE);
		keyToKeyDelay = amount;
		return response;
	}

	public Map<String, ?> pressWhileNotFound(String locator, String value, String direction, int swipeMaxSwipes, int repetitions) {
		// Delegates with 0 for the two omitted numeric arguments.
		return pressWhileNotFound(locator, value, 0, direction, 0, swipeMaxSwipes, repetitions);
	}

    /**
     * Alternates between looking for iFile2 (500 ms per try) and clicking iFile1 until iFile2
     * appears or timeout ms pass. If the click target is missing, the loop fails at once. The
     * "nclick:" prefix is stripped on the first pass and requests element-level clicking; for web
     * elements it also switches the search mode to 2.
     */
    public Map<String, ?> pressWhileNotFound(String zone, String iFile1, int index1, String iFile2, int index2, int timeout, int interval) {
        boolean isNew = false;
        boolean isWebElem = false;
        iFile2 = modifyElementNameIfNeeded(iFile2);
        setCommandLogLine(getSt(), "Press on: '" + iFile1 + "' while '" + iFile2 + "' not found in zone: " + zone);
        try {
            LocatorType checkZone1 = checkZoneAndElement(zone, iFile1);
            LocatorType checkZone2 = checkZoneAndElement(zone, iFile2);
            if (winActiveWait(getSt())) {
                long startWait = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - startWait > timeout) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + iFile2);
                        log.debug("Operation timeout");
                        break;
                    } else {
                        log.debug("Search for " + iFile2);
                        getSt().setElementLocation(waitForElementInt(zone, iFile2, index2, 500, getWindow(), checkZone2, 0, null, textColor, null, CodeLoc.CL0059));
                        if (getSt().getElementLocation() != null) {
                            log.debug("Find and quit " + iFile2);
                            getSt().setStatus(true);
                            break;
                        }
                        log.debug("Didn't find " + iFile2);
                        if (iFile1 != null && iFile1.toLowerCase().startsWith("nclick:")) {
                            isNew = true;
                            iFile1 = iFile1.substring("nclick:".length());
                            log.debug("Will use nclick");
                        }
                        if (isNew && checkZone1.equals(LocatorType.WEB)) {
                            isWebElem = true;
                        }
                        ElementPosition element = waitForElementInt(zone, iFile1, index1, 500, getWindow(), checkZone1, isWebElem ? 2 : 0, null, textColor, null, CodeLoc.CL0060);
                        if (element == null) {
                            log.debug("Click element wasn't found " + iFile1);
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(iFile1);
                            break;
                        }
                        if (getUiHandler().supportsElementClick() || isNew) {
                            if (element.getElement() != null) {
                                element.getElement().click();
                            } else {
                                getUiHandler().click(getAppTitle(), currentWindowId, element.getAnchor().x, element.getAnchor().y, 1, false, defaultClickDownTime);
                            }
                        } else {
                            getUiHandler().click(getAppTitle(), currentWindowId, element.getAnchor().x, element.getAnchor().y, 1, false, defaultClickDownTime);
                        }
                        // Interrupts are ignored so the loop keeps running until timeout; only
                        // checkStop-style stops or exceptions end it early.
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e2) {
                        }
                    }
                }
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable exStop) {
            return buildExceptionResponse(exStop, "Failed to wait for: " + iFile2, DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> sendWhileNotFound(String s, String zone, String iFile2, int interval1, int interval2) {
        return sendWhileNotFound(s, zone, iFile2, 0, interval1, interval2);
    }

    /**
     * index2 here is the overall timeout in ms and interval1 is both the per-search wait and the
     * pause after each send. The 5-argument overload passes 0 for index1, its interval1 as the
     * timeout and its interval2 as the interval.
     */
    public Map<String, ?> sendWhileNotFound(final String s, String zone, final String iFile2, final int index1, final int index2, final int interval1) {
        String iFile2New = modifyElementNameIfNeeded(iFile2);
        setCommandLogLine(getSt(), "Send: '" + s + "' while '" + iFile2New + "' not found in zone: " + zone);
        try {
            LocatorType checkZone2 = checkZoneAndElement(zone, iFile2New);
            if (winActiveWait(getSt())) {
                long startWait = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    if (System.currentTimeMillis() - startWait > index2) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + iFile2New);
                        break;
                    } else {
                        getSt().setElementLocation(waitForElementInt(zone, iFile2New, index1, interval1, getWindow(), checkZone2, 0, null, textColor, null, CodeLoc.CL0061));
                        if (getSt().getElementLocation() != null) {
                            getSt().setStatus(true);
                            break;
                        }
                        getUiHandler().sendKeys(s, getAppTitle(), currentWindowId, false, keySendDelay, keyToKeyDelay);
                        ThreadUtils.sleep(interval1);
                    }
                }
            }
            // Flags 1|CHANGE_SCREEN|4: clear OCR settings, wait for the next screen, and capture a
            // pre-screen.
            return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
        } catch (Throwable exStop) {
            return buildExceptionResponse(exStop, "Failed to send: " + s + " while " + iFile2New + " not found", DEFAULT_BUILD_RESPONSE);
        }
    }

    @Override
    public Map<String, ?> sleep(int index) {
        setCommandLogLine(getSt(), "Sleep for: " + index + " milliseconds");
        try {
            Thread.sleep(index);
        } catch (InterruptedException ignored) {
        }

        try {
            // A screenshot is attempted after sleeping so the report shows the state at the end;
            // failure to capture does not fail the step.
            getSt().setScreenshotOnce(getScreen(true));
        } catch (Exception ignored) {
        }

        getSt().setStatus(true);
        return buildResponse(GET_MISSING_SCREEN);
    }

    @Override
    public Map<String, ?> startStepsGroup(String itemName) {
        setCommandLogLine(getSt(), "Start steps group " + (itemName.isEmpty() ? "" : "'" + itemName + "'"));
        getSt().setStatus(true);
        Map<String, Object> resultMap = buildResponse(NO_OPTION);
        resultMap.put("caption", itemName);
        return resultMap;
    }

    @Override
    public Map<String, ?> stopStepsGroup() {
        setCommandLogLine(getSt(), "Stop steps group");
        getSt().setStatus(true);
        return buildResponse(NO_OPTION);
    }

    /**
     * Starting a transaction whose name is already active is a no-op. A blank or null name is
     * rejected as a user input error before anything is logged.
     */
    public Map<String, ?> startTransaction(String name)
    {
        final String msg = "name argument is empty";
        if ((name == null) || name.trim().isEmpty())
        {
            throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
        }

        setCommandLogLine(getSt(), String.format("Start transaction '%s'", name));
        if (!mTxManager.isTransactionStarted(name))
        {
            mTxManager.start(name);
        }

        getSt().setStatus(true);
        Map<String, Object> resultMap = buildResponse(NO_OPTION);
        resultMap.put("name", name);
        return resultMap;
    }

    /**
     * Ending a transaction that was never started still succeeds without writing anything. A
     * started transaction is saved under the report base directory.
     */
    public Map<String, ?> endTransaction(String name)
    {
        final String msg = "name argument is empty";
        if ((name == null) || name.trim().isEmpty())
        {
            throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
        }

        setCommandLogLine(getSt(), String.format("End transaction '%s'", name));
        if (mTxManager.isTransactionStarted(name))
        {
            File outputFolder = ReportSession.getBaseDirectory();
            mTxManager.saveTransaction(outputFolder, name);
        }

        getSt().setStatus(true);
        return buildResponse(NO_OPTION);
    }


    private Map<String, Object> buildInternalExceptionResponse(CommandStatus st, InternalException internalException, String errorMessage) {
        // Stop exceptions produce a response without logging or marking a failure.
        if (!(internalException instanceof StopException)) {
            ErrorReporter.getInstance().logException(internalException);
            st.setException(internalException);
            st.setStatus(false);
            // An error message already set by the command takes precedence; the generic message is
            // built only when none exists. The final fallback uses the stored exception's own
            // message.
            if (st.getErrorMessage() == null) {
                st.setErrorMessage(errorMessage + (internalException != null ? ". " + internalException.getMessage() : ""));
                if (internalException != null && internalException instanceof InternalException) {
                    st.setErrorMessage(errorMessage + ". " + internalException.getMessage());
                } else if (internalException != null && internalException instanceof RuntimeException && internalException.getCause() != null) {
                    st.setErrorMessage(errorMessage + ". " + internalException.getMessage() + ". " + internalException.getCause().getMessage());
                }
                if (st.getErrorMessage() == null) {
                    st.setErrorMessage(st.getException().getMessage());
                }
            }

        }
        return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String errorMessage) {
        return buildExceptionResponseWithSt(getSt(), e, errorMessage, INIT_OCR_PARAMS);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String errorMessage, int flags) {
        return buildExceptionResponseWithSt(getSt(), e, errorMessage, flags);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandStatus st, Throwable e, String errorMessage) {
        return buildExceptionResponseWithSt(st, e, errorMessage, INIT_OCR_PARAMS);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandStatus st, Throwable e, String errorMessage, int flags) {
        // Device-interaction errors skip the connectivity probe. Any other error triggers
        // verifyDeviceConnected, and if that fails the error is reclassified as device interaction
        // so that callers see it as an offline device. The token-shortage error keeps its message
        // unchanged.
        if (!((e instanceof InternalException) && (((InternalException) e).getCauseId().equalsIgnoreCase(InternalException.DEVICE_INTERACTION)))) {
            if (!verifyDeviceConnected(getAppTitle())) {
                if (!(e instanceof NotEnoughTokensException)) {
                    errorMessage += "The device is offline";
                }
                if (e instanceof InternalException) {
                    ((InternalException) e).setCauseId(InternalException.DEVICE_INTERACTION);
                }

            }
        }
        if (e instanceof InternalException) {
            return buildInternalExceptionResponse(st, (InternalException) e, errorMessage);
        } else if (e instanceof XPathListenerException) {
            inRecovery = true;
            st.setStatus(true);
            st.setLabel(((XPathListenerException) e).listener.type + ":" + ((XPathListenerException) e).listener.xpath);
        } else if (!(e instanceof StopException)) {
            ErrorReporter.getInstance().logException(e);
            st.setException(e);
            st.setStatus(false);
            if (st.getErrorMessage() == null) {
                st.setErrorMessage(errorMessage + (e != null ? ": " + e.getMessage() : "."));
                if (e != null && e instanceof InternalException) {
                    st.setErrorMessage(errorMessage + ". " + e.getMessage());
                } else if (e != null && e instanceof RuntimeException && e.getCause() != null && e.getCause().getMessage() != null) {
                    st.setErrorMessage(errorMessage + ". " + e.getCause().getMessage());
                }
            }
        }
        return buildResponseWithSt(st, flags);
    }

    private Map<String, Object> buildResponseFromCommandAction(BaseCommand rplCommandAction) {
        return buildResponseWithSt(rplCommandAction.getSt(), rplCommandAction.getCommandId());
    }



    private Map<String, Object> buildResponse(int flags) {
        return buildResponseWithSt(getSt(), flags);
    }

    /**
     * Flag bits read here: CHANGE_SCREEN_OPERATION and SCROLL_TO_FIND_OPERATION both request
     * waiting for the next screen, GET_MISSING_SCREEN requests a pre-command screenshot,
     * SYNCHRONOUS_IMAGE_SAVING saves the report image synchronously, GENERATE_IMAGE forces scene
     * capture even when reporting is off, and INIT_OCR_PARAMS clears OCR settings. A
     * scroll-to-find flag also implies waitForScreen.
     */
    private Map<String, Object> buildResponseWithSt(CommandStatus st, int flags) {
        boolean copyStatus = (flags & SCROLL_TO_FIND_OPERATION) != 0;
        boolean waitForScreen = (flags & CHANGE_SCREEN_OPERATION) != 0 || copyStatus;
        boolean getPreScreen = (flags & GET_MISSING_SCREEN) != 0;
        int forceScene = (flags & GENERATE_IMAGE) != 0 ? 1 : 0;

        HashMap<String, Object> result = new HashMap<String, Object>();
        com.torlelin.image.DeviceControl uiHandler2 = getUiHandler();
        st.getAttributes().forEach(result::put);
        st.setLogLineOnce(st.getErrorMessage());
        setStatusToLog(st);
        addTextArrayToResult(st, result);
        addMetaDataToResult(st, result);
        if (isShowImageInReport()) {
            setPreScreen(st, uiHandler2, getPreScreen);
        }
        addMonitorsSummaryToResult(st, uiHandler2);
        addLogToResult(st, result);
        // OCR settings (zoom, training path, text colors) last until a response with
        // INIT_OCR_PARAMS is built; responses without it keep them for the next command.
        setOCRParams(flags);
        // Key delays are reset after every response, so any custom delay applies to one command
        // only.
        keySendDelay = -1;
        keyToKeyDelay = -1;
        addErrorsToResult(st, result);
        addTextToResult(st, result);
        result.put("report", st.isReport());
        addClientReleasedToResult(result);
        addPositionStatesToResult(st, result);
        // The && binds before ||, so GENERATE_IMAGE forces the scene-capture path even when no
        // reporters are set or image reporting is off.
        if (addStepsToReport && reporters != null && isShowImageInReport() || forceScene != 0) {
            addSceneCaptureToResult(st, flags, uiHandler2, result, waitForScreen, copyStatus);
        }
        addWinTitleToResult(result, "WinTitle", appTitle);
        result.put("port", "N/A");
        result.put("clientID", clientID);
        result.put("product.version", LicenseUtils.getLicenseBase().getBuildNumber());
        addClientIDToResult(result);
        addXPathToResult(st, result);
        result.put("found", st.isFound());
        if (reporters != null && addStepsToReport) {
            int step_index = -1;
            // A missing "report" key counts as true, but "report" is always put above, so
            // st.isReport() alone decides whether steps are added. Only the last reporter's step
            // index is returned.
            if (!result.containsKey("report") || (Boolean) result.get("report")) {
                for (Reporter reporterL : reporters) {
                    reporterL.setAppVersion(applicationVersion);
                    reporterL.setAppPackage(applicationPackage);
                    step_index = reporterL.addStep(result, deviceGenericInfo, monitorStartTime, currentCommandParams);
                }
                result.put("step.index", step_index);
            }
            reportCollector.updateStatus(result);
        }
        // The pre-screen image is flushed only after reporters have used it, so this must stay
        // after the step recording.
        if (hasPreScreenImage(st)) {
            st.getScreenshot().getImage().flush();
        }
        // The license state is refreshed once per response whenever a non-empty client ID is set.
        if (clientID != null && !clientID.isEmpty()) {
            LicenseManager.getInstance().refresh();
        }

        addUnhandledReportAttributesToLog(result);
        setCommandLineAtReflectionAndVideo("");
        // The command status is cleared at the end, so every response must be built after the
        // command has finished recording into getSt(); a second build for the same command would
        // see a null status.
        setSt(null);

        return result;
    }

    private void addClientIDToResult(HashMap<String, Object> result) {
        if (clientID != null) {
            result.put("clientID", clientID);
        }
    }

    private void addXPathToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getLabel() != null) {
            result.put("xpathFound", st.getLabel());
            st.setLabel(null);
        }
    }

    private void addWinTitleToResult(HashMap<String, Object> result, String key, String value) {
        if (value != null) {
            result.put(key, value);
        }
    }

    private void addClientReleasedToResult(HashMap<String, Object> result) {
        if (clientReleased) {
            result.put("clientReleased", clientReleased);
        }
    }

    private void addTextToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getText() != null) {
            result.put("text", UnicodeEscaper.above(0xd800).translate(st.getText())); // escape code points above U+D800
        }
    }

    private void addTextArrayToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getValues() != null) {
            result.put("textArray", st.getValues());
        }
    }

    private void addLogToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getLogLine() != null) {
            result.put("logLine", st.getLogLine());
        }
    }

    private void addMonitorsSummaryToResult(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2) {
        try {
            if (uiHandler2 != null) {
                String monitors_summary = uiHandler2.getMonitorsSummary();
                if (monitors_summary != null && !monitors_summary.isEmpty()) {
                    st.setLogLineOnce(st.getLogLine() + "\t(" + monitors_summary + ")");

                }
            }
        } catch (Exception e4) {
        }
    }

    private void setPreScreen(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2, boolean getPreScreen) {
        if (uiHandler2 != null && getPreScreen && canGetScreen(st, uiHandler2)) {
            try {
                st.setScreenshotOnce(getScreenFrom(uiHandler2, false));
            } catch (Exception e) {
                log.warn("Cannot get image from device when building response", e);
            }
        }
    }

    private boolean canGetScreen(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2) {
        if ((uiHandler2 instanceof AbstractDevice) && ((AbstractDevice) uiHandler2).getState() == com.torlelin.device.DeviceStatus.Error) {
            return false;
        }
        // A pre-screen is taken only when none exists yet and the device is not in an error state.
        // On non-emulators (or WP8 emulators) this happens on failure or when the only-when-error
        // option is true; on other emulators it happens only on failure.
        return isNotImageCaptured(st) && ((commandErrorWithPermission(st, uiHandler2)) ||
                (!st.isStatus() && getNonWPEmulator(uiHandler2)));
    }

    private boolean isNotImageCaptured(CommandStatus st) {
        return st.getScreenshot() == null || st.getScreenshot().getImage() == null;
    }

    private boolean commandErrorWithPermission(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2) {
        return (!st.isStatus() ||
                (showImageInReportOnlyWhenError != null && showImageInReportOnlyWhenError)) &&
                !getNonWPEmulator(uiHandler2);
    }

    private void addUnhandledReportAttributesToLog(HashMap<String, Object> result) {
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            if (entry.getValue() == null) {
                log.warn("Value for key " + entry.getKey() + " is null !!!");
            }
        }
    }

    private void addSceneCaptureToResult(CommandStatus st, int flags, com.torlelin.image.DeviceControl uiHandler2,
                                         HashMap<String, Object> result, boolean waitForScreen, boolean copyStatus) {
        ScreenshotRenderer renderer2 = null;
        // Scene capture is skipped when there is no screenshot, or when the command passed and
        // isShowImageInReportOnlyWhenError() is true. That helper returns true only when the
        // option is explicitly false.
        if (!hasPreScreenImage(st) || (st.isStatus() && isShowImageInReportOnlyWhenError())) {
            return;
        }
        CommandStatus editCmdStatus = st;
        // For scroll-to-find, the status is copied into two separate status objects: one carries
        // click and second points for the main render, the other carries bounds and element
        // location for the renderer handed to the screen waiter. This keeps the two overlays
        // apart.
        if (copyStatus && st != null) {
            editCmdStatus = new CommandStatus();
            editCmdStatus.setClickPoint(st.getClickPoint());
            editCmdStatus.setSecondPoint(st.getSecondPoint());
            editCmdStatus.setScreenshotOnce(st.getScreenshot());

            CommandStatus editingCmdStatusL = new CommandStatus();
            editingCmdStatusL.setBounds(st.getBounds());
            editingCmdStatusL.setElementLocation(st.getElementLocation());
            editingCmdStatusL.setScreenshotOnce(st.getScreenshot());
            ImageOptionsBuilder optionsBuilderL = ScreenshotRenderer.builder();
            setEditingBuilderSettings(editingCmdStatusL, uiHandler2, optionsBuilderL);
            renderer2 = optionsBuilderL.setVerbose(st.isUpdatable()).build();
        }
        ImageOptionsBuilder options2 = ScreenshotRenderer.builder();

        // Without known app dimensions no bounds or image are written. This also skips the scene
        // dump for failed identification.
        if (appWidth <= 0 || appHeight <= 0)
        {
            return;
        }

        addAppBounds(result);
        if (st != null) {
            setEditingBuilderSettings(editCmdStatus, uiHandler2, options2);
        }

        if (waitForScreen) {
            prevGrabber = beWaitingForScreen(result, renderer2);
        }
        ScreenshotRenderer renderer = options2.setVerbose(st.isUpdatable()).build();
        // SYNCHRONOUS_IMAGE_SAVING makes saveImage write the image synchronously; by default it is
        // written asynchronously.
        boolean saveAsync = (flags & SYNCHRONOUS_IMAGE_SAVING) == 0;
        if (!clientReleased) {
            saveImage(st.getScreenshot(), renderer, result, "outFile", saveAsync);
        }

        // Only failed commands whose identification failed get a scene dump and a "scene:" link in
        // the result. Any failure is logged and does not affect the response.
        if (!st.isStatus() && hasIdentificationFailed(st)) {
            try {
                Scene sceneL;
                String sceneName = st.getScreenshot().getName();
                com.torlelin.image.DeviceControl handler = getUiHandler();
                if (handler instanceof Device) {
                    sceneL = ScreenViews.saveScreenshot((Device) handler, (File) null, true, NullProgressListener.getInstance());
                } else {
                    sceneL = ScreenViews.exportScreenshot(handler, null, sceneName);
                }
                SceneManager.releaseScene(sceneL);
                try {
                    URIBuilder uriL = new URIBuilder();
                    uriL.setScheme("scene").setHost("localhost");
                    String imgPath = sceneL.getFile().getAbsolutePath();
                    uriL.addParameter("pathToSceneImage", imgPath);
                    uriL.addParameter("m_A_i_N__p_A_g_E__u_R_l", "");
                    result.put("linkToDump", uriL.build().toASCIIString());
                    result.put("pathToSceneImage", imgPath);
                } catch (Exception e) {
                    log.error("Could not create URI scene for project " + ProjectModel.getInstance().getProject().getBaseDirectory().getAbsolutePath() + " scene " + sceneL.getFile().getAbsolutePath(), e);
                }
            } catch (Exception e) {
                log.error("Failed to capture the current scene", e);
            }
        }
    }

    private void setEditingBuilderSettings(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2, ImageOptionsBuilder options2) {
        options2
                .setRegion(st.getBounds())
                .setLocation(st.getClickPoint())
                .setStartPoint(st.getSecondPoint())
                .setEndPoint(st.getSightPoint())
                .setCaptureEnabled(st.isFlagged())
                .setFullScreen(st.isSkipped())
                .setReference(st.getElementLocation())
        ;
        // The Windows desktop device is framed by the application window rectangle; other devices
        // use the full screenshot size.
        if (WindowsDesktopDevice.getInstance() == uiHandler2) {
            options2.setBounds(appX, appY, appWidth, appHeight);
        } else {
            options2.setBounds(0, 0, st.getScreenshot().getWidth(), st.getScreenshot().getHeight());
        }
    }

    private void addAppBounds(HashMap<String, Object> result) {
        // The order is top,left,bottom,right. For example, appX=10, appY=20, w=300, h=400 gives
        // "20,10,420,310".
        result.put("appBounds", String.valueOf(appY) + "," + String.valueOf(appX) + "," + String.valueOf(appY + appHeight) + "," + String.valueOf(appX + appWidth));
    }

    private boolean hasPreScreenImage(CommandStatus st) {
        return st.getScreenshot() != null && st.getScreenshot().getImage() != null;
    }

    private boolean isShowImageInReport() {
        return showImageInReport != null && showImageInReport;
    }

    private boolean isShowImageInReportOnlyWhenError() {
        // This returns true only when the option is set and false. A null value behaves like true
        // for this check.
        return showImageInReportOnlyWhenError != null && !showImageInReportOnlyWhenError;
    }

    private void addErrorsToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getErrorMessage() != null) {
            // Error messages are passed through handleLongExceStr with a limit of 200 before being
            // returned. The exception also yields a "cause", which is "UNKNOWN" unless it is an
            // InternalException.
            st.setErrorMessage(handleLongExceStr(st.getErrorMessage(), 200));
            result.put("errorMessage", st.getErrorMessage());
        }
        if (st.getException() != null) {
            result.put("exception", ErrorReporter.getStackTrace(st.getException()));
            String cause = "UNKNOWN";

            if (st.getException() instanceof InternalException) {
                cause = ((InternalException) st.getException()).getCauseId();
            }

            result.put("cause", cause);
        }
    }

    private void setOCRParams(int flags) {
        if ((flags & INIT_OCR_PARAMS) != 0) {
            textColor = null;
            secondTextColor = null;
            ocrTrainingPath = null;
            ocrZoom = -1;
        }
    }

    private void setStatusToLog(CommandStatus st) {
        if (!ProductConfig.offlineMode) {
            log.debug(clientID + ": Controller: " + st.getLogLine() + ", status: " + st.isStatus());
        } else {
            log.debug(clientID + ": Controller: status: " + st.isStatus());
        }
    }

    private boolean getNonWPEmulator(com.torlelin.image.DeviceControl uiHandler2) {
        return uiHandler2.isEmulator() && uiHandler2.getDeviceType() != DeviceType.WP8;
    }

	private void addMetaDataToResult(CommandStatus st, HashMap<String, Object> response)
	{
		response.put("time", (int) (System.currentTimeMillis() - st.getStartTime()));
		response.put("scenarioIndex", controllerUI.getScriptIndex() + 1);
		response.put("status", st.isStatus());
	}

	private void addPositionStatesToResult(CommandStatus st, HashMap<String, Object> response)
	{
		if (st.getElementLocation() != null)
		{
			response.put("position", getPointString(st.getElementLocation().getLocation()));

			if (st.getElementLocation().getCenter() != null)
			{
				response.put("center", getPointString(st.getElementLocation().getCenter()));
				response.put("centerWinRelative", getPointString(getCenterPoint(st)));
			}

			if (st.getElementLocation().getAnchor() != null)
				response.put("click", getPointString(st.getElementLocation().getAnchor()));

			// screenshot image assignment
			if (st.getElementLocation().getDevice() != null)
			{
				if (hasPreScreenImage(st))
					st.getScreenshot().getImage().flush();
				st.setScreenshot(st.getElementLocation().getDevice());
			}

			response.put("color", st.getElementLocation().getColor());
			response.put("bcolor", st.getElementLocation().getColorTolerance());
			if (st.getElementLocation().getFontName() != null)
				response.put("color.name", st.getElementLocation().getFontName());
			if (st.getElementLocation().getFontStyle() != null)
				response.put("bcolor.name", st.getElementLocation().getFontStyle());
			if (st.getElementLocation().getFont() != null)
				response.put("font", st.getElementLocation().getFont());
			response.put("width", st.getElementLocation().getWidth());
			response.put("height", st.getElementLocation().getHeight());
			response.put("font.size", st.getElementLocation().getFontSize());
		}
	}

	private Point getCenterPoint(CommandStatus st)
	{
		return new Point(st.getElementLocation().getCenter().x - appX, st.getElementLocation().getCenter().y - appY);
	}

	private static boolean hasIdentificationFailed(CommandStatus st)
	{
		if (st.isNotFound())
			return true;
		if (st.getException() instanceof InternalException)
		{
			InternalException exp = (InternalException) st.getException();
			if (InternalException.ELEMENT_IDENTIFICATION.equals(exp.getCauseId()))
				return true;
		}
		return false;
	}

	/**
	 * set the test status
	 * 
	 * @param status
	 * @param message
	 *        a human readable message stating the reason for the test status.
	 *        It is set as the step text, and also as the error message when
	 *        the status is failed.
	 */
	public Map<String, ?> setTestStatus(boolean status, String message)
	{
		OverrideTestResult = status;
		Map<String, Object> retVal = null;
		getSt().setStatus(status);
		if (message != null && !message.isEmpty())
		{
			getSt().setText(message);
			if (!status)
				getSt().setErrorMessage(message);
		}

		setCommandLogLine(getSt(), "Set test status: " + (status ? " Passed " : "Failed"));
		try
		{
			retVal = new HashMap<String, Object>(buildResponse(INIT_OCR_PARAMS));
			retVal.put("status", true);
		}
		catch (Exception ex)
		{
			return buildExceptionResponse(ex, "add response failed");
		}
		return retVal;
	}

	@Override
	public Map<String, ?> report(String message, boolean pass)
	{
		return report(null, message, pass, null);
	}

	public Map<String, ?> report(String imagePath, String message, boolean pass)
	{
		return report(imagePath, message, pass, null);
	}

	@Override
	@CommandAnnotation
	public Map<String, ?> reportWithResult(String message, boolean pass, String resultText,
			List<Parameter> parameters)
	{
		currentCommandParams = parameters;
		return report(null, message, pass, resultText);
	}

	/**
	 * add a report step, optionally with a custom screen shot
	 * 
	 * @param imagePath
	 *        image path or URL of the screenshot, may be null
	 * @param message
	 *        the step message
	 * @param pass
	 *        the step status
	 * @param resultText
	 *        optional text set as the step text
	 */
	public Map<String, ?> report(String imagePath, String message, boolean pass, String resultText)
	{
		String errorMsg = null;
		if (imagePath != null)
		{
			getSt().setScreenshotOnce((Screen) null);
			if (CommonFuncs.startsWithAny(imagePath, new String[] { "file://", "http://", "https://" }))
			{
				try
				{
					BufferedImage image = ImageIO.read(new URL(imagePath));
					getSt().setScreenshotOnce(new ScreenFrame(image, 0, null, imagePath));
				}
				catch (Throwable e)
				{
					errorMsg = "Failed to parse '" + imagePath + "' as a valid URL";
					log.error(errorMsg, e);
				}
			}
			else
			{
				try
				{
					BufferedImage image = ImageIO.read(new File(imagePath));
					getSt().setScreenshotOnce(new ScreenFrame(image, 0, null, imagePath));
				}
				catch (Throwable e)
				{
					errorMsg = "Failed to locate image in path: '" + imagePath + "'";
					log.error(errorMsg, e);
				}
			}
		}
		getSt().setStatus(pass);
		if (resultText != null)
			getSt().setText(resultText);
		message = errorMsg == null ? message : "(" + errorMsg + ") " + message;
		setCommandLogLine(getSt(), message);

		Map<String, Object> retVal = null;
		try
		{
			retVal = new HashMap<String, Object>(buildResponse(DEFAULT_BUILD_RESPONSE));
			retVal.put("status", true);
		}
		catch (Exception ex)
		{
			return buildExceptionResponse(ex, "add response failed");
		}
		return retVal;
	}

	private void waitForImagesToSave()
	{
		long timeoutLimit = 8000L;
		long lastFire = System.currentTimeMillis();
		boolean doItAgain = true;
		int lastJobsCount = imageWritingTasks.get();
		log.debug("Starting to wait for image files to be writen to disk.");
		// keep waiting as long as the writing tasks make progress
		while (doItAgain)
		{
			while ((imageWritingTasks.get() > 0) && ((System.currentTimeMillis() - lastFire) < timeoutLimit))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (imageWritingTasks.get() > 0)
				log.debug("Waited for " + (timeoutLimit / 1000) + " sec");
			else
				log.debug("All tasks ended!");
			lastFire = System.currentTimeMillis();
			int newJobsCount = imageWritingTasks.get();
			doItAgain = ((newJobsCount > 0) && lastJobsCount > newJobsCount);
			lastJobsCount = newJobsCount;
		}
	}

	public Map<String, ?> generateReport()
	{
		return generateReport(true);
	}

	/**
	 * See {@link Controller#generateReport} ('End Test' operation) See
	 * {@link ControllerInterface#generateReport(boolean)}
	 */
	@Override
	public Map<String, ?> generateReport(boolean releaseDriverFiles)
	{
		return (generateReport(releaseDriverFiles, null));
	}

	public Map<String, ?> generateReport(boolean releaseDriverFiles, String labInfo)
	{
		if (reporters == null)
			return new HashMap<String, Object>();
		disableSt();
		CommandStatus st = new CommandStatus();
		getMonitorsData();
		if (currentlyVideoRecording)
			stopVideoRecord();
		try
		{
			st.setText(null);
			inRecovery = false;
			xpathListeners = new LinkedHashMap<String, LocatorInfo>();
			if (isShowImageInReport() && (showImageInReportOnlyWhenError != null) && (showImageInReportOnlyWhenError))
				capture("End Test");
			else
			{
				overwriteCommandLogLine(st, "End Test");
				st.setStatus(true);
				buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
			}
			waitForImagesToSave();
		}
		catch (Exception e1)
		{
			log.warn("Cannot capture image for End Test step", e1);
		}
		if (isShowImageInReportOnlyWhenError())
			setShowPassImageInReportInt(true, st);
		mTxManager.saveAll(ReportSession.getBaseDirectory());
		String path = null;
		String outputPath = null;
		String logPath = null;
		double testTime = -1;
		long testStartTime = 0L;
		// retrieve all reporters and generate a report each, while
		// updating the results report
		if (reporters != null)
		{
			final String reportersTypesPrefix = "REPORTER_TYPES=";
			List<Class<?>> filterList = new LinkedList<Class<?>>();
			try
			{
				if (labInfo != null && labInfo.startsWith(reportersTypesPrefix))
				{
					final String[] arr = labInfo.split(reportersTypesPrefix)[1].split(",");
					labInfo = null;
					final Map<String, Class<? extends Reporter>> reporterMap = ReporterRegistry.getInstance().getReporterTypes();
					for (final String str : arr)
					{
						if (!reporterMap.containsKey(str))
							log.error("No such reporter type: " + str);
						else
							filterList.add(reporterMap.get(str));
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to obtain requested reporter types", e);
			}
			for (Reporter reporter : reporters)
			{
				if (!filterList.isEmpty() && !filterList.contains(reporter.getClass()))
					continue;
				convertToAbsolutePath(reporter);
				if (OverrideTestResult != null)
					reporter.setStatus(OverrideTestResult);
				path = reporter.generateReport();
				outputPath = reporter.getOutputPath();
				logPath = reporter.getLogPath();

				// the last known total time is kept, and the first known
				// start time

				double _testTime = reporter.getTotalTime();
				if (_testTime != -1)
					testTime = _testTime;
				if (testStartTime == 0L && reporter.getStartTime() > 0)
					testStartTime = reporter.getStartTime();
			}

			// store information about the report paths and result

			reportCollector.stopReport(outputPath, logPath, testTime, OverrideTestResult);
			reporters = null;
			controllerUI.onExecutionEnded();
		}
		boolean manager = false;
		if (ProductConfig.macGridMode)
		{
			if (managerHelper.generateHeadlessReports(path, dataCollectionReporter, desiredCapabilities, st, reportCollector.getCurrentRecord().status, testTime, testStartTime))
			{
				manager = true;
				path = null; // the report path is not returned in manager mode
			}
		}
		boolean fileCheck = true;
		if (!StringUtils.isEmpty(labInfo))
		{
			fileCheck = false;
			File labFile = new File(labInfo);
			if (!labFile.isFile())
			{
				st.setStatus(false);
				st.setErrorMessage("Failed to Update/Create external tool entity: please provide a full path to .properties file");
			}
			else
			{
				try
				{
					String reparationLeftText = controllerUI.updateEntityFromPropFile(labFile, path);
					st.setStatus(true);
					if (!manager)
						st.setText(reparationLeftText);
				}
				catch (InternalException e)
				{
					st.setStatus(false);
					st.setException(e);
					st.setErrorMessage("Failed to Update/Create external tool entity: " + e.getMessage());
				}
				catch (Exception e)
				{
					st.setStatus(false);
					st.setException(new InternalException(e, "Failed to Update/Create external tool entity",
							InternalException.OPERATION_FAILURE));
					st.setErrorMessage("Failed to Update/Create external tool entity: " + e.getMessage());
				}
			}
		}
		else
		{
			st.setStatus(true);
			if (path == null)
				path = "";
			if (!manager)
			{
				st.setText(getClientPathFromLocalPath(path));
				addAdditionalHeadlessInfo(st, path, true);
			}
		}
		resetMonitoringData();

		if (releaseDriverFiles)
			releaseController();
		else
			deleteImageResources();
		loginfo("End Test");
		if (fileCheck && st.getText() != null && !st.getText().isEmpty())
		{
			try
			{
				if (!ProductConfig.macGridMode && !new File(st.getText()).exists())
					st.setStatus(false);
			}
			catch (Exception e1)
			{
				log.warn("the report folder path- " + getSt().getText() + " is not exist", e1);
			}
		}
		return buildResponseWithSt(st, INIT_OCR_PARAMS);
	}

	/**
	 * Release a client and its resources. See {@link ControllerInterface}.
	 */
	@Override
	public Map<String, ?> releaseClient()
	{
		releaseController();
		getSt().setStatus(true);
		setCommandLogLine(getSt(), "releaseClient");

		return buildResponse(INIT_OCR_PARAMS);
	}

	@Override
	public void releaseController()
	{
		log.info("Releasing controller clientId: " + clientID);
		releaseDevices();
		clientReleased = true;
		ControllerManager.getInstance().removeController(this);
		FeatureLicenseManager.getInstance().releaseClient(clientID);
		deleteImageResources();
	}

	private void releaseDevices()
	{
		try
		{
			releaseDevices(false, false);
		}
		catch (Exception e)
		{
			log.error("Error during releaseDevices()", e);
		}
		activeDevicesSN.clear();
	}

	private void releaseDevices(boolean keepReserved, boolean unlock)
	{
		stopVideo(false);
		Set<Device> devices = new HashSet<Device>();
		synchronized (activeDevicesSN)
		{
			for (Device device : DeviceManager.getInstance().getDevices())
			{
				final String snString = device.getDeviceInfo().getSerialNumber();
				if (snString == null)
				{
					continue;
				}
				if (ownsDeviceBySN(snString))
				{
					devices.add(device);
				}
				else
				{
					// a device once bound by this controller is released only if
					// it is still associated with this controller
					if (everBoundDevicesSN.contains(snString) && ControllerManager.getInstance().findControllerForDevice(snString) == this)
					{
						devices.add(device);
					}
				}
			}
			for (Device device : devices)
			{
				try
				{
					device.prepareForRelease();
					if (device.isAudioSupported() && device.isPlayingAudio())
					{
						device.stopAudioPlay();
					}
					if (device.isAudioSupported() && device.isRecordingAudio())
					{
						device.getAudioFile();
					}
					try
					{
						if (device.isTouching())
							device.touchUp();
					}
					catch (Exception e)
					{
						log.warn("Failed to touch up while releasing Device.", e);
					}
					storedProperties.applyGroup(device.getDeviceInfo().getSerialNumber());
					String serialToUnbind = DeviceFinder.getInstance().releaseDevice(device.getDeviceInfo().getName(), keepReserved, unlock);
					DeviceManager.stopMonitoring(device);
					EnergyRecorder monitorRecorder = energyMonitoringData.get(device.getDeviceInfo().getSerialNumber());
					if (null != monitorRecorder)
					{
						monitorRecorder.stopAll();
					}
					LogFileWriter.stop(device, "Device has been released");
					if (serialToUnbind != null)
						unbindDeviceBySN(serialToUnbind);
				}
				catch (Exception e)
				{
					log.error("Cannot release device: " + device.getDeviceInfo().getName(), e);
				}
			}
			everBoundDevicesSN.clear();
		}
	}

	/**
	 * Util to delete all the image driver resources
	 */
	private void deleteImageResources()
	{
		try
		{
			if (controllerRunDataDir != null && controllerRunDataDir.exists() && controllerRunDataDir.getName().toLowerCase().startsWith("clientid"))
				FileUtils.deleteDirectory(controllerRunDataDir);
		}
		catch (IOException e)
		{
			// retry once after a short pause
			ThreadUtils.sleep(200L);
			try
			{
				FileUtils.deleteDirectory(controllerRunDataDir);
				controllerRunDataDir.delete();
			}
			catch (IOException ex)
			{
				log.warn("Cannot remove rundata dir", ex);
			}
		}
	}

	private void getMonitorsData()
	{
		StudioConfiguration config = ((StudioConfiguration) AppConfiguration.getInstance());
		if ((config != null) && config.getBooleanProperty(ProjectProperty.MONITORING_DISABLE))
		{
			return;
		}
		if (reporters != null && reporters.get(0) != null && reporters.get(0).getReportFile() != null)
		{
			getMonitorsData(reporters.get(0).getReportFile() + File.separator + "monitor.csv", false);
		}
	}

	/**
	 * Gets the device monitors data. Exported into csv format
	 */
	@Override
	public Map<String, ?> getMonitorsData(String path)
	{
		return getMonitorsData(path, true);
	}

	public Map<String, ?> getMonitorsData(String path, boolean createOutput)
	{
		disableSt();
		CommandStatus st = new CommandStatus();
		StringBuffer allData = new StringBuffer();
		synchronized (activeDevicesSN)
		{
			for (Device device : DeviceManager.getInstance().getDevices())
			{
				if (device.getDeviceInfo() == null || (device.getDeviceInfo().getSerialNumber() == null))
					log.warn("Unable to get monitor data for device: " + device.getDeviceInfo());
				else if (ownsDeviceBySN(device.getDeviceInfo().getSerialNumber()))
				{
					// Get data for device:
					String deviceData;
					String serialNumber = device.getDeviceInfo().getSerialNumber();
					DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor(serialNumber);
					List<String> monitoredAppsCopy = new ArrayList<>();
					for (String monitoredApp : monitoredApplications)
					{
						monitoredAppsCopy.add(monitoredApp);
					}
					deviceData = monitor.exportCsv(monitorStartTime, monitoredAppsCopy);
					if ((deviceData != null) && !deviceData.trim().isEmpty())
					{
						allData.append(device.getDeviceInfo().getName());
						allData.append(",\n");
						allData.append(deviceData);
					}
					EnergyRecorder energyRecorder = energyMonitoringData.get(serialNumber);
					if (null != energyRecorder)
					{
						allData.append(energyRecorder.getCsvContents());
					}
				}
			}
		}
		Map<String, Object> retVal = null;
		if (createOutput)
		{
			setCommandLogLine(st, "Collect monitors information");
			st.setStatus(true);
			retVal = buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
			retVal.put("text", allData.toString());
		}
		try
		{
			if (path != null && !path.isEmpty())
				FileUtils.writeStringToFile(new File(path), allData.toString());
		}
		catch (Exception ex)
		{
			log.warn("Failed to write to path: " + path, ex);
		}

		return retVal;
	}

	private boolean setWindowPosition(Rectangle rect)
	{
		if (rect == null)
		{
			loginfo("Windows position is NULL");
			return (false);
		}

		if (getUiHandler() == WindowsDesktopDevice.getInstance())
			rect = WindowsDesktopDevice.clampToScreen(rect);

		if ((appX != rect.x) || (appY != rect.y) || (appWidth != rect.width) || (appHeight != rect.height))
		{
			appX = rect.x;
			appY = rect.y;
			appWidth = rect.width;
			appHeight = rect.height;
		}

		return (true);
	}

	private Rectangle getWindow()
	{
		// an empty window at the origin means the application wasn't identified
		if ((appX == 0) && (appY == 0) && (appWidth == 0) && (appHeight == 0))
			throw new InternalError(getAppTitle() + " wasn't identified");

		return new Rectangle(appX, appY, appWidth, appHeight);
	}

	public Map<String, ?> setWindowSize(int width, int height)
	{
		try
		{
			setCommandLogLine(getSt(), "Set " + getAppTitle() + " window size to width: " + width + ", height: " + height);
			Rectangle rect = getUiHandler().getBoundsOf(getAppTitle(), currentWindowId);
			rect.width = width;
			rect.height = height;
			rect = WindowsDesktopDevice.clampToScreen(rect);
			getUiHandler().setWindowPosition(getAppTitle(), rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
			setWindowPosition(rect);
			getSt().setScreenshotOnce(getScreen(true));
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		}
		catch (Throwable cause)
		{
			return buildExceptionResponse(cause, "Failed to set window size");
		}
	}

	// Will be called when need to set focus to the app
	private boolean winActivate(CommandStatus st)
	{
		focused = true;

		if ((getAppTitle() == null) || getAppTitle().equals("desktop"))
		{
			setWindowPosition(getUiHandler().getDeviceRectangle());
		}
		else
		{
			Rectangle rect = null;
			boolean success = false;
			int tryWinAct = 0;
			do
			{
				try
				{
					rect = getUiHandler().getBoundsOf(this.getAppTitle(), currentWindowId);
					if (rect != null && rect.width != 0 && rect.height != 0)
					{
						success = true;
						break;
					}
				}
				catch (Exception ex)
				{
					logwarn("winActivate", ex);
				}
				tryWinAct++;
			} while (tryWinAct < 2);
			if (!success)
				try
				{
					rect = getUiHandler().getBoundsOf(this.getAppTitle(), currentWindowId);
					if (rect == null || rect.width == 0 || rect.height == 0)
						return (false);
				}
				catch (final RuntimeException ex)
				{
					st.setException(new InternalException(ex.getCause(), ex.getMessage(), InternalException.DEVICE_INTERACTION));
					st.setErrorMessage("Device " + this.appTitle + " could not be found");
					return (false);
				}
			currentWindowId = getUiHandler().getActiveWindowId();
			setWindowPosition(rect);
		}
		return (true);
	}

	@Override
	public DeviceControl getUiHandler()
	{
		try
		{
			DeviceControl uiHandler = DeviceRegistry.getInstance().getControlFor(getAppTitle());
			if (uiHandler.getDeviceType().equals(DeviceType.WINDOWS))
			{
				if (isDesktop == false)
				{
					throw new InternalException(null, "The device is offline", InternalException.DEVICE_INTERACTION);
				}
			}
			return uiHandler;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public HashMap<String, ?> getDefaultTimeout()
	{
		HashMap<String, Object> retVal = new HashMap<String, Object>();
		retVal.put("logLine", "Get default timeout: " + opsTimeout);
		retVal.put("timeout", opsTimeout);
		retVal.put("status", true);
		return retVal;
	}

	@Override
	public HashMap<String, ?> setDefaultTimeout(int timeout)
	{
		HashMap<String, Object> retVal = new HashMap<String, Object>();
		retVal.put("logLine", "Set default timeout: " + timeout);
		retVal.put("status", true);
		// -1 restores the default
		if (timeout == -1)
		{
			opsTimeout = DEFAULT_TIME_OUT;
		}
		else
		{
			opsTimeout = timeout;
		}
		retVal.put("timeout", opsTimeout.toString());
		return retVal;
	}

    @Override
    public synchronized HashMap<String, ?> setDragStartDelay(int delay) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set drag start delay: " + delay);
        res.put("status", true);
        // The value -1 resets the delay to 0; every other value, including other negatives, is
        // stored as given.
        if (delay == -1) {
            this.dragStartDelay = 0;
        } else {
            this.dragStartDelay = delay;
        }

        return res;
    }

    @Override
    public synchronized int getDragStartDelay() {
        return dragStartDelay;
    }

    public HashMap<String, ?> setShowImageInReport(boolean showImage) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set show image in report to: " + showImage);
        res.put("status", true);
        showImageInReport = showImage;
        // Sets both flags to the same value, so this also overwrites an earlier
        // setShowPassImageInReport choice.
        showImageInReportOnlyWhenError = showImage;
        return res;
    }

    @Override
    public HashMap<String, ?> setShowReport(boolean showReport) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set show report to: " + showReport);
        res.put("status", true);
        addStepsToReport = showReport;
        return res;
    }

    @Override
    public Map<String, ?> setShowPassImageInReport(final boolean showPassImageInReport) {
        // Unlike most commands, this one reports through its own local status; the response is
        // built from that status rather than the shared one.
        disableSt();
        final CommandStatus st = new CommandStatus();
        
        setCommandLogLine(st, "Set show pass image in report to: " + showPassImageInReport);
        setShowPassImageInReportInt(showPassImageInReport, st);
        
        return buildResponseWithSt(st, NO_OPTION);
    }

    private void setShowPassImageInReportInt(boolean showPassImageInReport, final CommandStatus st) {
        st.setStatus(true);
        showImageInReportOnlyWhenError = showPassImageInReport;
    }

    public HashMap<String, ?> setShowImageAsLink(boolean showImageAsLink) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set show image as link to: " + showImageAsLink);
        res.put("status", true);
        for (Reporter reporter: reporters) {
            reporter.setImageAsLink(showImageAsLink);
        }

        return res;
    }

    @Override
    public HashMap<String, ?> setDefaultClickDownTime(int downTime) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set default click down time: " + downTime);
        res.put("status", true);
        // The value -1 restores the 100 ms default instead of being stored.
        if (downTime == -1) {
            this.defaultClickDownTime = 100;
        } else {
            this.defaultClickDownTime = downTime;
        }
        return res;
    }

    public HashMap<String, ?> setOcrIgnoreCase(boolean ignoreCase) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set OCR ignore case to: " + ignoreCase);
        res.put("status", true);
        ocrIgnoreKeySensitive = ignoreCase;
        return res;
    }

    @Override
    public Map<String, ?> reboot(int timeout) {
        try {
            checkStop();

            String logStr = "Reboot " + getAppTitle();

            // Reboot always waits at least 40000 ms. For example, a request for 10000 is raised to
            // 40000, and a warning is appended to the log line.
            if (timeout < MIN_REBOOT_TIMEOUT) {
                String warning = "Requested timeout " + timeout + " too short, timeout set to " + MIN_REBOOT_TIMEOUT;
                log.warn(warning);
                timeout = MIN_REBOOT_TIMEOUT;
                logStr += ".\n" + warning;
            }

            setCommandLogLine(getSt(), logStr);
            boolean returnedFromBoot = getUiHandler().waitForDevice(timeout);
            getSt().setStatus(returnedFromBoot);
            if (!returnedFromBoot) {
               getSt().setErrorMessage("Timed out waiting for device to return after reboot");
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to reboot the device", 1);
        }
    }

    /**
     * Installs without keeping the app data and without a custom keystore.
     */
    public Map<String, ?> install(String name, boolean resign) {
        return install(name, resign, false);
    }

    private boolean isCameraSupport() {
    	// Once ignoreAppProp is set, the supportCamera field wins over the project's camera
    	// property, which defaults to false.
    	if (ignoreAppProp) {
    		return supportCamera;
    	}
        BooleanPropertyHolder cameraProp = new BooleanPropertyHolder(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA, false);
    	return cameraProp.get().booleanValue();
    }

    @Override
    public Map<String, ?> install(String name, boolean resign, boolean keepData) {
        return installWithCustomKeystore(name, resign, keepData, null, null, null, null);
    }

    @Override
    public Map<String, ?> installWithCustomKeystore(final String inName, final boolean resign, final boolean keepData, final String keystoreLocation,
                                                    final String keystorePass, final String keyAlias, final String keyPass) {

        String name = inName;

        // This local status is only marked failed in the catch block; the log line and the
        // response use the shared status from getSt().
        CommandStatus st = new CommandStatus();
		SigningCredentials credentials = null;
		String logAppend = "";
        try {

            // A custom keystore only applies with resign=true: it is validated before any device
            // work, and any validation error is reported as user input error "Invalid keystore". A
            // keystore without resign is rejected.
            if (keystoreLocation == null || keystoreLocation.isEmpty()) {
                setCommandLogLine(getSt(), "Install " + name);
            } else {
                setCommandLogLine(getSt(), "Install " + name + " signed with the keystore: " + keystoreLocation);
                if (resign) {
                    try {
                        final String localKeystorePath = getLocalPathFromClientPath(keystoreLocation);
                        ApkSigner.validateKeystore(localKeystorePath, keystorePass, keyAlias, keyPass);
                        credentials = new SigningCredentials(localKeystorePath, keystorePass, keyAlias, keyPass);
                    } catch (Exception e) {
                        log.error("Invalid keystore was received", e);
                        throw new InternalException(null, "Invalid keystore", InternalException.USER_INPUT_ERROR);
                    }
                } else {
                    log.error("Application re-sign is not supported yet without instrumenting the application");
                    throw new InternalException(null, "Application re-sign is not supported ,yet, without instrumenting the application", InternalException.USER_INPUT_ERROR);
                }
            }

            // Install needs a device that is processing; this check runs before the path is
            // resolved and before any command executes.
            if (!DeviceManager.getInstance().findDeviceBySerial(getAppTitle()).isProcessing()) {
                return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not install application without USB connection", InternalException.USER_INPUT_ERROR), "Can not install application without USB connection");
            }

            // The client path is mapped to a local path only after validation, so errors before
            // this point still show the name as the client passed it.
            name = getLocalPathFromClientPath(name);

            checkStop();
            // The launch command result supplies the installed package and version. They are read
            // as Strings and become null when the keys are missing.
            Map<String, ?> res = executeCommand(new LaunchAppCommand(getSt(), DEFAULT_BUILD_RESPONSE, name, resign, keepData, isCameraSupport(), credentials));
            applicationPackage = (String) res.get("Package");
            applicationVersion = (String) res.get("Version");
            return res;
        } catch (Throwable ex) {
            st.setStatus(false);
            log.error("Failed to install application: " + name + "; " + ex.getMessage());
            return buildExceptionResponse(ex, "Failed to install application: " + name + "; " + ex.getMessage());
        }
    }

    @Override
    public Map<String, ?> applicationClearData(String packageId) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Clear application data for " + packageId);
            
            getUiHandler().applicationClearData(packageId);
            
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to clear the application data");
        }
    }

    @Override
    public Map<String, ?> applicationClose(String appTitle) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Close application " + appTitle);
            DeviceControl handler = getUiHandler();
            getSt().setFound(handler.applicationClose(appTitle));
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to close the application");
        }
    }

    /**
     * Extracts language files from a given app into a given directory.
     **/
    public Map<String, ?> extractLanguageFiles(final String name, final String uiPath, final boolean allowOverwrite) {
        final String uiMessage = "Extract language files from " + name + " to " + uiPath + " (allowOverwrite=" + allowOverwrite + ")";
        setCommandLogLine(getSt(), uiMessage);

        try {
            checkStop();

            // A null result means nothing is reported about language files; an empty map produces
            // a "none found" text.
            final Map<String, String> langFiles = controllerUI.readConfig(uiPath, name, allowOverwrite);

            if (langFiles != null) {
                if (langFiles.isEmpty()) {
                    getSt().setText("There are no language files for this application");
                } else {
                    final StringBuilder txt = new StringBuilder();
                    txt.append("Language files:");
                    for (final String key : langFiles.keySet()) {
                        txt.append("\n");
                        txt.append(langFiles.get(key));
                    }

                    getSt().setText(txt.toString() + "\n");
                }
            }

            // The error message is cleared so that a stale error from the listener does not appear
            // in a successful response.
            getSt().setStatus(true);
            getSt().setErrorMessage(null);

            final Map<String, Object> res = buildResponse(DEFAULT_BUILD_RESPONSE);
            if (langFiles != null) {
                res.put("LanguageFiles", langFiles);
            }

            return res;
        } catch (Throwable ex) {
            getSt().setText(null);
            getSt().setStatus(false);
            // The original exception is not passed on; only its message text is kept in the error
            // message.
            return buildExceptionResponse(null, "Failed to extract language files. " + ex.getMessage());
        }
    }

    @Override
    public Map<String, ?> uninstall(String appId) {
        // Unlike install, the USB check here runs outside the try block, so a missing device
        // surfaces as an exception instead of an error response.
        setCommandLogLine(getSt(), "Uninstall " + appId);
        if (!DeviceManager.getInstance().findDeviceBySerial(getAppTitle()).isProcessing()) {
            return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not uninstall application without USB connection", InternalException.USER_INPUT_ERROR), "Can not uninstall application without USB connection");
        }

        try {
            checkStop();
            DeviceControl handler = getUiHandler();
            getSt().setFound(((Device) handler).uninstallApp(appId, true));
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to uninstall the application");
        }
    }

    public Map<String, ?> listSelect(String listStart, String direction, int timeout, String target, String secondaryVal, int maxScrolls, String enter) {
        setCommandLogLine(getSt(), "Navigate list to find '" + target + "'");
        DeviceControl handler;
        // Null string arguments are turned into empty strings; an empty value means that step is
        // skipped.
        if (listStart == null) {
            listStart = "";
        }
        if (secondaryVal == null) {
            secondaryVal = "";
        }
        if (enter == null) {
            enter = "";
        }
        try {
            boolean gotActive = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));
            // A secondary value sets the OCR text color and fixes the sensitivity at 15. Both stay
            // on the controller and affect later commands.
            if (secondaryVal != null && !secondaryVal.isEmpty()) {
                this.textColor = secondaryVal;
                this.sensitivity = 15;
            }
            // If the window never becomes active, nothing is sent and the status is left as it
            // was.
            if (gotActive) {
                handler = getUiHandler();
                if (listStart != null && !listStart.isEmpty()) {
                    // The list start keys are sent maxScrolls times before the search begins, not
                    // once.
                    for (int i = 0; i < maxScrolls; i++) {
                        handler.sendKeys(listStart, getAppTitle(), this.currentWindowId, false, this.keySendDelay,
                            this.keySendDelay);
                    }
                }
                getSt().setStatus(true);
                // On each pass the code first looks for the target, then scrolls one step and
                // waits timeout/2 ms. For example, with timeout 2000 and 3 scrolls, it waits up to
                // 3 × 1000 ms in addition to the OCR waits. If maxScrolls is 0 or less, nothing is
                // searched and found stays false.
                for (int i2 = 0; i2 < maxScrolls; i2++) {
                    checkStop();
                    getSt().setElementLocation(
                        waitForElementInt("TEXT", target, 0, timeout, getWindow(), LocatorType.OCR, 0, null, this.textColor, null, CodeLoc.CL0062));
                    if (getSt().getElementLocation() != null) {
                        getSt().setFound(true);
                        break;
                    }
                    handler.sendKeys(direction, getAppTitle(), this.currentWindowId, false, this.keySendDelay, this.keySendDelay);
                    try {
                        // Interruption is ignored here; the loop continues with the next scroll.
                        Thread.sleep((long) (timeout / 2));
                    } catch (InterruptedException e) {
                    }
                }
                // The enter keys are sent only after the target has been found.
                if (getSt().isFound() && enter != null && !enter.isEmpty()) {
                    handler.sendKeys(enter, getAppTitle(), this.currentWindowId, false, this.keySendDelay, this.keySendDelay);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to select '" + target + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    @Override
    public Map<String, ?> getProperty(String key) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get property: " + key);
            // The key "app.path" is answered locally with the application base directory and never
            // reaches the device. A null property value becomes an empty string.
            if ("app.path".equalsIgnoreCase(key)) {
                getSt().setText(AppConfiguration.getApplicationBaseDir().getAbsolutePath());
            } else {
                DeviceControl handler = getUiHandler();
                getSt().setText(handler.getProperty(key));
                if (getSt().getText() == null) {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get property");
        }
    }

    @Override
    public Map<String, ?> getDeviceProperty(String key) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get device property: " + key);
            if ("app.path".equalsIgnoreCase(key)) {
                getSt().setText(AppConfiguration.getApplicationBaseDir().getAbsolutePath());
            } else {
                DeviceControl handler = getUiHandler();
                getSt().setText(handler.getProperty(key));
                if (getSt().getText() == null) {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get device property");
        }
    }

    public Map<String, ?> getLastSMS(int timeout) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get Last SMS");

            long startTime = System.currentTimeMillis();
            
            getSt().setText(getUiHandler().getLogEntry(timeout));

            getSt().setStatus(true);
            // This is treated as a time-out only when no text came back and the timeout ran out.
            // A null result that arrives before the timeout still reports success.
            if (getSt().getText() == null &&
                    System.currentTimeMillis() - startTime >= timeout) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Time-out while waiting for an SMS - please check if there are SMS on the device.");
                return buildResponse(DEFAULT_BUILD_RESPONSE);
            }

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get last SMS.");
        }
    }

    public Map<String, ?> getAllSms(int timeout) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get All SMS");

            String[] messages = getUiHandler().getRecentLogs(timeout);

            StringBuffer buffer = new StringBuffer();
            int count = 1;

            // Each message is numbered from 1 in the text output; the raw messages are kept
            // separately as values.
            for (String sms : messages) {
                buffer.append("Sms number : " + count + "\n");
                buffer.append(sms + "\n");
                count = count + 1;
            }

            getSt().setValues(messages);
            getSt().setText("\n" + buffer.toString());
            getSt().setStatus(true);
            // The text always starts with "\n", so it is never null and this branch is never
            // taken.
            if (getSt().getText() == null) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Timed-out while waiting for an SMS.");
                return buildResponse(DEFAULT_BUILD_RESPONSE);
            }

            // Characters at 0xD800 and above are written as Unicode escapes in the returned values
            // only; the text built above keeps them unescaped.
            for (int i=0; i<getSt().getValues().length; i++) {
                getSt().getValues()[i] = UnicodeEscaper.above(0xD800).translate(getSt().getValues()[i]);
            }

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get all SMS.");
        }
    }

    public Map<String, ?> clearAllSms() {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Clear all SMS");

            getUiHandler().clearAllSms();
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to clear SMS.");
        }
    }

    /**
     * Waits until two screenshots taken smallTime ms apart are similar by the given architecture
     * value. Reaching longTime still returns status true, with found set to false.
     */
    public Map<String, ?> sync(int smallTime, int architecture, int longTime) {

            try {
                setCommandLogLine(getSt(), "Synchronize screen");

                Screen screen1 = getScreen(false);
                getSt().setScreenshotOnce(screen1);
                long start = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    if (System.currentTimeMillis() - start > longTime) {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    ThreadUtils.sleep(smallTime);
                    Screen screen2 = getScreen(false);
                    boolean isSimilar = ImageUtils.isSimilarImage(screen2.getImage(), screen1.getImage(), architecture);
                    if (isSimilar) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    }
                    screen1 = screen2;
                }

                // The response flags are 1 | 4, plus 2 when images are posted in the report.
                return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
            } catch (Throwable err) {

                return buildExceptionResponse(err, "Failed to synch UI", DEFAULT_BUILD_RESPONSE);
            }

    }

    /**
     * The dump is polled every 500 ms regardless of intervalMilli. The UI counts as stable once no
     * change has been seen for intervalMilli. For example, with intervalMilli 1000, two unchanged
     * polls after the last change end the wait.
     */
    public Map<String, ?> syncElements(int intervalMilli, int timeoutMilli) {    
        int interval = 500;
        try {
            setCommandLogLine(getSt(), "Synchronize UI elements");
            getSt().setScreenshotOnce(getScreen(true));

            long start = System.currentTimeMillis();
            
            DeviceControl handler = getUiHandler();
            UiNode dump = handler.dumpScreen(msDumpOptionsWhenXpathsUnknown.get());
            // time of the last observed change in the UI dump
            long lastSnap = start;

            // The timeout must be longer than the required quiet time, or the wait could never
            // succeed.
            if (timeoutMilli > intervalMilli) {
            	while (true) {
                    if (dump == null) {
                        throw new InternalException(null, "Native dump could not be executed",
                            InternalException.DEVICE_INTERACTION);
                    }
                    checkStop();
                    if (System.currentTimeMillis() - start > timeoutMilli) {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    ThreadUtils.sleep(interval);
                    UiNode dumpTmp = handler.dumpUi(DumpAllCodeLoc.getInstance(), new String[0]);
                    // A null dump returned by a poll counts as a change, and on the next pass it
                    // triggers the "Native dump could not be executed" error.
                    if (!dump.equals(dumpTmp)) {
                        lastSnap = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastSnap >= intervalMilli) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    }
                    dump = dumpTmp;
                }               
                
            } else {
                buildErrorMessage("Timeout too short for the requested silent time");
            }
            return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
        } catch (Throwable err) {
            return buildExceptionResponse(err, "Failed to synch UI", DEFAULT_BUILD_RESPONSE);
        }
    }

    @Override
    public Map<String, ?> launch(String name, boolean reset, boolean allowDownloadFromCloud) {
        return nativeLaunch(name, reset, allowDownloadFromCloud);
    }

    public Map<String, ?> launch(String name, Map<String, ?> config) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Launch " + name);

            final AppMonitorRegistry appMonitorRegistry = createExecutionContext();
           
            // The config map is passed as a raw Map to fit the command's constructor.
            return executeCommand(new RunAppCommand(appMonitorRegistry, name, (Map) config, DEFAULT_BUILD_RESPONSE));
        } catch (InternalException exc) {
            return buildExceptionResponse(exc, exc.getMessage());
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Launch Application Command Failed.");
        }
    }

    @Override
    public Map<String, ?> getVisualDump(String type) {
        try {
        	checkStop();
            setCommandLogLine(getSt(), "Get visual dump: " + type);

            DumpType dumpType;
            // Accepts "web", "native" or "non-instrumented", ignoring case; any other value is
            // rejected as user input error. A null type throws an exception and is reported as a
            // failure.
            if (type.equalsIgnoreCase("web")) {
                dumpType = DumpType.WEB;
            } else {
                dumpType = null;
                if (type.equalsIgnoreCase("native")) {
                    dumpType = DumpType.APP;
                } else if (type.equalsIgnoreCase("non-instrumented")) {
                    dumpType = DumpType.OUT_APP;
                }
            }
            if (dumpType == null) {
                throw new InternalException(null, "Dump type is not supported: " + type, InternalException.USER_INPUT_ERROR);
            }
            DeviceControl handler = getUiHandler();
            // Requires the UI handler to be a Device; any other handler raises a
            // ClassCastException, which is reported as a failure.
            UiNode root = DumpFactory.createDump(dumpType, (Device) handler, defaultWebView);
            // The dump is prepared before the XML is serialized.
            root.prepare();
            Document document = root.toXml(false);
            getSt().setText(com.torlelin.imagestudio.model.FileUtils.toString(document));
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get visual dump.");
        }
    }

	@Override
	public Map<String, ?> startActivity(String activity, String inputID, String action, String data, String mimeType, String category, String launchFlags, String extras, boolean waitForLaunch, long timeoutMillis) {        
        try {
            checkStop();
            setCommandLogLine(getSt(), "start activity " + activity + "/" + inputID);
            
            getUiHandler().installAndLaunch(activity, inputID, action, data, mimeType, category, launchFlags, extras, waitForLaunch, timeoutMillis);
            
            getSt().setStatus(true);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to start activity ");
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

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
				deviceHandler.registerCommandHandler(url,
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
			getSt().setScreenshot(getScreen(true));
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);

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
		boolean tall = deviceHandler.getPhysicalScreenSize().height > 1500;
		String zone = appName.split(":")[0];
		String elementName = appName.split(":")[1];
		LocatorType type = checkZoneAndElement(zone, elementName);
		// First pass: up to 4 tries on the current screen, pressing HOME after each miss. If OCR
		// finds "123" in white text, the loop stops after that HOME press and goes on to the swipe
		// pass.
		for (int i = 0 ; i < 4 ; i++) {
			checkStop();
			getSt().setElementLocation(waitForElementInt(zone, elementName, 0, 2000, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0063));
			if (getSt().getElementLocation() == null) {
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
				getSt().setUpdatable(true);
				appFound = true;
				getSt().setStatus(true);
				getSt().setUpdatable(true);
				break;
			}
		}
		// Second pass: up to 4 right swipes looking for the element. If it is still missing, the
		// method returns without throwing.
		if (!appFound) {
			for (int i = 0 ; i < 4 ; i++) {
				checkStop();
				getSt().setElementLocation(waitForElementInt(zone, elementName, 0, 2000, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0064));
				if (getSt().getElementLocation() == null) {
					swipeOperation(getWindow(), "Right", 0, 1000);
					ThreadUtils.sleep(tall ? 3000 : 1000);
				} else {
					internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
					ThreadUtils.sleep(2000);
					appFound = true;
					getSt().setStatus(true);
					getSt().setUpdatable(true);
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
			return uiHandler.getDisplayInfo();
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
				StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.CAPTURE_DEVICE_SCREEN)) {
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
			if (Boolean.valueOf(deviceControl.isProcessRunning((String) null, (long) timeout))) {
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

		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
				String deviceResult =	DeviceManager.getInstance().assignUniqueName(d, deviceName);
				d.getDeviceInfo().setName(deviceResult);
				appTitle = d.getFullName();
				deviceInfo.put("name", d.getDeviceInfo().toString());
				deviceInfo.put("sn", udid);
				loginfo("Device " + udid
						+ " already added. Device name: " + d.getDeviceInfo().toString());
			}
			getSt().setUpdatable(true);

			Map<String, Object> resultMap = buildResponse(DEFAULT_BUILD_RESPONSE);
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
				return buildResponse(DEFAULT_BUILD_RESPONSE);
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
			if (getUiHandler() instanceof AbstractIosDevice) {
				Device loadedDevices = (Device) getUiHandler();
				if (!DeviceManager.isMonitoring(loadedDevices)) {
					DeviceManager.startMonitoring(loadedDevices, true);
				}
			}
			String appTitle = deviceControl.getCounterApp(counterName);
			counterValue = deviceControl.getCounterValue(counterName, appTitle);
			Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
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
		return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
	}

	@Override
	public Map<String, ?> closeKeyboard() {
		setCommandLogLine(getSt(), "Close keyboard");
		getSt().setStatus(true);
		// The screen is captured before the keyboard is closed, so the response shows the earlier
		// state.
		getSt().setScreenshot(getScreen(true));

		try {
			checkStop();
			((Device) getUiHandler()).closeKeyboard();
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to execute close keyboard");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> setMonitorTestState(String testState) {
		setCommandLogLine(getSt(), "Set monitor test state: " + testState);
		getSt().setStatus(true);
		getUiHandler().setMonitorTestState(testState);

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> setWebAutoScroll(final boolean shouldScroll) {
		setCommandLogLine(getSt(), "Web auto scroll set to: " + shouldScroll);
		getSt().setStatus(true);
		this.webAutoScroll = shouldScroll;

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	@Override
	public Map<String, ?> setMonitorPollingInterval(int interval) {
		setCommandLogLine(getSt(), "Set monitor polling interval: " + interval);
		getSt().setStatus(true);
		getUiHandler().setMonitorPollingInterval(interval);

		return buildResponse(DEFAULT_BUILD_RESPONSE);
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

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> getClientConfigurationFromUI() {

		try {
			setCommandLogLine(getSt(), "Get client configuration from UI");
			String[] res = controllerUI.showConfigurationDialog();
			getSt().setValues(res);
			getSt().setStatus(true);

			return buildResponse(DEFAULT_BUILD_RESPONSE);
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

			DeviceControl device = DeviceRegistry.getInstance().getControlFor(devicesRes.getDeviceName());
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
		return buildResponseWithSt(tempSt, INIT_OCR_PARAMS);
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
				if (appTitle != null && appTitle.equals(query)) {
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
		appTitle = null;
	}

	public Map<String, ?> exit() {
		return seeTestClose();
	}

	protected Map<String, ?> seeTestClose() {
		controllerUI.exit();
		setCommandLogLine(getSt(), "Close SeeTest");
		getSt().setStatus(true);
		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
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
			AbstractDevice device = (AbstractDevice) deviceControl;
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
					String packageName = getUiHandler().getDefaultDeviceInfo().getPackageName();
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
				webViewTags = results.toArray(new String[0]);

			}
			tempSt.setValues(webViewTags);
			tempSt.setStatus(true);
		} catch (Throwable th) {
			return buildExceptionResponseWithSt(tempSt, th, "Failed to get context list", NO_OPTION);
		}
		return buildResponseWithSt(tempSt, DEFAULT_BUILD_RESPONSE);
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
			return buildExceptionResponseWithSt(tempSt, th, "Failed to get devices information", NO_OPTION);
		}
		return buildResponseWithSt(tempSt, DEFAULT_BUILD_RESPONSE);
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
			List<String> applications = deviceControl.listAllFeatures();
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
		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
			AppLaunchInfo launchInfo = deviceControl.getDefaultDeviceInfo();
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
		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
			Map<String, Map<String, ?>> results = layoutTest.testLayout();
			StringBuilder resultsSB = new StringBuilder();
			resultsSB.append("Running Layout test '").append(layoutTest.getName()).append("'\n");
			getSt().setStatus(true);
			for (Map.Entry<String, Map<String, ?>> result : results.entrySet()) {
				// The Layout entry is removed before logging and serializing, so it never appears
				// in the text or the JSON.
				result.getValue().remove("Layout");
				resultsSB.append("Relation ").append(result.getKey()).append(" = ")
						.append(String.valueOf(result.getValue())).append('\n');
				for (Map.Entry<String, ?> entry : result.getValue().entrySet()) {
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
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	private void initLayoutTestElements(LayoutTest layoutTest) {
		Map<String, Map<ElementKey, ImageRegion>> elementsToInit = layoutTest.getElementsToInit();
		Rectangle window = getWindow();

		// Cached dumps are cleared so elements are found against the current screen, not an
		// earlier one.
		lastDumpKeybord = null;
		lastDumpNonInstrumented = null;

		for (String zoneName : elementsToInit.keySet()) {
			Map<ElementKey, ImageRegion> element = elementsToInit.get(zoneName);
			for (ElementKey key : element.keySet()) {
				String refName = key.id;
				int index = key.index;

				ImageRegion ref = null;
				try {
					// A lookup failure stores null for that key. The layout test then sees a
					// missing element, and the run is not aborted.
					ref = (ImageRegion) waitForElementInt(zoneName, refName, index, 100, window, checkZoneAndElement(zoneName, refName),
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
			getSt().setStatus(deviceControl.isScreenRotated(cookies, cache));
		} catch (Throwable th) {
			return buildExceptionResponse(th, "Failed to clear device browser cookies and/or cache");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
			DeviceControl deviceControl = DeviceRegistry.getInstance().getControlFor(serialNumber);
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
					recentErrorCodes, testName, NullProgressListener.getInstance(), sendLogs, sendScreen, sendSeeTestLogs,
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

		return buildResponse(DEFAULT_BUILD_RESPONSE);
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


    public Object getRemoteFile(String fileToCollect, int timeoutMillis) {
        fileToCollect = convertToAbsolutePath(fileToCollect);
        File fileToSend = new File(fileToCollect);
        File tmpFile = null;

        long t = System.currentTimeMillis();
        boolean sameTimeStamp = false;
        try {
            do {
                if (fileToSend.exists() && fileToSend.canRead()) {
                    sameTimeStamp = true;
                    break;
                }
                Thread.sleep(20);
            } while ((System.currentTimeMillis() - t) < timeoutMillis);
            if (sameTimeStamp) {

                if (fileToSend.isDirectory()) {
                    tmpFile = File.createTempFile("reportFolder", "zip");
                    com.torlelin.utils.FileUtils.zip(fileToSend, tmpFile);
                    fileToSend = tmpFile;
                }

                if (fileToSend.length() > 10485760) {
                    throw new InternalException(null, "Remote file size is too big.", InternalException.INTERNAL_ERROR);
                }
                FileInputStream inputStream = new FileInputStream(fileToSend);
                byte[] outByte = IOUtils.toByteArray(inputStream);
                inputStream.close();
                return javax.xml.bind.DatatypeConverter.printBase64Binary(outByte);
            } else {
                getSt().setErrorMessage("timeout waiting for file: " + fileToCollect);
                getSt().setStatus(false);
            }
        } catch (Exception e) {
            return buildExceptionResponse(e, "Failed to find file: " + fileToCollect);
        } finally {
            FileUtils.deleteQuietly(tmpFile);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }


    public Map<String, ?> disableRecovery() {
        inRecovery = false;
        HashMap<String, Object> response = new HashMap<>();
        response.put("status", true);
        return response;
    }


    public Map<String, ?> displayDump(String label, String dump) {
        try {
            setCommandLogLine(getSt(), "Display dump");
            getSt().setScreenshotOnce(null);
            boolean status = Controller.controllerUI.showEridump(dump, label);
            getSt().setStatus(status);
            return buildResponse(NO_OPTION);
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during displaying dump"));
        }
    }

    @Override
    public Map<String, ?> startAudioPlay(String file) {
        loginfo("Start audio play for: " + file);
        setCommandLogLine(getSt(), "Start audio play for: " + file);
        try {
            String actualFile = getLocalPathFromClientPath(file);
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).startAudioPlay(actualFile);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio start"));
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    @Override
    public Map<String, ?> stopAudioPlay() {
        loginfo("Stop audio playing");
        setCommandLogLine(getSt(), "Stop audio playing");
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).stopAudioPlay();
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio stop"));
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> waitForAudioPlayEnd(int timeout) {
        loginfo("Wait for audio play to end");
        setCommandLogLine(getSt(), "Wait for audio play to end");
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                long now = System.currentTimeMillis();
                while (((Device) uiHandler).isPlayingAudio()){
                    if (!stop && System.currentTimeMillis() - now <= timeout){
                        Thread.sleep(1000);
                    }
                    else {
                        break;
                    }
                }
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error in wait for audio play to end"));
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> startAudioRecording(String file) {
        loginfo("Start audio recording, to: " + file);
        setCommandLogLine(getSt(), "Start audio recording, to: " + file);
        try {
            String path = createFileMapping(file, false);
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).startAudioRecording(path);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio start"));
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> stopAudioRecording() {
        String fileName = null;
        loginfo("Stop audio recording");
        setCommandLogLine(getSt(), "Stop audio recording");
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                fileName = ((Device) uiHandler).getAudioFile();
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio stop"));
        }
        addAdditionalHeadlessInfo(getSt(), fileName);
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> activateVoiceAssistance(String text) {
        String file = null;
        loginfo("Activate Voice Assistance with text: " + text);
        setCommandLogLine(getSt(), "Activate Voice Assistance with text: " + text);
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).activateVoiceAssistance(text);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Activate Voice Assistance failed"));
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    private void buildErrorMessage(String message) {
        if (getSt().getErrorMessage() == null) {
            getSt().setErrorMessage(message);
        } else {
            getSt().setErrorMessage(message + System.getProperty("line.separator") + getSt().getErrorMessage());
        }
    }

    private void buildElementNotIdentifiedErrorMessage(String element) {
        buildElementNotIdentifiedErrorMessage(element, null);
    }

    private void buildElementNotIdentifiedErrorMessage(String element, String zone) {
        buildElementNotIdentifiedErrorMessage(element, zone, null);
    }

    private void buildElementNotIdentifiedErrorMessage(String element, String zone, String type) {
        // only build from scratch if there is no error detail
        if (getSt().getErrorMessage() == null || getSt().getErrorMessage().isEmpty()) {
            getSt().setErrorMessage("Element was not identified: " + ((type == null) ? "" : (type + " ")) + "'" + element + "'" + ((zone == null) ? "" : (" at zone " + zone)));
        }
        getSt().setFound(false);

        // Check for xpath corner case error details
        if (getSt().getException() != null && getSt().getException().getCause() != null && getSt().getException().getCause() instanceof XPathExpressionException) {
            getSt().setErrorMessage(getSt().getErrorMessage() + System.getProperty("line.separator") + "Invalid XPath expression");
        }
    }

    @Override
    public int getDefaultClickDownTime() {
        return defaultClickDownTime;
    }


    @Override
    public boolean ownsDeviceBySN(String sn) {
        return this.activeDevicesSN.containsKey(sn);
    }

    @Override
    public void bindDeviceBySN(String sn) {
        synchronized (this.activeDevicesSN) {
            this.activeDevicesSN.put(sn, System.currentTimeMillis());
            everBoundDevicesSN.add(sn);
        }
    }

    @Override
    public boolean unbindDeviceBySN(String sn) {
        return this.activeDevicesSN.remove(sn) != null;
    }

    @Override
    public Collection<String> getActiveDevicesSerialNumbers() {
        return this.activeDevicesSN.keySet();
    }


    // ========================================================================
    // Report images
    // ========================================================================
    @Override
    @CommandAnnotation
    public synchronized File saveImage(Screen screen, ScreenshotRenderer workspacePanel, Map<String, Object> response, final String reportPath, boolean async) {
        BufferedImage originalImage = workspacePanel.renderImage(screen, shrinkImageInReportReport.get(), reportImageWidth);
        File normalImageFile = new File(controllerRunDataDir, Integer.toString(fileIndex.getAndIncrement()) + ".PNG");
        BufferedImage img = originalImage;

        if (!controllerRunDataDir.exists()) {
            controllerRunDataDir.mkdirs();
        }

        if (async) {
            int count = imageWritingTasks.getAndIncrement();
            while (count >= THREAD_POOL_QUEUE_SIZE) {
                ThreadUtils.sleep(100);
                count = imageWritingTasks.get();
            }

            tasksExecutor.execute(new ImageSaveTask(this, normalImageFile, img));
        } else {
            doSaveImage(normalImageFile, img);
        }

        if (null != response) {
            response.put(reportPath, getRelativePath(normalImageFile.getAbsolutePath()));
            response.put("img.width", Integer.toString(img.getWidth()));
            response.put("img.height", Integer.toString(img.getHeight()));
            if (getUiHandler() != null && getUiHandler().getPhysicalScreenSize() != null) {
                response.put("screen.width", Integer.toString((int) getUiHandler().getPhysicalScreenSize().getWidth()));
                response.put("screen.height", Integer.toString((int) getUiHandler().getPhysicalScreenSize().getHeight()));
            }
        }

        return normalImageFile;
    }


    public String generateNextReportTestDirectory(String resultDir) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.generateNextReportTestDirectory(resultDir);
        } else {
            return resultDir;
        }
    }

    private String createFileMapping(String filePath, boolean isReportPath) {
        if (ProductConfig.macGridMode && filePath != null) {
            return externalClientFileMapping.createFileMapping(filePath, isReportPath);
        } else {
            return filePath;
        }
    }

    private void addAdditionalHeadlessInfo(CommandStatus stus, String filePath) {
        addAdditionalHeadlessInfo(stus, filePath, false);
    }

    private void addAdditionalHeadlessInfo(CommandStatus stus, String filePath, boolean isDir) {
        if (ProductConfig.macGridMode && filePath != null) {
            externalClientFileMapping.addAdditionalHeadlessInfo(stus, filePath, isDir);

        }
    }

    private String saveToHeadlessDirectory(File file) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.saveToHeadlessDirectory(file);
        } else {
            return file.getAbsolutePath();
        }
    }

    private String getClientPathFromLocalPath(String filePath) {
        if (ProductConfig.macGridMode && filePath != null) {
            filePath = getRelativePath(filePath);
            return externalClientFileMapping.findKeyForLocalPath(filePath);
        } else {
            return filePath;
        }
    }


    private String getLocalPathFromClientPath(String filePath) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.resolveClientFile(filePath);
        } else {
            return filePath;
        }
    }


    private void convertToAbsolutePath(Reporter report) {
        if (ProductConfig.macGridMode) {
            externalClientFileMapping.convertOutputFilesToAbsolute(report.getSteps());
        }
    }

    @Override
    /**
     * Converts a path sent by the client to a path on the agent machine.
     */
    public String convertClientPathToLocalPath(String path) {
        return convertToAbsolutePath(path);
    }


    private String convertToAbsolutePath(String path) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.convertToAbsolutePath(path);
        } else {
            return path;
        }
    }

    public String getRelativePath(String path) {
        try {
            if (!ProductConfig.macGridMode) {
                return path;
            } else {
                return externalClientFileMapping.getRelativePath(path);
            }
        } catch (Exception e) {
            log.warn("Relative file not found to file: " + path + " " + e.getMessage());
        }
        return path;
    }

    private void addExternalClientToLocalMachineMapping(String fileToPrepare, String symbolicFilePath, boolean fromLocal) {
        if (ProductConfig.macGridMode) {
            externalClientFileMapping.addExternalClientToLocalMachineMapping(fileToPrepare, symbolicFilePath, fromLocal);
        }
    }


    final void doSaveImage(File file, BufferedImage img) {
        try {
            // write to a temporary name first, then rename into place
            File f = new File(file.getParent(), file.getName() + "##");
            if (ImageUtils.trySavePng(img, f)) {
                log.debug("Done writing file: " + f);
            }
            if (!f.renameTo(file)) {
                log.warn("Could not rename " + f.getAbsolutePath() + " to "
                        + file.getAbsolutePath());
            }
            saveToHeadlessDirectory(file);
        } catch (Exception e) {
            ErrorReporter.getInstance().logException(e);
        }
    }

    @Override
    public void updatePostScreen() {
        if (prevGrabber == null) {
            return;
        }
        prevGrabber.sleepUntilMinTime();
        prevGrabber.grab(getScreenFrom(prevGrabber.getGrabber(), false), this);

        prevGrabber = null;
    }

    private PostScreenGrabber beWaitingForScreen(Map<String, Object> m, ScreenshotRenderer workspacePanel) {
        DeviceControl uiHandler = DeviceRegistry.getInstance().getControlFor(getAppTitle());
        return new PostScreenGrabber(System.currentTimeMillis() + uiHandler.getPostScreenWaitTime(), uiHandler, m, workspacePanel);

    }

    private String textForNotSupportedOperationException(Exception e) {
        String notSupprtedString = "This option is not supported on this device";
        if (e != null && e.getMessage() != null && e.getMessage().equals(notSupprtedString)) {
            return notSupprtedString;
        }
        return null;
    }

    final CommandStatus getSt() {
        if (st == null) {
            try {
                throw new NullPointerException();
            } catch (NullPointerException e) {
                log.error("st variable is null", e);
                setSt(new CommandStatus());
            }
        } else {
            st.checkAccess();
        }
        return this.st;
    }

    @Override
    @CommandAnnotation
    public void setAppiumStMode() {
        setSt(new CommandStatus());
        mAppiumStMode = true;
    }

    private void setSt(CommandStatus st) {
        this.st = st;
    }

    private void disableSt() {
        if (st == null) {
            setSt(new CommandStatus());
        }
        st.disable();
    }

    private void resetMonitoringData() {
        this.monitorStartTime = new Date();
        DeviceMonitorManager.getInstance().clearTestEvents();
    }

    private void executeAndSetStatus(CommandExecutor executor) {
        try {
            executor.execute();
            getSt().setStatus(true);
        } catch (Throwable e) {
            String msg = e.getMessage();
            if (null != msg) {
                getSt().setErrorMessage(msg);
            }
            getSt().setException(e);
            getSt().setStatus(false);
        }
    }


    // == Reporting

    @Override
    public void addCapabilitiesToReport(Map<String, Object> desiredCapabilities) {
        for (Reporter report : this.reporters) {
            report.setCapabilities(desiredCapabilities);
        }
    }

    @Override
    public void setCapabilities(Map<String, Object> desiredCapabilities) {
        this.desiredCapabilities = desiredCapabilities;
        if (this.desiredCapabilities != null) {
            if (!"true".equalsIgnoreCase(String.valueOf(this.desiredCapabilities.get("report.disable")))
                    && Boolean.TRUE != this.desiredCapabilities.get("report.disable")
                    && Boolean.FALSE != this.desiredCapabilities.get("generateReport")) {
                updateRepostsCapabilities();
            } else {
                log.info("result will not be sent to the manager");
                managerHelper.setReportingDisabled(true);
            }
            addDeviceInfoToCapabilities();
        }
    }

    private void addDeviceInfoToCapabilities() {
        if (deviceGenericInfo != null) {

            Properties prop = new Properties();
            ReportWriter.fillProperties(deviceGenericInfo, prop, applicationVersion, applicationPackage);

            for (Object key : prop.keySet()) {
                desiredCapabilities.put(String.valueOf(key), prop.get(key));
            }
        }
    }

    private void updateRepostsCapabilities() {
        if (!desiredCapabilities.containsKey("reportFormat")) {
            desiredCapabilities.put("reportFormat", "xml");
        }
        if (!desiredCapabilities.containsKey("testName")) {
            desiredCapabilities.put("testName", "Untitled");
        }
        if (!desiredCapabilities.containsKey("reportDirectory")) {
            desiredCapabilities.put("reportDirectory", "reports");
        }
    }

}
