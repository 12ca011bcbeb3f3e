/*
 * Drives an Android device reached over adb, attached either locally or through a remote agent,
 * for screen capture, touch and key input, app installs and launches, element lookup, browser
 * sessions, SMS and device counters. A constructor binds the device info and host adb connection.
 * resetState then builds the UiAutomatorScreenInjector, whose cursor carries most touches, keys
 * and queries; an optional InstrumentationBridge (agent) serves element lookups that fill the
 * shared currentElement field. Shell and adb commands go through getHostDevice().executeShell or
 * the AdbExecutor that getAdbShell builds on first use. Web pages are reached through a
 * ChromeClient or BrowserDriver for Chrome, or by typing the URL into a bundled simple browser
 * app; subclasses supply runPackageOperation and isInstrumentationMode.
 */
package com.torlelin.device;

import com.android.ddmlib.DdmPreferences;
import com.codeslap.sms.client.AdbSms;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.BrowserDriver;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationBridge;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.VersionUtils;
import com.torlelin.imagestudio.VideoManager;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.imagestudio.devicelog.LogcatHelper;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.TimeoutRunner;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.torlelin.device.android.BasicAdbExecutor;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ProgressListener;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import com.codeslap.sms.common.bean.Conversation;
import com.codeslap.sms.common.bean.GetAllMessagesResponse;
import com.codeslap.sms.common.bean.SmsMessage;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.EventData;
import com.torlelin.imagestudio.app.ListenerRegistry;
import com.torlelin.imagestudio.model.DeviceKind;
import java.awt.Point;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import javax.net.SocketFactory;
import org.openqa.selenium.WebDriver;
import com.torlelin.device.android.DeviceBase;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.EncryptUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.UnusedCodeLocation;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.google.common.io.Files;
import com.google.gson.Gson;
import java.util.Collections;
import java.util.Map;
import org.apache.commons.lang3.NotImplementedException;
import com.torlelin.device.android.ChromeBrowserDriver;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.device.chrome.RemoteChromeClient;
import com.torlelin.device.chrome.RemoteChromeDriverClient;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.utils.concurrent.TaskExecutor;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import org.apache.commons.codec.digest.DigestUtils;
import com.torlelin.device.android.AdbPortForwarder;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.MonitorMetric;
import java.text.NumberFormat;
import com.torlelin.k.util.Asserts;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;
import com.torlelin.image.xpath.LocatorConverter;
import com.torlelin.image.xpath.NativeLocatorConverter;
import com.torlelin.licenseutil.LicenseFeature;
import java.io.FileNotFoundException;
import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {
	/**
	 * Names of the two sample APKs that importSampleApps copies from the application's bin/adb
	 * folder into the application manager; checkElementState also imports the simple browser APK
	 * by its literal name before installing it on a device.
	 */
	public static final String simpleBrowserApkName = "com.torlelin.simplebrowser.WebViewActivity.2.apk";
	public static final String experiBankApkName = "com.torlelin.ExperiBank.LoginActivity.2.apk";
	/**
	 * Returned by getPlatformName; accept matches driver names that start with the same text,
	 * ignoring case, so "ADB:serial" is accepted too.
	 */
	public static final String ADB_PREFIX = "adb:";
	private static final String errorTypeLabel = "Error type 3";
	private static final String unlockPackage = "com.torlelin.unlock";
	private static final String UNLOCK_SUFFIX = ".Unlock";
	private static final String chromeBetaPackage = "com.chrome.beta";
	private static final String FIRST_RUN_ACTIVITY = "org.chromium.chrome.browser.firstrun.FirstRunActivity";


	/**
	 * On macOS adb output is taken to use CRLF line ends; elsewhere the host separator is assumed.
	 * Output goes through replace(LINE_SEPARATOR, NEW_LINE) before it is split on "\n" in
	 * removeAdbForwards, isPackageInstalled and clearPackage, so the split works on either kind.
	 */
	private static String LINE_SEPARATOR = OperatingSystemUtil.isOsx() ? "\r\n" : System.getProperty("line.separator");
	private static String NEW_LINE = "\n";
	/**
	 * Package of the bundled simple browser; checkElementState compares its on-device MD5 with the
	 * local APK and launches simpleBrowserActivity, written as package plus "/.WebViewActivity"
	 * for am start -n.
	 */
	protected static String simpleBrowserPackage = "com.torlelin.simplebrowser";
	private static String simpleBrowserActivity = simpleBrowserPackage + "/.WebViewActivity";
	/**
	 * Device path of the browser's version file, which getSimpleBrowserFile pulls into the local
	 * original-APK folder under simpleBrowserVersionFile.
	 */
	private static String simpleBrowserVersionPath = "/data/data/com.torlelin.simplebrowser/files/SimpleBrowser.version";
	private static String simpleBrowserVersionFile = "SimpleBrowser.version";
	/**
	 * Package of stable Chrome; isChromeMode compares the foreground package with it (and with the
	 * beta package) ignoring case, and checkElementState launches and closes it.
	 */
	protected static  String chromePackage = "com.android.chrome"; 
	protected static final int DEFAULT_TIMEOUT = 3000;
	/**
	 * setUpSmsApp looks for the SMS helper APK in bin/adb; ADB_SMS_PACKAGE is searched for in "pm
	 * list packages" output, and ADB_SMS_ACTIVITY is a full component passed to "am start -n".
	 */
	private static String ADB_SMS_APK = "adb-sms-android-app.apk";
	private static String ADB_SMS_PACKAGE = "com.codeslap.adb.sms";
	private static String ADB_SMS_ACTIVITY = "com.codeslap.adb.sms/com.codeslap.sms.core.AdbSmsActivity";
	
	static {
		// Sets ddmlib's shared timeout to 30000 ms once, when the class is first loaded, so every
		// device created afterwards inherits it.
		DdmPreferences.setTimeOut(30000);
	}
	
	/**
	 * Returns the text before the first "/", e.g. "com.example/.Main" gives "com.example"; input
	 * without a slash comes back unchanged, and a null argument throws NullPointerException.
	 */
	public static String packageOf(String packAct) {
		if (packAct.contains("/")) {
			// Pattern.quote makes the slash a literal; split keeps every piece, but only the first
			// is returned, so "a/b/c" yields "a".
			return packAct.split(Pattern.quote("/"))[0];
		}
		return packAct;
	}
	
	/**
	 * Returns the last "."-separated piece of a "package/activity" string, e.g.
	 * "com.example/.ui.Main" gives "Main"; without a slash it returns an empty string. The split
	 * is on dots across the whole string, not only after the slash.
	 */
	public static String activityClassName(String packAct) {
		if (packAct.contains("/")) {
			String[] actArry = packAct.split(Pattern.quote("."));
			return actArry[actArry.length-1]; //last element
		}
		return "";
	}
	
	/**
	 * Holds the portrait and landscape transforms, the configured flag and the screen width and
	 * height. getScreenInjector returns it, setImageInjector replaces it, and isElementVisible
	 * reads its width and height.
	 */
	private OrientationHandler orientationHandler = new OrientationHandler();
	/**
	 * Built by resetState and set back to null by close, disconnect, startSession and a failed
	 * initialization; most callers reach it through getInjectorOrInit so that a missing injector
	 * can be created on demand.
	 */
	protected UiAutomatorScreenInjector injector;
	/**
	 * Instrumentation connection used for element lookups and property calls; methods touch it
	 * only after isInstrumentationMode says true, and closeInstrumentation closes and clears it.
	 */
	protected InstrumentationBridge agent;
	
	/**
	 * Android version as a decimal such as 4.3, read by resetState through getScreenScale. While
	 * it is still 0 every "version >= n" test fails, so version-dependent code takes its oldest
	 * branch.
	 */
	protected double androidVersion = 0;
	
	/**
	 * Set from the "native.click" device property in resetState: only "true" (any case) enables
	 * it, another non-null value disables it, and a missing property leaves the previous value.
	 */
	private boolean flickSwipeEnabled = false;
	/**
	 * Created by connectSmsServer and reused while ping answers; a failed ping rebuilds the
	 * forward and the client.
	 */
	private AdbSms smsClient = null;
	/**
	 * Set after unlockScreen has installed the unlock APK, so later unlocks in this instance skip
	 * the reinstall as long as the package is still found on the device.
	 */
	private boolean unlockApkInstalled = false;
	
	/**
	 * Replaced after each successful setupChromeClient and by findElementInDump in Chrome mode.
	 */
	private ChromeWebElement chromeTabTracker;
	/**
	 * Connection to the browser's devtools socket, created by initChromeClient and its helpers;
	 * close and checkElementState close it and set it back to null.
	 */
	protected ChromeClient chromeClient = null;
	
	/**
	 * Cleared by rebootAndWait before it sends reboot and set by lockControl when the device
	 * reconnects. Both sides use the instance monitor, and lockControl calls notifyAll so the
	 * waiting loop wakes at once.
	 */
	private boolean deviceReady = false;
	
	/**
	 * Class name used for the default selector "class=WebViewType" in executeScript and
	 * findElementInDump when no selector is given.
	 */
	@Override
	public String getWebViewClass(){
		return "WebViewType";
	}
	/**
	 * Falls back to UNKNOWN when there is no device info or it carries no category.
	 */
	@Override
	public DeviceCategory getDeviceCategory() {
		if(getDeviceInfo() == null || getDeviceInfo().getCategory() == null)
			return DeviceCategory.UNKNOWN;
		return getDeviceInfo().getCategory();
	};
	
	/**
	 * Adb command runner created once by getAdbShell; removeAdbForwards returns at once while it
	 * is still null.
	 */
	private AdbExecutor adapter;
	
	
	/**
	 * Set to the current time in milliseconds only after installAppWithInstrumentation has
	 * installed every APK it was given.
	 */
	protected long lastInstallTime = 0;
	/**
	 * When true, each failed attempt in findWebElement's retry loop is logged as an error.
	 */
	protected boolean defaultEnabled = true;
	/**
	 * Becomes true once the simple browser on the device has been found to match the local APK or
	 * has been reinstalled from it; after that checkElementState skips both the MD5 comparison and
	 * the install for this instance.
	 */
	protected boolean forcedOff = false;
	
	/**
	 * Last frame returned by getScreenImage; when the injector is gone, the disconnected picture
	 * is drawn over this frame so the returned image keeps its size.
	 */
	private BufferedImage screenImage = null;
	/**
	 * Package of the last activity passed to setActivity; forceStopApp falls back to it when it is
	 * called without a usable package name.
	 */
	protected String packageName = null;
	protected String activityName = null;
	/**
	 * Host for ChromeTabController connections: "localhost" for local devices, replaced by the
	 * agent's host in forwardChromePort.
	 */
	private String host = "localhost";
	private boolean portForwarded = false;
	/**
	 * Built on first use by getAdbDevice (a tunnel for remote devices, an adb forward for local
	 * ones); close closes it but keeps the reference.
	 */
	private PortForwarder forwarder = null;
	protected long pollInterval = 100L;
	/**
	 * Set by resetState from the USE_CHROME_DRIVER property; dumpUiElements uses the UiAutomator
	 * dump while Chrome is in front and this flag is false.
	 */
	protected boolean initialized = false;
	private boolean configured = false;
	/**
	 * When isBusy() is true, checkElementState navigates with this driver instead of a
	 * ChromeClient; closeChromeDriver closes it and clears the field.
	 */
	protected BrowserDriver chromeDriver;
	protected boolean browserStarted = false;
	/**
	 * Set to true by allowMockLocation after it has installed the mock location APK, so that
	 * install runs once per instance.
	 */
	private AtomicBoolean busy;
	/** The adb connection of this device (an AndroidDevice), set by setHostDevice. */
	private volatile Object device;
	/** True once the injector has started; lockControl then resets the state. */
	volatile boolean running;
	/** The element the last find located; the element operations act on it. */
	private WebElement currentElement;
	/**
	 * Logcat buffer handed out by getLogger; close cleans and closes it.
	 */
	private LogBuffer logger;
	private WebDriver webDriver;
	/**
	 * Last refresh rate given to setRefreshRate, kept even when no injector exists yet.
	 */
	private int imageRate;
	
	
	/**
	 * Binds a locally attached device. initWithDevice must run first because it sets the host
	 * device and the serial number that the video recorder lookup below uses.
	 */
	protected AbstractAndroidDevice(AndroidDevice device) {
		setFeatureListener(DeviceFeature.LOCATION, new MockLocationSender(this));
		busy = new AtomicBoolean(false);
		initWithDevice(device);
		applyCoordinateMultipliers();
		
		registerVideoCore();
		// The recorder is looked up by serial number under the video-core key after
		// registerVideoCore; when none is found, no recorder is bound.
		VideoRecorder vrecorder = (VideoRecorder) VideoManager.getInstance().find(deviceInfo.getSerialNumber(), DialogKey.VideoCore);
		if (null != vrecorder ) vrecorder.setDevice(this);
	}
	
	/**
	 * Builds a device known only from the cloud server. No host connection is set here, so
	 * initDeviceState later finds it through a device bridge.
	 */
	protected AbstractAndroidDevice(CloudServerDeviceInfo info) {
		setFeatureListener(DeviceFeature.LOCATION, new MockLocationSender(this));
		busy = new AtomicBoolean(false);
		initFromCloudInfo(info);
		applyCoordinateMultipliers();
		registerVideoCore();
		VideoRecorder vrecorder = (VideoRecorder) VideoManager.getInstance().find(deviceInfo.getSerialNumber(), DialogKey.VideoCore);
		if (null != vrecorder ) vrecorder.setDevice(this);
	}
	
	/**
	 * Takes ready device info through the superclass and only installs the location listener; the
	 * coordinate scales stay 0 until resetState calls applyCoordinateMultipliers.
	 */
	protected AbstractAndroidDevice(DeviceInfo deviceInfo) {
		super(deviceInfo);
		setFeatureListener(DeviceFeature.LOCATION, new MockLocationSender(this));
		busy = new AtomicBoolean(false);
	}

	/**
	 * x axis scale for screen co-ordinates
	 */
	private double scaleX;

	/**
	 * y axis scale for screen co-ordinates
	 */
	private double scaleY;

    /**
     * Gap in milliseconds between the two taps that tapRepeat sends as one double click; read and
     * written through getIdleTime and setTimeout.
     */
    protected long clicksTimeGap = 100;
    /**
     * Activity part set by setActivity; newAppSession records the package name as the package plus
     * "/" plus this value.
     */
    protected String currentActivity = null;

    /**
     * Package that cleanup force-stops, ignoring any failure.
     */
    private static final String SELENDROID_SERVER_PACK = "org.openqa.selenium.android.app"; //NON-NLS
	/**
	 * When true, dumpUiElements uses the UiAutomator dump instead of instrumentation.
	 */
	private boolean nonInstrumentedMode = false;

	private boolean assertElementIdle = false;

	/**
	 * Set by getFocusedApp once a grep call returns text without "grep: not found"; from then on
	 * getFocusedApp skips the grep calls for this instance.
	 */
	private boolean connectionLost;
	private boolean chromeStarted = false;
	private boolean chromeReady = false;
    /**
     * Prefixes matched case-insensitively at the start of a counter name by getCounterValue and
     * formatCounter; "battery" must match the whole name.
     */
    private static final String CPU = "cpu";
    private static final String MEMORY = "memory";
    private static final String BATTERY = "battery";
    protected static final int DEFAULT_TIMEOUT_MS = 3000;
    protected String cachedText = null;
	
	/**
	 * Keeps only lines of the form "label::payload" with exactly one "::" and appends
	 * TouchUtils.convert(payload) for each, with nothing between them. For "a::x\nnote\nb::y" the
	 * result is convert("x") followed by convert("y"); the note line is dropped.
	 */
	private static String expandTouchScript(String script)
    {
        String[] lines = script.split("\n");
        StringBuffer expScript = new StringBuffer();
        for(String line : lines)
        {
            String[] touchLine = line.split("::");
            if(touchLine.length == 2){
            	expScript.append(TouchUtils.convert(touchLine[1]));
            }
        }
        return expScript.toString();
    }
		
	/**
	 * Split a string to parts matching spaces that are not in quotes.
	 */
	public static String[] split (String string) {
        // Splits at each whitespace character that is followed by an even number of double quotes
        // up to the end, that is, outside quotes. For install -r "my app.apk" the parts are
        // install, -r and "my app.apk", with the quotes kept.
        return string.split ("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
    }
	
	/**
	 * The bin/adb folder under the application base directory, where bundled APKs are looked up.
	 */
	private static File adbDirectory() {
		return new File(new File(StudioConfiguration.getApplicationBaseDir().getAbsolutePath(), "bin"), "adb");

	}
	
	/**
	 * Imports the APK when the copy in the APK directory is missing or VersionUtils.needsUpdate()
	 * says so; the source in bin/adb must exist, or a RuntimeException is thrown. Import errors
	 * are only logged, and the target path is returned either way, so that file may not exist.
	 */
	private static File importDemoApp(String demoApk) {
		File src = new File(adbDirectory(), demoApk);
		File target = new File(DeviceUtils.getApkDirectory(), demoApk);
		if (!target.exists() || VersionUtils.needsUpdate()) { 
			if (!src.exists()) {
				throw new RuntimeException("File not found: " + src.getAbsolutePath());
			}
			try {
				ApplicationManager.getInstance().importApplication(src, NullProgressListener.getInstance());
			} catch (Exception e) {
				_log.warn("Could not import demo app " + src, e);
			}
		} else {
			_log.debug("Demo applications has the same version as the current installation.");
		}
		return target;
	}
	
	/**
	 * Both imports share one try, so a missing first APK stops the second import; the error is
	 * logged, not thrown.
	 */
	public static void importSampleApps() {
		try {
			importDemoApp(simpleBrowserApkName);
			importDemoApp(experiBankApkName);
		} catch (Exception e) {
			_log.error("Error importing Sample Application", e);
		}
	}
	
	@Override
	public LogBuffer getLogger() {
		// Reuses the current logger while it runs; a stopped or missing one is replaced by a new
		// logcat logger for this device.
		if ((logger != null) && logger.isRunning()) return logger;
		logger = LogcatHelper.createLogger(1000, this, null);
		return logger;
	}
	
	/**
	 * Starts from 1.0 on both axes and reads the element.coord.multiplier.x and .y properties.
	 * Only when both are present are they parsed and pushed into the orientation handler, and a
	 * zero on either axis resets both to 1.0. E.g. "0.5" and "2" give scaleX 0.5 and scaleY 2.0.
	 */
	private void applyCoordinateMultipliers() {
		scaleX = 1.0d;
		scaleY = 1.0d;
		String sx = getDeviceProperty("element.coord.multiplier.x");
		String sy = getDeviceProperty("element.coord.multiplier.y");
		if (null != sx && null != sy) {
			try {
				scaleX = Double.parseDouble(sx); 
				scaleY = Double.parseDouble(sy); 
				if (scaleX == 0.0d || scaleY == 0.0d) {
					_log.warn("multiplier values could not be zero values, reset multiplier values to 1");
					scaleX = 1.0d;
					scaleY = 1.0d;
				}
				// Reached only when both values parsed; on a NumberFormatException both scales
				// drop back to 1.0 and the handler keeps whatever multipliers it had.
				getScreenInjector().setCoordinateMultipliers(scaleX, scaleY);
			}
			catch (NumberFormatException e) {
				_log.warn("Could not parse project property element.coord.multiplier, expected double, got: " + scaleX + ", " + scaleY);
				scaleX = 1.0d;
				scaleY = 1.0d;
			}
		}
	}
	
	
	/**
	 * Based only on the device state: Open or Ready counts as true, and nothing is asked of the
	 * device.
	 */
	@Override
	public boolean isRooted() {
		return getState().equals(DeviceStatus.Open) || getState().equals(DeviceStatus.Ready);
	} 
	
	@Override
	public String getAgentId() {
		return "Android";
	}
	
	/**
	 * Remote devices count as debuggable when Open or Ready; local ones when a host connection
	 * exists and reports online.
	 */
	@Override
	public boolean isDebugMode() {
		if (getDeviceInfo().isRemote()) {
			return DeviceStatus.Ready == getState() || DeviceStatus.Open == getState();
		}
		if (getHostDevice() == null) {
			return false;
		}
		return getHostDevice().isOnline();
	}
	
	/**
	 * Always true; nothing is checked.
	 */
	@Override
	public boolean isActive() {		
		return true;
	}
	
	/**
	 * The serial number is set twice, first from getSerialNumber and then from
	 * getDeviceSerialNumber, and the second value remains. setHostDevice throws if deviceInfo
	 * already carried a different serial.
	 */
	private void initWithDevice(AndroidDevice device) {
		setHostDevice(device);
		deviceInfo.setSerialNumber(getHostDevice().getSerialNumber());
		deviceInfo.setDeviceType(DeviceType.ANDROID);
		deviceInfo.setSerialNumber(getHostDevice().getDeviceSerialNumber());
		setDeviceState(DeviceStatus.Ready);
		if (!getDeviceInfo().isRemote()) {
			try {
				// For local devices runs "adb devices" and scans its tab-separated lines: this
				// serial with "unauthorized" sets Unauthorized, and with "offline" (any case) sets
				// Error; otherwise the state stays Ready. Any failure, such as a missing adb
				// binary, is swallowed and leaves Ready.
				Process p = Runtime.getRuntime().exec(new String[] { StudioConfiguration.getInstance2().getAdbPath(), "devices" });
				BufferedReader reader =
			            new BufferedReader(new InputStreamReader(p.getInputStream()));
	            String line;
	            while((line = reader.readLine()) != null)
	            {
	                if(line.split("\t").length > 1 && line.split("\t")[0].equals(getDeviceInfo().getSerialNumber()) && line.split("\t")[1].equals("unauthorized")) {
	                    setDeviceState(DeviceStatus.Unauthorized);
	                } else if(line.split("\t").length > 1 && line.split("\t")[0].equals(getDeviceInfo().getSerialNumber()) && line.split("\t")[1].equalsIgnoreCase("offline")) {
	                	setDeviceState(DeviceStatus.Error);
	                }
	            }
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The serial number comes from the cloud device id, and the category is converted from the
	 * server's value.
	 */
	private void initFromCloudInfo(CloudServerDeviceInfo deviceInfo) {
		this.deviceInfo.setSerialNumber(deviceInfo.getDeviceId());
		this.deviceInfo.setDeviceType(DeviceType.ANDROID);
		this.setDeviceCategory(DeviceCategory.toDeviceCategory(deviceInfo.getDeviceCategory()));
		try {
			// If reading the audio support throws, the device is taken as not supporting audio.
			this.setAudioSupported(deviceInfo.getAudioSupport());
		} catch (Exception e) {
			// audio support may be absent
			this.setAudioSupported(false);
		}
	}
 
	/**
	 * Accepts only AndroidDevice objects. With no host yet it adopts the device only when the
	 * serial numbers match, and otherwise returns false. With a host already set it swaps in the
	 * new object for the same serial; another serial leaves the host as it was but still returns
	 * true.
	 */
	@Override
	public boolean lockControl(Object device, boolean needRedraw) {
		if (device instanceof AndroidDevice) {
			if (getHostDevice() == null) {
				if (this.deviceInfo.getSerialNumber().equals(((AndroidDevice)device).getSerialNumber())){
					setHostDevice(device);
				}
				else {
					return false;
				}
			}
			else if (((AndroidDevice) device).getSerialNumber().equals(getHostDevice().getSerialNumber())) {
				setHostDevice(device);
			}
			// Wakes rebootAndWait, which waits on this monitor until deviceReady is true and a
			// host is present.
			synchronized (this) {
				deviceReady = true;
				notifyAll();
			}
			// Runs only after the injector has started once: resetState is retried once after 3
			// seconds, and a second failure propagates to the caller.
			if (running) {
				try{
					resetState();
				}catch(Exception e){
					ThreadUtils.sleep(3000);
					resetState();
				}
			}
			return true;
		}
		return false;
	}
	
	protected synchronized UiAutomatorScreenInjector getInjectorOrInit(boolean resetState) {
		// resetState runs only when asked and only if there is no injector yet, so this can still
		// return null. It waits for a resetState running in another thread (a reconnect), which
		// sets the injector before starting it.
		if (resetState && (injector == null)) resetState();
		return injector;
	}
	
	/**
	 * Returns the field as it is, without creating an injector, so it is null before resetState
	 * and after close.
	 */
	@Override
	public UiAutomatorScreenInjector getInputInjector() {
		return injector;
	}
		
	/**
	 * Needs a host connection; without one the call fails with a NullPointerException.
	 */
	public void startHostEventListener() {
		getHostDevice().startEventListener();
	}
	
	/**
	 * First expands the script and pushes it as one shell file through pushScriptFile. If that
	 * throws anything, each "label::payload" line is converted and run as its own shell command
	 * with a 10 s timeout, which needs no file push. Failures in the fallback are wrapped in
	 * RuntimeException.
	 */
	public void sendScript(String script, String arg){
    	try{
	    	String expandedScript = expandTouchScript(script);
	    	try {
		        pushScriptFile(expandedScript, arg);
	    	}
	    	catch(Throwable t)
	    	{
	    		println("Failed to send file using fast script will use the slow option");
	        	String[] lines = script.split("\n");
	            for(String line : lines)
	            {
	                String[] touchLine = line.split("::");
	                if(touchLine.length == 2){
	                	getHostDevice().executeShell(TouchUtils.convert(touchLine[1]),10000);
	                }
	            }
	    	}
    	}
    	catch(Exception e){
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Writes the script to a local temp file in UTF-8 and pushes it to arg/<name> on the device,
     * then runs chmod 777, sh and rm on it with 10 s each; the local file is deleted in finally.
     * runShell returns null instead of throwing, so only push failures reach the caller.
     */
    public void pushScriptFile(String expandedScript,String arg){
    	File tempFile = null;
    	try{
	        tempFile = TempFileManager.getInstance().createTempFile();
	        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempFile) , "UTF-8")){
	        	writer.write(expandedScript);
	        }
	        catch(IOException e){
	        	// A write failure is only logged, and the push then sends whatever the file holds.
	        	_log.error("Cant write script to file" , e);
	        } 
	        getHostDevice().pushFile(tempFile.getAbsolutePath(), arg + "/" + tempFile.getName());
	        runShell("chmod 777 " + arg + "/" + tempFile.getName(),10000);
	        runShell("sh " + arg + "/" + tempFile.getName(),10000);
	        runShell("rm " + arg + "/" + tempFile.getName(),10000);
    	}catch(Exception e){
    		throw new RuntimeException(e);
    	} finally {
    		if (null != tempFile) tempFile.delete();
    	}
    }
	
	@Override
	public void disconnect() {
		// Runs on a disconnect; the video recorder, if any, is only asked for its version.
		VideoRecorder vrecorder = (VideoRecorder) VideoManager.getInstance().find(deviceInfo.getSerialNumber(), DialogKey.VideoCore);
		if (null != vrecorder) {
			 vrecorder.getVersion();
		}
		// Closes the injector and removes this device's adb forwards before instrumentation is
		// closed and the host link is dropped.
		if(injector != null) {
			injector.close();
			injector = null;
			removeAdbForwards();
		}
		closeInstrumentation();
		// Only local devices are marked Offline; remote devices keep their state.
		if (!getDeviceInfo().isRemote()) this.setDeviceState(DeviceStatus.Offline);
		setHostDevice((Object)null);
		if (getDeviceState() != null && getDeviceState().getScreen() != null) {
			// Detaches the injector from the open screen window so the window no longer draws from
			// a closed injector.
			getDeviceState().getScreen().setInjector(null, null);
		}
	}
	
	/**
	 * A timeout of 0 means send reboot and return without waiting for the device; a negative
	 * timeout is only logged and then fails every elapsed-time check. The result is running &&
	 * (!timeoutReached || dontWait), so with timeout 0 it is just the current value of running.
	 */
	@Override
	public boolean rebootAndWait(long timeout) {
		boolean timeoutReached = false;
		deviceReady = false;
		try {
			_log.info("send reboot");
			// A failure to send reboot ends the method with a RuntimeException carrying only the
			// message.
			runAdbArgs("reboot");
		} catch (Exception e) {
			_log.error("Could not send reboot command to device", e);
			throw new RuntimeException(e.getMessage());
		}
		boolean dontWait = false;
		if (timeout == 0) {
			dontWait = true;
		}
		if (timeout < 0) {
			_log.warn("Illegal timeout !");
		}
		// The timeout budget starts after the reboot command, so the 1 s pause and the adb
		// wait-for-device count against it.
		final long tStart = System.currentTimeMillis();
		if (!dontWait) {
			try{
				ThreadUtils.sleep(1000);
			}catch (InternalException e) {
				//can ignore
			}
			final long tw = System.currentTimeMillis();
			try {
				_log.info("Waiting for device to be ready.");
				// wait-for-device is capped at 120000 ms whatever timeout was given; if it fails
				// or times out, the method logs and moves on to polling.
				runAdbWithTimeout(120000L, "wait-for-device");
			}
			catch (Exception e) {
				_log.debug("wait-for-device stopped after: " + (System.currentTimeMillis() - tw), e);
			}
			_log.info("wait for device to be set");
			// Each pass re-reads the host device through initDeviceState and stops once
			// lockControl has set deviceReady and a host is known. Example: with timeout 60000, a
			// device that comes back after 40 s ends the loop early with timeoutReached false.
			while (true) {
				synchronized (this) {
					initDeviceState();
					if (deviceReady && null != getHostDevice()) {
						break;
					}
				}
				try {
					synchronized (this) {
						// wait(1000) releases the monitor so lockControl can set deviceReady and
						// call notifyAll. The one-second cap lets the timeout check run even
						// without a notify, and an interrupt ends the loop.
						wait(1000);
					}
				}
				catch (Exception e) {
					break;
				}
				if ((System.currentTimeMillis() - tStart) > timeout) {
					_log.error("The reboot was timed out, device is " + getHostDevice());
					timeoutReached = true;
					break;
				}
			}
			if (System.currentTimeMillis() - tStart> timeout) {
				timeoutReached = true;
			}
			if (timeoutReached) {
				_log.error("Reboot Timeout ");
			}
		}
		// DeviceRebootTask is started whether or not the wait timed out, then running is polled
		// every 3 s until it is true or the budget is spent.
		new Thread(new DeviceRebootTask(this)).start();
		while (! running && System.currentTimeMillis() - tStart < timeout) {
			try {
				ThreadUtils.sleep(3000);
			} catch (InternalException e) {
				//can ignore
			}
		}
		return running && (!(timeoutReached) || dontWait);
	}
	public String getConnectionStatus(){	
		// Looks only at the local bridge's device map, so a device reached through a remote agent
		// reports NOT_FOUND.
		AndroidDevice ad = DeviceBridgeManager.getInstance().getLocalDevices().get(deviceInfo.getSerialNumber());
		if(ad == null){
			return "NOT_FOUND";
		}
		else if(ad.isOnline()){
			return "ONLINE";
		}
		else {
			return "OFFLINE";
		}	
	}
	
	public String getLocationProviders() {
		// getPackagePath runs its argument as a shell command, so this reads the comma-separated
		// provider list, e.g. "gps,network"; a failed shell call returns null, and trim then
		// throws.
		return getPackagePath("settings get secure location_providers_allowed").trim();
	}
	
	/**
	 * Decides from a substring test on the current provider list. Enabling below version 6 sets
	 * the list to the single provider when it is empty, otherwise to "gps,network"; from 6 on it
	 * sends "+provider". Disabling below 6 sets the list to the other provider if present, or to
	 * the no-service value; from 6 on it sends "-provider".
	 */
	@Override
	public void setFeature(LocationProvider feature, boolean value) {
		String oldLocationValue = getLocationProviders();
		boolean isServiceAlreadyActive = false;
		if(oldLocationValue.contains(feature.value())){
			isServiceAlreadyActive = true;
		}
		if(value == true && isServiceAlreadyActive == false){
			String command = "";
			if(androidVersion  < 6 ){
				// With an empty list the same command runs here and again after the inner branch.
				if(oldLocationValue.isEmpty()){
					command = "settings put secure location_providers_allowed " + feature.value();
					getPackagePath(command);
				} else {
					command = "settings put secure location_providers_allowed gps,network";
				}	
			}else {
				command = "settings put secure location_providers_allowed +" + feature.value();
			}		
			getPackagePath(command);
		}else if(value == false && isServiceAlreadyActive == true ){
			String command = "";
			if(androidVersion < 6){
				LocationProvider locationState = LocationProvider.NO_LOCATION_SERVICES;
				// Example below version 6: with the list "gps,network", disabling NETWORK leaves
				// GPS; with the list "network", disabling NETWORK sets the no-location value.
				if(feature.equals(LocationProvider.NETWORK) && oldLocationValue.contains(LocationProvider.GPS.value())){
					locationState  = LocationProvider.GPS;
				}
				else if(feature.equals(LocationProvider.GPS) && oldLocationValue.contains(LocationProvider.NETWORK.value())){
					locationState = LocationProvider.NETWORK;
				}	
				command = "settings put secure location_providers_allowed " + locationState.value();
			}else {
				command = "settings put secure location_providers_allowed -" + feature.value();
			}
			getPackagePath(command);
		}else{
			_log.debug(feature.value() + " service is already " + (value ? "on" : "off"));
		}	
	}
	
	/**
	 * Refuses ARM emulators unless the enable.emulator property is "true", showing an info message
	 * and returning false. If the device's factory is already initialized it returns true at once.
	 * Otherwise it opens the screen window, marking Error on failure, and always finishes by
	 * applying the stored orientation and returning true.
	 */
	@Override
	public boolean openScreen() {
		if (getHostDevice() != null && getHostDevice().isEmulator() && getHostDevice().isARM() && !"true".equals(StudioConfiguration.getInstance2().getPropertyValue("enable.emulator"))) {
			String url = ProjectModel.getInstance().getDocumentationUrl("Connecting An Android Emulator", "SA");
			String message = "<html><body>Open Device feature is not supported for Android Emulators.<br>To capture scene or Object spy feature, please go to the Debug tab.<br> <A href=\"" + url + "\">For more information</A></body></html>";
			ReporterFacade.getInstance().logInfo(message, "Emulator Screen");
			return false;
		}
		
		if (isFactoryInitialized(DeviceFactoryRegistry.getInstance().getFactory(this))) {
			return true;
		}
		try {
			setDeviceState(DeviceStatus.Open);
			getDeviceState().initScreen();
			if (ProductConfig.manualMode) {
				getDeviceState().getScreen().setLocationByPlatform(true);
			} else {
				getDeviceState().configureLocation();
			}
			getDeviceState().getScreen().setClosingListener(this);
			// Clears the handler's configured flag so orientation is worked out again for the new
			// window.
			getScreenInjector().setConfigured(false);//reset
			if (!ProductConfig.isManualMode()) {
				// Outside manual mode the window is shown only when TimeoutRunner reports
				// Boolean.TRUE for this serial; any other value leaves it hidden and logs an
				// interruption.
				if(Boolean.TRUE.equals(TimeoutRunner.getStatus(deviceInfo.getSerialNumber()))) {
					getDeviceState().getScreen().setVisible(true);
				} else {
					_log.info("Opening reflection was interrupted");
				}	
			}	
		}
		catch (Exception e) {
			_log.warn("Cannot open android device", e);
			setDeviceState(DeviceStatus.Error);
		}
		try {
			// Passes init=false, so no injector is created here; if none exists, the call fails
			// inside setOrientation and is only logged.
			setOrientation(Orientation.getOrientation(TunableDeviceProperty.ORIENTATION.readProperty(deviceInfo)), false);
		}
		catch (Exception e) {
			_log.warn("Failed to set default orientation", e);
		}
		return true;
	} 
	
	/**
	 * Any push failure is logged and rethrown as a RuntimeException.
	 */
	private void pushFileToDevice(String from , String to , int msTimeout){
			try{
				getHostDevice().pushFile(from, to);
			}catch(Exception e){
				_log.error("can not push file to device",e);
				throw new RuntimeException(e);
			}
	}

	@Override
	public void close() {
		close(true);
	}
	
	
	/**
	 * Starts a session from a clean state, with super.close running first. In mac grid mode it is
	 * a full close that does not end the session. Otherwise only the injector, its forwards and
	 * instrumentation are torn down, and the logger, forwarder and browser clients stay.
	 */
	@Override
	public void startSession() {
		super.close();
		if (ProductConfig.macGridMode) {
			close(false);
		} else {
			if (injector != null) {
				injector.close();
				injector = null;
				removeAdbForwards();
			}
			closeInstrumentation();
		}
	}
	
	/**
	 * Restores the configured orientation first, while the injector may still exist, then releases
	 * the logger, forwarder, injector, instrumentation and browser clients. endSession and
	 * super.close run only when endSession is true; closeDevice passes false.
	 */
	public void close(boolean endSession) {
		try {
			setOrientation(Orientation.getOrientation(TunableDeviceProperty.ORIENTATION.readProperty(deviceInfo)), false);
		}
		catch (Exception e) {
			_log.debug("Failed to unfreeze rotation");
		}
		if(logger != null){
			try{
				// Errors from cleaning or closing the logger are ignored so the rest of the
				// teardown still runs.
				logger.clean();
				logger.close();
			}catch(Exception e){
			}
		}
		if (forwarder != null) {
			forwarder.close();
		}
		if (injector != null ) {
			try{
				injector.close();
				injector = null;
				removeAdbForwards();
			}catch(Exception e){
				_log.info("unable to execute command" , e);
			}
		}
		closeInstrumentation();
		webDriver = null;
		if (chromeClient != null ) {
			chromeClient.close();
			chromeClient = null;
		}
		if (chromeDriver != null ){
			closeChromeDriver();
		}
		// With running false, a later lockControl no longer calls resetState.
		this.running = false;
		screenImage = null;
		// Resets the orientation handler so the next session starts unconfigured.
		getScreenInjector().reset();
		if (endSession ) {
			endSession();
			super.close();
		}
	}
	
	public void closeInstrumentation() {
		// Safe to call repeatedly: once the agent is closed the field is null and later calls do
		// nothing.
		if (agent != null) {
			agent.closeInstrumentation();
			agent = null;
		}
	}	


    /**
     * Synchronized with getInjectorOrInit, so only one thread builds the injector. With an
     * injector in place it only checks the connection and rethrows a failure. Otherwise it applies
     * the multipliers, finds the host, reads the version, creates and configures the injector,
     * attaches it to the screen, sets the state and marks the device running.
     */
    @Override
    public synchronized void resetState() {
        if (injector != null) {
            try {
                getInputController().logInfo("\t3.10 Wake Screen");
                injector.getCursor().checkConnection();
                getInputController().logDetails("\t3.10 Wake Screen", "Success");
            } catch (Exception e) {
                getInputController().logException("\t3.10 Wake Screen", "Failure", e);
                throw e;
            }
        } else {
            try {
                getInputController().logInfo("\t 3.4 Init Multiplier");
                // A multiplier failure is logged but does not stop initialization.
                applyCoordinateMultipliers();
                getInputController().logDetails("\t 3.4 Init Multiplier", "Success");

            } catch (Exception e) {
                _log.error("Failed to init android multiplier", e);
                getInputController().logException("\t 3.4 Init Multiplier", "Failure", e);
            }
            initDeviceState();
            // Without a host device nothing is built and the injector stays null; only the
            // initialized flag below is updated.
            if (getHostDevice() != null) {
                try {
                    androidVersion = getScreenScale();
                    println("Device version: " + androidVersion);
                    boolean useNewUiAutomator = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.USE_NEW_UIAUTOMAOTR);
                    // The new UiAutomator needs 4.3 or later, so e.g. version 4.2 with the
                    // property on falls back to the old one.
                    if (androidVersion < 4.3 && useNewUiAutomator) {
                        _log.warn("The new UIAutomator is only supported for Android 4.3 (API level 18) or higher. ");
                        _log.info("Will use old UIAutomator instead.");
                        useNewUiAutomator = false;
                    }
                    // isUiAutomatorSupported reads androidVersion, which is set just above, so the
                    // version must be read before the injector is built.
                    injector = new UiAutomatorScreenInjector(getDeviceInfo(), isUiAutomatorSupported(), useNewUiAutomator);
                    initUiAutomator();
                    boolean isRedToBlue = false;
                    String redToBlueString = getDeviceProperty("redtoblue");
                    if ("true".equalsIgnoreCase(redToBlueString)) {
                        isRedToBlue = true;
                    }

                    String screenBuffer = getDeviceProperty("screen.buffer");
                    boolean isPng = true;
                    String isPngString = getDeviceProperty("png");
                    if ("false".equalsIgnoreCase(isPngString)) {
                        isPng = false;
                    }

                    boolean isFastScreen = false;
                    String fastScreenString = getDeviceProperty("fast.screen");
                    if ("true".equalsIgnoreCase(fastScreenString)) {
                        isFastScreen = true;
                    }

                    // configureInjector hands the red-to-blue and fast-screen values, both handler
                    // transforms and the Android version to the capture thread, and the minicap
                    // flag, quality and image rate to sendTouch.
                    configureInjector(isPng, isRedToBlue, screenBuffer, isFastScreen,
                            getScreenInjector().getPortraitTransform(), getScreenInjector().getLandscapeTransform(),
                            isMinicapScreenshooter(), TunableDeviceProperty.QUALITY_OTHER.readAsIntProperty(this), TunableDeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty(this));
                    applyScreenSettings();
                    String flickSwipeString = getDeviceProperty("native.click");
                    if (flickSwipeString != null) {
                        flickSwipeEnabled = "true".equalsIgnoreCase(flickSwipeString);
                    }

                } catch (Exception e) {
                    // Any failure while building or configuring is wrapped as an InternalException
                    // with the operation-failure code.
                    throw new InternalException(e, "Failed to init Android deviceController", InternalException.OPERATION_FAILURE);
                }
                try {
                    getInputController().logInfo("\t 3.9 Run Injector");
                    if (getDeviceState() != null && getDeviceState().getScreen() != null) {
                        // The screen window, if open, now draws from this injector.
                        getDeviceState().getScreen().setInjector(injector, null);
                    }
                    if (isUsable()) {
                        setDeviceState(DeviceStatus.Open);
                    } else {
                        setDeviceState(DeviceStatus.Ready);
                    }

                    // running is set before onStart so that reconnects handled by lockControl
                    // reset the state.
                    this.running = true;
                    onStart();
                    getInputController().logDetails("\t 3.9 Run Injector", "Success");
                } catch (Exception e) {
                    // On a start failure the injector is closed and cleared and its forwards
                    // removed, so the next call starts again from scratch.
                    injector.close();
                    injector = null;
                    removeAdbForwards();
                    getInputController().logException("\t 3.9 Run Injector", "Failure", e);
                    // failed to start, throw exception:
                    throw new RuntimeException(e);
                }

            }
            // Updated on every initialization path, including the one where no host device was
            // found.
            initialized = TunableDeviceProperty.USE_CHROME_DRIVER.readAsBooleanProperty(getDeviceInfo());
        }
    }

    /**
     * Does nothing while a host is set. Otherwise the local bridge is searched unless it is
     * disabled, and for remote devices the remote agent is added and its bridge searched, which
     * overwrites any local result. Lookup failures become InternalException.
     */
    protected synchronized void initDeviceState() {
        if (device == null) {
            if (!DeviceBridgeManager.getInstance().isLocalBridgeDisabled()) {
                findLocalDevice();
            }
            if (getDeviceInfo().isRemote()) {
                addRemoteAgent();
            }
        }
    }

    @Override
    public boolean isUiAutomatorSupported() {
        // Needs version 4.1 or later and the UIAUTOMATOR_ENABLE property, so it is false while
        // androidVersion is still 0.
        return androidVersion >= 4.1 && StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.UIAUTOMATOR_ENABLE);
    }

    /**
     * Removes the adb port forwards registered for this device (local devices only).
     */
    private void removeAdbForwards() {
        if (adapter == null) {
            return;
        }
        if (deviceInfo.isRemote()) {
            return;
        }
        String forwardList = null;
        try {
            // adb forward --list prints one line per forward as "<serial> <local> <remote>". Lines
            // starting with this serial have their second field removed, e.g. "SERIAL tcp:9222
            // localabstract:x" removes tcp:9222.
            forwardList = adapter.execute(new String[]{"forward", "--list"});
        } catch (Exception e) {
            _log.error("Could not execute adb forward --list command", e);
        }
        if (forwardList != null && !forwardList.trim().isEmpty()) {
            for (String line : forwardList.replace(LINE_SEPARATOR, NEW_LINE).split(NEW_LINE)) {
                if (line.startsWith(getDeviceInfo().getSerialNumber())) {
                    String[] parts = line.split(" ");
                    if (parts != null && parts.length >= 2) {
                        try {
                            // getAdbShell returns the same adapter, already known to be non-null
                            // here.
                            getAdbShell().execute(new String[]{"forward", "--remove", parts[1]});
                        } catch (Exception e) {
                            _log.warn("failed to remove forwarding for " + parts[1], e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set by setOrientation and never cleared in this class, so wasRotated stays true once any
     * orientation change has been requested.
     */
    private volatile boolean rotated = false;

    @Override
    public boolean wasRotated() {
        return rotated;
    }

    /**
     * init decides whether a missing injector is created. Capture is paused first. When the
     * orientation key's app is not installed, instrumented mode sends the key through sendKeys and
     * other modes fail; then, unless the orientation is auto-rotate, capture options are set for
     * it.
     */
    private void setOrientation(final Orientation orientation, boolean init) {
        rotated = true;
        getInjectorOrInit(init).setCaptureEnabled(false);
        if (getInjectorOrInit(init) != null && !getInjectorOrInit(init).getCursor().isAppInstalled(orientation.getKeyName())) {
            if (!isInstrumentationMode()) {
                throw new InternalException(null, "Failed to set orientation to " + orientation,
                        InternalException.DEVICE_INTERACTION);
            }
            try {
                // sendKeys handles orientation keys itself, through the agent and the injector's
                // locked flag.
                sendKeys(orientation.getKeyName(), (ControllerInterface) null, (ImageRegion) null);
            } catch (final Exception e) {
                throw new InternalException(null, "Failed to set orientation to " + orientation,
                        InternalException.DEVICE_INTERACTION);
            }
        }
        if (!orientation.isAutoRotate()) {
            getInputInjector().setCaptureOptions(orientation.isLandscape(), deviceInfo.isRemote());
        }
    }

    @Override
    public void openUrl(String url) {
        _log.info("open url: " + url);
        // runAdbCommand with null args runs the text as a device shell command; the URL is quoted
        // so characters such as & or spaces stay inside one argument.
        runAdbCommand("am start -a android.intent.action.VIEW -d " + quoteShellArgument(url), null);
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''. Example: it's
     * becomes 'it'\''s', and null becomes ''.
     */
    private static String quoteShellArgument(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * count 0 returns before touching the device, and a negative count loops zero times; the
     * connection is checked once. With intervals under 300 ms taps are sent back to back, and
     * intervals of 300 ms or more go through clickWithDelay. Example: count 3 at 100 ms sends
     * three clicks; count 2 at 500 ms sends two delayed clicks.
     */
    @Override
    public void tapRepeat(String locator, int locatorIndex, int x, int y, int count, boolean isNative, int intervalms) {
        if (count == 0) {
            return;
        }
        getInjectorOrInit(true).getCursor().checkConnection();
        for (int i = 0; i < count; i++) {
            try {
                if (intervalms < 300) {
                    // A fast double tap (count 2, interval under 300 ms) is sent as one
                    // doubleClick using clicksTimeGap. The i++ then skips the second pass,
                    // so the device gets exactly one double-click call rather than two separate
                    // clicks.
                    if ((count == 2) && i < (count - 1)) {
                        getInjectorOrInit(true).getCursor().doubleClick(x, y, clicksTimeGap);
                        i++;
                    } else {
                        getInjectorOrInit(true).getCursor().click(x, y);
                    }
                } else {
                    getInjectorOrInit(true).getCursor().clickWithDelay(x, y, intervalms);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void click(String locator, int index, int x, int y, int count, boolean isNative, int interval) {
        tapRepeat(locator, index, x, y, count, isNative, interval);
    }

    @Override
    public void drag(int startDelay, int startX, int startY, int endX, int endY, long duration) {
        // Swipes within the injector's preferred size; the portrait flag is the inverse of
        // isLandscape, which also uses the injector.
        UiAutomatorScreenInjector i = getInjectorOrInit(true);
        i.getCursor().checkConnection();
        i.getCursor().swipe(startX, startY, endX, endY, (int) duration, startDelay, !isLandscape(), injector.getPreferredSize());
    }

    @Override
    public ArrayList<String> listDeviceNames() {
        return null;
    }

    @Override
    public int getLastExitCode() {
        return -1;
    }

    @Override
    public void ignoreEvent(String eventName, int value) {
    }

    public String runAdb(String command, String args, int timeout) {
        // Same as execAdb with debug logging on.
        return execAdb(command, args, true, timeout);
    }

    @Override
    public String runAdbCommand(String command, String args) {
        // getAdbShell is called first so the adb adapter exists before any command runs; the
        // timeout is fixed at 10 s.
        getAdbShell();
        return execAdb(command, args, true, 10 * 1000);
    }

    /**
     * Joins command and args with a space. Text starting with "adb " runs only the args, split by
     * the quote-aware split, through the adb executor: timeouts over 10000 ms go to
     * runAdbWithTimeout and others to runAdbArgs at 10 s. Everything else runs as a device shell
     * command with a fixed 60 s timeout; e.g. ("am", "start -n a/.B") runs "am start -n a/.B".
     */
    public String execAdb(String command, String args, boolean debug, final int timeout) {
        String result;
        String commandId = command;
        if (args != null) {
            commandId = commandId + " " + args;
            commandId.trim();
        }
        if (debug) {
            _log.debug("adb run: " + commandId);
        }
        if (commandId.startsWith("adb ")) {
            try {
                // Example: command "adb" with args install -r "a b.apk" runs adb with install, -r
                // and "a b.apk".
                String[] argsList = split(args);
                getAdbShell();
                if (timeout > 10000) {
                    result = runAdbWithTimeout(timeout, argsList);
                } else {
                    result = runAdbArgs(argsList);
                }
            } catch (IOException e) {
                _log.error("Exception caught", e);
                throw new RuntimeException(e);
            }
        } else {
            result = runShell(commandId, 60 * 1000);
        }

        if (debug) {
            _log.debug("adb result: " + result);
        }
        return result;
    }

    /**
     * Runs the given text as a device shell command with a 10 s timeout; it returns null when the
     * shell call failed, so callers must check.
     */
    public String getPackagePath(String packageName) {
        getAdbShell();
        return runShell(packageName, 10 * 1000);
    }


    /**
     * Runs adb with these arguments and a 10 s timeout.
     */
    public String runAdbArgs(String... args) throws IOException {
        getAdbShell();
        return runAdbWithTimeout(10 * 1000, args);
    }

    public String runAdbWithTimeout(long timeout, String... args) {
        return runAdbWithEnv(timeout, NullProgressListener.getInstance(), args);
    }

    /**
     * All adb invocations in this class end here; the executor comes from getAdbShell, and the
     * listener receives progress.
     */
    public String runAdbWithEnv(long timeout, ProgressListener progressListener, String... args) {
        AdbExecutor adb = getAdbShell();
        return adb.executeWithTimeoutAndListener(timeout, progressListener, args);
    }

    /**
     * Runs through the host connection, not the adb binary. Any exception, including a missing
     * host, is logged and turned into null; only the first 100 characters of the output are
     * logged.
     */
    public String runShell(String packageName, int timeOutMilli) {
        try {
            String res = getHostDevice().executeShell(packageName, timeOutMilli);
            _log.debug("Run adb shell output:" + (res != null && res.length() >= 100 ? res.substring(0, 100) : res));
            return res;
        } catch (Exception e) {
            _log.error("Error executing command: " + packageName, e);
        }
        return null;
    }

    /**
     * Prefers the injector's cursor. When it returns null, the adb adapter runs the args with
     * "shell" put in front, unless the first argument already is "shell". Example: ("dumpsys",
     * "package", "x") falls back to adb shell dumpsys package x.
     */
    public String runAdbShellArgs(String... args) {
        String ret = getInjectorOrInit(true).getCursor().execute(args);
        if (ret == null) {
            if (args != null && args.length > 0 && !args[0].equalsIgnoreCase("shell")) {
                String[] argsWithShell = new String[args.length + 1];
                argsWithShell[0] = "shell";
                for (int i = 0; i < args.length; i++) {
                    argsWithShell[i + 1] = args[i];
                }
                ret = adapter.execute(argsWithShell);
                return ret;
            }
            ret = adapter.execute(args);
            return ret;
        }
        return ret;
    }

    /**
     * Script folder precedence: the script.dir device property, then the project's tmp.dir, then
     * /sdcard.
     */
    private void runScript(String script) {
        try {
            ProjectSettings projectSettings = ProjectModel.getInstance().getProject();
            String tmpDir = getDeviceProperty("script.dir");
            if (tmpDir == null) {
                tmpDir = projectSettings.getProperty6("tmp.dir");
            }
            if (tmpDir == null) {
                tmpDir = "/sdcard";
            }
            sendScript(script, tmpDir);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first trimmed line of dumpsys input_method that starts with "inputType=". The
     * result is true when there is no such line or its value is not "0x0 " with the trailing
     * space: "inputType=0x1" gives true, and "inputType=0x0 imeOptions=..." gives false. Any
     * failure gives false.
     */
    @Override
    public boolean hasTextInputMethod() {
        try {
            String keyboardInfo = runAdbShellArgs("shell", "dumpsys", "input_method");
            String windowInfo;
            try (BufferedReader reader = new BufferedReader(new StringReader(keyboardInfo))) {
                while ((windowInfo = reader.readLine()) != null) {
                    windowInfo = windowInfo.trim();
                    if (windowInfo.startsWith("inputType=")) {
                        break;
                    }
                }
            }
            return windowInfo == null || !windowInfo.startsWith("inputType=0x0 ");
        } catch (Exception ignored) {
        }
        _log.debug("Tried to find out the input type and failed.");
        return false;
    }

    /**
     * Matches the name against DeviceKey values in turn. Home, back, wake, menu, paste and volume
     * keys are sent as brace tokens through the injector; orientation keys call setOrientation;
     * recent apps, unlock and power use shell commands. Returns false for an unknown name and
     * wraps any failure in a RuntimeException.
     */
    @Override
    public boolean pressKey(String keyName) {
        try {
            if (DeviceKey.HOME.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{home}", 0, true);
                // Home and back reset the handler's configured flag, since the screen in front
                // changes.
                getScreenInjector().setConfigured(false);
            } else if (DeviceKey.CHANGE_ORIENTATION.matchString(keyName)) {
                // Toggles: a landscape handler switches to portrait, anything else to landscape.
                if (getScreenInjector().isLandscape()) {
                    setOrientation(Orientation.PORTRAIT, true);
                } else {
                    setOrientation(Orientation.LANDSCAPE, true);
                }
            } else if (DeviceKey.LANDSCAPE.matchString(keyName)) {
                setOrientation(Orientation.LANDSCAPE, true);
            } else if (DeviceKey.PORTRAIT.matchString(keyName)) {
                setOrientation(Orientation.PORTRAIT, true);
            } else if (DeviceKey.RECENT_APPS.matchString(keyName)) {
                waitForReady();
            } else if (DeviceKey.UNLOCK.matchString(keyName)) {
                unlockScreen();
            } else if (DeviceKey.BACK.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{esc}", 0, true);
                getScreenInjector().setConfigured(false);
            } else if (DeviceKey.WAKE.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{wake}", 0, true);
            } else if (DeviceKey.MENU.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{menu}", 0, true);
            } else if (DeviceKey.PASTE.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{paste}", 0, true);
            } else if (DeviceKey.VOLUME_UP.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{volume_up}", 0, true);
            } else if (DeviceKey.VOLUME_DOWN.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendText("{volume_down}", 0, true);
            } else if (DeviceKey.POWER.matchString(keyName)) {
                // The POWER key is sent as key code 26 through adb.
                runAdbArgs("shell", "input", "keyevent", "26");
            } else {
                return false;
            }
        } catch (final Exception e) {
            _log.error("Failed to perform " + keyName, e);
            throw new RuntimeException(e);
        }
        return true;
    }

    /**
     * The name goes to the cursor's setDeviceProperty; failures are only logged.
     */
    @Override
    public synchronized void setLogName(String logName) {
        try {
            getInjectorOrInit(true).getCursor().setDeviceProperty(logName);
        } catch (Exception e) {
            _log.error("Failed to inject text " + logName + " to device");
        }
    }

    /**
     * Checks the connection first. "{event:NAME}" runs the project's events/NAME.event file as a
     * touch script. Other actions that start with "{" are first offered to pressKey through
     * DeviceKey.parseOldAction; the orientation-transform, keyboard, web-back and plain-text cases
     * below apply only when pressKey returns false or the action has no brace.
     */
    @Override
    public synchronized void performAction(String action, String logName, int delay, boolean isNative, int pressLength, int numberOfFingers) {

        getInjectorOrInit(true).getCursor().checkConnection();
        if (action.toLowerCase().startsWith("{event:")) {
            // Strips "{event:" and the closing brace, e.g. "{event:login}" gives "login".
            final String eventName = action.substring(7, action.length() - 1);
            final File eventsDir = new File(ProjectModel.getInstance().getProject().getBaseDirectory(), "events");
            final File eventFile = new File(eventsDir, eventName + ".event");
            if (!eventFile.exists()) {
                throw new RuntimeException("File: " + eventFile.getAbsolutePath() + " is not found");
            }
            String script;
            try (FileInputStream input = new FileInputStream(eventFile)) {
                script = FileUtils.read(input);
            } catch (final Exception e) {
                _log.error("Exception caught", e);
                throw new RuntimeException(e);
            }
            runScript(script);
        } else if (!action.startsWith("{") || !pressKey(DeviceKey.parseOldAction(action))) {
            if (action.toLowerCase().startsWith("{portrait_") || action.toLowerCase().startsWith("{landscape_")) {
                if (action.toLowerCase().startsWith("{portrait_")) {
                    // The transform name is the text after the underscore inside the braces, e.g.
                    // "{portrait_X}" gives "X"; the handler receives it with the injector's
                    // current state.
                    final Rotation rotation = OrientationHandler
                            .parseTransform(action.substring(1, action.lastIndexOf("}")).split("_")[1].trim());
                    // Portrait transforms unlock the injector and landscape ones lock it before
                    // the transform is set.
                    getInjectorOrInit(true).setLocked(false);
                    getScreenInjector().setPortraitTransform(rotation, getInjectorOrInit(true).getState());
                } else if (action.toLowerCase().startsWith("{landscape_")) {
                    final Rotation rotation = OrientationHandler
                            .parseTransform(action.substring(1, action.lastIndexOf("}")).split("_")[1].trim());
                    getInjectorOrInit(true).setLocked(true);
                    getScreenInjector().setLandscapeTransform(rotation, getInjectorOrInit(true).getState());
                }
            } else if (action.toLowerCase().startsWith("{closekeyboard}")) {
                closeKeyboard();
            } else if (action.toLowerCase().startsWith("{keyboard:")) {
                // "{keyboard:hello}" gives "hello"; the text is typed only once the keyboard is
                // seen open, checked up to five times one second apart.
                String text = action.substring(10, action.length() - 1);
                boolean keyboardOpen = false;
                for (int i = 0; i < 5; i++) {
                    if (isKeyboardOpen()) {
                        keyboardOpen = true;
                        break;
                    }
                    ThreadUtils.sleep(1000L);
                }
                if (!keyboardOpen) {
                    throw new InternalException(null, "Wait for keyboard open timeout", InternalException.OPERATION_FAILURE);
                }
                getInjectorOrInit(true).typeText(text);
            } else if (action.toLowerCase().startsWith(SpecialKey.WEB_BACK.getSpecialEvent().toLowerCase())) {
                // Runs history.back in the page with a 30 s limit; an empty selector makes
                // executeScript fall back to the default web view selector.
                JSResult response = JSResult.createJSResult(executeScript("", 0, "window.history.back();", 30000L));
                if (response == null || !response.isSucceed()) {
                    throw new InternalException(null, "Unable to navigate back", InternalException.OPERATION_FAILURE);
                }
            } else {
                // A delay of -2 turns the third argument false; any other delay sends true.
                getInjectorOrInit(true).getCursor().sendText(action, pressLength, delay != -2);
            }
        }

    }

    /**
     * Send the provided {@link HardwareKey} to the device
     *
     * @param key {@link HardwareKey} to press.
     */
    @Override
    public boolean canHandle(HardwareKey key) {
        // Returns true whenever performAction did not throw.
        performAction(key.getAutomatorValue(), null, -1, false, 0, 0);
        return true;
    }

    /**
     * Sends the provided {@link HardwareKey} twice through adb shell; fails if adb prints anything.
     *
     * @param key {@link HardwareKey} to send.
     */
    @Override
    public boolean canHandleAll(HardwareKey key) {
        String result = runAdbShellArgs("shell", "input", "keyevent", key.getDefaultValue(), key.getDefaultValue());
        if (!result.isEmpty()) {
            throw new InternalException(null, result, InternalException.OPERATION_FAILURE);
        } else {
            return true;
        }
    }

    /**
     * Long-presses the provided {@link HardwareKey} through adb shell; fails if adb prints anything.
     *
     * @param key {@link HardwareKey} to long-press.
     * @return true once the key was sent.
     */
    @Override
    public boolean canRecord(HardwareKey key) {
        String result = runAdbShellArgs("shell", "input", "keyevent", "--longpress", key.getDefaultValue());
        if (!result.isEmpty()) {
            throw new InternalException(null, result, InternalException.OPERATION_FAILURE);
        } else {
            return true;
        }
    }

    /**
     * A key the injector cannot translate returns false; failures while sending are logged and
     * also give false.
     */
    @Override
    public boolean sendKey(KeyEvent e) {
        try {
            String key;
            key = getInjectorOrInit(true).getKeyCharacter(e);
            if (key == null) {
                return false;
            }
            performAction(key, null, -1, false, 0, 0);
            return true;
        } catch (Exception ex) {
            _log.error("Failed to send KeyType event: ", ex);
        }
        return false;
    }

    @Override
    public void onTouchEvent(String text, int x, int y, int i, int i1) {
    }

    /**
     * The rectangle starts at 0,0 with the injector's preferred size; an empty rectangle is
     * returned when no injector can be built.
     */
    @Override
    public Rectangle getDeviceBounds(String extention, int quality) {
        final UiAutomatorScreenInjector injector = getInjectorOrInit(true);
        if (injector == null) {
            return new Rectangle();
        }
        final Dimension size = injector.getPreferredSize();
        return new Rectangle(0, 0, size.width, size.height);
    }

    /**
     * resetState runs first, creating the injector or checking its connection. With no injector,
     * the disconnected picture is drawn over the last frame, or returned alone when there was
     * none, with frame number -1. Otherwise a new frame is taken and remembered in screenImage.
     */
    public ScreenFrame getScreenImage(boolean isCompress) {
        try {
            resetState();
            if (getInjectorOrInit(true) == null) {
                if (screenImage != null) {
                    Graphics g = screenImage.getGraphics();
                    g.drawImage(getDeviceState().getScreen().getPanel().getDisconnectedImage(), 0, 0, null);
                    g.dispose();
                    return new ScreenFrame(screenImage, -1, this);
                } else {
                    return new ScreenFrame(getDeviceState().getScreen().getPanel().getDisconnectedImage(), -1, this);
                }
            }
            ScreenFrame screenImageRoot = new ScreenFrame(injector, isCompress, -1);
            screenImage = screenImageRoot.getImage();

            return screenImageRoot;
        } catch (final Exception e) {
            _log.error("failed to get screen", e);
            throw new InternalException(e, "Failed to get screen", InternalException.DEVICE_INTERACTION);
        }
    }

    /**
     * Built once. Remote devices get a shell executor that goes through the remote host and the
     * host connection; local ones run the configured adb binary. Both use the device's adb serial.
     */
    public AdbExecutor getAdbShell() {
        if (adapter == null) {
            synchronized (this) {
                if (deviceInfo.isRemote()) {
                    adapter = new AdbShellExecutor(deviceInfo.getAdbSerial(), deviceInfo.getRemoteHost(), getHostDevice());
                } else {
                    adapter = new BasicAdbExecutor(deviceInfo.getAdbSerial(), StudioConfiguration.getInstance2().getAdbPath());
                }
            }
        }
        return adapter;
    }

    /**
     * The injector's existing session and this device's forwards are closed before initialize runs
     * with recording settings read from tunable device properties and the click settings below.
     * Any failure closes and clears the injector and is rethrown as a RuntimeException.
     */
    private void initUiAutomator() {
        try {
            getInputController().logInfo("\t 3.5 UI Automator Initialization");

            try {
                if (injector != null) {
                    injector.close();
                    removeAdbForwards();
                }
                getInputController().logInfo("\t \t3.5.3 Create Injector");

                _log.debug("Create UiAutomator");  // NON-NLS

                int quality = TunableDeviceProperty.QUALITY_OTHER.readAsIntProperty(this);
                int imageRate = TunableDeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty(this);
                int windowSize = TunableDeviceProperty.WINDOW_SIZE.readAsIntProperty(this);
                int screenRate = TunableDeviceProperty.SCREEN_RATE.readAsIntProperty(this);
                // The optional image.angle property must be an integer; a non-numeric value
                // throws, and the outer handler turns that into a failed initialization.
                RecordingSettings defaultRecordingSettings = new RecordingSettings(quality,imageRate,windowSize,screenRate, getDeviceProperty("image.angle") != null ? Integer.parseInt(getDeviceProperty("image.angle")) : 0);

                // Missing click properties are put into the map as null values.
                HashMap<String, String> config = new HashMap<String, String>();
                config.put("emulator", Boolean.toString(isEmulator()));
                config.put("click.useUiAutomatorClick", getDeviceProperty("click.useUiAutomatorClick"));
                config.put("click.value", getDeviceProperty("click.value"));

                _log.debug("init uiautomator injector");  // NON-NLS

                injector.initialize(defaultRecordingSettings, config, getScreenInjector(), getInputController(), getAdbDevice(), StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.UIAUTOMATOR_AGENT_SUPPORT),getHostDevice(),getAdbShell(), !isMinicapScreenshooter());

                getInputController().logDetails("\t \t3.5.3 Create Injector", "Success");
            } catch (IOException e) {
                getInputController().logException("\t \t3.5.3 Create Injector","Failure",e);

                _log.error("Cannot create android UiAutomatorInjector", e);
                throw new RuntimeException(e.getMessage());
            }
            getInputController().logDetails("\t 3.5 UI Automator Initialization", "Success");

        } catch (Exception e) {
             _log.error("Failed to init automator", e);
            injector.close();
            injector = null;
            getInputController().logException("\t 3.5 UI Automator Initialization", "Failure", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Refreshes the agent at the device's address, then looks through that host's bridge for a
     * device whose serial matches; if none matches, the host stays null without an error. A
     * failure in either step is logged as a labelled step and thrown as an InternalException.
     */
    public void addRemoteAgent() {

        String remoteDeviceHostMachine = getDeviceInfo().getAddress();

        try {
            getInputController().logInfo(" 3.2 Add Remote Agent");
            AgentRegistry.getInstance().refreshAgent(remoteDeviceHostMachine, getDeviceInfo().isAgentSecured());
            getInputController().logDetails(" 3.2 Add Remote Agent", "Success");
        } catch (Exception e) {
            getInputController().logException(" 3.2 Add Remote Agent", "Failure", e);

            _log.error("Cannot add remote agent", e);
            throw new InternalException(e,
                    "Cannot add remote device host machine: " + remoteDeviceHostMachine,
                    InternalException.OPERATION_FAILURE);
        }

        try {
            getInputController().logInfo(" 3.3 Find Bridge");
            DeviceBridge deviceBridge = DeviceBridgeManager.getInstance().getBridge(remoteDeviceHostMachine);
            List<AndroidDevice> devices = (List) Arrays.asList(deviceBridge.getDevices());
            getInputController().logDetails(" 3.3 Find Bridge", "Success");

            for (AndroidDevice androidDevice : devices) {
                if (androidDevice.getDeviceSerialNumber().equals(getDeviceInfo().getSerialNumber())) {
                    this.device = androidDevice;
                    break;
                }
            }
            getInputController().logDetails("Device Host Machine Connectivity", "Success");

        } catch (Exception e) {
            getInputController().logException(" 3.3 Find Bridge", "Failure", e);
            // DeviceHostMachine connection failure
            if (e.getMessage() != null && e.getMessage().contains("Failed to initiate the connection to cloud server"))
                getInputController().logException("Device Host Machine Connectivity", "Failure", e);
            throw new InternalException(e, "Failed to initiate Remote device connection", InternalException.OPERATION_FAILURE);

        }
    }

    /**
     * Reads the local bridge's map by serial; an absent entry leaves the host null.
     */
    private void findLocalDevice() {
        try {
            getInputController().logInfo(" 3.1 Local Device");
            this.device = DeviceBridgeManager.getInstance().getLocalDevices().get(deviceInfo.getSerialNumber());
            getInputController().logDetails(" 3.1 Local Device", "Success");
        } catch (Exception e) {
            _log.error("Cannot update available devices", e); // NON-NLS
            getInputController().logException(" 3.1 Local Device", "Failure", e);
            throw new InternalException(e, "Failed to update local devices", InternalException.DEVICE_INTERACTION);
        }
    }

    /**
     * Returns the device's OS version as parsed by AndroidDeviceUtils; resetState stores it in
     * androidVersion, and getVersion calls this while the stored value is still 0.
     */
    @Override
    public double getScreenScale() {
        double version = AndroidDeviceUtils.getDeviceOsVersion(getHostDevice());
        return version;
    }

    /**
     * Emulators are kept paused for RUN, RATE_3000 and RATE_500, and other modes pass through.
     * Nothing happens while no injector exists, and failures are only logged.
     */
    @Override
    public void setRunMode(ScreenRunMode mode) {
        try {
            if (getInjectorOrInit(false) != null) {
                if (isEmulator() && (mode == ScreenRunMode.RUN || mode == ScreenRunMode.RATE_3000 || mode == ScreenRunMode.RATE_500))
                    getInjectorOrInit(false).getCursor().setScreenMode(ScreenRunMode.PAUSE);
                else
                    getInjectorOrInit(false).getCursor().setScreenMode(mode);
            }
        } catch (Exception e) {
            _log.warn("Failed to set run mode", e);
        }
    }

    public AndroidDevice getHostDevice() {
        return (AndroidDevice) device;
    }

    /**
     * A different serial, ignoring case, is rejected while deviceInfo has one; null is always
     * accepted, which is how disconnect drops the host.
     */
    @Override
    public void setHostDevice(Object o) {
        if (o != null && deviceInfo.getSerialNumber() != null && !((AndroidDevice) o).getSerialNumber().equalsIgnoreCase(deviceInfo.getSerialNumber())) {
            String error = "Can not set device control " + ((AndroidDevice) o).getSerialNumber() + " to device " + getHostDevice().getSerialNumber();
            _log.error(error);
            throw new InternalException(null, error,
                    InternalException.DEVICE_INTERACTION);
        }
        this.device = o;
    }

    public String runShellCommand(String command, int timeout) {
        return runShell(command, timeout);
    }

    /**
     * Reads "dumpsys activity activities" and returns the value of the first line of the form
     * realActivity=pkg/activity, e.g. "com.example/.Main"; null when none matches.
     */
    public String getCurrentActivity() {
        String output = runShellCommand("dumpsys activity activities", 20000); // NON-NLS
        Pattern pattern = Pattern.compile("(?m)realActivity=(.*\\/.*)$"); // NON-NLS
        int start = 0;
        Matcher matcher = pattern.matcher(output);
        if (matcher.find(start)) {
            return matcher.group(1);
        }
        return null;
    }

    /** Waits up to timeout ms for an activity in front; true once one is. */
    public boolean waitForLaunch(int timeout) {
        long end = System.currentTimeMillis() + timeout;
        // Polls without sleeping; each pass is a dumpsys call with a 20 s limit, so at least one
        // check is made even with timeout 0.
        do {
            String activity = getCurrentActivity();
            if (activity != null && !activity.isEmpty()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Override
    public boolean accept(String driverName) {
        return driverName != null && driverName.toLowerCase().startsWith("adb:"); // NON-NLS
    }

    /**
     * Maps cmd to action, params to logName, timeout to delay and sync to isNative, with
     * pressLength -1 and no finger count.
     */
    @Override
    public void performAction(String cmd, String params, int timeout, boolean sync) {
        performAction(cmd, params, timeout, sync, -1, 0);
    }

    /**
     * null when no injector exists; none is created here.
     */
    @Override
    public Dimension getPhysicalScreenSize() {
        if (getInjectorOrInit(false) != null)
            return getInjectorOrInit(false).getPhysicalScreenSize();
        return null;
    }

    @Override
    public DeviceKind getOriginator() {
        return DeviceKind.ANDROID;
    }

    @Override
    public void touchDown(int x, int y) {
        // The point is recorded before sending so that touchUp() without arguments can release at
        // the same place.
        setCursorPosition(new Point(x, y));
        this.getInjectorOrInit(true).getCursor().touchDown(x, y);
    }

    @Override
    public void touchDown(Point touchPoint) {
        touchDown(touchPoint.x, touchPoint.y);
    }

    @Override
    public void touchUp(int x, int y) {

        // Without a recorded touch-down this only logs a warning and sends nothing; the recorded
        // point is left as it is.
        if (!hasLastTouchDown()) {
            _log.warn("TouchDown should be performed before touchUp");
            return;
        }

        this.getInjectorOrInit(true).getCursor().touchUp(x, y);
    }

    /**
     * Releases at the last recorded point and then clears it, so a second call only warns.
     */
    @Override
    public void touchUp() {
        if (!hasLastTouchDown()) {
            _log.warn("TouchDown should be performed before touchUp");
            return;
        }

        Point lastTouchDown = getCursorPosition();
        touchUp((int) lastTouchDown.getX(), (int) lastTouchDown.getY());
        setCursorPosition((Point) null);
    }

    /**
     * The recorded point follows the move, so a later touchUp() releases where the finger ended.
     */
    @Override
    public void touchMove(int x, int y) {
        if (!hasLastTouchDown()) {
            _log.warn("TouchDown should be performed before touchUp");
            return;
        }

        this.getInjectorOrInit(true).getCursor().touchMove(x, y);
        setCursorPosition(new Point(x, y));
    }

    public boolean isPackageInstalled(String appPkg, boolean withInstrumentation) {
        // Greps pm list packages for the quoted name and, after line ends are normalized, looks
        // for "name\n", so "package:com.example.app" does not count for com.example. With
        // instrumentation the test package must be listed as well. A failed shell call gives
        // false.
        String pmListPackages = runShellCommand("pm list packages | grep " + shellQuote(appPkg), 10000);
        if (pmListPackages != null) {
            pmListPackages = pmListPackages.replace(LINE_SEPARATOR, NEW_LINE);
            if (!pmListPackages.contains(appPkg + NEW_LINE)) {
                return false;
            } else {
                if (withInstrumentation) {
                    return pmListPackages.contains(InstrumentationUtils.getTestPackageName(appPkg) + NEW_LINE);
                }
                return true;
            }
        }
        return false;
    }

	/**
	 * Same quoting as quoteShellArgument, but null becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

    /**
     * Only Open or Ready devices may launch; launchApp passes -1 as the launch timeout.
     */
    @Override
    public AppLaunchInfo launchAppWithTimeout(String app, boolean reinstall, long launchTimeout) {
        if (isNotReady()) {
            throw new RuntimeException("Device is not ready");
        }
        return installApplication(app, reinstall, false, false, launchTimeout, null);
    }

    private boolean isNotReady() {
        return getState() != DeviceStatus.Open && getState() != DeviceStatus.Ready;
    }

    @Override
    public AppLaunchInfo launchApp(String appName, boolean reInstallApp) {
        return launchAppWithTimeout(appName, reInstallApp, -1);
    }

    /**
     * When no applications are known yet, the imported ones are loaded first. A missing version is
     * taken from the matching application item. The package name is recorded with the current
     * activity after "/", as set by setActivity.
     */
    protected AppLaunchInfo newAppSession(String packageName, String version) {
        if (ApplicationManager.getInstance().getApplicationCount() == 0) {
            ApplicationManager.getInstance().findImportedApplication();
        }
        AppItem item = ApplicationManager.getInstance().findApplication(packageName);
        if (version == null && item != null) {
            version = item.getVersionName();
        }
        final AppLaunchInfo appSessionData = new AppLaunchInfo();
        appSessionData.setPackageName(packageName + '/' + currentActivity);
        appSessionData.setVersion(version);
        return appSessionData;
    }

    /**
     * The instrumentation APK, if any, is installed first, then the app; installApk returns null
     * on success or a message otherwise. A message becomes an InternalException whose cause
     * carries it, which measureTransferRate reads. lastInstallTime is set only when both
     * succeeded.
     */
    protected void installAppWithInstrumentation(boolean reinstall, String appPath, String instrumentationApp) {
        if (instrumentationApp != null) {
            _log.info("Installing instrumentation: " + instrumentationApp);
            String instrumentationError = installApk(instrumentationApp, reinstall);
            if (instrumentationError != null) {
                throw new InternalException(new Throwable(instrumentationError), "Failed to install the instrumented application ", InternalException.OPERATION_FAILURE);
            }
        }

        String result = installApk(appPath, reinstall);
        if (result != null) {
            throw new InternalException(new Throwable(result), "Failed to install application", InternalException.OPERATION_FAILURE);
        }
        lastInstallTime = System.currentTimeMillis();
    }

    /**
     * Local paths are used as they are. For remote devices the APK is uploaded to the agent at the
     * host part of the address with a 600000 ms limit, and the returned location is what gets
     * installed.
     */
    private String uploadIfRemote(String appFile) {
        if (!deviceInfo.isRemote()) {
            return appFile;
        }
        File apkFile = new File(appFile);
        CloudAgentClient agentApi = AgentRegistry.getInstance().findAgent(deviceInfo.getAddress());
        final UploadFileLogic uploadLogic = new UploadFileLogic(apkFile, deviceInfo.getAddress().split(":")[0], agentApi.getRemotePort(), 60 * 10 * 1000, deviceInfo.isAgentSecured());
        String remoteUrl;
        try {
            remoteUrl = uploadLogic.upload();
        } catch (IOException e) {
            _log.error("Failed to upload file to agent", e);
            throw new RuntimeException(e);
        }
        return remoteUrl;
    }

    /**
     * Errors from upload or install become a returned message rather than an exception; null means
     * success.
     */
    protected String installApk(String app, boolean reinstall) {
        try {
            String remoteUrl = uploadIfRemote(app);
            long timeout = StudioConfiguration.getInstance2().getIntegerProperty(ProjectProperty.APP_INSTALL_TIMEOUT_MS);
            return AndroidDeviceUtils.installApk(getAdbShell(), remoteUrl, reinstall, timeout);
        } catch (Exception e) {
            _log.error("Exception caught when trying to install apk", e);
            return "Failed to install application " + e.getMessage();
        }
    }

    protected void println(String message) {
        _log.info(deviceInfo.toString() + ": " + message);
    }

    /**
     * A few names are answered here: "status" and "orientation", names starting with "device."
     * from the superclass, and "app.version" from the foreground app. Any other name goes to the
     * host device, falling back to the superclass when that returns null.
     */
    @Override
    public String getProperty(String name) {
        String ret = null;
        if ("status".equals(name)) {
            return getConnectionStatus();
        } else if ("orientation".equalsIgnoreCase(name)) {
            String result = null;
            try {
                // keeps the IOException handler valid for the adb call
                if (false) {
                    throw (IOException) null;
                }
                result = runAdbArgs("shell", "dumpsys", "SurfaceFlinger");
            } catch (IOException e) {
            }
            // A failed adb call leaves result null, which isLandscapeOrientation reads only on
            // versions below 4.2.
            if (isLandscapeOrientation(result))
                return "Landscape";
            else
                return "Portrait";
        } else if (name.toLowerCase().startsWith("device.")) {
            return super.getProperty(name);
        } else if (name.toLowerCase().startsWith("app.version")) {
            return getAppVersion();
        }
        ret = getHostDevice().getProperty(name);
        _log.debug("Device: " + deviceInfo.getSerialNumber() + ": " + name + "=" + ret); //NON-NLS
        if (ret == null) {
            ret = super.getProperty(name);
        }
        return ret;
    }

    /**
     * From 4.2 the handler decides. Earlier versions read the character two places after
     * "orientation" in the SurfaceFlinger dump, e.g. "orientation=1" gives '1'. A wider-than-tall
     * screen counts as landscape unless that character is '0' or '2', a taller one only for '1' or
     * '3'; e.g. 1280x800 with '1' is landscape.
     */
    private boolean isLandscapeOrientation(String dump) {
        if (getVersion() >= 4.2) {
            return getScreenInjector().isLandscape();
        }
        char orientation = ' ';
        if (dump.length() > "orientation".length() + 2) {
            orientation = dump.charAt(dump.indexOf("orientation") + "orientation".length() + 1);
        }
        if (getScreenInjector().getWidth() > getScreenInjector().getHeight()) {
            return orientation != '0' && orientation != '2';
        } else {
            return orientation == '1' || orientation == '3';
        }
    }

    /**
     * Stops the selenium app package after the superclass cleanup; any failure is ignored.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        try {
            forceStopApp(SELENDROID_SERVER_PACK);
        } catch (Exception e) {
        }
    }

    @Override
    public WebDriver webLaunch() {
        throw new UnsupportedOperationException("webLaunch");
    }

    /**
     * Log entries are read from the SMS helper: the latest message here, the full list in
     * getRecentLogs.
     */
    @Override
    public String getLogEntry(long timeout) {
        return receiveSms(timeout);
    }

    @Override
    public String[] getRecentLogs(long timeout) {
        return listSms(timeout);
    }

    /**
     * Polls the latest SMS every 100 ms until one arrives or the timeout passes; with timeout 0 it
     * never polls and returns null. The body is re-read by encoding it in the JVM's file.encoding
     * and decoding it as UTF-8. The result is "From:<address>", a newline and the body.
     */
    @Override
    public String receiveSms(long timeoutMillis) {
        connectSmsServer();
        long startTime = System.currentTimeMillis();
        SmsMessage lastMessage = null;
        while (lastMessage == null && (System.currentTimeMillis() - startTime < timeoutMillis)) {
            lastMessage = getLastSmsMessage();
            if (lastMessage == null) com.torlelin.utils.ThreadUtils.sleep(100);
        }
        if (lastMessage == null) return null;
        try {
            byte[] t = lastMessage.getBody().getBytes(System.getProperty("file.encoding"));
            String finalString = new String(t, "UTF-8");
            lastMessage.setBody(finalString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "From:" + lastMessage.getAddress() + '\n' + lastMessage.getBody();
    }

    /**
     * Clears through the helper with "0" as the argument.
     */
    @Override
    public void clearAllSms() {
        connectSmsServer();
        smsClient.clearMessages("0");
    }

    private SmsMessage getLastSmsMessage() {
        return smsClient.getLastSms();
    }

    /**
     * One request is made before the loop, so even timeout 0 gets one try. No response, or no
     * conversations, gives an empty array.
     */
    @Override
    public String[] listSms(long timeoutMillis) {
        connectSmsServer();
        long beginTime = System.currentTimeMillis();
        GetAllMessagesResponse response = smsClient.getAllMessages();
        while (response == null && (System.currentTimeMillis() - beginTime < timeoutMillis)) {
            response = smsClient.getAllMessages();
            if (response == null) com.torlelin.utils.ThreadUtils.sleep(100);
        }
        if (response == null) return new String[0];

        String[] result = toSmsStrings(response.getConversations());
        if (result == null)
            return new String[0];
        return result;
    }

    /**
     * Flattens all conversations in order; type 1 messages become "From:<address>" and all others
     * "To:<address>", each followed by a tab and the body.
     */
    private String[] toSmsStrings(List<Conversation> conversations) {
        if (conversations == null)
            return null;
        String[] res;
        ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

        for (Iterator iterator = conversations.iterator(); iterator.hasNext(); ) {
            Conversation conversation = (Conversation) iterator.next();
            for (SmsMessage m : conversation.getMessages()) {
                messages.add(m);
            }
        }
        res = new String[messages.size()];
        int i = 0;
        for (SmsMessage sms : messages) {
            if (sms.getType() == 1)
                res[i] = "From:" + sms.getAddress() + '\t' + sms.getBody();
            else
                res[i] = "To:" + sms.getAddress() + '\t' + sms.getBody();
            i++;
        }

        return res;
    }

    private void connectSmsServer() {
        if (smsClient != null && smsClient.ping())
            return;
        setUpSmsApp();

        InetSocketAddress address = null;
        try {
            address = getAdbDevice().forward(-1, 54546, "sms");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        println("SMS server is forwarded to " + address);
        SocketFactory factory;
        CloudAgentClient agentClient = AgentRegistry.getInstance().findAgent(deviceInfo.getAddress());
        if (agentClient != null && agentClient.isVersionBefore8_0()) {

            factory =
                    new AgentTargetedSocketFactory(address.getHostName(),
                            agentClient.getRemotePort(), deviceInfo.isAgentSecured());
        } else
            factory = SocketFactory.getDefault();
        smsClient = new AdbSms("http://" + address.getHostName() + ':' + address.getPort(), factory);
    }

    /**
     * Remote devices whose agent is older than 8.0 get a PortForwardingSocketFactory on the agent
     * host and port; all other devices use SocketChannelFactoryImpl.
     */
    private SocketChannelFactory createSocketChannelFactory() {
        if (deviceInfo.isRemote()) {
            CloudAgentClient agentApi = AgentRegistry.getInstance().findAgent(deviceInfo.getAddress());
            if (agentApi.isVersionBefore8_0()) {
                return new PortForwardingSocketFactory(deviceInfo.getAddress().split(":")[0], agentApi.getRemotePort());
            }
        }
        return new SocketChannelFactoryImpl();
    }

    /**
     * The helper APK must exist in bin/adb. If the package is already listed it is only
     * force-stopped; otherwise the package is uninstalled and the APK installed through launchApp.
     * Then the main activity is started, and a start failure is logged and followed by a 4 s
     * pause. Returns true only on the install path.
     */
    private boolean setUpSmsApp() {

        boolean installed = false;
        File smsApk = new File(new File(new File(StudioConfiguration.getApplicationBaseDir().getAbsolutePath(), "bin"), "adb"), ADB_SMS_APK);
        if (!smsApk.exists()) {
            throw new RuntimeException("File not found: " + smsApk.getAbsolutePath());
        }

        String shellOutput = runShellCommand("pm list packages", 10000); // NON-NLS
        if (shellOutput != null && shellOutput.contains(ADB_SMS_PACKAGE)) {
            killSmsApp();
        } else {
            installed = true;
            uninstallApp(ADB_SMS_PACKAGE, false);
            launchApp(smsApk.getAbsolutePath(), false);
        }
        try {
            runAdbCommand("am", "start -a android.intent.action.MAIN -n " + ADB_SMS_ACTIVITY); // NON-NLS
        } catch (Exception e) {
            println("Can't run sms activity");
            _log.error("Exception caught", e);
            com.torlelin.utils.ThreadUtils.sleep(4000);
        }
        return installed;

    }

    private void killSmsApp() {
        try {
            forceStopApp(ADB_SMS_PACKAGE);
        } catch (Exception e) {
        }
    }

    /**
     * "pkg/act" splits at the last slash; otherwise the name must have a dot after its first
     * character and splits at the last dot, keeping the dot in the activity. Both
     * "com.example/.Main" and "com.example.Main" give package com.example and activity ".Main",
     * while "Main" throws. Null or empty input changes nothing.
     */
    protected void setActivity(String activity) {
        if (activity != null && !activity.isEmpty()) {
            // Argument should contain package name
            if (activity.indexOf('/') > 0) {
                int index = activity.lastIndexOf('/');
                packageName = activity.substring(0, index);
                currentActivity = activity.substring(index + 1);
            } else {
                if (activity.lastIndexOf('.') <= 0) {
                    _log.error("Invalid activity name");
                    throw new InternalException(null,
                            "Invalid activity value", InternalException.OPERATION_FAILURE);
                }
                int index = activity.lastIndexOf('.');
                packageName = activity.substring(0, index);
                currentActivity = activity.substring(index);
            }
        }
    }

    /**
     * A substring test on the dumpsys output: any text starting with "versionCode=2", such as
     * versionCode=25, gives 2, and anything else gives 0.
     */
    private int getVersionCode(String packageName) {

        String result = runAdbShellArgs("dumpsys", "package", packageName); // NON-NLS
        if (result.indexOf("versionCode=2") >= 0) // NON-NLS
            return 2;
        else
            return 0;
    }


    /**
     * Resets the cursor's screen first when an injector exists. With forceFlag the package is
     * force-stopped and instrumentation closed before the start. Output containing "Error type 3"
     * raises an error asking to check the install; otherwise, after a pause, listeners are
     * notified of the launch.
     */
    protected void launchApplication(String pkg, String activity, boolean forceFlag) {
        _log.info("launching application "+ pkg);
        if (injector!=null && injector.getCursor()!=null)
            injector.getCursor().resetScreen();
        String packageName = resolvePackageName(pkg);
        if (forceFlag) {
            println("kill package: " + packageName);
            forceStopApp(packageName);
            endInstrumentation();
        }
        String output = runAdbCommand("am", "start -a android.intent.action.MAIN -n " + packageName + "/" + activity); // NON-NLS
        boolean inValid = output != null && output.contains("Error type 3");
        if (inValid) {
            _log.error("launch " + packageName + "has failed : " + output);
            throw new InternalException(null,
                    "Launch failed, please verify that the application is installed on the device", InternalException.OPERATION_FAILURE);
        }
        sleepIfFastLaunch(3000);
        ListenerRegistry.notifyListeners(packageName, getAgentId(), EventData.LAUNCH, 2);
    }

	/**
	 * Sleeps unless the fast.launch property is exactly "false"; a missing property also sleeps.
	 */
	protected void sleepIfFastLaunch(int milisToSleep) {
		boolean fastLaunch = !"false".equals(getDeviceProperty("fast.launch"));
		if (!fastLaunch) {
			return;
		}
		ThreadUtils.sleep(milisToSleep);
	}

	/**
	 * Needs instrumentation unless the locator starts with "ui_". Retries findByPath until it
	 * succeeds, sleeping 200 ms after a miss and 1000 ms after an exception, and throws
	 * ElementNotFoundException once more than timeout ms have passed. The search area is imageRect
	 * when isLast, otherwise rect.
	 */
	@Override
	public WebElement findWebElement(String byType, String by, int index,
			long timeout, Rectangle rect, boolean isLast, Rectangle imageRect) {
		ensureReady(false, by);
		long start = System.currentTimeMillis();
		while (true) {
			try {
				if (findByPath(byType, by, index, isLast ? imageRect : rect,
						isLast)) {
					// findByPath has stored the match in currentElement, which the element
					// operations then use.
					return currentElement;
				}
				if (System.currentTimeMillis() - start > timeout) {
					throw new ElementNotFoundException(
							"timeout on nativeFind. Device: "
									+ getDeviceInfo().getName());
				}
				ThreadUtils.sleep(200L);
			} catch (Exception e) {
				if (defaultEnabled) {
					_log.error("Failed to collect web", e);
				}
				if (System.currentTimeMillis() - start > timeout) {
					throw new ElementNotFoundException(
							"Failed to find element, " + byType + ": " + by);
				}
				ThreadUtils.sleep(1000L);
			}
		}
	}

	/**
	 * When both are null, all views are searched; a null by is split off "by=value" text. Class
	 * values may use short names such as BUTTON or WEBVIEW, which are translated to Android class
	 * names. Only class and id are accepted, and id searches keep elements whose first css field
	 * equals the value. Every result is wrapped with the current scales and kept only if
	 * displayed.
	 */
	@Override
	public List<WebElement> findElements(String by, String value) {
		if (by == null && value == null) {
			by = "class";
			value = "android.view.View";
		}

		if (by == null) {
			int pos = value.indexOf('=');
			if (pos >= 0) {
				by = value.substring(0, pos);
				value = value.substring(pos + 1);
			}
		}
		boolean idOnly = false;
		if ("class".equalsIgnoreCase(by)) {
			if ("BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.Button";
			} else if ("CHECKBOX".equalsIgnoreCase(value)) {
				value = "android.widget.CheckBox";
			} else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(value)) {
				value = "android.widget.CheckedTextView";
			} else if ("EDIT_TEXT".equalsIgnoreCase(value)) {
				value = "android.widget.EditText";
			} else if ("RADIO_BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.RadioButton";
			} else if ("TEXT_VIEW".equalsIgnoreCase(value)) {
				value = "android.widget.TextView";
			} else if ("TOGGLE_BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.ToggleButton";
			} else if ("VIEW".equalsIgnoreCase(value)) {
				value = "android.view.View";
			} else if ("WEBVIEW".equalsIgnoreCase(value)) {
				value = "android.webkit.WebView";
			} else if ("LISTVIEW".equalsIgnoreCase(value)) {
				value = "android.widget.ListView";
			}
		} else if ("id".equalsIgnoreCase(by)) {
			idOnly = true;
		} else {
			throw new RuntimeException(
					"Unknown by method, could be: class, text, partial_text or id");
		}

		if (!isInstrumentationMode()) {
			throw new InternalException(null,
					"instrumentation is not initialized",
					InternalException.INTERNAL_ERROR);
		}
		List<WebElement> elements;
		if (!idOnly) {
			long start = System.currentTimeMillis();
			println("Get all elements");
			elements = (List) agent.identifyElements(by, value);
			List<WebElement> ans = new ArrayList<WebElement>();
			for (WebElement e : elements) {
				ScaledWebElement element = new ScaledWebElement(e, scaleX,
						scaleY);
				if (element.isDisplayed()) {
					ans.add(element);
				}
			}
			println("Get all elements (" + (System.currentTimeMillis() - start)
					+ ")");
			return ans;
		}
		elements = (List) agent.identifyElements(by, value);
		List<WebElement> ans = new ArrayList<WebElement>();
		for (WebElement e : elements) {
			ScaledWebElement element = new ScaledWebElement(e, scaleX, scaleY);

			// The "a" css value holds ';'-separated fields, the first being the id and the second
			// the class, as getElementProperty reads them.
			String id = element.getCssValue("a").split(";")[0];
			if (value.equals(id) && element.isDisplayed()) {
				ans.add(element);
			}
		}
		return ans;
	}

	@Override
	public double getScaleX() {
		return scaleX;
	}

	@Override
	public double getScaleY() {
		return scaleY;
	}

	@Override
	public int getElementCount(String elementName, int index, boolean allVisible) {
		return getListSize(elementName, index, allVisible);
	}

	/**
	 * Sends "list.size:true" or "list.size:false" to the current element and strips a "count:"
	 * prefix, e.g. "count:12" gives 12. Text that is not a number, including null, becomes a
	 * RuntimeException with the device's reply.
	 */
	@Override
	public int getListSize(String elementName, int index, boolean full) {
		ensureReady(true, null);
		String s = execute("list.size:" + (full ? "true" : "false"), null);
		try {
			if (s != null && s.startsWith("count:")) {
				s = s.substring("count:".length());
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			String msg = "Could not get rows count, result from device: " + s;
			_log.error(msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Returns the device time reported by the cursor.
	 */
	@Override
	public String getStatusText() {
		return getInjectorOrInit(true).getCursor().getDeviceTime();
	}

	/**
	 * With a method the locator is one lookup. Otherwise it is a path of parts separated by two
	 * backslashes, each looked up inside the previous match; a part may end in "[n]", the last
	 * part without one uses index, and earlier ones use 0. Example: class=VIEW\\text=Item[2] takes
	 * the first view match, then the third counted text match inside it.
	 */
	private boolean findByPath(String method, String by, int index,
			Rectangle rect, boolean isLast) {
		if (method != null) {
			return matchElement(null, method, by, index, rect, isLast);
		}

		String[] parts = by.replaceAll("\\\\\\\\", "##SEP##").split("##SEP##");

		currentElement = null;
		// "(.*)\[(\d+)\]" splits "text=Item[2]" into "text=Item" and 2.
		Pattern p = Pattern.compile("(.*)\\[(\\d+)\\]");
		for (int i = 0; i < parts.length; ++i) {
			String part = parts[i];
			int currentIndex = 0;
			Matcher m = p.matcher(part);
			if (m.matches()) {
				part = m.group(1);
				currentIndex = Integer.parseInt(m.group(2));
			} else if (i == parts.length - 1) {
				currentIndex = index;
			}

			if (matchElement(currentElement, null, part, currentIndex, rect,
					isLast)) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Splits "method=value" when no method is given; "ui_" methods go to the cursor and count as
	 * found. Class short names are translated, and a value carrying its own index overrides index.
	 * Then the agent lists candidates, which are filtered by display and visibility and counted
	 * until the requested index.
	 */
	private boolean matchElement(WebElement parent, String method, String by,
			int index, Rectangle rect, boolean isLast) {
		if (method == null) {
			int pos = by.indexOf('=');
			if (pos >= 0) {
				method = by.substring(0, pos);
				by = by.substring(pos + 1);
			}
		}

		if (method != null && method.startsWith("ui_")) {
			currentElement = getInjectorOrInit(true).getCursor().findElement(method, by,
					index);
			// The cursor result is stored even when it is null, and the method reports success
			// either way.
			return true;
		}
		if ("class".equalsIgnoreCase(method)) {
			if ("BUTTON".equalsIgnoreCase(by)) {
				by = "android.widget.Button";
			} else if ("CHECKBOX".equalsIgnoreCase(by)) {
				by = "android.widget.CheckBox";
			} else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(by)) {
				by = "android.widget.CheckedTextView";
			} else if ("EDIT_TEXT".equalsIgnoreCase(by)) {
				by = "android.widget.EditText";
			} else if ("RADIO_BUTTON".equalsIgnoreCase(by)) {
				by = "android.widget.RadioButton";
			} else if ("TEXT_VIEW".equalsIgnoreCase(by)) {
				by = "android.widget.TextView";
			} else if ("TOGGLE_BUTTON".equalsIgnoreCase(by)) {
				by = "android.widget.ToggleButton";
			} else if ("VIEW".equalsIgnoreCase(by)) {
				by = "android.view.View";
			} else if ("WEBVIEW".equalsIgnoreCase(by)) {
				by = "android.webkit.WebView";
			}
		}

		// IndexedValue splits an index off the value when the value carries one.
		IndexedValue iv = new IndexedValue(by);
		if (iv.hasIndex) {
			by = iv.value;
			index = iv.index;
		}

		By locator = null;
		boolean idOnly = false;
		// Locators are built for class, text and partial_text; id searches View elements and
		// filters by id below. Any other method is a user input error.
		if ("class".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.common.AndroidNativeBy.className(by);
		} else if ("text".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.common.AndroidNativeBy.text(by);
		} else if ("partial_text".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.common.AndroidNativeBy.partialText(by);
		} else if ("id".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.common.AndroidNativeBy
					.className("android.view.View");
			idOnly = true;
		} else {
			throw new InternalException(null,
					"Unknown by method, could be: class, text, partial_text or id",
					InternalException.USER_INPUT_ERROR);
		}

		try {
			if (!isInstrumentationMode()) {
				throw new InternalException(null,
						"cannot connect to instrumentation",
						InternalException.INTERNAL_ERROR);
			}
            // A plain View class lookup at index 0 on the whole screen (no parent, no rectangle)
            // goes straight to the agent, and succeeds only when it finds an element.
            if ("class".equals(method) && ("android.view.View".equals(by) || "VIEW".equals(by)) && index==0 && parent == null && rect == null){

               if (isInstrumentationMode()){
					currentElement = (WebElement) agent.identifyElement(method, by, index);
				}
				return currentElement != null;
			}
			List<WebElement> elements = null;

			long start = System.currentTimeMillis();
			// Inside a parent the locator is used; at top level the agent is asked with the raw
			// method and value instead.
			if (parent != null) {
				List<WebElement> webElements = parent.findElements(locator);
				if (webElements != null) {
					elements = new ArrayList<WebElement>();
					for (WebElement w : webElements)
						elements.add(w);
				}
			} else if (isInstrumentationMode()){
				elements = (List) agent.identifyElements(method,
						by);
			}
			println("Get all elements (" + (System.currentTimeMillis() - start)
					+ ")");

			int currentIndex = 0;
			for (WebElement tmp : elements) {

				WebElement el = new ScaledWebElement(tmp, scaleX, scaleY);

				String id = el.getCssValue("a").split(";")[0];
				boolean displayed = el.isDisplayed();

				// With idOnly, only displayed elements whose id equals the value count; otherwise
				// every displayed element counts.
				if ((idOnly && by.equals(id) && displayed)
						|| (!idOnly && displayed)) {
					if (rect != null) {
						org.openqa.selenium.Point l = el.getLocation();
						org.openqa.selenium.Dimension s = el.getSize();
						Rectangle elementRect = new Rectangle(l.x, l.y,
								s.width, s.height);
						// Unless isLast, the rectangle shrinks by 10% on each side:
						// (100,200,500,1000) becomes (150,300,400,800).
						Rectangle rc = isLast ? rect : new Rectangle(
								rect.x + (int) (0.1 * rect.width), rect.y
										+ (int) (0.1 * rect.height),
								(int) (rect.width * 0.8),
								(int) (rect.height * 0.8));
						if (!ElementFinder.getInstance().isVisible(rc,
								elementRect, isLast)) {
							continue;
						}
					} else {
						Rectangle visibleRect = getDeviceRectangle();
						// Without a rectangle an element stays if its clamped centre is inside the
						// display or, failing that, if it overlaps the inner 80% of the display.
						Rectangle visibleRectEx = new Rectangle(
								visibleRect.x
										+ (int) (0.1 * visibleRect.width),
								visibleRect.y
										+ (int) (0.1 * visibleRect.height),
								(int) (visibleRect.width * 0.8),
								(int) (visibleRect.height * 0.8));
						org.openqa.selenium.Point l = el.getLocation();
						org.openqa.selenium.Dimension s = el.getSize();
						boolean s_vis = visibleRectEx.intersects(new Rectangle(
								l.x, l.y, s.width, s.height));

						int centerX = centerWithin(l.x, s.width,
								visibleRect.width);
						int centerY = centerWithin(l.y, s.height,
								visibleRect.height);

						if (!visibleRect.contains(new Point(centerX, centerY))) {
							if (!s_vis) {
								_log.warn("Element is not seen on screen ..");
								continue;
							}
						}
					}
					// index counts only elements that passed every filter, so index 1 is the
					// second visible match.
					if (currentIndex == index) {
						currentElement = el;
						_log.warn("3-The element:" + parent + ",method: "+ method +", value: "+by+"- is found");
						return true;
					}
					currentIndex++;
				}
			}
			println("Get all data (" + (System.currentTimeMillis() - start)
					+ ")");
			_log.warn("The element:" + parent + ",method: "+ method +", value: "+by+"- is not found");
			return false;
		} catch (NoSuchElementException e) {

			println("Identify fail: " + e.getMessage());
			_log.warn("The element:" + parent + ",method: "+ method +", value: "+by+"- is not found");
			return false;
		}
	}

	/**
	 * Clamps a negative start to 0 and returns start plus half the size; e.g. location -20 with
	 * size 100 gives 50. When that centre passes max, it is recomputed with size max and no limit.
	 */
	private int centerWithin(int location, int size, int max) {
		if (location < 0) {
			location = 0;
		}
		int current = location + (size / 2);
		if (max > 0 && current > max) {
			return centerWithin(location, max, 0);
		}
		return current;
	}

	/**
	 * Below 4.3 plain ps output is searched as text. Later versions grep for the package, adding
	 * "-e" when DeviceBase reports the device available and "-A" from version 8; e.g. version 9
	 * and available gives "ps -A -e | grep pkg". Any output means the process is running.
	 */
	public boolean isProcessRunning(String packageName) {

		if (androidVersion < 4.3) {
			String buf = runAdbCommand("ps", null);
			return buf.contains(packageName);
		}
		DeviceBase deviceBase = DeviceBase.get(deviceInfo.getSerialNumber(),
				DeviceBase.getSdkLevel(getHostDevice()));
		String buf;

		if (androidVersion >= 8) {
			buf = runAdbCommand("ps", "-A " + (deviceBase.isAvailable() ? "-e | grep " : "| grep ") + packageName);
		} else {
			buf = runAdbCommand("ps", (deviceBase.isAvailable() ? "-e | grep " : "| grep ") + packageName);
		}

		return !buf.isEmpty();
	}

	public boolean forceStopApp(String... packageNames) {
		boolean killed = true;

		if (packageNames == null || packageNames.length == 0 || (packageNames[0].isEmpty() && packageName != null)) {
			packageNames = new String[]{packageName};
		}
		if (androidVersion >= 4) {
			for (String pack : packageNames) {
				runAdbCommand("am", "force-stop " + pack);
				runAdbCommand("am", "kill " + pack);
				if (isProcessRunning(pack)) {	//a second attempt
					runAdbCommand("am", "force-stop " + pack);
					runAdbCommand("am", "kill " + pack);
					ThreadUtils.sleep(2000L);
					if (isProcessRunning(pack)) {	//a third attempt
						runAdbCommand("am", "force-stop " + pack);
						runAdbCommand("am", "kill " + pack);

						ThreadUtils.sleep(5000L);
						if (isProcessRunning(pack)) { //Still running....
							_log.warn("Failed to force stop the app, try to re-install it");
							//Re-install the package:
							try {
								clearPackage(pack, false);
							} catch (Exception e) {
								_log.error("Failed to re-install the app", e);
							}
						}
					}
				}

				killed = !isProcessRunning(pack);
			}
		}
		return killed;
	}

	@Override
	public void click() {
		ensureReady(true, null);
		currentElement.click();
	}

	@Override
	public void clear() {
		ensureReady(true, null);
		currentElement.clear();
	}

	@Override
	public void sendKeys(String text, ControllerInterface driver,
						 ImageRegion rightClickOption) {
		ensureReady(false, null);
		if (text != null) {
			if (Orientation.LANDSCAPE.equalsKey(text)) {
				ThreadUtils.sleep(100L);
				if (isInstrumentationMode()) {
					agent.setOrientation(true);
				}
				getInjectorOrInit(true).setLocked(true);
				return;
			} else if (Orientation.PORTRAIT.equalsKey(text)) {
				ThreadUtils.sleep(100L);
				if (isInstrumentationMode()) {
					agent.setOrientation(false);
				}
				getInjectorOrInit(true).setLocked(false);
				return;
			} else if (Orientation.AUTO_ROTATE.equalsKey(text)) {
				return;
			}
		}
		ensureReady(true, null);
		currentElement.sendKeys(text.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n"));
	}

	@Override
	public String getText() {
		ensureReady(true, null);
		return currentElement.getText();
	}

	private void ensureReady(boolean ensureCurrentElement, String property) {
		if (property != null && property.startsWith("ui_")) {
			return;
		}
		boolean init = isInstrumentationMode();
		if (!init) {
			throw new RuntimeException(
					"Instrumentation has failed. Failed to identify UI elements or the application is not launched.");
		}
		if (ensureCurrentElement && currentElement == null) {
			throw new RuntimeException(
					"Before you can operate on an object you should use WebFind.");
		}
	}

	public String getAppVersion(String appPackage) {
		try {
			String ret = runAdbShellArgs("dumpsys", "package", appPackage);
			String[] lines = ret.split("[\\n\\r]+");
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("versionName=")) {
					return line.substring("versionName=".length());
				}
			}
			_log.error("Cannot find versionName in output:\n" + ret);
			throw new Exception("Cannot find versionName in output");
		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}

	/** Throws t unchanged, checked or not; the return type only lets callers write "throw". */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

	@Override
	public boolean selectItem(String by, String value, int index) {
		if (isInstrumentationMode()) {
			if (by == null || by.isEmpty()) {
				by = "class=android.view.View";
			}
			if (value.equalsIgnoreCase("{top}")) {
				agent.callReflection(by, 0, "setSelection,i:0");
				return true;
			} else if (value.equalsIgnoreCase("{bottom}")) {
				int count = Integer.parseInt(agent.callReflection(by, 0,
						"getCount"));
				agent.callReflection(by, 0, "setSelection,i:" + (count - 1));
				return true;
			} else {
				try {
					agent.makeElementVisable(by, value, index);
					return true;
				} catch (InternalException e) {
					if (InternalException.ELEMENT_IDENTIFICATION.equals(e
							.getCauseId())) {
						return false;
					}
					throw e;
				}
			}
		}
		if (by == null || by.isEmpty()) {
			findWebElement("class", "android.view.View", 0, 2000L,
					null, false, null);
		} else {
			findWebElement(null, by, 0, 2000L, null, false, null);
		}
		if (value.startsWith("text=")) {
			value = value.substring("text=".length());
		}

		if (value.equalsIgnoreCase("{top}")) {
			try {
				execute("method:setSelection,i:" + 0, null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		} else if (value.equalsIgnoreCase("{bottom}")) {
			try {
				int cnt = Integer.parseInt(execute("method:getCount", null));
				execute("method:setSelection,i:" + (cnt - 1), null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		} else if (value.startsWith("{") && value.endsWith("}")) {
			String i = value.substring(1, value.length() - 1);
			try {
				execute("method:setSelection,i:" + i, null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		} else {
			try {
				return "OK".equals(execute("list.select:" + index + ":",
						StringEscapeUtils.escapeJava(value)));
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		}
	}

	@Override
	public String execute(String property, String param) {
		ensureReady(true, null);
		if (property != null && property.startsWith("jsExe:")) {
			param = property.substring("jsExe:".length());
			property = "jsExe:";
		}
		return getElementProperty(property, param, currentElement);
	}

	public String getElementProperty(String property, String param, WebElement element) {
		String ret;
		if ("selected".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isChecked");
		} else if ("checked".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isChecked");
		} else if ("enabled".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isEnabled");
		} else if ("slide".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isProgress");
		} else if ("text".equalsIgnoreCase(property)) {
			ret = element.getText();
		} else if ("id".equalsIgnoreCase(property)) {
			try {
				ret = element.getCssValue("a").split(";")[0];
			} catch (Exception e) {
				ret = null;
			}
		} else if ("class".equalsIgnoreCase(property)) {
			try {
				ret = element.getCssValue("a").split(";")[1];
			} catch (Exception e) {
				ret = null;
			}
		} else {
			ret = element.getAttribute(property
					+ EncryptUtils.stringToHex(param));
		}
		return ret;
	}

	
	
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
			return runPackageOperation(packageName, keepData, true, true, true);
  }
	/**
	 * Runs an operation on an installed package.
	 */
	protected abstract boolean runPackageOperation(String packageName, boolean keepData, boolean uninstall, boolean stopProcess,
			boolean ignoreMissingApp);
	
	@Override
	public List<String> listAllFeatures() {
		return listAllPackages();
	}

	// The Controller's device commands, joined to the Android members that do them.

	@Override
	public Rectangle getBoundsOf(String title, int windowId) {
		return getDeviceBounds(title, windowId);
	}

	@Override
	public void registerCommandHandler(String application, CommandParams params) {
		executeCommand(application, params);
	}

	@Override
	public AppLaunchInfo getDefaultDeviceInfo() {
		return getForegroundApp();
	}

	@Override
	public Screen getDisplayInfo() {
		return getScreenImage(false);
	}

	@Override
	public WebElement findElementByIndex(String webView, int index, String locatorType) {
		return findElement(webView, index, locatorType);
	}

	/** Presses the device key the action names (Home, Back, Power, ...); false for a name that is none. */
	@Override
	public boolean isSupportedAction(String action) {
		return pressKey(action);
	}

	/** A property of the element the last lookup found. */
	@Override
	public String getDeviceProperty(String property, String param) {
		return execute(property, param);
	}

	/** Stops the injector, instrumentation and forwards; the device stays listed. */
	@Override
	public void closeDevice() {
		close(false);
	}

	@Override
	public WebElement findElementInArea(String byType, String by, int index, long timeout, Rectangle rect, boolean isLast, Rectangle imageRect) {
		return findWebElement(byType, by, index, timeout, rect, isLast, imageRect);
	}

	/** The position of the element the last lookup found (currentElement); null when it found none. */
	@Override
	public ElementPosition getScreenLocation(boolean withScreen) {
		if (currentElement == null) {
			return null;
		}
		org.openqa.selenium.Point l = currentElement.getLocation();
		org.openqa.selenium.Dimension s = currentElement.getSize();
		return ImageRegion.fromRectangle(new Rectangle(l.x, l.y, s.width, s.height)).setElement(currentElement).build();
	}

	@Override
	public ElementPosition getLastFoundElement(boolean clear) {
		return getScreenLocation(clear);
	}

	@Override
	public boolean selectListItem(String listLocator, String optionLocator, int index) {
		return selectItem(listLocator, optionLocator, index);
	}

	@Override
	public boolean isInstrumented() {
		return isInstrumentationMode();
	}

	@Override
	public void flick(int x1, int y1, int x2, int y2, int steps) {
		flickSwipe(x1, y1, x2, y2, steps);
	}

	@Override
	public String setPropertyValue(String property, String value) {
		return setElementProperty(property, value);
	}

	@Override
	public void setScreenQuality(int quality) {
		applyScreenQuality(quality);
	}

	@Override
	public void setScreenRefresh(int rate) {
		setRefreshRate(rate);
	}

	@Override
	public void setWindowSize(int size) {
		setCompressionLevel(size);
	}

	@Override
	public long getClicksTimeGap() {
		return getIdleTime();
	}

	@Override
	public void setClicksTimeGap(long timeGap) {
		setTimeout(timeGap);
	}

	@Override
	public boolean isNativeNonInstrumented() {
		return isNonInstrumentedMode();
	}

	@Override
	public boolean supportsNativeNonInstrumented() {
		return isUiAutomatorSupported();
	}

	@Override
	public void setNativeNonInstrumented(boolean nonInstrumented) {
		setNonInstrumentedMode(nonInstrumented);
	}

	@Override
	public boolean rebootDevice(long timeoutMs) {
		return rebootAndWait(timeoutMs);
	}

	@Override
	public void openDevice() {
		openScreen();
	}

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
		if (packageWithoutUnlock!=null && packageWithoutUnlock.contains("/"))
			packageWithoutUnlock = packageWithoutUnlock.split("/")[0];
		if (androidVersion >= 3) {
			println(runShellCommand("pm clear " + shellQuote(packageWithoutUnlock), 20000));
		} else {
			clearPackage(packageWithoutUnlock, true);
		}
	}

	public File pullApk(String deviceFullPath, String apkFolder) {
		String[] split = deviceFullPath.split("/");
		String apkName;
		if (split.length > 4 && split[split.length - 1].equalsIgnoreCase("base.apk"))
			apkName = split[split.length - 2] + ".apk";
		else
			apkName = split[split.length - 1];
		File apkFile = new File(apkFolder, apkName);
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
					if (!packageLine.endsWith(".test")) {
						Pattern pattern = Pattern.compile("package\\:(.*\\.apk)\\=" + packageName);
						Matcher matcher = pattern.matcher(packageLine);
						if (matcher.find()) {
							String deviceFullPath = matcher.group(1);
							File apkFile = pullApk(deviceFullPath, Files.createTempDir().getPath());
							runPackageOperation(packageName, false, uninstall, true, false);
							installAppWithInstrumentation(!uninstall, apkFile.getAbsolutePath(), null);
						}

					}
				}
			} else {
				_log.warn("package: " + packageName + " not found on the device , nothing to clear");
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to identify package: " + packageName);
		} finally {
			tempFolder.delete();
		}
	}
	
	public long[] measureTransferRate() {
		if (!getDeviceInfo().isRemote()) {
			throw new NotImplementedException("Can't calculate time for local devices yet");
		}
		
		File appFile = new File(new File(new File(StudioConfiguration.getApplicationBaseDir(), "bin"), "adb"),
				"TransferRateTest.apk");
		try {
			installAppWithInstrumentation(false, appFile.getAbsolutePath(), null);
		} catch (Exception e) {
			_log.error("Failure to install the test application.", e);
			// A null message is also treated as "already installed", so the test goes on with
			// whatever APK is already on the device.
			// The install's reason is the message of the exception's cause.
			if (e.getMessage() == null || (e.getCause() != null && "INSTALL_FAILED_ALREADY_EXISTS".equals(e.getCause().getMessage())))
				; // OK if installed already
			else
				throw e;
		}
		long fullFileSize = getRemoteFileSize(getTransferTestApkPath());
		if (getDeviceInfo().isRemote()) {
			AgentManagementService agent = AgentRegistry.getInstance()
					.findAgent(deviceInfo.getUniqueId()).getAgentManagementService();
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
			double sizeInMb = ((double)fullFileSize) / (1024d*1024d);
			return new long[] { (long) (adbTime / sizeInMb), (long) ((totalSendTime - adbTime) / sizeInMb) };

		} else {
			throw new IllegalStateException();
		}
	}

	public int getRemoteFileSize(String filePath) {
		String permissions;
		if (getDeviceInfo().isRemote()) {
			AgentManagementService agent = AgentRegistry.getInstance()
					.findAgent(deviceInfo.getUniqueId()).getAgentManagementService();
			permissions = agent.runAdbShell(30000L, new String[] { "-s", getDeviceInfo().getSerialNumber(), "shell", "ls", "-l",
					filePath });
		} else
			permissions = runAdbWithTimeout(30000L, new String[] { "-s", getDeviceInfo().getSerialNumber(), "shell", "ls", "-l",
					getTransferTestApkPath() });
		return Integer.parseInt(permissions.split("\\s+")[3]);
	}

	private String getTransferTestApkPath() {
		if (androidVersion < 5)
			return "/data/app/com.torlelin.transferratetest-1.apk";
		return "/data/app/com.torlelin.transferratetest-1/base.apk";
	}

	@Override
	public void setAssertElementIdle(boolean assertElementIdle) {
		this.assertElementIdle = assertElementIdle;
	}

	@Override
	public boolean isAssertElementIdle() {
		return assertElementIdle || isPrepared();
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		try {
			String app = getFocusedApp();
			if (!app.contains(".")) {
				_log.debug(
						"Running app \"" + app + "\" does not contain \".\". Assuming invalid name. Getting package name from UIAutomator.");
				app = getInjectorOrInit(true).getCursor().getDeviceProperty();
			}

			if (app.isEmpty()) {
				_log.error("Unable to acquire current application package version name");
				return Collections.EMPTY_MAP;
			}

			properties.put("application", app);
			properties.put("packageName", packageOf(app));
			properties.put("activity", activityClassName(app));

			String appInfoResponse = runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "package", shellQuote(packageOf(app)), "|", "grep",
			"version" });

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
		String focusLine = "";
		String packageName = "";
		String activityName = "";
		AppLaunchInfo appInfo = new AppLaunchInfo();
		try {
			for (int i = 0; i < 2; i++) {
				focusLine = runShell("dumpsys window windows | grep mCurrentFocus", 1000).trim();
				Pattern pattern = Pattern.compile("mCurrentFocus=[App]*Window[Token]*\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\}");
				Matcher matcher = pattern.matcher(focusLine);
				if (matcher.find()) {
					packageName = matcher.group(1);
					activityName = matcher.group(2);
					break;
				}
				// Fall back to mFocusedApp when mCurrentFocus does not match
				focusLine = runShell("dumpsys window windows | grep mFocusedApp", 1000).trim();
				pattern = Pattern.compile("mFocusedApp.+Record\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\,?(\\s[^\\s\\/\\}]+)*\\}");
				matcher = pattern.matcher(focusLine);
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
		if (!activityName.startsWith(packageName)) {
			appInfo.setActivityName(activityName);
		} else {
			appInfo.setActivityName(activityName.substring(packageName.length()));
		}
		return appInfo;
	}

    public String getFocusedApp() {
		String focusLine = "";
		String app = "";

		try {
			if (!connectionLost) {
				for(int i=0; i<2; i++) {
					focusLine = runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "window", "windows", "|", "grep", "mCurrentFocus" });
					if (!focusLine.contains("grep: not found")) {
						connectionLost = true;
						break;
					}
					else if (focusLine.equals(""))
						Thread.sleep(50);
					else
						break;
				}
			}

			if (!focusLine.contains("}")) {
				focusLine = "";
				boolean isMultiLine = false;
				for (String line : new ArrayList<String>(
						Arrays.asList(runAdbWithTimeout(300L, new String[] { "shell", "dumpsys", "window", "windows" }).split("\n")))) {

					//If we are in a multi line, add the line to the focusLine
					if (isMultiLine) {
						if (line.contains("}")) {
							line = line.substring(0, line.indexOf('}'));
							isMultiLine = false;
						}
						focusLine += line.trim();
					}
					if (line.trim().startsWith("mCurrentFocus")) {

						//Lets throw away the prefix and keep the line
						focusLine = line.trim();

						//If it's not a multi line, we are done here, lets continue
						if (!line.contains("}")) {
							isMultiLine = true;
							continue;
						}
					}
				}
			}

			String[] braceParts = focusLine.split(Pattern.quote("{"));
			if (braceParts.length > 1) {
				for (String word : new ArrayList<String>(Arrays.asList(braceParts[1].split(" ")))) {
					if (word.contains("}")) {
						app = word.substring(0, word.indexOf("}"));
						break;
					}
				}

				_log.debug("app=" + app);
			} else {
				throw new InternalException(null, "Expected { is not found in focused app string: " + focusLine,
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
		String focusLine = null;
		String className = "";
		ArrayList<String> rawInfo;
		ArrayList<String> focusWords;
		try {
			long runAdbStart = System.currentTimeMillis();
			for (int i = 0; i < 2 && runAdbWithTimeout(300L,
					new String[] { "shell", "dumpsys", "window", "windows", "|", "grep", "mCurrentFocus" }).equals(""); i++) {
				Thread.sleep(50);
			}

			rawInfo = new ArrayList<String>(Arrays.asList(runAdbWithTimeout(300L,
					new String[] { "shell", "dumpsys", "window", "windows" }).split("\n")));
			_log.debug("Run adb took " + (System.currentTimeMillis() - runAdbStart));
			for (String line : rawInfo) {
				//If we are in a multi line, add the line to the focusLine
				if (isMultiLine) {
					if (line.contains("}")) {
						line = line.substring(0, line.indexOf('}'));
						isMultiLine = false;
					}
					focusLine += line.trim();
				}
				if (line.trim().startsWith("mCurrentFocus")) {

					//Lets throw away the prefix and keep the line
					focusLine = line.trim();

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
			// Throws if no mCurrentFocus line was found, because focusLine is still null. The outer
			// catch then returns info without its ID, component or bounds.
			focusWords = new ArrayList<String>(Arrays.asList(focusLine.split("[{]")[1].split(" ")));

			for (String word : focusWords) {
				if (info.ID == null) {
					info.ID = word;
					continue;
				}
				if (word.equals("u0"))
					continue;

				if (!word.equals(focusWords.get(focusWords.size() - 1)))
					className += word + " ";
				else if (word.startsWith("paused="))
					break;
				else if (word.contains("}"))
					className += word.substring(0, word.indexOf("}"));
				else
					className += word;
				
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
				if (line.contains(info.ID)) {
					if (line.trim().startsWith("Window #") && winId == -1)
						winId = Integer.parseInt(line.trim().split(" ")[1].substring(1));
				} else if (line.trim().startsWith("Window #") && winId != -1) {
					break;
				} else {
					if (winId == -1)
						continue;
					windowInfo.add(line.trim());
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
		} catch (Exception e) {
			_log.error("Unable to acuire current application package version", e);
		}

		return info;
	}

	@Override
	public void setNonInstrumentedMode(boolean nonInstrumentedMode) {
		this.nonInstrumentedMode = nonInstrumentedMode;
	}

	@Override
	public boolean isNonInstrumentedMode() {
		return nonInstrumentedMode;
	}

	@Override
	public UiNode dumpScreen(DumpOptions options) {
		return dump(options);
	}

	@Override
	public UiNode dump(DumpOptions options) {
		if (options.isKeyboardOnly())
			_log.warn("keyboard dump is not supported in android devices, will ignore");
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
	
	private static int assignDumpOrder(UiNode uiNode, int order) {
		uiNode.setOrder(order++);
		for (UiNode child : uiNode.getChildren()) {
			order = assignDumpOrder(child, order);
		}
		return order;
	}

	@Override
	public UiNode getCurrentDump() {
		try {
			String response = getInjectorOrInit(true).getCursor().getScreenInfo();

			Gson gson = new Gson();
			AndroidAutomatorNode androidAutomatorNode = gson.fromJson(response, AndroidAutomatorNode.class);
			UiNode root = new AndroidNodeElement(null, androidAutomatorNode, response, getDeviceRectangle());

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

		if (isChromeMode() && !initialized || isNonInstrumentedMode() || forceUsingUiAutomator) {
			return getCurrentDump();
		}
		try {
			for (int i = 0; i < 3; i++) {
				String uiHierarchy = null;
				boolean isExtendedDump = "true".equals(StudioConfiguration.getInstance2().getPropertyValue("extended.dump"));
				if (isInstrumentationMode()) {
					uiHierarchy = agent.dump(isExtendedDump);
				} else {
					findWebElement("class", "VIEW", 0, 1000L, null, false, null);
					isExtendedDump |= ProductConfig.manualMode;
					uiHierarchy = execute("dump:" + (isExtendedDump ? "extended" : ""), null);
				}
				if (uiHierarchy == null || uiHierarchy.isEmpty())
					continue;
				Gson gson = new Gson();
				DefaultDumpNode root = new DefaultDumpNode(null, uiHierarchy);
				try {
					AndroidUiElement[] elements = gson.fromJson(uiHierarchy, AndroidUiElement[].class);
					root.setFlatHierarchy(true);
					if (elements == null || elements.length < 1)
						throw new Exception("Dump is empty.");

					for (AndroidUiElement ele : elements) {
						AndroidDumpNode e = new AndroidDumpNode(ele, null, uiHierarchy, scaleX, scaleY);

						// We are adding all of the elements to the root because the hierarchy is
						// already in place.
						root.appendChild(e);
						e.addSibling(root);
						if (ele.getActivity() != null) {
							root.setActivity(ele.getActivity());
						}
					}

				} catch (Exception e) {
					AndroidUiElement ele = gson.fromJson(uiHierarchy, AndroidUiElement.class);
					root = new AndroidDumpNode(ele, null, uiHierarchy, scaleX, scaleY);
				}
				IosDumpNode.markHidden(root, false);
				IosDumpNode.markOnScreen(root, getDeviceRectangle());
				IosDumpNode.markTopFromRoot(root);
				return root;
			}
		} catch (Exception e) {
			return getCurrentDump();
		}

		return getCurrentDump();

	}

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
	public boolean isFlickSwipeEnabled() {
		return this.flickSwipeEnabled;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}

	@Override
	public boolean applicationClose(String packageOrAppId) {
		String packageName = resolvePackageName(packageOrAppId);
		if (packageName != null && packageName.contains("/")) {
			packageName = packageName.split("/")[0];
		}
		boolean closed = forceStopApp(packageName);
		endInstrumentation();
		return closed;
	}

	@Override
	public boolean isLandscape() {
		UiAutomatorScreenInjector injector = getInjectorOrInit(true);
		return injector.isLandscape();
	}

	protected void endInstrumentation() {
		closeInstrumentation();
	}

	protected abstract boolean isInstrumentationMode();

	private File getSimpleBrowserFile() {
		getPackageMd5("com.torlelin.simplebrowser");
		File tempDir = DeviceUtils.getOriginalApksDirectory();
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
		if (!matcher.find()) {
			return null;
		}
		String packagePath = matcher.group(1);
		try {
			String result = runAdbShellArgs("shell", "md5sum", packagePath)
					.split("\\s+")[0];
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
	public void setTimeout(long timeGap) {
		this.clicksTimeGap = timeGap;
	}

	@Override
	public long getIdleTime() {
		return this.clicksTimeGap;
	}

	protected boolean isElementVisible(UiNode root, ImageRegion element) {
		if (root == null || element == null) {
			return false;
		}
		double bottom = element.getLocation().y + element.getHeight();
		double right = element.getLocation().x + element.getWidth();
		double rootBottom = root.getBounds().getHeight() + root.getBounds().getY();
		double rootRight = root.getBounds().getWidth() + root.getBounds().getX();
		return element.getWidth() > 0
				&& element.getHeight() > 0
				&& element.getLocation().x >= 0
				&& element.getLocation().y >= 0
				&& !(element.getCenter().y >= orientationHandler.getHeight())
				&& !(element.getCenter().x >= orientationHandler.getWidth())
				&& !(bottom > rootBottom) && !(right > rootRight);
	}

	/**
	 * Waits for the element to be visible on the screen and taps it.
	 * 
	 * @return true if the element was tapped
	 */
	protected boolean waitForElement(UiNode dump, String option, long timeout) {
		for (int i = 0; i < timeout / 1000; i++) {
			ImageRegion element = ElementFinder.getInstance().findElement(0, null, false,
					null, option, dump);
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
	public void installAndLaunch(String packageName, String activity, String waitPackage, String waitActivity, String action,
			String category, String data, String sData, boolean initInstrument, long timeout) {
		startActivity(packageName, activity, waitPackage, waitActivity, action, category, data, sData, initInstrument, timeout);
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
		String debug_str = initInstrument ? " -S " + initInstrument : "";
		runAdbCommand("am", "start " + actionStr + component + category_str
				+ data_str + sData_str + debug_str);
		if (waitActivity != null) {
			if (waitPackage == null) {
				waitPackage = packageName;
			}
			// A fully qualified wait activity is shortened to its relative form after waitPackage.
			if (waitActivity.startsWith(waitPackage)) {
				waitActivity = waitActivity.substring(waitPackage.length());
			}
			if (!waitForActivity(waitPackage, waitActivity, timeout)) {
				String error = "wait for " + waitPackage + "/" + waitActivity
						+ " failed after timeout";

				_log.warn(error);

				throw new InternalException(null, error,
						InternalException.USER_INPUT_ERROR);
			}
		}		
	}

	private static String shellQuoteExtra(String extra) {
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
			String url = normalizeUrl(uri.substring("firefox:".length()));
			String activity = "org.mozilla.firefox/org.mozilla.gecko.BrowserApp";
			executeCommand(activity, CommandParams.empty().put("instrumented", false)
					.put("relaunch", isCloseFirstEnable));
			String socketName = "/data/data/org.mozilla.firefox/firefox-debugger-socket";
			boolean isLocalUnixSocket = false;
			boolean forwardPort = true;
			initChromeClient(socketName, isLocalUnixSocket, forwardPort);
			// initChromeClient makes no client while a driver session is in use.
			if (chromeClient != null && isValidUri(url)) {
				chromeClient.navigate(url);
			}
		} else if (uri.toLowerCase().startsWith("xwalk:")) {
			String packageName = uri.substring("xwalk:".length());
			if (!packageName.isEmpty()) {
				executeCommand(packageName, CommandParams.empty().put("instrumented", isInstrumented)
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
				String result = getInjectorOrInit(true).getCursor()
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
				if (isCloseFirstEnable || isBeta) {
					if (chromeDriver != null) {
						closeChromeDriver();
					} else {
						applicationClose(chromePackage);
						if (chromeClient != null) {
							chromeClient.close();
							chromeClient = null;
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
						chromeClient.navigate(url);
					} else {
						_log.warn("Can not navigate to " + url + " . The given url does not have a valid syntax.");
						return false;
					}

					if (!chromeClient.waitForPageToLoad(getCommandTimeout() * 2)) {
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
					needInstallChrome = sourceMd5 == null
							|| !sourceMd5.equalsIgnoreCase(destMd5);
					if (!needInstallChrome) {
						this.forcedOff = true;
					}
				}
				if (!this.forcedOff && needInstallChrome) {
					_log.debug("Installing the Simple Browser application on the device.");
					installAppWithInstrumentation(true, fileFromResources.getAbsolutePath(), null);
					this.forcedOff = true;
				}

				executeCommand(simpleBrowserActivity, CommandParams.empty()
						.put("instrumented", true)
						.put("relaunch", isCloseFirstEnable));
				try {
					// The lookup fills currentElement, which the next line types into; the address
					// field must be found before the Go button is looked up.
					findWebElement(null, "id=url_text_field", 0, 10000, null,false,null);
					currentElement.sendKeys(url);
				} catch (RuntimeException e) {
					_log.error(
							"Error in HybridGet: Cannot find address field "
									+ e.getMessage());
					throw e;
				}
				try {
					findWebElement(null, "text=Go", 0, 10000, null,false,null);
					tapRepeat(null, -1,
							currentElement.getLocation().x + currentElement.getSize().width / 2,
							currentElement.getLocation().y + currentElement.getSize().height / 2, 1,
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
			return new RemoteChromeDriverClient(deviceInfo);
		} else {
			return new ChromeBrowserDriver(deviceInfo.getSerialNumber(),
					ProjectModel.getInstance().getProject().getChromeDriverPath());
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
		long sleepTimeout = deviceInfo.isRemote() ? 2000 : 1000;
		int retries = deviceInfo.isRemote() ? 7 : 4;
		boolean success = true;		
		for (int i = 0; i < retries; i++) {
			if ("org.chromium.chrome.browser.firstrun.FirstRunActivity".contains(queryForegroundApp().getActivityName())) {
				try {				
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
			chromeClient.navigate("chrome://newtab");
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
	public boolean isProcessRunning(String url, long timeout) {
		return waitForPageLoad(url, timeout);
	}

	@Override
	public boolean waitForPageLoad(String url, long timeout) {
		if (isChromeMode() && chromeClient != null) {
			boolean loaded = chromeClient.waitForPageToLoad(timeout);
			if (!loaded) {
				throw new InternalException(null, "Page did not load",
						InternalException.OPERATION_FAILURE);
			}
		}
		return waitForPageLoad(url, timeout, true);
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
		if (isBusy() && chromeDriver != null) {
			return;
		}
		if (socketName == null) {
			socketName = "chrome_devtools_remote";
		}
		if (chromeClient != null) {
			if (chromeClient.isCurrentTabActive((int) getCommandTimeout())) {
				return; // chrome client is up an active
			} else {
				_log.debug("Recent tab is no longer active. Initialize a new chrome client");
				chromeClient.close();
			}
		}
		long start = System.currentTimeMillis();

		// validate client connection retries
		int inc = 0;
		int retries = 4;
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
					timeout = timeout > 10000 ? timeout : 10000;
					ThreadUtils.sleep(timeout);
				} else if (inc == 2 && allowRecover) {
					_log.warn("Try to load the page on a new tab.");
					openNewTab();
				} else {
					_log.error("Failed to init Chrome client.",e);
					try {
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
			
			if (!(agentVersion >= 10.4) && !(agentVersion < 0)) {
				forwardChromePort(socketChannelFactory, remoteAgent);
			} else {
				chromeClient = new RemoteChromeClient(deviceInfo.getSerialNumber(),
						deviceInfo.getUniqueId(), deviceInfo.isAgentSecured(),
						getCommandTimeout());
			}
		}
	}

	protected static double getAgentVersion(CloudAgentClient remoteAgent) {
		try {
			String versionStr = remoteAgent.getAgentVersion();
			return Double.valueOf(versionStr.split("\\.")[0] + "."
					+ versionStr.split("\\.")[1]);
		} catch (Exception e) {
			_log.warn("Can not read agent version",e);
			return -1;
		}
	}

	private void forwardChromePort(SocketChannelFactory socketChannelFactory,
			CloudAgentClient remoteAgent) {
		int freePort = remoteAgent.getAgentManagementService().getFreePort();
		try {
			_log.debug("adb shell: "
					+ runAdbArgs("forward", "tcp:" + freePort,
							"localabstract:" + "chrome_devtools_remote"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		int localPort = !remoteAgent.isVersionBefore8_0() ?
				remoteAgent.openTunnel("chrome", deviceInfo.getSerialNumber(), freePort) :
				freePort;
		host = deviceInfo.getUniqueId().split(":")[0];
		chromeClient = new ChromeTabController(host, localPort, socketChannelFactory,
				getCommandTimeout(), getAdbDevice(), null, false,getAdbShell());
	}

	public static CloudAgentClient resolveAgent(DeviceInfo info) {
		CloudAgentClient remoteAgent = AgentRegistry.getInstance().findAgent(
				info.getUniqueId());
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
			chromeClient = new ChromeTabController(host, localPort,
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
		return injector == null ? null : injector.getLastEventTime();
	}

    @Override
    public PortForwarder getAdbDevice() {
        if (forwarder == null) {
            if (getDeviceInfo().isRemote()) {
                forwarder = new DeviceTunnelForwarder(getHostDevice(), getDeviceInfo().getSerialNumber(), getDeviceInfo().getUniqueId(), getDeviceInfo().isAgentSecured());
            } else {
                forwarder = new AdbPortForwarder(getHostDevice());
            }
        }
        forwarder.setDevice(getHostDevice());
        return forwarder;
    }

    @Override
    public String executeScript(String selector, int occurrences, String text, long timeout) {
        if (selector == null || selector.isEmpty()) {
            selector = "class=" + getWebViewClass();
        }
        if (!isChromeMode()) {
            try {
                findWebElement(null, selector, occurrences, timeout, null, false, null);
                ensureReady(true, null);
            } catch (Exception e) {
                _log.warn("No webview was identified");
                return null;
            }
        }
        String s = sendCommand(currentElement, occurrences, text, timeout);
        if (s == null) {
            // sendCommand must return string!!!
            throw new InternalException(null, "The operation was timed-out", InternalException.OPERATION_FAILURE);
        }
        return s;
    }

    @Override
    public WebElement findElement(String text, int occurrences, String startSelector) {
        return findElementInDump(text, occurrences, startSelector, (UiNode) null);
    }

    @Override
    public WebElement findElementInDump(String text, int index, String startSelector, UiNode root) {
        if (isChromeMode()) {
            return chromeTabTracker = new ChromeWebElement(this, root);
        }
        if (text != null && text.matches("-?\\d+")) {
            index = Integer.parseInt(text);
            text = null;
        }
        if (text == null || text.isEmpty()) {
            text = extractWebviewSuffix(startSelector);
            if (text == null) {
                text = "class=" + getWebViewClass();
            }
        }
        findWebElement(null, text, index, 10000L, null, false, null);
        ensureReady(true, null);
        return currentElement;
    }

    @Override
    public String setElementProperty(String propertyType, String propertyValue) {
        return setElementProperty(propertyType, propertyValue, (UiNode) null);
    }

    public String setElementProperty(String propertyType, String propertyValue, UiNode node) {
        if ("slide".equalsIgnoreCase(propertyType)) {
            return invokeElementMethod(node, "method:setProgress,i:" + propertyValue);
        } else if ("date".equalsIgnoreCase(propertyType)) {
            int year = -1;
            int dayOfMonth = -1;
            int monthOfYear = -1;
            try {
                String[] strings = propertyValue.split("\\.");
                dayOfMonth = Integer.parseInt(strings[0]);
                monthOfYear = Integer.parseInt(strings[1]) - 1;
                year = Integer.parseInt(strings[2]);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse");
            }
            invokeElementMethod(node, "method:updateDate,i:" + year + ",i:" + monthOfYear + ",i:" + dayOfMonth);
            // java.util.Date counts years from 1900
            Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
            invokeElementMethod(node, "method:setDate,l:" + date.getTime());
            return "";
        } else if ("time".equalsIgnoreCase(propertyType)) {
            int hourOfDay = -1;
            int minuteOfHour = -1;
            try {
                String[] strings = propertyValue.split("\\.");
                hourOfDay = Integer.parseInt(strings[0]);
                minuteOfHour = Integer.parseInt(strings[1]);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse");
            }
            invokeElementMethod(node, "method:setCurrentHour,integer:" + hourOfDay);
            invokeElementMethod(node, "method:setCurrentMinute,integer:" + minuteOfHour);
            return "";
        } else if ("value".equalsIgnoreCase(propertyType)) {
            int value = -1;
            try {
                value = Integer.parseInt(propertyValue);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse");
            }
            invokeElementMethod(node, "method:setValue,i:" + value);
            return "";
        } else if ("checked".equalsIgnoreCase(propertyType) || "on".equalsIgnoreCase(propertyType)) {
            invokeElementMethod(node, "method:setChecked,b:" + propertyValue);
            return "";
        } else if ("text".equalsIgnoreCase(propertyType)) {
            throw new RuntimeException("'Text' property type is not supported for this device");
        } else {
            throw new RuntimeException("Property type: " + propertyType + " is not supported");
        }
    }

    @Override
    public void setRedToBlue(boolean isRedToBlue) {
        getInjectorOrInit(true).setMirrored(isRedToBlue);
    }

    @Override
    public com.torlelin.recorder.locator.ElementLocator getElementAt(Point location) {
        long start = System.currentTimeMillis();
        try {
            UiNode hierarchy = dumpHierarchy(UnusedCodeLocation.getInstance());
            assignDumpOrder(hierarchy, 0);
            return com.torlelin.recorder.locator.ElementLocator.fromPoint(hierarchy, location);
        } catch (Exception e) {
            _log.error("dump exception", e);
            return null;
        } finally {
            _log.debug("Get location: " + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public boolean isAvailable2() {
        return true;
    }

    @Override
    public boolean isAgentBased() {
        return true;
    }

    @Override
    public double getOsVersion() {
        return androidVersion;
    }

    @Override
    public double getVersion() {
        return androidVersion > 0 ? androidVersion : getScreenScale();
    }

    @Override
    public void startSeleniumApp() {
        runAdbCommand("am", "start -a android.intent.action.MAIN -n org.openqa.selenium.android.app/.MainActivity");
    }

    @Override
    public String getPlatformName() {
        return ADB_PREFIX;
    }

    @Override
    public String getLog() {
        return runAdbWithTimeout(0L, "logcat", "-d", "-v", "time");
    }

    @Override
    public void clearDeviceLog() {
        try {
            runAdbArgs("logcat", "-c");
        } catch (IOException e) {
            throw new InternalException(e, "Unable to clear log", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean supportsRecording() {
        return false;
    }

    @Override
    public String getEditTextSelector() {
        return "class=android.widget.EditText";
    }

    @Override
    public boolean isLocked() {
        return getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open;
    }

    @Override
    public String getCounterValue(String counterName) {
        if (counterName == null) {
            return "-1";
        }

        boolean cpuSelected = counterName.toLowerCase().startsWith(CPU.toLowerCase());
        boolean memorySelected = counterName.toLowerCase().startsWith(MEMORY.toLowerCase());

        // cpu and memory
        if (cpuSelected || memorySelected) {
            String packageName = "total";
            Double value = 0.0d;
            String[] monitorSplit = counterName.split(":", 2);
            if (monitorSplit.length > 1) {
                String counterType = monitorSplit[0].toLowerCase();
                packageName = monitorSplit[1];
            }
            DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor(deviceInfo.getSerialNumber());
            if (monitor != null) {
                Map<MonitorMetric, Double> packageMeasurements = monitor.getLatestSample().getPackageMeasurements(packageName);
                if (packageMeasurements != null) {
                    value = packageMeasurements.get(cpuSelected ? MonitorMetric.CPU : MonitorMetric.MEMORY);
                }
                if (value == null) {
                    value = 0.0;
                }
            }
            return value.toString();
        }
        if (BATTERY.equalsIgnoreCase(counterName)) {
            return runAdbCommand("dumpsys battery", "");
        }
        if (counterName != null && counterName.startsWith("cmd:")) {
            return runAdbCommand(counterName.substring("cmd:".length()).split("::")[0], "");
        }

        throw new RuntimeException("Supports only the following counter format: (cpu|memory|battery)[:<packageName>]");
    }

    @Override
    public String formatCounter(String counterName, String counterValue) {
        if (counterName != null && counterName.toLowerCase().startsWith(CPU.toLowerCase())) {
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(2);
            return formatter.format(Double.parseDouble(counterValue));
        }
        if (counterName != null && counterName.toLowerCase().startsWith(MEMORY.toLowerCase())) {
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(3);
            return formatter.format(Double.parseDouble(counterValue));
        }
        if (BATTERY.equalsIgnoreCase(counterName)) {
            Matcher m = Pattern.compile("level:\\s+(\\d+)").matcher(counterValue);
            String level = "-1";
            if (m.find()) {
                level = m.group(1);
            }
            m = Pattern.compile("scale:\\s+(\\d+)").matcher(counterValue);
            String scale = "100";
            if (m.find()) {
                scale = m.group(1);
            }

            return level;
        }
        return "";
    }

    /** The counter's reading, which getCounterValue(counterName, reading) formats. */
    @Override
    public String getCounterApp(String counterName) {
        return getCounterValue(counterName);
    }

    @Override
    public String getCounterValue(String counterName, String reading) {
        return formatCounter(counterName, reading);
    }

    @Override
    public AbstractInputEventHandler getImageAgent() {
        return injector;
    }

    @Override
    public String getIconPath() {
        return DeviceIconResolver.getIconPath(getDeviceType(), getDeviceInfo().isRemote(), getDeviceCategory(), isAudioSupported());
    }

    @Override
    public int readDisplayOrientation() {
        char digit = ' ';
        try {
            String surfaceFlingerDump = runAdbArgs("shell", "dumpsys", "SurfaceFlinger");
            if (surfaceFlingerDump.length() > "orientation".length() + 2) {
                digit = surfaceFlingerDump.charAt(surfaceFlingerDump.indexOf("orientation") + "orientation".length() + 1);
            }
        } catch (IOException ioe) {
        }
        if (digit == '0') {
            return 0;
        } else if (digit == '1') {
            return 1;
        } else if (digit == '2') {
            return 2;
        } else if (digit == '3') {
            return 3;
        }
        return -1;
    }

    private boolean isKeyboardOpen() {
        try {
            if (androidVersion < 4.4) {
                String surfaceFlingerDump = runAdbArgs("shell", "dumpsys", "SurfaceFlinger");
                if (surfaceFlingerDump.indexOf("InputMethod") >= 0) {
                    return true;
                }

            } else {
                String inputMethodState = runAdbArgs("shell", "dumpsys", "input_method", "|", "grep", "mInputShown");
                if (inputMethodState.indexOf("mInputShown=true") < 0) {
                    return false;
                }
                return true;
            }
        } catch (IOException ioe) {
        }
        return false;
    }

    @Override
    public void closeKeyboard() {
        ThreadUtils.sleep(700L);
        if (isKeyboardOpen()) {
            performAction("{ESC}", null, -1, false, 0, 0);
            ThreadUtils.sleep(100L);
        }
    }

    @Override
    public boolean hasApp(String fileName) {
        try {
            String output = getLog();
            org.apache.commons.io.FileUtils.write(new File(fileName), output);
            return true;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public OperationResult performOperation(UiNode element, OperationType op, String... args) {
        switch (op) {
            case SWIPE_TEXT:
                if (element.hasChildren()) {
                    try {
                        return getInjectorOrInit(true).getCursor().swipeTextOnElement(element, args);
                    } catch (Exception e) {
                        _log.error("Exception caught", e);
                        return new OperationResult(e.getMessage(), true);
                    }
                } else {
                    throw new InternalException(null, "Unsupported operation in instrumented mode" + op, InternalException.USER_INPUT_ERROR);
                }
            case SEND_TEXT:
                if (element.hasChildren()) {
                    try {
                        return getInjectorOrInit(true).getCursor().sendTextToElement(element, args);
                    } catch (Exception e) {
                        _log.error("Exception caught", e);
                        return new OperationResult(e.getMessage(), true);
                    }
                } else {
                    if (isInstrumentationMode()) {
                        return agent.sendTest(element.getPropertyValue("class"),
                                element.getVisibleBounds().x, element.getVisibleBounds().y,
                                element.getVisibleBounds().width, element.getVisibleBounds().height,
                                args[0]);
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("operation:");
                        sb.append("SEND_TEXT,");
                        sb.append(EncryptUtils.utf8ToHex(element.getPropertyValue("class")));
                        sb.append(",");
                        sb.append(element.getVisibleBounds().x);
                        sb.append(",");
                        sb.append(element.getVisibleBounds().y);
                        sb.append(",");
                        sb.append(element.getVisibleBounds().width);
                        sb.append(",");
                        sb.append(element.getVisibleBounds().height);
                        sb.append(",");
                        sb.append(EncryptUtils.utf8ToHex(org.apache.commons.lang3.StringEscapeUtils.escapeJava(args[0])));
                        findWebElement("class", "android.view.View", 0, 1000L, null, false, null);
                        String response = execute(sb.toString(), null);
                        return new OperationResult(response, response.startsWith("ERROR:"));
                    }


                }
            case GET_PROPERTY:
                for (NodeProperty property : element.getProperties(NameFilter.of(args[0], "x", "y", "width", "height", "class"))) {
                    String propertyType = property.getType();
                    if (propertyType.equalsIgnoreCase(args[0])) {
                        return new OperationResult(element.getPropertyValue(propertyType), false);
                    }
                }
                if ("locationSize".equals(args[0])) {
                    return new OperationResult(element.getPropertyValue("x") + "," +
                            element.getPropertyValue("y") + "," +
                            element.getPropertyValue("width") + "," +
                            element.getPropertyValue("height"), false);
                }
                if (isInstrumentationMode()) {
                    return agent.getProperty(element.getPropertyValue("class"),
                            element.getVisibleBounds().x, element.getVisibleBounds().y,
                            element.getVisibleBounds().width, element.getVisibleBounds().height, args[0]);

                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("operation:");
                    sb.append("GET_PROPERTY,");
                    sb.append(EncryptUtils.utf8ToHex(element.getPropertyValue("class")));
                    sb.append(",");
                    sb.append(element.getVisibleBounds().x);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().y);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().width);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().height);
                    sb.append(",");
                    sb.append(EncryptUtils.utf8ToHex(org.apache.commons.lang3.StringEscapeUtils.escapeJava(args[0])));
                    try {
                        findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    } catch (Exception e) {
                        return new OperationResult("Could not find the property", true);
                    }
                    String response = execute(sb.toString(), null);
                    boolean isError = false;
                    if (response == null) {
                        isError = true;
                        response = "Could not find the property";
                    }
                    return new OperationResult(response, isError);
                }
            case TABLE_GET_ROWS:
                if (isInstrumentationMode()) {
                    OperationResult result = agent.getProperty(element.getPropertyValue("class"),
                            element.getVisibleBounds().x, element.getVisibleBounds().y,
                            element.getVisibleBounds().width, element.getVisibleBounds().height, "list.size:" + args[0]);

                    if (result.getResult() != null && result.getResult().startsWith("count:")) {
                        result.setResult(result.getResult().substring("count:".length()));
                        return new OperationResult(result.getResult(), false);
                    } else {
                        try {
                            Integer.parseInt(result.getResult());
                            return new OperationResult(result.getResult(), false);
                        } catch (Exception e) {
                            return new OperationResult(result.getResult(), true);
                        }
                    }

                } else {

                    StringBuffer sb = new StringBuffer();
                    sb.append("operation:");
                    sb.append("GET_PROPERTY,");
                    sb.append(EncryptUtils.utf8ToHex(element.getPropertyValue("class")));
                    sb.append(",");
                    sb.append(element.getVisibleBounds().x);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().y);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().width);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().height);
                    sb.append(",");
                    sb.append(EncryptUtils.utf8ToHex(org.apache.commons.lang3.StringEscapeUtils.escapeJava("list.size:" + args[0])));

                    findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    String response = execute(sb.toString(), null);
                    if (response == null) {
                        response = "Done.";
                    }
                    if (response.startsWith("count:")) {
                        response = response.substring("count:".length());
                    }
                    return new OperationResult(response, response.startsWith("ERROR:"));
                }
            case TABLE_SCROLL_TO_ROW:
                if (isInstrumentationMode()) {
                    OperationResult result = agent.getProperty(element.getPropertyValue("class"),
                            element.getVisibleBounds().x, element.getVisibleBounds().y,
                            element.getVisibleBounds().width, element.getVisibleBounds().height, "list.scroll:" + args[0]);

                    return result;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("operation:");
                    sb.append("GET_PROPERTY,");
                    sb.append(EncryptUtils.utf8ToHex(element.getPropertyValue("class")));
                    sb.append(",");
                    sb.append(element.getVisibleBounds().x);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().y);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().width);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().height);
                    sb.append(",");
                    sb.append(EncryptUtils.utf8ToHex(org.apache.commons.lang3.StringEscapeUtils.escapeJava("list.scroll:" + args[0])));

                    findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    String response = execute(sb.toString(), null);
                    if (response == null) {
                        response = "error:command failed";
                    }
                    return new OperationResult(response, response.toLowerCase().startsWith("error:"));
                }
            case SET_PICKER:
            case SET_PROPERTY:
                if (element.hasChildren()) {
                    String w3cName = element.getPropertyValue("class");
                    if (w3cName == null) {
                        throw new InternalException(null, "No class property was found", InternalException.INTERNAL_ERROR);
                    }

                    if (w3cName.equals("android.widget.Switch") || w3cName.equals("android.widget.CheckBox")) {
                        String text = element.getPropertyValue("text");
                        boolean isOn;
                        if (text != null && !text.isEmpty()) {
                            isOn = "on".equalsIgnoreCase(text);
                        } else {
                            isOn = "true".equalsIgnoreCase(element.getPropertyValue("checked"));
                        }
                        if (args[0].equalsIgnoreCase("on")) {

                            if (isOn != Boolean.parseBoolean(args[1])) {
                                Rectangle bounds = element.getVisibleBounds();
                                int[] xy = {
                                        bounds.x + bounds.width / 2, bounds.y + bounds.height / 2
                                };
                                tapRepeat(null, -1, xy[0], xy[1], 1, false, 100);
                            }
                            return new OperationResult("", false);
                        } else {
                            throw new InternalException(null, "Class switch support on property",
                                    InternalException.USER_INPUT_ERROR);
                        }
                    } else {
                        if ("text".equalsIgnoreCase(args[0])) {
                            try {
                                return getInjectorOrInit(true).getCursor().swipeTextOnElement(element, new String[]{args[1]});
                            } catch (Exception e) {
                                throw new InternalException(e, "Failed to swipe to " + args[0] + "=" + args[1], InternalException.OPERATION_FAILURE);
                            }
                        } else {
                            throw new InternalException(null,
                                    "Class " + w3cName + " is not supported for ElementSetProperty",
                                    InternalException.USER_INPUT_ERROR);
                        }

                    }
                } else {
                    try {
                        return new OperationResult(setElementProperty(args[0], args[1], element), false);
                    } catch (Exception e) {
                        return new OperationResult(e.getMessage(), true);
                    }
                }
        }
        throw new InternalException(null, "Unsupported operation " + op, InternalException.USER_INPUT_ERROR);
    }

    private String invokeElementMethod(UiNode dumpReader, String key) {
        if (dumpReader == null) {
            return execute(key, null);
        } else {
            OperationResult result = executeOperation(dumpReader, OperationType.GET_PROPERTY, new String[]{key});
            if (result.isError()) {
                throw new RuntimeException(result.getResult());
            }
            return result.getResult();
        }
    }

    public void unlockScreen() {
        if (!unlockApkInstalled || !isPackageInstalled("com.torlelin.unlock", false)) {
            runPackageOperation("com.torlelin.unlock", false, true, false, false);
            String apk = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), "ulm.apk").getAbsolutePath();
            installApk(apk, false);
            unlockApkInstalled = true;
        }
        ThreadUtils.sleep(200L);
        launchApplication("com.torlelin.unlock", ".Unlock", true);
        getInjectorOrInit(true).getCursor().startScreenMonitor();
    }

    @Override
    public boolean pinch(boolean in, int x, int y, int radios, boolean async) {
        if (androidVersion >= 4.3) {
            if (radios < 0)
                throw new InternalException(null, "Radius parameter should have a positive value.", InternalException.USER_INPUT_ERROR);
            Dimension size = getPhysicalScreenSize();
            if (x > size.getWidth() || x < 0 || y > size.getHeight() || y < 0)
                throw new InternalException(null, "Pinch cannot be executed. The coordinates you gave are out of the screen bounds", InternalException.USER_INPUT_ERROR);
            try {
                _log.debug("Pinch: in=" + in + ",x=" + x + ", y=" + y + ", radios=" + radios);
                getInjectorOrInit(true).getCursor().pinch(in, async, x, y, radios);
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            _log.debug("UIAutomator only supports pinch on Android 4.3 or higher");
            return false;
        }
    }

    @Override
    public Pair<LicenseFeature, String> getLicenseInfo() {
        return Pair.of(LicenseFeature.ANDROID, "Android");
    }

    @Override
    public List<WebElement> findWebViewElements() {
        return findElements("class", "WEBVIEW");
    }

    @Override
    public boolean isEmulator() {
        return (getHostDevice() != null) ? getHostDevice().isEmulator() : false;
    }

    @Override
    public OperationResult elementAction(String element, int action, int timeout, WebElement wElement) {
        return null;
    }

    @Override
    public boolean isChromeMode() {
        String verifiedActivityName = getInjectorOrInit(true).getCursor().getDeviceProperty();
        if (verifiedActivityName == null) {
            try {
                verifiedActivityName = getInjectorOrInit(true).getCursor().getScreenState();
            } catch (Exception e) {
                _log.warn("Failed to get foreground application, will assume chrome is not in the foreground.", e);
                return false;
            }
        }
        if (verifiedActivityName != null) {
            boolean chromeInForeground = chromePackage.equalsIgnoreCase(verifiedActivityName) || "com.chrome.beta".equalsIgnoreCase(verifiedActivityName);
            _log.trace("Chrome " + (chromeInForeground ? "is" : "is not") + " in the foreground.");
            return chromeInForeground;
        } else {
            _log.debug("Can not get foreground activity, will assume chrome is not in the foreground.");
            return false;
        }
    }

    @Override
    public boolean isBrowserSupported() {
        // Browser support follows the version alone: true from Android 4.1.
        return getVersion() >= 4.1;
    }

    @Override
    public boolean isUnlocked() {
        return true;
    }

    @Override
    public ChromeClient getChromeTab() {
        if (chromeClient == null)
            initChromeClient(null, true, false);
        return chromeClient;
    }

    public void setCapturer(ChromeClient val) {
        chromeClient = val;
    }

    @Override
    public boolean hasController() {
        return getInjectorOrInit(true) != null;
    }

    @Override
    public void setFlickSwipe(boolean enable) {
        try {
            getInjectorOrInit(true).getCursor().setFlickSwipe(enable);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set android flick swipe", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void flickSwipe(int startx, int starty, int endx, int endy, int time) {
        try {
            getInjectorOrInit(true).getCursor().flickSwipe(startx, starty, endx, endy, time);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to flick swipe", InternalException.INTERNAL_ERROR);
        }
    }

    public final void pushUiAutomation(String uiAutomationFile) {
        File uiAutomatorJar = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), uiAutomationFile);
        _log.debug("Pushing UiAutomation");
        long s = System.currentTimeMillis();
        pushFileToDevice(uiAutomatorJar.getAbsolutePath(), "/data/local/tmp/" + uiAutomatorJar.getName(), 60 * 1000);
        _log.info("push: " + (System.currentTimeMillis() - s));
    }

    public Dimension getDisplaySize() {
        return getInjectorOrInit(true).getDisplaySize();
    }

    /** The whole display, in device pixels, is the visible area. */
    @Override
    public Rectangle getDeviceRectangle() {
        return new Rectangle(getDisplaySize());
    }

    private void applyScreenSettings() {
        int imageQuality = TunableDeviceProperty.QUALITY_OTHER.readAsIntProperty(this);
        if (imageQuality > 0)
            try {
                applyScreenQuality(imageQuality);
            } catch (Exception e) {
                _log.warn("Can not change quality value to " + imageQuality, e);
            }

        int tempRate = TunableDeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty(this);
        if (tempRate > 0)
            try {
                this.setRefreshRate(tempRate);
            } catch (Exception e) {
                _log.warn("Can not change refresh value to " + imageRate, e);
            }
    }

    @Override
    public void applyScreenQuality(int value) {
        super.setScreenQuality(value);
        if (getInjectorOrInit(false) != null && getInjectorOrInit(false).getMinicapClient() != null) {
            getInjectorOrInit(false).getMinicapClient().setQuality(value);
        } else {
            try {
                getInjectorOrInit(false).getCursor().setQuality(value);
                setRunMode(ScreenRunMode.RATE_500);
            } catch (Exception e) {
                throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void setCompressionLevel(int value) {
        try {
            getInjectorOrInit(false).getCursor().setFrameRate(value);
            setRunMode(ScreenRunMode.RATE_500);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void setRefreshRate(int value) {
        imageRate = value;
        if (getInjectorOrInit(false) == null)
            return;
        if (getInjectorOrInit(false).getMinicapClient() != null) {
            getInjectorOrInit(false).getMinicapClient().setRefreshRate(value);
        } else {
            try {
                getInjectorOrInit(false).getCursor().setRefreshRate(value);
                setRunMode(ScreenRunMode.RATE_500);
            } catch (Exception e) {
                throw new InternalException(e, "Unable to set screen refresh", InternalException.INTERNAL_ERROR);
            }
        }

    }

    @Override
    public boolean isAdbScreenshooter() {
        return TunableDeviceProperty.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("adb");
    }

    @Override
    public boolean isUiAutomatorScreenshooter() {
        return TunableDeviceProperty.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("uiautomator");
    }

    @Override
    public boolean isMinicapScreenshooter() {
        return TunableDeviceProperty.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("minicap") && androidVersion > 4.1;
    }

    @Override
    public AppLaunchInfo getForegroundApp() {
        return queryForegroundApp();
    }

    private AppLaunchInfo queryForegroundApp() {
        String packageName = getInjectorOrInit(true).getCursor().getDeviceProperty();
        String details = getInjectorOrInit(true).getCursor().getScreenOrientation();
        AppLaunchInfo appLaunchInfo;
        if (packageName == null || details == null) {
            try {
                _log.debug("Can not get current package in focus via uiautomator, will use adb shell");
                appLaunchInfo = getFocusedPackageAndActivity();
                packageName = appLaunchInfo.getPackageName();
                details = appLaunchInfo.getActivityName();
            } catch (Exception e2) {
                try {
                    packageName = getInjectorOrInit(true).getCursor().getScreenState();
                    details = "";
                } catch (Exception e) {
                    _log.error("Failed to get current application and activity in focus");
                }
            }
        }
        appLaunchInfo = new AppLaunchInfo();
        appLaunchInfo.setActivityName(details);
        appLaunchInfo.setPackageName(packageName);
        return appLaunchInfo;
    }

    public String getAppVersion() {
        String packageName = queryForegroundApp().getPackageName();
        String ret = null;
        try {
            ret = runAdbArgs("shell", "dumpsys", "package", packageName, "|", "grep", "versionName");
            ret = ret.split("=")[1];
        } catch (Exception e) {
            _log.error("Can not get " + packageName + "version", e);
        }
        return StringUtils.deleteWhitespace(ret);
    }

    @Override
    public long getFrameTimeout() {
        return TunableDeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty((Device) this);
    }

    @Override
    public OrientationHandler getScreenInjector() {
        return orientationHandler;
    }

    public void setImageInjector(OrientationHandler orientationHandler) {
        this.orientationHandler = orientationHandler;
    }

    public void setDeviceCategory(DeviceCategory deviceCategory) {
        Asserts.checkNotNull(deviceInfo, "deviceinfo must be not null", _log);
        deviceInfo.setCategory(deviceCategory);
    }

    @Override
    public void releaseResources() {
        try {
            this.resetState();
        } catch (Exception e) {
            throw new InternalException(e, "Failed to init deviceController", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void waitForReady() {
        runShell("input keyevent KEYCODE_APP_SWITCH", 10000);
    }

    @Override
    public boolean isAndroidDevice() {
        return true;
    }

    @Override
    @SneakyThrows
    public void simulateCapture(String filePath) {
        File image = new File(filePath);
        if (!image.exists() && !image.isFile())
            throw new FileNotFoundException(String.format("File %s not exists", filePath));
        String format = ImageFiles.getImageFormat(image);
        if (format == null || !ImageFiles.isImageFile(format))
            throw new IllegalArgumentException("file format [" + image.getName() + "] is not supported. Only jpeg, png and bmp supported");
        AppLaunchInfo launchInfo = queryForegroundApp();
        // the application under test has to register a receiver for this action
        final String receiverAction = launchInfo.getPackageName() + ".mcip.ir";
        final String receiverCheckResult = runShell(String.format("dumpsys package | grep " + receiverAction), 10000);
        if (receiverCheckResult == null || receiverCheckResult.isEmpty())
            throw new InternalException(null, "The application does not support 'Simulate Capture'", InternalException.USER_INPUT_ERROR);
        LogBuffer logHandler = LogcatHelper.createLogger(1, this, "mctErr");
        try {
            // sendBroadcast
            final String deviceTargetPath = "/mnt/sdcard/" + "mc_" + System.currentTimeMillis() + "." + FilenameUtils.getExtension(image.getName());
            final String broadCastCmd = String.format("am broadcast -a %s --es filepath %s", receiverAction, deviceTargetPath);
            pushFileToDevice(image.getAbsolutePath(), deviceTargetPath, 10000);
            getHostDevice().executeShell(broadCastCmd, 10000L);
            ThreadUtils.sleep(2000L);
            List<?> list = logHandler.getFilter().getMessages();
            if (!list.isEmpty()) {
                _log.error("Failed to simulate capture:\n " + list.toString());
                throw new RuntimeException("Camera might not be open.");
            }
        } catch (Exception e) {
            String msg = "Failed to intent the application camera";
            _log.error(msg, e);
            throw new InternalException(e, msg, InternalException.DEVICE_INTERACTION);
        } finally {
            logHandler.close();
        }

    }

    @Override
    public LocatorConverter createFrameSource(LanguageTranslator translator) {
        return new NativeLocatorConverter(translator);
    }

    public void startBatteryMonitor(String packageName) {
        try {
            if (!isPackageInstalled(packageName, false))
                throw new RuntimeException("The application is not installed on the device.");
            final boolean enableBatteryMonitoring = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.MONITOR_BATTERY);
            if (enableBatteryMonitoring) {
                final boolean saveBatteryLogToFile = ProjectModel.getInstance().getProject().getBooleanProperty(ProjectProperty.MONITOR_BATTERY_DETAILED_LOG);
                getInjectorOrInit(true).getCursor().startBatteryMonitor(saveBatteryLogToFile);
            } else {
                _log.warn("Battery monitoring is forbidden on Android device#" + getDeviceInfo().getSerialNumber());
            }
        } catch (Exception e) {
            String msg = "Failed to start BatteryMonitor. ";
            _log.error(msg, e);
            throw new InternalException(new Throwable(e.getMessage()), msg, InternalException.OPERATION_FAILURE);
        }
    }

    public void stopBatteryMonitor() {
        String msg;
        try {
            getInjectorOrInit(true).getCursor().resetScreen();
        } catch (Exception e) {
            msg = "Failed to stop BatteryMonitor";
            _log.error(msg, e);
            throw new InternalException(null, msg, InternalException.INTERNAL_ERROR);
        }
    }

    private void configureInjector(boolean isTrusted, boolean verbose, String flagPath, boolean flipped, Rotation defaultOrientation, Rotation orienatationProperty, boolean defaultPropertyIsPortrait, int defaultAppWidth, int defaultAppHeight) {
        injector.sendTouch(defaultPropertyIsPortrait, defaultAppWidth, defaultAppHeight, getInputController(), getHostDevice());
        injector.renderFrame(new ScreenCaptureThread(getHostDevice(), this, verbose), flipped, defaultOrientation, orienatationProperty, androidVersion);
    }

    final void allowMockLocation() {
        if (!busy.get()) {
            final File locationApk = new File(adbDirectory(), "MockLocationsProvider.apk");
            installAppWithInstrumentation(true, locationApk.getAbsolutePath(), null);
            busy.set(true);
        }
        String cmdEnable;
        String cmdCheck;
        String resultIfEnabled;
        String errorMessage;
        // from Android 6.0 the mock location app is granted through app ops
        if (androidVersion < 6.0) {
            cmdEnable = "settings put secure mock_location 1";
            cmdCheck = "settings get secure mock_location";
            resultIfEnabled = "1";
            errorMessage = "Failed to set mock location. Please enable the option 'Developer options -> Allow mock locations' at the devices settings";
        } else {
            cmdEnable = "appops set com.data.locs android:mock_location allow";
            cmdCheck = "appops get com.data.locs android:mock_location";
            resultIfEnabled = "MOCK_LOCATION: allow";
            errorMessage = "Failed to set mock location. Please enable the option 'Developer options -> select 'com.data.locs' as mock location app' at the devices settings";
        }
        try {
            String result = getPackagePath(cmdCheck);
            if (result == null || result.contains(resultIfEnabled)) {
                return;

            }
            getPackagePath(cmdEnable);
            if (!ProductConfig.isManualMode()) {
                result = getPackagePath(cmdCheck);
                if (result != null && !result.contains(resultIfEnabled)) {
                    throw new RuntimeException(errorMessage);
                }
            }
        } catch (Exception e) {
            throw new InternalException(new Throwable(e.getMessage()), "Failed to allow mock location", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void setOption(String option, Boolean isOn) {
        setConnection(option, isOn);
    }

    @Override
    public boolean isOptionEnabled(String option) {
        return isConnectionEnabled(option);
    }

    @Override
    public void setConnection(final String option, final Boolean isOn) {
        long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
        try {
            String command;
            switch (option) {
                case "wifi":
                    command = "settings put global wifi_on " + (isOn ? 1 : 0);
                    getHostDevice().executeShell(command, timeout);
                    break;
                case "mobile_data":
                    command = "settings put global mobile_data " + (isOn ? 1 : 0);
                    getHostDevice().executeShell(command, timeout);
                    break;
                case "airplane_mode":
                    command = "settings put global airplane_mode_on " + (isOn ? 1 : 0);
                    getHostDevice().executeShell(command, timeout);
                    break;
                default:
                    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
            }
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            String error = "Failed to set connection " + option + " for device " + this.getDeviceInfo().getSerialNumber() + " to " + (isOn ? "On" : "Off");
            _log.error(error, e);
            throw new InternalException(e, error, InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public boolean isConnectionEnabled(final String option) {
        long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
        try {
            String result;
            String command;
            switch (option) {
                case "wifi":
                    command = "settings get global wifi_on";
                    result = getHostDevice().executeShell(command, timeout);
                    return result != null && !result.trim().equals("0");
                case "mobile_data":
                    command = "settings get global mobile_data";
                    result = getHostDevice().executeShell(command, timeout);
                    return result != null && !result.trim().equals("0");
                case "airplane_mode":
                    command = "settings get global airplane_mode_on";
                    result = getHostDevice().executeShell(command, timeout);
                    return result != null && !result.trim().equals("0");
                default:
                    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
            }
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            String error = "Failed to get connection " + option + " for device " + this.getDeviceInfo().getSerialNumber();
            _log.error(error, e);
            throw new InternalException(e, error, InternalException.DEVICE_INTERACTION);
        }
    }


    public void closeChromeDriver() {
        if (chromeDriver != null) {
            try {
                chromeDriver.close();
            } catch (Exception e) {
                _log.error("Failed to close chrome driver", e);
            }
            chromeDriver = null;
        }
    }

    @Override
    public Object getControlObject() {
        return getHostDevice();
    }

    @Override
    public Screen getScreen(boolean withElements) {
        return getScreenImage(withElements);
    }

    @Override
    public Object getStream() {
        return getLogger();
    }

    @Override
    public Object findElementAt(Point point) {
        return getElementAt(point);
    }

    @Override
    public KeyEventHandler getReporter() {
        return getImageAgent();
    }
	

}
