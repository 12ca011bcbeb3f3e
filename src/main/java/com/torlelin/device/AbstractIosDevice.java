package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpAttributeCache;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.IosDeviceControl;
import com.torlelin.device.ios.ScreenSession;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.dom.wrapper.DumpNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.dom.wrapper.LocatorNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.appiphone.uinative.PooledHttpClient;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.UiScriptLocator;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.iphone.IphoneImageAgent;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.imagestudio.VersionUtils;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.devicelog.LogFileWriter;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import com.torlelin.device.ios.CannotEvaluateJSException;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.ios.safaricache.SafariCacheClearer;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.uinative.AccessibilityFrame;
import com.torlelin.image.agent.iphone.InstrumentationHttpClient;
import com.torlelin.config.ProductConfig;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.recorder.RecordingStatusHolder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import com.torlelin.k.util.Invokers;
import com.torlelin.image.ImageElement;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.recorder.SpecialKey;
import java.io.FileNotFoundException;
import java.util.Arrays;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosRunningProcess;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.IosProcess;
import com.torlelin.image.agent.LaunchFailedOnLockedDeviceException;
import com.torlelin.image.agent.appiphone.AppIPhoneInjector;
import com.torlelin.image.agent.iphone.IPhoneDevice;
import com.torlelin.recorder.locator.ElementLocator;
import java.util.Optional;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.config.ApplicationSource;
import com.torlelin.config.IosApplicationPreparer;
import com.torlelin.device.ios.MismatchedApplicationIdentifierEntitlementException;
import com.torlelin.device.ios.automation.XcAutomationDevice;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.appium.AppiumCapabilitiesManager;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appiphone.uinative.UiDumpTextExtractor;
import com.torlelin.imagestudio.app.EventData;
import com.torlelin.imagestudio.app.ListenerRegistry;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.MessageBundle;
import java.text.NumberFormat;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.DeviceUtils;
import com.torlelin.image.FailureResult;
import com.torlelin.image.ObjectReference;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.SuccessResult;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.image.agent.appiphone.uinative.ElementFrame;
import com.torlelin.image.agent.iphone.DeviceAgent;
import com.torlelin.image.xpath.OptionsFactory;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ZoneManager;
import java.awt.image.BufferedImage;
import org.json.JSONObject;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.imagestudio.AppUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ReporterFacade;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import java.util.Enumeration;
import java.util.Properties;
import java.util.stream.Collectors;
import org.python.google.common.collect.Maps;

/**
 * General iOS device. Includes both iPhone and iPad devices.
 * <p>
 * Base for iOS devices: shared launch, uninstall, browser, lookup and recording logic. Subclasses
 * supply prepareBrowser and unlockScreen.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice,
		DeviceTransform {
	private static final String SETTINGS_PLACEHOLDER_XPATH = "xpath=//*[@placeholder='Settings']";
	private static final String KEYBOARD_XPATH = "//*[@class='UIAKeyboard']";
	protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);

	/**
	 * Agent that launchWithCommand requires to be an AppIPhoneInjector, which is where it takes
	 * its UI automation from. checkKeyboardStatus closes the keyboard through it when it is an
	 * IosInjector.
	 */
	protected DeviceAgent injector;

	/**
	 * When true, native lookups reject an element that misses the visible screen area or reports
	 * itself not displayed. The constructor sets it false only when the device property
	 * check.visible is "false", in any case.
	 */
	protected boolean checkOnScreen = true;
	/**
	 * Method, value and index of the last findElementInRegion call. getElementProperty("dump",
	 * ...) repeats that same search on a fresh dump through findUIElement.
	 */
	protected String elementSearchKey = null;
	protected String elementSearchValue = null;
	protected int elementIndex = -1;
	/**
	 * OS version string. While it is null or "UNKNOWN", getScreenScale reads it from the device.
	 * Store it through setVersion so that numericVersion and the level flags stay in step with it.
	 */
	protected String version = null;
	/**
	 * Parsed form of version, read by isVersionAtLeast. It stays 0 until setVersion parses a
	 * value, so isVersionAtLeast(x) is false for any positive x before then.
	 */
	protected double numericVersion = 0;
	/**
	 * True for major version 7 and above, null until setVersion runs; isIos7Plus counts null as
	 * true. clickElement(String, CodeLoc) and isAppInstalled unbox it directly, so setVersion must
	 * have run before they are called.
	 */
	protected Boolean hybridEnabled = null;
   /**
    * Boxed, so null until set. isIos9Plus reads it, looking the version up first; an unknown
    * version counts as iOS 9 or higher.
    */
	protected Boolean dumpEnabled = null;
	/**
	 * Major version 10 or above, null until setVersion runs; isIos10Plus counts null as true.
	 */
	protected Boolean ios10=null;
	/**
	 * Major version exactly 8; isIos8 counts null as false. It picks the swapped-coordinate retry
	 * in closeKeyboardByClicking.
	 */
	protected Boolean ios8=null;
	
	protected PooledHttpClient httpClient = new PooledHttpClient();

	protected boolean analogRecording = false;
	public boolean forceTouchSupported = false;
	/**
	 * Time of the last launch, used in launchApplication. A local launch waits until 32 s have
	 * passed since this time; the initial -1 makes the difference large enough that no wait
	 * happens.
	 */
	long lastLaunchTime = -1;
	/**
	 * ImageSearchService that searchAndClean builds on its first use and reuses afterwards.
	 */
	ImageSearchService imageAgent = null;
	public final static String MAYFLY_BUNDLE_ID = "com.torlelin.Mayfly";
    /**
     * Holds the web inspector client and the enabled flag. When the flag is on (isChromeMode),
     * scripts and web lookups go through Safari tabs instead of native web view elements.
     */
    protected final WebkitClientHolder webkitClientHolder = new WebkitClientHolder(this);
	private IosDeviceContext deviceContext;
	protected long creationTime = System.currentTimeMillis();
	protected static long sharedTimestamp = 0L;
	/**
	 * Set by setVerbose. When true, dumpFromBuilder asks for non-instrumented elements only, even
	 * when the frontmost app's id does not start with com.apple.
	 */
	private boolean nonInstrumentedOnly = false;
	private Map<String, Collection<String>> cachedAttributes = null;
	private Integer cachedNumber = null;
	private boolean stateFlag = false;
	private Boolean cachedFlag = null;
	/**
	 * Boxed flag that dumpFromBuilder and getDumpInternal pass into every dump they build, and it
	 * may be null. setAutoRecovery stores it.
	 */
	private Boolean includeXcElementType;
    /**
     * Safari tab fixed by switchToTab. While it is null, scripts find their tab from the address
     * bar on each call. It is cleared when a script fails on it and before Safari is started by
     * ensureSafariRunning.
     */
    private Integer currentTabId = null;
	/**
	 * Last ChromeWebElement built on the web inspector path. captureRegion uses its dump to test
	 * whether a region lies under the Safari toolbar.
	 */
	private ChromeWebElement lastWebElement;
	private   boolean busy = false;
	
	/**
	 * Time of the last tap, which waitForClickInterval compares against clickTimeInterval.
	 */
	protected long lastActionTime=System.currentTimeMillis();
	/**
	 * Minimum gap between clicks in ms, loaded by loadClickTimeInterval; 0 or less turns the wait
	 * off. It is static, so every device shares one value.
	 */
	protected static long clickTimeInterval=0;

    /**
     * Lazy map from bundle id to web view class names, built from the "-webViewClass"
     * configuration properties under the instance lock in getWebViewClasses.
     */
    private Map<String, Collection<String>> webViewClasses = null;
	/**
	 * When not null, this overrides the SPLIT_VIEW_DUMP_IOS configuration; setVerboseLogging sets
	 * it.
	 */
	private Boolean splitViewDump = null;
	/**
	 * The usbmux bridge, written by lockControl or setIosBridge and read through getIosBridge. It
	 * is volatile, so a bridge bound on one thread is seen by readers on others.
	 */
	private volatile Object controlObject;
	/** The element the last find located; the element operations act on it. */
	private WebElement foundElement;
	/**
	 * Element that getElementProperty, getRowCount and the isLoading polling in waitForPageLoad
	 * read. waitForPageLoad assigns it from findElement when it is given no iframe selector.
	 */
	private WebElement currentElement;
	/**
	 * Last native web view element that findWebViewAt built.
	 */
	private WebElement webViewElement;
	/** The container the last native find located on screen. */
	private IosNativeElement lastNativeElement;

	/**
	 * Registers a location service for the device and fixes checkOnScreen from the check.visible
	 * property at construction time, so a later change to that property does not reach this
	 * instance.
	 */
	public AbstractIosDevice(DeviceInfo info) {
		super(info);
		registerFeature(DeviceFeature.LOCATION, new IosLocationService(this));
		checkOnScreen = !"false".equalsIgnoreCase(getDeviceProperty("check.visible"));
    }

    /** The longest a script in a web view may run, in milliseconds. */
    protected int getScriptTimeout() {
        return TunableDeviceProperty.WEBVIEW_TIMEOUT.readAsIntProperty(this);
    }

    /** True when the device is driven through the XC automation test runner. */
    protected boolean isXcAutomationMode() {
        // Both tests must hold: the agent is an IosInjector and its UI automation is an
        // XcAutomationDevice. Any other agent gives false.
        return getImageAgent() instanceof IosInjector && ((IosInjector) getImageAgent()).getUiAutomation() instanceof XcAutomationDevice;
    }

    /** The screen stream of the device, null when the agent is not an injector. */
    private IosInjector getScreenComponent() {
        return getImageAgent() instanceof IosInjector ? (IosInjector) getImageAgent() : null;
    }

    /** Safari pages are read from the native dump, not the web inspector, in non-instrumented mode. */
    private boolean usesSafariDump() {
        return isNonInstrumentedMode();
    }

    /** The instrumented browser is used unless the non-instrumented mode is on. */
    private boolean usesInstrumentedBrowser() {
        return !isNonInstrumentedMode();
    }

    protected ScreenSession getWebInspector(){
	    // Callers such as dumpCurrentPage and launchBrowser call this only to make sure the client
	    // has been created.
	    return webkitClientHolder.getWebkitClient();
    }

    @Override
    public boolean isChromeMode() {
        return webkitClientHolder.isEnabled();
    }

    /**
     * True only for widths 1536, 2048, 960 and 640. getVisibleScreenArea uses the answer to pick a
     * top inset of 40 or 20 pixels.
     */
    private static boolean isStandardWidth(final Rectangle r) {
		if (r.getWidth()==1536 || r.getWidth()==2048) {
			return true;
		} else if (r.getWidth()==960|| r.getWidth()==640) {
			return true;
		}
		return false;
	}

    /**
     * Collects every match depth-first, each node before its subviews, and returns the index-th
     * one, or null when index is past the end. Example: with three text matches, index 1 returns
     * the second one found in that order.
     */
    private static UIElement findUIElement(final String method, final String key, final int index, final UIElement[] root) {
		final ArrayList<UIElement> acc = new ArrayList<>();
		collectMatches(acc, method, key, index, root);
		return index < acc.size() ? acc.get(index) : null;
	}

	/**
	 * Method names compare without case, and "al" and "ai" are short for the accessibility label
	 * and identifier. Matching is exact equality, except partial_text, which is a substring test.
	 * An unknown method throws on the first node visited, so an empty array returns without error.
	 */
	private static void collectMatches(final ArrayList<UIElement> acc, final String method, final String key, final int index, final UIElement... currentNode) {
		for (final UIElement node : currentNode) {
			String methodUpperCase = method.toLowerCase();
			if (methodUpperCase.equals("text")) {
				if (key.equals(node.text)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("partial_text")) {
				if (node.text!=null && node.text.indexOf(key)!=-1) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("placeholder")) {
				if (key.equals(node.placeholder)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("accessibilitylabel") || methodUpperCase.equals("al")) {
				if (key.equals(node.accessibilityLabel)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("accessibilityidentifier") || methodUpperCase.equals("ai")) {
				if (key.equals(node.accessibilityIdentifier)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("value")) {
				if (key.equals(node.value)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("tag")) {
				// The tag is compared in its string form, so the key "5" matches tag 5.
				if (key.equals("" + node.tag)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("class")) {
				if (key.equals(node.clazz)) {
					acc.add(node);
				}
			} else {
				throw new RuntimeException("unsupported method: " + method);
			}

			// Subviews are searched after the node itself, which gives the matches in document
			// order.
			if (node.subviews != null) {
				collectMatches(acc, method, key, index, node.subviews);
			}

		}
	}

	@Override
	public boolean supportsAll(Set<Architecture> deviceArchitectures) {
		// Returns false when the set contains I386 or X86_64, and true otherwise, including for a
		// null set.
		if (deviceArchitectures != null) {
			if (deviceArchitectures.contains(Architecture.I386) || deviceArchitectures.contains(Architecture.X86_64)) {// simulator architectures are not supported
				return false;
			}
		}

		return  true;
	}

	/**
	 * Removes the application manager entries whose bundles match the two demo packages, then
	 * imports both demo .ipa files again. A failure during removal is logged and does not stop the
	 * import.
	 */
	public static void removeOldDemoApps() {
		try {
			AppItem app = ApplicationManager.getInstance().findApplicationByBundle(DeviceUtils.eriBankPackage);
			if (app != null) {
				int index = ApplicationManager.getInstance().indexOfApplication(app);
				ApplicationManager.getInstance().removeApplication(index);
			}
			app = ApplicationManager.getInstance().findApplicationByBundle(DeviceUtils.browserPackage);
			if (app != null) {
				int index = ApplicationManager.getInstance().indexOfApplication(app);
				ApplicationManager.getInstance().removeApplication(index);
			}
		} catch (Exception e) {
			_log.warn("Cannot delete old demo ios applications from application manager", e);
		}
		// These calls sit outside the try, so the import runs even when removal failed.
		importDemoApp(DeviceUtils.browserIpaName);
		importDemoApp("EriBank.ipa");
	}

	/**
	 * Any failure, a missing source file included, is logged rather than thrown.
	 */
	public static void importDemoApp(String demoApp) {
		try {
			resolveDemoApp(demoApp);
		} catch (Exception e) {
			_log.error("Error importing " + demoApp, e);
		}
	}

	/**
	 * Imports bin/ipas/<name> under the application base directory only when
	 * VersionUtils.needsUpdate() says so. The returned file lies in the apk directory whether or
	 * not an import happened or worked. A missing source file throws, but only when an update is
	 * needed.
	 */
	private static File resolveDemoApp(String demoApp) {
		File src = new File(getIpasDirectory(), demoApp);
		File dst = new File(DeviceUtils.getApkDirectory(), demoApp);

		if (!VersionUtils.needsUpdate()) {
			_log.debug("Demo applications have the same version as of the current installation");
			return dst;
		}

		if (!src.exists()) {
			throw new RuntimeException("File not found: " + src.getAbsolutePath());
		}

		try {
			ApplicationManager.getInstance().importApplication(src, NullProgressListener.getInstance());
		} catch (Exception e) {
			_log.warn("Could not import demo app " + src, e);
		}

		return dst;
	}

	private static File getIpasDirectory() {
		return new File(new File(AppConfiguration.getApplicationBaseDir().getAbsolutePath(), "bin"), "ipas");
	}

	/**
	 * Open or Ready state, the same test isLocked makes.
	 */
	@Override
	public boolean isRooted() {
		return getState().equals(DeviceStatus.Open) || getState().equals(DeviceStatus.Ready);
	}

	@Override
	public String getTextFieldSelector() {
		return "class=UITextField";
	}

	@Override
	public abstract void pushFile(String toPath) throws IOException;

	/**
	 * Finds the UI element which matches the given parameters, retrying until the timeout passes.
	 */
	@Override
	public WebElement findElementWithTimeout(String locatorType, String locatorString, int index,
			long timeout, Rectangle bounds, boolean fullyVisible, Rectangle requiredRect) {
		// Polls findElementInRegion. The region is requiredRect when fullyVisible is set and
		// bounds otherwise, and a found element is returned at once. A plain false result retries
		// straight away with no sleep; only an exception from the lookup brings the 500 ms pause.
		// A timeout of 0 still makes one attempt.
		long startFindingTime = System.currentTimeMillis();

		do {
			try {
				if (findElementInRegion(locatorType, locatorString, index, fullyVisible ? requiredRect
						: bounds, fullyVisible)) {
					return foundElement;
				}

				// This throw is caught by the catch below, which throws a fresh
				// ElementNotFoundException because the timeout has passed there too.
				if (System.currentTimeMillis() - startFindingTime > timeout) {
					throw new ElementNotFoundException("Failed to find element, " + locatorType + ": "
							+ locatorString);
				}
			} catch (Exception e) {
				if (!(e instanceof ElementNotFoundException)) {
					_log.warn(e);
				}

				if (System.currentTimeMillis() - startFindingTime > timeout) {
					throw new ElementNotFoundException("Failed to find element, " + locatorType + ": "
							+ locatorString);

				} else {
					ThreadUtils.sleep(500);
				}
			}
		} while (true);
	}

	@Override
	public WebElement findElementInArea(String locatorType, String locatorString, int index, long timeout,
			Rectangle bounds, boolean fullyVisible, Rectangle requiredRect) {
		return findElementWithTimeout(locatorType, locatorString, index, timeout, bounds, fullyVisible, requiredRect);
	}

	/** The position of the element the last lookup found (foundElement). */
	@Override
	public ElementPosition getLastFoundElement(boolean clear) {
		// Reads location and size from foundElement, so a lookup must have succeeded before this
		// is called.
		Point l = foundElement.getLocation();
		Dimension d = foundElement.getSize();
		return ImageRegion.fromRectangle(new Rectangle(l.x, l.y, d.width, d.height)).setElement(foundElement).build();
	}

	public abstract void setDebugLogging(final boolean enabled);

	/**
	 * Returns the device's image agent.
	 */
	@Override
	public abstract IphoneImageAgent getImageAgent();

    /**
     * Translates a locator method into UI script query syntax. A null method means "script", and
     * the key is sent as it is. Example: ("tag", "5") gives view tag:'5' timeout:1. partial_text
     * wraps the raw key in /.../ without quote escaping. Only the exact lower-case "class" picks
     * the class query. An unknown method yields null, which also skips the timeout suffix.
     */
    String toNativeQuery(final String method, final String explicitKey) {
		String normalizedMethod = method == null ? "script" : method.toLowerCase();
		String query = null;
		String key = "'" + UiScriptLocator.escapeQuotes(explicitKey) + "'";
		if (normalizedMethod.equals("script")) {
			query = explicitKey;
		} else if (method != null && method.equals("class")) {
			query = "view:" + key;
		} else if (normalizedMethod.equals("text")) {
			query = "view text:" + key;
		} else if (normalizedMethod.equals("partial_text")) {
			query = "view text:'/" + explicitKey + "/'";
		} else if (normalizedMethod.equals("placeholder")) {
			query = "view placeholder:" + key;
		} else if (normalizedMethod.equals("accessibilitylabel") || normalizedMethod.equals("al")) {
			query = "view accessibilityLabel:" + key;
		} else if (normalizedMethod.equals("accessibilityidentifier") || normalizedMethod.equals("ai")) {
			query = "view accessibilityIdentifier:" + key;
		} else if (normalizedMethod.equals("tag")) {
			query = "view tag:" + key;
		}
		// always give the query an explicit short timeout
		if (query!=null && !query.contains("timeout:")){
			// A query that already names its own timeout keeps it.
			query=query+" timeout:1";
		}
		return query;
	}

	private boolean findElementInRegion(String method, String explicitKey, int index, Rectangle rect, boolean fullyVisible) {
		// Example: method null with key "text=Login" becomes method "text" and key "Login". A key
		// without '=' keeps a null method, which toNativeQuery treats as a script.
		if (method == null) {
			int a = explicitKey.indexOf('=');
			if (a >= 0) {
				method = explicitKey.substring(0, a);
				explicitKey = explicitKey.substring(a + 1);
			}
		}
		// IndexedValue parses an index out of the key; when it finds one, that index replaces the
		// index argument.
		IndexedValue iv = new IndexedValue(explicitKey);
		if (iv.hasIndex) {
			explicitKey = iv.value;
			index = iv.index;
		}

		// Recorded before the search, so getElementProperty("dump") can redo it even when this
		// lookup fails.
		elementSearchKey = method;
		elementSearchValue = explicitKey;
		elementIndex = index;

		// Region path: candidates come from one flattened dump, sorted by
		// ElementPositionComparator, and index counts only those visible in rect. Example: index 1
		// with candidates A (outside), B and C (both visible) picks C.
		if (rect != null) {
			List<WebElement> candidates = findElements(method, explicitKey);
			Collections.sort(candidates, new ElementPositionComparator(this));

            int i = -1;
            for (WebElement candidate : candidates) {
                // In landscape, the cached location is cleared so that getLocation reads
                // the current position.
                if (isLandscape()) {
                    ((IosNativeElement) candidate).clearLocation();
                }
                Point location = candidate.getLocation();
                Dimension dimension = candidate.getSize();
                Rectangle candidateRect = new Rectangle(location.getX(), location.getY(), dimension.getWidth(), dimension.getHeight());
                if (ElementFinder.getInstance().isVisible(rect, candidateRect, fullyVisible)) {
                    i ++;
                    if (index == i) {
                        foundElement = candidate;
                        return true;
                    }
                }
            }
			return false;
		} else {
			// Screen path: the native element resolves itself lazily, so getLocation sends the
			// query and throws ElementNotFoundException when nothing matches.
			final String nativeQuery = toNativeQuery(method, explicitKey);
			IosNativeElement candidate = new IosNativeElement(this, deviceInfo, nativeQuery,
					index, getScale(), isLandscape(), getDeviceRectangle(), getIosBridge(), getImageAgent().getInstrumentationVersion(),version);
			try {
				Point location = candidate.getLocation();
				// With checkOnScreen set, an element that misses the visible area below the top
				// inset, or reports itself not displayed, counts as not found.
				if (checkOnScreen) {
					_log.debug("Check on screen");
					Dimension dimension = candidate.getSize();
					Rectangle r = new Rectangle(location.getX(), location.getY(), dimension.getWidth(), dimension.getHeight());

					Rectangle visibleScreenArea = getVisibleScreenArea();
					if (!visibleScreenArea.intersects(r)) {
						_log.debug("Found but not on screen");
						return false;
					}

					if (!candidate.isDisplayed()) {
						_log.debug("Element is found but not visible.");
						return false;
					}
				}
				foundElement = candidate;
				return true;
			} catch (ElementNotFoundException e) {
				_log.debug("Element could not be identified: " + e.getMessage());
			} catch (Exception e) {
				_log.warn("Exception during getLocation() ", e);
			}
		}

		return false;
	}


	/**
	 * Finds an HTML element inside a web view. The returned {@link HybridWebElement}
	 * holds the web view found in the current native dump as its context.
	 * @param webElementContext the web view context, or null / empty for the current context
	 * @param requiredRect
	 *            the region to search in, or null for the whole screen
	 */
	@Override
	public HybridWebElement findWebElement(String webElementContext, int contextIndex,
			String method, String key, int index, boolean adjustFontSize, Rectangle requiredRect,
			boolean forceCaptureWebviews, boolean autoScroll) {
		// An empty context string is treated the same as null, meaning the current context.
		if (webElementContext != null && webElementContext.isEmpty()) {
			webElementContext = null;
		}
		// The dump is non-instrumented only when the web inspector path is on.
		UiNode dump = dumpView(DumpOptions.builder()
				.setNonInstrumentedOnly(webkitClientHolder.isEnabled()).setCodeLocation(CodeLoc.CL0119).build());
		// method=key is passed as the launch URL. findWebViewAt reads it only when the context is
		// empty, where its web view suffix decides whether the default web view xpath is built.
		WebElement webview = findWebViewAt(webElementContext, contextIndex, method + "=" + key, 3000,
				dump, CodeLoc.CL0104);
		
		String webViewLocator = key;
		// Example: the key "id=foo;__webview=1" becomes "id=foo" before the element is built.
		if (webViewLocator.contains(";__webview=")) {
			webViewLocator = webViewLocator.split(Pattern.quote(";__webview="))[0];
		}
		
		HybridWebElement res = new HybridWebElement(this, method, webViewLocator, index, webview,
				adjustFontSize);
		res.setAutoScroll(autoScroll);
		res.setChrome(webkitClientHolder.isEnabled());
		// Without requiredRect only the first location is resolved; with it, every location inside
		// the rectangle is collected for index.
		if (requiredRect == null) {
			res.getLocation();
		} else {
			res.getLocations(requiredRect, forceCaptureWebviews, index);
		}
		if (autoScroll && webkitClientHolder.isEnabled()) {
			// captureRegion returns false when the element's center lies on a Safari toolbar, and
			// a forced scroll follows.
			if (!captureRegion(res.asRectangle(), new RegionLookup(index, requiredRect, false, null), true)) {
				res.doForcedScroll();
			}
		}
		return res;
	}

	/** The WEB zone lookup: findWebElement, with the same arguments. */
	@Override
	public WebElement findElementWithOptions(String webElementContext, int contextIndex, String method, String key, int index,
			boolean adjustFontSize, Rectangle requiredRect, boolean forceCaptureWebviews, boolean autoScroll) {
		return findWebElement(webElementContext, contextIndex, method, key, index, adjustFontSize, requiredRect, forceCaptureWebviews, autoScroll);
	}

    /**
     * Copies the device rectangle and removes a top band: 40 px for the widths isStandardWidth
     * accepts and 20 px for others. y is set to that value, not offset from r.y. Example: a
     * 640x1136 rectangle at 0,0 gives y 40 and height 1096.
     */
    private Rectangle getVisibleScreenArea() {
        Rectangle r = getDeviceRectangle();
        boolean isStandardWidth = isStandardWidth(r);
        Rectangle visibleScreenArea = new Rectangle(r.x, r.y, r.width, r.height);
        if (isStandardWidth) {
        	visibleScreenArea.y = 40;
        	visibleScreenArea.height -= 40;
        } else {
        	visibleScreenArea.y = 20;
        	visibleScreenArea.height -= 20;
        }
        return visibleScreenArea;
    }

	@Override
	public void tap() {
		// Needs a prior native find, waits out the click interval, clicks foundElement, and then
		// restarts the interval clock.
		requireNativeFind();
		waitForClickInterval();
		foundElement.click();
		resetLastActionTime();
	}

	@Override
	public void clearText() {
		requireNativeFind();
		foundElement.clear();
	}

	@Override
	public void typeText(String text, ControllerInterface bridge, ImageRegion elementRect) {
		requireNativeFind();

		// Only {enter} and {ENTER} become newlines; other case variants are sent as typed.
		text = text.replaceAll("\\{enter\\}", "\n");
		text = text.replaceAll("\\{ENTER\\}", "\n");
		foundElement.sendKeys(text);

        // Only an empty text, with a bridge and an element region, triggers this check. If
        // selection grabbers appear within 1 s inside the element's rectangle, a backspace deletes
        // the selected text.
        if (text != null && text.isEmpty() && bridge != null && elementRect != null) {
            final String xPath = "xpath=(//*[@class='UITextRangeView']/*[@class='UISelectionGrabber'])";
            String regionPosition = "pos";

            Map<?, Object> res = bridge.waitForElementToAppear("NATIVE", xPath, 0, 1000,
                    new Rectangle(elementRect.getLocation(), new java.awt.Dimension(elementRect.getWidth(), elementRect.getHeight())),
                    LocatorType.NATIVE, false, null, false, false, null);

            // The reply counts as found only when it maps the key "pos" to a non-null value.
            boolean selectionAppears = res != null
                    && res.containsKey(regionPosition)
                    && res.get(regionPosition) != null;

            if (selectionAppears) {
                // The function sendKeys() does not delete a text so we need
				// to delete the selected text manually
                sendKeys("{BKSP}", null, -1, false, 0, 0);
            }
        }
    }

	@Override
	public String getElementText() {
		requireNativeFind();
		return foundElement.getText();
	}

	@Override
	public String getText() {
		return getElementText();
	}

	@Override
	public String getElementAttribute(String element, String attributeName) {
		// Casts foundElement to IosNativeElement, so it must come from a native lookup, and runs
		// the picker action named by the element argument with the attribute name.
		requireNativeFind();
		IosNativeElement e = (IosNativeElement)foundElement;
		return e.runPickerAction(element, attributeName);
	}

	/**
	 * Returns the pixel scale derived from the short side of the screen size.
	 * @return 2 or 3 for the known high resolution screens, otherwise 1.
	 */
	@Override
	public double getScale() {
	    int scale = 1;
	    java.awt.Dimension dimension = getPhysicalScreenSize();
	    if (null != dimension) {
	        // Example: a 1242x2208 screen has short side 1242 and gives 3; 768x1024 gives 1
	        // because 768 is not listed. A null physical size also gives 1.
	        int shortWidth = Math.min(dimension.width, dimension.height);
	        if (shortWidth == 640
	                || shortWidth == 1536
	                || shortWidth == 750
	                || shortWidth == 1080
	                || shortWidth == 2048) {
	            scale = 2;
	        } else if(shortWidth == 1242
                    || shortWidth == 1125) {
                scale = 3;
            } else {
                scale = 1;
            }
	    }

	    return scale;
	}

	@Override
	public boolean rebootDevice(long timeoutMs) {
		// Closes the image agent before rebooting. The result tells whether the device came back
		// before timeoutMs, counted from the reboot request, had passed.
		boolean ready = false;
		long deadline = 0;
		IphoneImageAgent agent = getImageAgent();
		if (agent != null) {
			agent.close();
		}
		// Local devices reboot by serial number and are polled through isReady. Remote ones go
		// through the agent service and are polled through the cloud server cache.
		if (!deviceInfo.isRemote()) {
			AppLauncher.close(deviceInfo.getSerialNumber());
			try {
				IosDeviceControl.reboot(deviceInfo.getSerialNumber());
			} catch (Exception e) {
				_log.warn("Could not reboot device " + deviceInfo, e);
			}
			try {
				// The deadline starts after the reboot call, and the 25 s sleep counts against it.
				// The do-while polls at least once, so even a short timeout gets one check about
				// 30 s after the request.
				deadline = System.currentTimeMillis() + timeoutMs;
				TimeUnit.SECONDS.sleep(25);
				do {
					// 05 is an octal literal, equal to 5.
					TimeUnit.SECONDS.sleep(05);
					try {
						if (isReady()) {
							ready = true;
							break;
						}
					} catch (Exception e1) {}
				} while (System.currentTimeMillis() < deadline);
			} catch (InterruptedException ie) {}
		} else {
			String filePath = null;
			IosDevicesService service = null;
			boolean isMonitoring = false;
			try {
				String addr[] = deviceInfo.getUniqueId().split(":");
				service = AgentManagementClientFactory.createIosService(addr[0], Integer.parseInt(addr[1]), 30000, deviceInfo.isAgentSecured());
				// stopMonitoring's result is handed back to startMonitoring in finally so that the
				// earlier monitoring state is restored. The log writer is restarted from the path
				// that LogFileWriter.stop returned.
				isMonitoring = DeviceManager.stopMonitoring(this);
				filePath = LogFileWriter.stop(this, "Reboot");

				service.rebootDevice(deviceInfo.getSerialNumber());
				deadline = System.currentTimeMillis() + timeoutMs;
				// wait 25 secs before polling the device status
				TimeUnit.SECONDS.sleep(25);
				do {
					TimeUnit.SECONDS.sleep(5);
					try {
						// The device counts as back when the second whitespace-separated word of
						// its cloud status is "online". Lookup errors count as not ready yet.
						String status[] = CloudServerCache.CACHE.getCloudServerDeviceInfo(deviceInfo.serialNumber).getDeviceStatus().split("\\s");
						if (status != null && status.length >= 2) {
							if ("online".equals(status[1])) {
								ready = true;
								break;
							}
						}
					} catch (Exception e) {
					}
				} while (System.currentTimeMillis() < deadline);
			} catch (Exception e) {
				_log.warn("Could not reboot device " + deviceInfo, e);
			} finally {
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
				DeviceManager.startMonitoring(this, isMonitoring);
				if (filePath != null) {
					LogFileWriter.start(this, filePath, true);
				}
			}
		}
		// Reached on both paths; a failed local or remote reboot call also ends here with ready
		// false.
		if(!ready) {
			_log.warn("Timed out waiting for device to return after reboot. Configured timeout " + (timeoutMs / 1000) + " sec");
		}
		return ready;
	}

	/**
	 * Safari, by bundle id or the name "Safari", turns the web inspector path on after creating
	 * the client; any other activity turns it off; null changes nothing. NoWebInspectorDetected
	 * closes the client and propagates. Other failures close the client quietly and leave the
	 * enabled flag as it was.
	 */
	protected void setWebInspectorForActivity(final String activity) {
		if (activity==null){
			return;
		}

        if ("com.apple.mobilesafari".equals(activity) || "Safari".equals(activity)) {
			try {
				getWebInspector();//will initialize the client
                webkitClientHolder.setEnabled(true);
			} catch (NoWebInspectorDetected e) {
				webkitClientHolder.close();
				throw e;
			}catch (Exception e) {
			    webkitClientHolder.close();
			}
        } else {
            webkitClientHolder.setEnabled(false);
        }
    }

	@Override
	public UiNode dumpScreen(DumpOptions options) {
		return dumpView(options);
	}

	@Override
	public UiNode dumpView(final DumpOptions dumpOptions) {
        // Builds the dump tree. When the options carry a code location and do not ask for all
        // attributes, the known xpaths are registered with DumpAttributeCache and a LocatorNode
        // root is used; otherwise the root is a DefaultDumpNode. Returns null when the device
        // reports no roots.
        long start = System.currentTimeMillis();

        UIElement[] roots = null;
		String[] rootIdBox = new String[1];
		final CodeLocatable codeLocatable = dumpOptions.getCodeLocation();
        boolean useMappedAttributes = codeLocatable != null && !dumpOptions.toDumpAllAttributes();
        if (useMappedAttributes) {
			for (String text : dumpOptions.getKnownXpaths()) {
				DumpAttributeCache.getInstance().requestAttributesFromText(codeLocatable, text);
			}
		}
        // Read before dumping; applyActivity prefers it as the tree's activity.
        String bundleId = getFrontmostBundleId();

		// The -1, -2 coordinates are not sent because atPoint is false. Passing flatten as false
		// keeps the hierarchy, and rootIdBox receives the decoded JSON text, which becomes the
		// root id.
		roots = dumpElements(-1, -2,
				false, false, dumpOptions, rootIdBox);
		_log.debug("dump time: " + (System.currentTimeMillis() - start));
		if (roots != null && roots.length > 0) {
		    Rectangle dr = getDeviceRectangle();
            // The root uses the plain oriented transform at the device scale, while each top-level
            // element below gets its own transform from chooseTransform at the scale
            // findDumpByRect derives.
            OrientedRectangleTransform baseTransform = new OrientedRectangleTransform(getScale(), isLandscape(), getPhysicalScreenSize(), isIpad(), version);
            String rootId = rootIdBox[0];
            DumpNode root = useMappedAttributes
					? new LocatorNode(null, baseTransform, rootId, codeLocatable, this, dumpOptions)
					: new DefaultDumpNode(null, baseTransform, rootId);
			root.setIgnoredFlag(true);
            double dumpScale = findDumpByRect(roots, dr);
            for (UIElement ue : roots) {
				RectangleTransform transform = chooseTransform(ue, dumpScale);
				root.appendChild(new IosDumpNode(ue, root, transform, rootId));
			}
            applyActivity(bundleId, root, roots[0]);
			// Every dump switches the web inspector path on or off to match the app found on
			// screen.
			setWebInspectorForActivity(root.getActivity());
            // Rescales landscape nodes, removes nodes without a frame, and then marks hidden,
            // on-screen and top elements, in that order.
            applyDumpAdjustments(dr, root, dumpScale);
            return root;
		}
        return null;
	}

    private void applyDumpAdjustments(Rectangle dr, DumpNode root, double dumpScale) {
        scaleNodes(root, dumpScale);
        pruneChildren(root);
        boolean inSplitView = isIos10Plus() && "com.apple.springboard".equals(root.getActivity());
        IosDumpNode.propagateHidden(root, false, inSplitView);
        IosDumpNode.markOnScreen(root, dr);
        // markTopElements gets true when the root has no children left after pruning.
        IosDumpNode.markTopElements(root, !root.hasChildren());
    }

    private void pruneChildren(DumpNode root) {
		// Iterates over a copy because children are removed inside the loop. Only exact
		// IosDumpNode instances are examined. A node with a null accessibility frame is removed
		// together with its subtree, and any other is pruned recursively.
		for (UiNode child : new LinkedList<>(root.getChildren())) {
			if (child.getClass().equals(IosDumpNode.class)) {
				IosDumpNode ios10Node = (IosDumpNode) child;
				if (ios10Node.getElement().accessibilityFrame == null) {
					root.removeChild(child);
				} else {
					pruneChildren(ios10Node);
				}
			}
		}
	}

    private void scaleNodes(DumpNode root, double dumpScale) {
		// Rescaling happens only in landscape and when isIos9Plus() holds. Keyboard windows
		// always get the flip transform, and a node that fails to scale keeps its current
		// transform.
		if (isLandscape() && isIos9Plus() && root != null && root.hasChildren()) {
			try {
				// Only the root's direct children get a new transform, and the loop runs over a
				// copy of the child list.
				for (UiNode child : new LinkedList<>(root.getChildren())) {
					if (child.getClass().equals(IosDumpNode.class)) {
						IosDumpNode ios10Node = (IosDumpNode) child;
						if(ios10Node != null && ios10Node.getElement() != null && ios10Node.getElement().clazz != null && ios10Node.getElement().clazz.equals("UIAKeyboard")){
								ios10Node.setTransform(new FlipScaleRectangleTransform(dumpScale, true, getPhysicalScreenSize()));
						} else{
							try {
								ios10Node.setTransform(chooseTransform(ios10Node.getElement(), dumpScale));
							} catch (Exception e) {
								continue;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Get the device's UI dump, altering the attributes collected
	 * by passing the code location and the xpaths of interest.
	 */
	@Override
	public UiNode dumpHierarchy(CodeLocatable codeLoc, String... knownXpaths) {
		return dumpWithKnownXpaths(codeLoc, knownXpaths);
	}

	@Override
	public UiNode dumpWithKnownXpaths(CodeLocatable codeLoc, String... knownXpaths) {
		DumpOptionsBuilder builder = DumpOptions.builder().setCodeLocation(codeLoc);
		// A null xpath array is allowed and adds nothing.
		if (knownXpaths != null) {
			for (String xpath : knownXpaths) {
				builder.addKnownXpath(xpath);
			}
		}
		return dumpFromBuilder(builder);
	}

	private UiNode dumpFromBuilder(DumpOptionsBuilder builder) {
		// Applied to every dump built here, even when the value is null.
		builder.setIncludeXCElementType(includeXcElementType);
		// On a device where isNonInstrumentedMode() holds, and outside split view, only non-instrumented
		// elements are dumped when an Apple app is frontmost or nonInstrumentedOnly is set.
		if (isNonInstrumentedMode() && !isSplitViewDump()) {
			String frontmostBundleId = getFrontmostBundleId();
            if ((frontmostBundleId != null && frontmostBundleId.startsWith("com.apple."))
                    || nonInstrumentedOnly) {
				builder.setNonInstrumentedOnly(true);
			}
		}

		return dumpView(builder.build());
	}

	/**
	 * Takes the first root whose frame starts at 0,0. On models that need native scale adaptation,
	 * the device scale is replaced by the screen's short side divided by the root's when the two
	 * disagree. Without such a root, or on other models, getScale() is returned.
	 */
	protected double findDumpByRect(UIElement[] roots, Rectangle dr) {
		Rectangle rect = null;
		for (UIElement e : roots) {
			if (e.accessibilityFrame != null && e.accessibilityFrame.getOrigin().x == 0 && e.accessibilityFrame.getOrigin().y == 0) {
				rect = new Rectangle((int) e.accessibilityFrame.getOrigin().x, (int) e.accessibilityFrame.getOrigin().y, (int) e.accessibilityFrame.getSize().width, (int) e.accessibilityFrame.getSize().height);
				break;
			}
		}
		
		double scale = getScale();
		if (null != rect) {
		    // Example: scale 3, root 414x736 and device rectangle 1080x1920 give 414*3 = 1242,
		    // which is not 1080, so the scale becomes 1080/414, about 2.61.
		    if (deviceInfo.getDeviceModel().needsNativeScaleRateAdaptation()) {
		        int shortRootSize = Math.min(rect.width, rect.height);
		        int shortScreenSize = (int) Math.min(dr.getWidth(), dr.getHeight());
		        if ((shortRootSize * scale) != shortScreenSize) {
                    scale = shortScreenSize / (double) shortRootSize;
                }
		    }
		}

		return scale;
	}

	private RectangleTransform chooseTransform(UIElement rootElement,
			double dumpScale) {
		// getScreenScale() reads the version from the device and stores it through setVersion, so
		// numericVersion is current for the tests below.
		if (version == null || version.equalsIgnoreCase("UNKNOWN")) {
			getScreenScale();
		}
		// The special transforms apply only in landscape and when the version is known to be
		// at least 8.0. In every other case the oriented transform at the end is used.
		boolean engaged = isLandscape() && version != null && isVersionAtLeast(8.0);
		// Reads numericVersion, so 9.0 and above count here.
		boolean ios9 = isVersionAtLeast(9.00);
		if (engaged) {
			// Test order: a portrait UITextEffectsWindow flips; split view or a landscape root
			// scales without flipping; any other portrait root flips; on 9+ a root that is neither
			// portrait nor landscape still scales. On 8.x such a root falls through to the
			// oriented transform.
			if (isPortrait(rootElement, ios9) && rootElement.clazz != null && rootElement.clazz.equals("UITextEffectsWindow")) {
					return new FlipScaleRectangleTransform(dumpScale, true, getPhysicalScreenSize());
			} else if (isSplitViewDump() || isLandscape(rootElement)) {
				return new ScaleRectangleTransform(dumpScale, true, getPhysicalScreenSize());
			} else if (isPortrait(rootElement, ios9)) {
				return new FlipScaleRectangleTransform(dumpScale, true, getPhysicalScreenSize());
			}else if (ios9) {
				return new ScaleRectangleTransform(dumpScale, true, getPhysicalScreenSize());
			}
		}
		return new OrientedRectangleTransform(dumpScale, isLandscape(), getPhysicalScreenSize(),
				isIpad(), version);
	}

	/**
	 * Wider than tall. A square root or a missing frame counts as not landscape.
	 */
	private boolean isLandscape(UIElement rootElement) {
		if (rootElement != null && rootElement.accessibilityFrame != null && rootElement.accessibilityFrame.getSize() != null) {
			return rootElement.accessibilityFrame.getSize().width > rootElement.accessibilityFrame.getSize().height? true : false;
		} else {
			return false;
		}
	}

    /**
     * Taller than wide counts as portrait. A root that is not taller is judged by its first
     * subview's frame. A portrait root, when deep is set, is judged again by its first subview
     * that is a UIAWindow, or has known superclass UIWindow, and has a frame; without such a
     * subview it stays portrait.
     */
    private boolean isPortrait(UIElement element, boolean deep) {
        boolean res = false;
        if (element != null && element.accessibilityFrame != null && element.accessibilityFrame.getSize() != null) {
            res = element.accessibilityFrame.getSize().width < element.accessibilityFrame.getSize().height;
            if (!res) {
                if (element.subviews != null && element.subviews.length > 0
                        && element.subviews[0] != null
                        && element.subviews[0].accessibilityFrame != null
                        && element.subviews[0].accessibilityFrame.getSize() != null) {

                    res = element.subviews[0].accessibilityFrame.getSize().width < element.subviews[0].accessibilityFrame.getSize().height;
                }
            } else if (deep) {
                if (element.subviews != null && element.subviews.length > 0) {
                    for (UIElement e : element.subviews) {
                        AccessibilityFrame frame = e.accessibilityFrame;
                        if ((e.clazz != null && e.clazz.length() > 0 && e.clazz.equals("UIAWindow") ||
                                (e.knownSuperClass != null && e.knownSuperClass.length() > 0 && e.knownSuperClass.equals("UIWindow")))
                                && frame != null && frame.getSize() != null) {

                            return frame.getSize().width < frame.getSize().height;
                        }
                    }
                }
            }
        }

        return res;
    }

    private void applyActivity(final String focusedApp, DumpNode node, UIElement element) {
        // The node is marked ignored when the first root element comes from the automator.
        node.setIgnored(element.isAutomator);

        // The activity comes from the given focused app. Failing that, a root with no children
        // takes the agent's bundle identifier info, and one with children takes a fresh
        // frontmost-bundle lookup. Failures leave the activity unset.
        if (StringUtils.isNotEmpty(focusedApp)) {
            node.setActivity(focusedApp);
        } else if (!node.hasChildren()) {
            try {
                String bundle = this.getDeviceInfoText(AppInfoKey.BUNDLE_IDENTIFIER);
                node.setActivity(bundle);
            } catch (Exception e) {
            }
        } else {
            try {
                String frontMost = getFrontmostBundleId();
                if (frontMost != null) {
                    node.setActivity(frontMost);
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    public Map<AppInfoKey, String> getAppInfo() {
        // Queries each AppInfoKey from the image agent. A failure stops the loop and keeps the
        // keys read so far; in non-instrumented mode BUNDLE_IDENTIFIER is then filled from
        // getUiAutomation().getDeviceUdid().
        Map<AppInfoKey, String> app_map = new HashMap<AppInfoKey, String>();
        try {
            for (AppInfoKey k : AppInfoKey.values()) {
                getDeviceInfoText(k);
                app_map.put(k, getDeviceInfoText(k));
            }

        } catch (Exception er) {
            if (isNonInstrumentedMode()) {
                final String frontmostBundleId = ((IosInjector) getImageAgent()).getUiAutomation().getDeviceUdid();
                app_map.put(AppInfoKey.BUNDLE_IDENTIFIER, frontmostBundleId);

            }
        }
        return app_map;
    }

    public String getFrontmostBundleId() {
        // Non-instrumented mode takes the value from getUiAutomation().getDeviceUdid() of the
        // IosInjector agent; otherwise the BUNDLE_IDENTIFIER entry of getAppInfo is used. Failures
        // are logged and give null, and a non-IosInjector agent fails its cast inside this try.
        String bundle = null;
        try {
            if (isNonInstrumentedMode()) {
                final String frontmostBundleId = ((IosInjector) getImageAgent()).getUiAutomation().getDeviceUdid();
                bundle = frontmostBundleId;
            } else {
                Map<AppInfoKey, String> states = getAppInfo();
                bundle = states.get(AppInfoKey.BUNDLE_IDENTIFIER);
            }
        } catch (Exception er) {
            _log.warn("Could not retrieve frontmost application bundle." + er);
        }

        return bundle;
    }

    public UIElement[] dumpElements(int x, int y, boolean atPoint, boolean flatten, DumpOptions options, String[] out_res){
    	long start = System.currentTimeMillis();
    	Map<String, String >params = new HashMap<String, String>();
    	// Coordinates are sent only for a lookup at a point; otherwise the whole tree is
    	// requested.
    	if(atPoint){
    		params.put("x", String.valueOf(x));
    		params.put("y", String.valueOf(y));
    	}
    	ByteArrayOutputStream buffer = sendCommand("dump", params);
    	String utf16String = null;
    	JsonObject result = null;
    	JsonParser parser = new JsonParser();
    	JsonReader reader = null;
    	try {
        	// The reply is decoded as UTF-16 first. When decoding or parsing fails, it is decoded
        	// again as UTF-8.
        	utf16String = new String(buffer.toByteArray(),"UTF-16");
        	_log.debug(utf16String);
        	// Boolean values for these keys are rewritten to numbers before parsing, so
        	// {"isEnabled":true} becomes {"isEnabled":1}. The rewrite works on the text, so only
        	// that exact spelling, without spaces, is changed.
        	if(utf16String.contains("\"isEnabled\":true") || utf16String.contains("\"isEnabled\":false")) {
        		utf16String = utf16String.replaceAll("\"isEnabled\":true", "\"isEnabled\":1");
        		utf16String = utf16String.replaceAll("\"isEnabled\":false", "\"isEnabled\":0");
        	}
        	// The same rewrite for this key, which also maps onto a numeric field.
        	if(utf16String.contains("\"isFirstResponder\":true") || utf16String.contains("\"isFirstResponder\":false")) {
        		utf16String = utf16String.replaceAll("\"isFirstResponder\":true", "\"isFirstResponder\":1");
        		utf16String = utf16String.replaceAll("\"isFirstResponder\":false", "\"isFirstResponder\":0");
        	}
        	reader = new JsonReader(new StringReader(utf16String));
        	result = parser.parse(reader).getAsJsonObject();
		} catch (Exception e) {
			// fall back to UTF-8
			try {
				// UTF-8 retry with the same rewrites; a parse failure here propagates to the
				// caller.
				utf16String = new String(buffer.toByteArray(),"UTF-8");
				_log.debug(utf16String);
	        	if(utf16String.contains("\"isEnabled\":true") || utf16String.contains("\"isEnabled\":false")) {
	        		utf16String = utf16String.replaceAll("\"isEnabled\":true", "\"isEnabled\":1");
	        		utf16String = utf16String.replaceAll("\"isEnabled\":false", "\"isEnabled\":0");
	        	}
	        	if(utf16String.contains("\"isFirstResponder\":true") || utf16String.contains("\"isFirstResponder\":false")) {
	        		utf16String = utf16String.replaceAll("\"isFirstResponder\":true", "\"isFirstResponder\":1");
	        		utf16String = utf16String.replaceAll("\"isFirstResponder\":false", "\"isFirstResponder\":0");
	        	}
				reader = new JsonReader(new StringReader(utf16String));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

        	result = parser.parse(reader).getAsJsonObject();
		}

    	// Receives whichever decoded text was parsed, UTF-16 or UTF-8.
    	if(out_res != null) {
    		out_res[0] = utf16String;
    	}

    	JsonElement jsonElement = null;
    	UIElement element = null;
    	// Without atPoint, the reply's "subviews" array holds the roots. With atPoint, the whole
    	// reply is one element.
    	if(!atPoint){
    		jsonElement = result.get("subviews");
	    	UIElement[] elementArray = new Gson().fromJson(jsonElement, UIElement[].class);
	    	if(!flatten){
	    		return elementArray;
	    	}

	    	_log.debug("gson object size: " + elementArray.length);
	    	final ArrayList<UIElement> result_array = new ArrayList<UIElement>();
	    	// UIElement.collectElementIn expands each root into one flat list; findElements and
	    	// getElementProperty iterate lists like this.
	    	for(UIElement iUIElement : elementArray){
	    		UIElement.collectElementIn(-1, -1,  iUIElement, result_array);
	    	}

	    	_log.debug("UI grap " + (System.currentTimeMillis() - start)
            + " element count = " + result_array.size());
	    	return result_array.toArray(new UIElement[0]);


    	}else{
    		element = new Gson().fromJson(result, UIElement.class);
    		return new UIElement []{element};
    	}


	}

    protected ByteArrayOutputStream sendCommand(final String command,
            final Map<String, String> params) {
        // Uses the port that transform() maps OLD_UI to and the host that resolveHost returns.
        // Both return their input in this class, and subclasses can override either.
        BridgePort port = transform(BridgePort.OLD_UI);
        String host = deviceInfo.getHost();
        String resolvedHost = resolveHost(host);
        return InstrumentationHttpClient.getWithRetry(getIosBridge(), resolvedHost,
                command, params, port);
    }

    protected String resolveHost(final String host) {
        return host;
    }

    protected void requireNativeFind(){
         // Guard for element operations: it throws unless lastNativeElement is set, which in this
         // class happens only in clickElement(String, String, int) after its on-screen check
         // passes.
         if(lastNativeElement == null){
             throw new RuntimeException("Before you can operate on an object you should use nativeFind.");
         }
     }


    /**
     * Splits a locator into method and value by its prefix. class=, accessibilitylabel= and
     * accessibilityidentifier= match in any case, while al=, ai=, text=, partial_text and
     * placeholder= must be lower case. Anything else becomes a text search on the whole locator.
     * Example: "AL=OK" matches no prefix and is searched as the text "AL=OK".
     */
    private String[] parseLocator(String locator){
        String methodName = null;
        String finderStr = locator;
        if(finderStr.toLowerCase().startsWith("class=")){
            methodName = "class";
            finderStr = finderStr.substring("class=".length());
        }else if(finderStr.toLowerCase().startsWith("accessibilitylabel=")){
            methodName = "accessibilityLabel";
            finderStr = finderStr.substring("accessibilitylabel=".length());
        }else if(finderStr.toLowerCase().startsWith("accessibilityidentifier=")){
            methodName = "accessibilityIdentifier";
            finderStr = finderStr.substring("accessibilityidentifier=".length());
        }else if(finderStr.startsWith("al=")){
            methodName = "accessibilitylabel";
            finderStr = finderStr.substring("al=".length());
        }else if(finderStr.startsWith("ai=")){
            methodName = "accessibilityIdentifier";
            finderStr = finderStr.substring("ai=".length());
        }else if(finderStr.startsWith("text=")){
            methodName = "text";
            finderStr = finderStr.substring("text=".length());
        }else if(finderStr.startsWith("partial_text")){
            methodName = "partial_text";
            finderStr = finderStr.substring("partial_text=".length());
        }else if (finderStr.startsWith("placeholder=")) {
            methodName = "placeholder";
            finderStr = finderStr.substring("placeholder=".length());
        }else{
            methodName = "text";
        }

        return new String[]{methodName, finderStr};

    }

    @Override
    public List<WebElement> findElements(String methodName, String finderStr) {
        // Works on the whole tree, flattened, from one fresh dump.
        final UIElement[] root = dumpElements(-1, -1, false, true, DumpOptions.getDefaultInstance(), null);
        ArrayList<WebElement> result = new ArrayList<WebElement>();
        // A null method with a locator is parsed by parseLocator. When both are null, every
        // element is returned.
        if(methodName == null && finderStr != null){
            String methodAndLocator[] = parseLocator(finderStr);
            methodName = methodAndLocator[0];
            finderStr = methodAndLocator[1];
        }

        String operation = null;
        if(methodName != null){
            operation = methodName.toLowerCase();
        }

        double scale_coeff = findDumpByRect(root, getDeviceRectangle());
        RectangleTransform transform = new OrientedRectangleTransform(getScale(), isLandscape(), getPhysicalScreenSize(), isIpad(), version);
    

        for(UIElement i : root){
            IosNativeElement stub = this.newElementWrapper(i);
            // Each UIWindow element gets its own chooseTransform result, which then applies to
            // that window and to the elements after it in the flat list. Example: for [W1, a, b,
            // W2, c], a and b use W1's transform and c uses W2's.
            transform = adjustFinder(scale_coeff, transform, i);
            stub.bounds = transform.transform(stub.bounds);
            if(methodName == null && finderStr == null){
                result.add(stub);
            }
            else if(operation.equals("text")){
                if(finderStr.equals(i.text)){
                    stub.setSelector("view text:'" + UiScriptLocator.escapeQuotes(finderStr) + "'");
                    result.add(stub);
                }
            }
            else if (operation.equals("partial_text")) {
                if (i.text != null && (i.text.indexOf(finderStr) != -1)) {
                    stub.setSelector("view text:'/" + UiScriptLocator.escapeQuotes(finderStr) + "/'");
                    result.add(stub);
                }
            }else if(operation.equals("placeholder")){
                if(finderStr.equals(i.placeholder)){
                    stub.setSelector("view placeholder:'" + UiScriptLocator.escapeQuotes(finderStr) + "'");
                    result.add(stub);
                }
            }else if(operation.equals("accessibilitylabel") || operation.equals("al")){
                if(finderStr.equals(i.accessibilityLabel)){
                    stub.setSelector("view accessibilityLabel:'" + UiScriptLocator.escapeQuotes(finderStr) + "'");
                    result.add(stub);
                }
            }else if(operation.equals("accessibilityidentifier") || operation.equals("ai")){
                if(finderStr.equals(i.accessibilityIdentifier)){
                    stub.setSelector("view accessibilityIdentifier:'" + UiScriptLocator.escapeQuotes(finderStr) + "'");
                    result.add(stub);
                }
            }else if(operation.equals("tag")){
                // Unlike the other selectors, the tag value is not quote-escaped; tags are
                // compared as text.
                if (finderStr.equals("" + i.tag)) {
                    stub.setSelector("view tag:'" + finderStr + "'");
                    result.add(stub);

                }
            }else if(operation.equals("class")){
                if(finderStr.equals(i.clazz)){
                    stub.setSelector("view:'" + UiScriptLocator.escapeQuotes(finderStr) + "'");
                    result.add(stub);
                }
            }else{
                throw new RuntimeException("unsupported method: " + methodName);
            }
        }
        return result;
    }

    private RectangleTransform adjustFinder(double scale_coeff, RectangleTransform transform, UIElement i) {
        // Elements whose class or known superclass is UIWindow, in any case, get a new transform;
        // all others keep the one passed in.
        String clazz = (i.clazz != null ? i.clazz : "");
        String knownSuper = (i.knownSuperClass != null ? i.knownSuperClass : "");
        if(clazz.equalsIgnoreCase("UIWindow") || knownSuper.equalsIgnoreCase("UIWindow")){
            transform = chooseTransform(i, scale_coeff);
        }
        return transform;
    }

    public IosNativeElement newElementWrapper(UIElement i) {
        IosNativeElement e = new IosNativeElement(this, this.deviceInfo, null, 0, getScale(), isLandscape(), getDeviceRectangle(), getIosBridge(), getImageAgent().getInstrumentationVersion(), version);
        // Bounds are copied from the accessibility frame in dump units, untransformed, and callers
        // transform them. The element needs a non-null frame.
        e.bounds = new Rectangle((int)i.accessibilityFrame.origin.x, (int)i.accessibilityFrame.origin.y, (int)i.accessibilityFrame.size.width, (int)i.accessibilityFrame.size.height);
        e.setElement(i);
        return e;
    }

    @Override
    public boolean clearHybridCache(boolean androidHybdrid, boolean iOSHybdrid)
    {


        // Returns false below iOS 7; a still-unknown version counts as 7 or higher.
        if (!isIos7Plus())
        {

            _log.debug("hybridClearCache is not supported on iOS versions lower than 7");
            return false;
        }

        if (!androidHybdrid && !iOSHybdrid)
        {
            return true;
        }

        // On iOS 9+ the cache clearer is created without the two flags; below 9 it receives them.
        if (isIos9Plus())
        {


            SafariCacheClearer cleaner = SafariCacheClearer.create(
                this,this.isIpad(), getImageAgent().isLandscape());

            return cleaner.clearCache();
        }

        SafariCacheClearer cacheClearer = SafariCacheClearer.create(this,this.isIpad(), this.getImageAgent().isLandscape(), androidHybdrid, iOSHybdrid);
        return cacheClearer.clearCache();
    }

    /** The hybrid clear cache command: cookies and cache as clearHybridCache takes them. */
    @Override
    public boolean isScreenRotated(boolean cookies, boolean cache) {
        return clearHybridCache(cookies, cache);
    }

    public boolean clickElement(String xpathQuery, CodeLoc cl)
    {
        // Unboxes hybridEnabled, so setVersion must have run first. A false value returns at once.
        if (!hybridEnabled)
        {
            return false;
        }

        // On 9+ the xpath is evaluated, as given, on a full-attribute dump, and the center of the
        // first match is clicked.
        if (isIos9Plus())
        {

            UiNode root = dumpView(DumpOptions.builder().setDumpAllAttributes().setCodeLocation(cl).addKnownXpath(xpathQuery).build());
            UiNode[] results = ElementFinder.getInstance().evaluateXPath(xpathQuery, root, false, false);

            if ((results != null) && (results.length > 0))
            {
                click(null, -1, (int)results[0].getBounds().getCenterX(), (int)results[0].getBounds().getCenterY(), 1, false, 100);
                root = null;

                return true;
            }
        }
        else
        {

            UiNode result = dumpWithKnownXpaths(cl, new String[] { xpathQuery });

            // Below 9 the first six characters, the "xpath=" prefix, are cut off, and the matches
            // are tried in order until a click does not throw. true is returned once there is any
            // match, even if every click threw.
            UiNode[] results = ElementFinder.getInstance().evaluateXPath(xpathQuery.substring("xpath=".length()), result, false, true);
            if ((results != null) && (results.length > 0)) {
                for (int i = 0; i < results.length; i++) {
                    try {
                        click(null, -1, (int)results[i].getBounds().getCenterX(), (int)results[i].getBounds().getCenterY(), 1, false, 100);
                        break;
                    }
                    catch (Throwable e) {}
                }




                return true;
            }
        }


        return false;
    }

    @Override
    public String executeScript(final String windowName, final int viewIndex, final String script, final long timeout) {

        WebElement element =null;
        // Outside the web inspector path the target web view is found first by window name and
        // index. On that path element stays null and the script runs on a Safari tab.
        if(!webkitClientHolder.isEnabled()){
            element = identifyWebView(windowName, viewIndex, null);

        }
        return sendCommand(element, viewIndex, script, timeout);
    }

    @Override
    public String getElementValue(UiNode node, WebElement element, int viewIndex, String script, long timeout)
    {
        // The script is prepared first, so a syntax error throws before any device call.
        String result = "";
        script = prepareScript(script);
        if(!webkitClientHolder.isEnabled()){
            result = ((IosNativeElement)element).evaluateJs(script);
        }else{
            UiNode uiNode = null;

            if(node!=null)
                uiNode=node;
            else if(((element instanceof ChromeWebElement))) {
                uiNode = ((ChromeWebElement) element).getSearchElement();
            }
            // The tab is currentTabId when fixed, otherwise it is resolved from the dump node: the
            // given node, or the ChromeWebElement's search dump.
            Integer tabId = currentTabId;
            if(tabId == null)
                tabId = resolveTabId(uiNode,null);

                    try {
                        result = evaluateScript(tabId, uiNode, script, timeout);
                    } catch (Exception e) {
                        // With a fixed tab, a failure clears the tab id and the error is rethrown,
                        // so the next call resolves the tab again.
                        if(currentTabId !=null)
                        {
                            _log.error("Failed to run javascript on tab: " + currentTabId + " will reset safari tab id");

                            clearSafariTabId();
                            throw e;
                        }
                            // The failed tab is passed as the previous tab, so it is dropped when
                            // several tabs match the host. A second failure reconnects the web
                            // inspector and tries once more on a freshly resolved tab.
                            Integer resolveTabId = resolveTabId(uiNode, tabId);
                            try {
                                result = evaluateScript(resolveTabId, uiNode, script, timeout);

                            } catch (Exception e2) {
                                webkitClientHolder.reconnectWebkitClient();
                                result = evaluateScript(resolveTabId(uiNode, null),uiNode, script, timeout);
                            }

                    }
        }

        _log.debug("Javascript result:" + result);

        return result;
    }

    private String prepareScript(String script){
        // A script with a syntax error is rejected as a user input error before anything is sent
        // to the device.
        script = HybridWebElement.addTimeStamp(script);
        Exception EXCEPTION_IN_PARSE;

        if ((EXCEPTION_IN_PARSE = HeadlessJavaScriptUtils.INSTANCE.getSyntexException(script)) != null)
        {
            throw new InternalException(EXCEPTION_IN_PARSE, EXCEPTION_IN_PARSE.getMessage(), InternalException.USER_INPUT_ERROR);
        }
        _log.trace("script:\n" + script);
        try
        {

            // Declares result and element ahead of the user script.
            script = "var result = null; var element = \"\";" + script;
            // The postIdentIOS.js helpers are prepended only when the seelogger function text is
            // not already in the script.
            if (!script.contains("function seelogger(value) {"))
            {
                StringBuilder sb = new StringBuilder();

                sb.append("var result = null; var element = \"\";");
                sb.append(HybridWebElement.initAndCompress("/com/torlelin/device/js/postIdentIOS.js"));
                sb.append(script).toString();
                script = sb.toString();
            }
            // postIOS.js is appended only when its postScriptLoaded marker is missing.
            if (!script.contains("var postScriptLoaded = true;"))
            {
                script = script.concat(HybridWebElement.initAndCompress("/com/torlelin/device/js/postIOS.js"));
            }
        }
        catch (Exception e)
        {
            // A loading or compression failure is logged, and the script goes on with what was
            // built up to that point.
            _log.debug("Cannot load or compress post script");
        }
        return script;
    }

    private String evaluateScript(Integer tabId, UiNode node,String script,  long timeout)
    {

        // The viewport nudge runs before the script itself.
        nudgeViewport(tabId, node);


        // The timeout is the smaller of the caller's value and getScriptTimeout(), so a caller
        // cannot extend it. Example: 60000 with a 30000 script timeout gives 30000.
        return getWebInspector().evaluate(script, tabId,
                timeout < getScriptTimeout() ? (int)timeout : getScriptTimeout());

    }

    private void nudgeViewport(Integer tabId, UiNode node)
    {
        // Scrolls the page down one pixel and back, then records the tab as scrolled in the web
        // inspector cache.
        if (this.needsScrollNudge(tabId, node)) {
            getWebInspector().evaluate("window.scrollBy(0,"+1+");", tabId, getScriptTimeout());
            getWebInspector().evaluate("window.scrollBy(0,"+-1+");", tabId, getScriptTimeout());
            webkitClientHolder.getCache().markScrolled(tabId);
        }

    }

    private boolean needsScrollNudge(Integer tabId, UiNode node)
    {
        boolean result=false;
        // Only iPads are nudged. The tab is added to the cache the first time it is seen.
        if (getDeviceInfo().getDeviceModel().isPad()) {
                if(!webkitClientHolder.getCache().hasTab(tabId)){
                    webkitClientHolder.getCache().addTab(tabId);
                }
                // While the cache says the tab should scroll, a nudge is needed when more than one
                // page is open, when the dump shows a replaced height, or when more than two nodes
                // match the height-33 xpath, or the height-64 xpath if the first has no matches.
                if (webkitClientHolder.getCache().shouldScroll(tabId))
                {
                    if(getWebInspector().listPages().size()>1){
                        result=true;
                    }
                    else if (node != null)
                    {
                        UiNode[] results = null;
                        result=ChromeWebElement.findReplacedHeight(node).isPresent();

                        if (!result)
                        {
                            results = ElementFinder.getInstance().evaluateXPath(ChromeWebElement.HEIGHT_33_XPATH, node, true, false);
                            if ((results != null) && (results.length == 0)) {
                                results = ElementFinder.getInstance().evaluateXPath(ChromeWebElement.HEIGHT_64_XPATH, node, true, false);
                            }
                            if (results != null) {
                                result = results.length > 2;
                            }
                        }
                    }

                }

        }

        return result;
    }




    @Override
    public String sendCommand(WebElement element, int viewIndex, String script, long timeout){
       return getElementValue(null, element, viewIndex, script, timeout);
    }

    private Integer resolveTabId(UiNode uiNode, Integer tabId)
    {
        Integer result=null;
        // Two passes. With several pages, the tab is matched by the URL shown in the address bar;
        // with one page, that page is taken. No pages leaves the result null.
        for (int i = 0; i < 2; i++)
        {


            Map<Integer, Pair<String,String>> sockets=getWebInspector().listPages();
            if(sockets.size() > 1){
                result = findTabByUrl(uiNode,tabId,sockets);
                if(result !=null){
                    break;
                }

                if (i == 0)
                {


                    // result is null at this point, so refreshTab evaluates an empty script with a
                    // null tab id. The second pass reads the page list again after a reconnect.
                    refreshTab(result);


                }
                else {
                    result = findTabByUrl(uiNode, null, getTabs());
                }

            }
            else if(sockets.keySet().size() == 1){
                // On the first pass a RetryAttempt may replace this single page or end the search.
                result = (Integer) sockets.keySet().toArray()[0];

                if (i == 0)
                {


                    RetryAttempt retryAttempt = new RetryAttempt(this, uiNode, Integer.valueOf(result.intValue()), i, sockets, false).attempt();

                    if (retryAttempt.isAdvanced()) {
                        break;
                    }
                    boolean success = retryAttempt.isSuccess();
                    result = retryAttempt.getIndex();
                    if (success) {
                        break;
                    }
                }
            }


        }


        return result;
    }

    boolean isRecordingStep(Integer currentTab, boolean isVisible)
    {
        // The value is checked only while a recording is active. It then reports whether the next
        // tab id, currentTab + 1, shows a visible document, and a script failure keeps the passed
        // value.
        Integer nextTabIndex = currentTab +1;

        if ((RecordingStatusHolder.getInstance() != null) && (RecordingStatusHolder.getInstance().isRecording()))
        {
            try
            {
                isVisible = isDocumentVisible(nextTabIndex);

            }
            catch (CannotEvaluateJSException e) {}
        }

        return isVisible;
    }

    final Map<Integer, Pair<String,String>> getTabs() {
       // Reconnects the web inspector client and lists the pages of the reconnected client.
       return webkitClientHolder.reconnectWebkitClient().listPages();
    }

    void refreshTab(Integer safariTabId)
    {
        try
        {
         // Evaluates an empty script on the tab and ignores any failure.
         getWebInspector().evaluate("", safariTabId, getScriptTimeout());

        }
        catch (Exception e) {}
    }


    Integer findTabByUrl(UiNode node, Integer safariTabId, Map<Integer, Pair<String,String>> sockets)
    {
        // The attribute spelling follows ProductConfig.automationOnly, the same rule
        // getAccessibilityLabelKey applies.
        String tabLocatorField = ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel";
        String tabXPath = "//*[@" + tabLocatorField + "='URL']";

        UiNode[] tabResults = null;
        UiNode tabRoot = node;

        if (tabRoot == null)
        {


            tabRoot = dumpView(DumpOptions.builder().setDumpAllAttributes().setCodeLocation(CodeLoc.CL0003).addKnownXpath(tabXPath).build());


        }
        tabResults = ElementFinder.getInstance().evaluateXPath(tabXPath, tabRoot, false, true);

        // The URL shown in the address bar is matched against the page list, by host first and
        // then by path.
        Integer tabId = findIdsByHost(extractTabUrl(tabResults), safariTabId, sockets);

        return tabId;
    }

    private String extractTabUrl(UiNode[] addressBarParent)
    {
        String address = null;
        List<UiNode> candidateSiblings;

        if (addressBarParent != null)
        {
            candidateSiblings = new ArrayList<>();
            for (UiNode iNode : addressBarParent)
            {
                if (iNode != null)
                {
                    String text = iNode.getPropertyValue("text");

                    if (text != null)
                    {
                        // isScaleAccepted compares the parsed OS version, so this branch runs on
                        // 9+. A node whose text is "address", in any case, and that has a
                        // non-empty value gives the URL at once, cut at the first comma. Example:
                        // the value "site, secure" gives "site".
                        if ((isScaleAccepted(9.0D)) && (text.equalsIgnoreCase("address")))
                        {

                            address = iNode.getPropertyValue("value");

                            // An empty or absent value does not return; the loop goes on to the next node.
                            if (address != null && !address.isEmpty())
                            {
                                int comma = address.indexOf(',');

                                if (comma > -1)
                                {
                                    address = address.substring(0, comma);
                                }


                                return address;
                            }
                        }
                        else if ((!text.equalsIgnoreCase("address")) && (!text.trim().isEmpty()))
                        {
                            candidateSiblings.add(iNode);
                        }
                    }
                }
            }
            // When no address value was returned, the first other node with non-blank text is
            // taken as the URL. Below 9, "address" nodes are neither used nor collected.
            if (candidateSiblings.size() > 0)
            {
                address = candidateSiblings.get(0).getPropertyValue("text");

                if (candidateSiblings.size() > 1)
                {
                    _log.warn("iOS safari: more than one candidate url for tab. ");
                }
            }
            else {
                _log.warn("iOS safari: Failed to find url for tab - no candidate url for tab. ");
            }
        }


        return address;
    }

    private Integer findIdsByHost(String url, Integer currentTab, Map<Integer, Pair<String,String>> sockets){
        Integer result = null;
        List<Integer> matchingIds = new ArrayList();
        List<Integer> tabIds  = null;

        // When no page list is passed, it is read from the web inspector.
        if (sockets == null) {
            sockets = getWebInspector().listPages();
        }
        if ((sockets != null) && (url != null)) {
            tabIds = findIdsByHost(url, sockets, currentTab);

            // A single host match wins at once.
            if (tabIds.size() == 1){
                result = tabIds.get(0);
            } else if((tabIds.size() > 1) || (tabIds.size() == 0)){
                // Otherwise the host matches are filtered by path. One path match wins; with no
                // match at all, the first tab with a visible document is taken. With several
                // matches, the first visible one wins, taken from the path matches when there are
                // more than one, else from the host matches.
                matchingIds.addAll(filterIdsByPath(url, tabIds, sockets));

                if (matchingIds.size() == 1) {
                    result = matchingIds.get(0);
                } else if ((matchingIds.size() == 0) && (tabIds.size() == 0)) {
                    // no match at all: take the first visible tab
                    for (Integer id : new HashSet<Integer>(sockets.keySet())){
                        // The ids are iterated in HashSet order, so which visible tab is picked is
                        // not fixed.
                        if (isDocumentVisible(id)) {
                            result = id;
                            break;
                        }
                    }
                } else if ((matchingIds.size() > 1) || (tabIds.size() > 1)) {
                    for(Integer id : (matchingIds.size() > 1 ? matchingIds : tabIds)){
                        if (isDocumentVisible(id)) {
                            result = id;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

	final boolean isDocumentVisible(Integer pageId) {
		boolean visible = false;
		try {
			// Only a visibilityState of "visible", in any case, counts. A script failure gives
			// false, except during a recording, when it is thrown again as a new
			// CannotEvaluateJSException.
			String documentVisible = getWebInspector().request("document['visibilityState'];", pageId, (int) getCommandTimeout());
			if (documentVisible != null) {
				visible = documentVisible.equalsIgnoreCase("visible");
			}
		} catch (CannotEvaluateJSException e) {
			if (RecordingStatusHolder.getInstance() != null && RecordingStatusHolder.getInstance().isRecording()) {
				throw new CannotEvaluateJSException(e.getMessage());
			}
		}
		return visible;
	}

	private ArrayList<Integer> filterIdsByPath(String path, List<Integer> ids, Map<Integer, Pair<String, String>> sessions){
		ArrayList<Integer> matchingIds = new ArrayList<Integer>();
		// A blank path yields an empty list. The URL compared is the right side of each page's
		// pair.
		if (path != null && !path.trim().isEmpty()){
			for(Integer id: ids){
				if (sessions.containsKey(id)){
					String url = sessions.get(id).getRight();
					if(url != null && !url.trim().isEmpty()){
						if (pathMatches(url, path)){
							matchingIds.add(id);
						}
					}
				}
			}
		}
		return matchingIds;
	}
	
	private ArrayList<Integer> findIdsByHost(String host, Map<Integer, Pair<String, String>> sessions, Integer lastId) {
		ArrayList<Integer> matchingIds = new ArrayList<Integer>();
		// Blank URLs are skipped, and the URL compared is the right side of each page's pair.
		for (Integer id: sessions.keySet()) {
			String url = sessions.get(id).getRight();
			if (url == null || url.trim().isEmpty()){
				continue;
			}
			if (hostMatches(url, host)){
				matchingIds.add(id);
			}
		}
		// With more than one match, lastId is removed from the list; a single match is kept even
		// when it is lastId.
		if (matchingIds.size() > 1) {
			if (lastId != null && matchingIds.contains(lastId)) {
				// remove receives an Integer here, so it removes that value, not the element at a
				// position.
				matchingIds.remove(lastId);	
			}	
		}
		return matchingIds;
	}
	
	private boolean hostMatches(String targetUrl, String host){
		if(targetUrl == null || host == null){
			return false;
		}
		// A prefix test. The URL is taken without its scheme and trailing slash, and the host
		// without its trailing slash and without characters at or above 256; the URL must start
		// with the host.
		String targetHost = targetUrl;
		if (targetHost.startsWith("http://")) {
			targetHost = targetHost.substring(7);
		}
		if (targetHost.startsWith("https://")) {
			targetHost = targetHost.substring(8);
		}
		if(targetHost.endsWith("/")){
			targetHost = targetHost.substring(0, targetHost.length() - 1);
		}
		// if url without trailing / remove it
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		StringBuilder targetHostSB = new StringBuilder();
		for(int i=0; i < host.length(); i++){
			char ch = host.charAt(i);
			if (ch < 256){
				targetHostSB.append(ch);
			}
		}
		String simpleHost = targetHostSB.toString();
		if (targetHost.startsWith(simpleHost)) {
			return true;
		}
		
		// check for sub-domain
		if (targetHost.startsWith("www") || targetHost.startsWith("m.")) {
			int dot = targetHost.indexOf('.');
			if (dot > 0 && dot < targetHost.length()-1) {
				if (targetHost.substring(dot+1).startsWith(simpleHost)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean pathMatches(String targetUrl, String path){
		if(targetUrl == null || path == null){
			return false;
		}
		String targetPath = targetUrl;
		if (targetPath.startsWith("http://")) {
			targetPath = targetPath.substring(7);
		}
		if (targetPath.startsWith("https://")) {
			targetPath = targetPath.substring(8);
		}
		if(targetPath.endsWith("/")){
			targetPath = targetPath.substring(0, targetPath.length() - 1);
		}
		if(path.endsWith("/")){
			path = path.substring(0, path.length() - 1);
		}
		// A side with no slash keeps its whole text, so an address that is only a host is compared
		// as a path.
		int indexOfSlash = targetPath.indexOf("/");
		if(indexOfSlash > 0){
			targetPath = targetPath.substring(indexOfSlash);
		}
		indexOfSlash = path.indexOf("/");
		if(indexOfSlash > 0){
			path = path.substring(indexOfSlash);
		}
		StringBuilder pathsb = new StringBuilder();
		for(int i=0; i < path.length(); i++){
			char ch = path.charAt(i);
			if (ch < 256){
				pathsb.append(ch);
			}
		}
		String simplePath = pathsb.toString();
		// A blank side makes the test false.
		if(targetPath.trim().isEmpty() || simplePath.trim().isEmpty()){
			return false;
		}
		if (targetPath.startsWith(simplePath)) {
			return true;
		}
		return false;
	}

	@Override
	public WebElement identifyWebView(String target, int index, String launchUrl) {
		// The lookup runs through Invokers.callObjectNamed with an ElementSupplier built from
		// these arguments.
		return (WebElement) Invokers.callObjectNamed("GenericIPhoneDevice.identifyWebView()  has worked ",
				new ElementSupplier(this, target, index, launchUrl));
	}

	/** The web view a WEB zone command reads: identifyWebView, with the same arguments. */
	@Override
	public WebElement findElementByIndex(String target, int index, String launchUrl) {
		return identifyWebView(target, index, launchUrl);
	}

	@Override
	public WebElement findWebView(String target, int index, String launchUrl, UiNode dump) {
		// Updates the web inspector state from the frontmost app first, so the branch taken in
		// findWebViewAt follows the app that is on screen.
		refreshForeground();
		return findWebViewAt(target, index, launchUrl, 3000, dump, CodeLoc.CL0103);
	}

	/**
	 * Finds the web view element.
	 *
	 * @param target key=value attribute identifying the webview, or a number used as the index
	 * @param index If there are multiple views in the page, use index to identify the webview (0th will specify the first)
	 * @param launchUrl used when target is empty to decide whether the default web view xpath is needed
	 * @return the web view element
	 */
	public WebElement findWebViewAt(String target, int index, String launchUrl,int delayBeforeLaunchingUrl
			,UiNode dumpView ,CodeLoc codeLocation ) {
		// On the web inspector path, a ChromeWebElement over the given dump is returned and
		// becomes lastWebElement.
		if (webkitClientHolder.isEnabled()) {
			lastWebElement = new ChromeWebElement(this, dumpView);
			return lastWebElement;
		} else {
			// A numeric target such as "2" or "-1" is taken as the index and cleared as a target.
			if (target != null && target.matches("-?\\d+")) {
				index = Integer.parseInt(target);
				target = null;
			}

			if (dumpView == null) {
				dumpView = dumpHierarchy(codeLocation);
			}

			String xpath = null;
			String xpathAttribute = null;
			if (target == null || target.isEmpty()) {
				// An empty target uses the configured or detected web view class xpath, but only
				// when the launch URL carries no web view suffix.
				String landlineSuffix = extractWebviewSuffix(launchUrl);
				if (landlineSuffix == null || landlineSuffix.isEmpty()) {
					xpath = buildWebViewXpath(dumpView);
				}
			} else {
				int indexOf = target.indexOf('=');
				if (indexOf > 0) {
					String key = target.substring(0, indexOf);
					String val = target.substring(indexOf + 1);
					xpathAttribute = buildAttributeSelector(key, val);
					if (xpath == null) {
						xpath = "//*[@" + key + "='" + val + "']";
					}
				}
			}

			webViewElement = createWebViewElement(index, dumpView, xpath, xpathAttribute);
			return webViewElement;
		}
	}

	/** The "attribute=value" locator of an element, as the native element takes it. */
	private static String buildAttributeSelector(String key, String value) {
		return key + "=" + value;
	}

	/** Splits an "attribute=value" locator at its first "=" into the attribute and the value. */
	private static String[] splitLocator(String locator) {
		// The limit of 2 keeps any later '=' inside the value; a locator without '=' gives a
		// one-element array.
		return locator.split("=", 2);
	}

	/**
	 * The index counts among the xpath matches. An index below zero or past the last match throws
	 * NoWebViewExcption.
	 */
	private IosNativeElement createWebViewElement(int index, UiNode dumpView, String xpath, String xpathAttribute) {
		// The xpath is evaluated on the dump, and index picks among its matches.
		UiNode[] candidates = ElementFinder.getInstance().evaluateXPath(xpath, dumpView, true, true);
		if (index < 0 || index >= candidates.length) {
			throw new NoWebViewExcption(null);
		}
		// Without an attribute locator, the class of the index-th candidate is used.
		if (xpathAttribute == null) {
			xpathAttribute = buildAttributeSelector("class", candidates[index].getPropertyValue("class"));
		}
		IosNativeElement element = new com.torlelin.image.agent.appiphone.uinative.IosNativeElement(this,
				deviceInfo, xpathAttribute, index, getScale(), isLandscape(), getDeviceRectangle(), getIosBridge(),
				getImageAgent().getInstrumentationVersion(), version);
		// With a single match its dump node is attached directly. With several, the native element
		// is located on the device and the candidate whose visible bounds equal that location and
		// size is attached, or null when none do.
		if (candidates.length == 1) {
			element.setDump(candidates[0]);
		} else {
			Point location = element.getLocation();
			Dimension size = element.getSize();
			element.updateActualIndex();
			element.setDump(findDumpByRect(candidates, new Rectangle(location.x, location.y, size.width, size.height)));
		}
		return element;
	}

	private String buildWebViewXpath(UiNode dumpView) {
		String xpath;
		// Configured classes for the Safari bundle come first. Otherwise the class is detected
		// from the dump: WKWebView, then WKContentView, then UIWebBrowserView.
		Collection<String> webViewClasses = getWebViewClasses();
		if (webViewClasses != null) {
			xpath = "//*[";
			for (String clazz: webViewClasses) { 
				xpath += "@class='" + clazz + "' or";
			}
			xpath = xpath.substring(0, xpath.lastIndexOf(" or"));
			xpath += "]";
			_log.debug("using custom web view classes: " + xpath);
		} else {
			String webViewClass;
			if (isWKWebViewPresent(dumpView)) {
				webViewClass = "WKWebView";
			} else if (isWKContentViewPresent(dumpView)) {
				webViewClass = "WKContentView";
			} else {
				webViewClass = "UIWebBrowserView";
			}
			xpath = "//*[@class='" + webViewClass + "']";
		}
		return xpath;
	}

	private UiNode findDumpByRect(UiNode[] candidates, Rectangle targetRect){
		// Returns the first candidate whose visible bounds equal the rectangle exactly, or null.
		return Arrays.asList(candidates).stream().filter(e -> e.getVisibleBounds().equals(targetRect)).findFirst().orElse(null);
	}	

	public static boolean isWKWebViewPresent(UiNode dump) {
		// True when the dump holds at least one node of that class.
		boolean result = false;
		UiNode[] array = ElementFinder.getInstance().evaluateXPath("//*[@class='WKWebView']", dump, true, false);
		if (array != null && array.length > 0) {
			result = true;
		}
		return result;
	}

	public static boolean isWKContentViewPresent(UiNode dump) {
		boolean result = false;
		UiNode[] array = ElementFinder.getInstance().evaluateXPath("//*[@class='WKContentView']", dump, true, false);
		if (array != null && array.length > 0) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void simulateCapture(String fileName) throws FileNotFoundException {
		// An empty name turns simulated capture off on the device.
		if (fileName != null && fileName.isEmpty()) {
			sendCommand("disableSimulateCapture", Collections.emptyMap());
		} else {
			File file = new File(fileName);
			// Otherwise the file must exist and be PNG or JPEG; it is uploaded over the port that
			// OLD_UI maps to, and anything else throws.
			if (file.exists() || file.isFile()) {
				String imageFormat = ImageFiles.getImageFormat(file);
				if (imageFormat == null || !ImageFiles.isPngOrJpeg(imageFormat)) {
					throw new IllegalArgumentException(
						"file format [" + file.getName() + "] is not supported. Only jpeg or png supported");
				}
				InstrumentationHttpClient.uploadWithRetry(getIosBridge(), deviceInfo.getHost(), "",
					Collections.emptyMap(), file, transform(BridgePort.OLD_UI));
			} else {
				throw new FileNotFoundException(String.format("File %s not exists", fileName));
			}
		}

	}

	@Override
	public boolean isBrowserSupported() {
		// The browser counts as supported exactly when non-instrumented mode is on.
		return isNonInstrumentedMode();
	}
	
	private UiNode openAddressBar() {
		// Taps the address field, types example.com and taps "go", all on non-instrumented,
		// visible-only dumps.
		String xpathToAddressField = "//*[@text='Search web or enter site name' or @text='Search or enter website name' or @value='Search or enter website name']";
		DumpOptionsBuilder builder = 
				DumpOptions.builder()
					.setNonInstrumentedOnly(true)
					.setVisibleOnly(true)
					.setCodeLocation(CodeLoc.CL0105)
					.addKnownXpath(xpathToAddressField);
		UiNode dump = dumpView(builder.build());
		UiNode[] candidates = ElementFinder.getInstance().evaluateXPath(xpathToAddressField, dump, false, false);
		if (candidates != null && candidates.length > 0) {
			tapRepeat(null, -1, (int) candidates[0].getVisibleBounds().getCenterX(),
					(int) candidates[0].getVisibleBounds().getCenterY(), 1, false, 100);
			sendKeys("example.com", null, -1, false, 0, 0);
			String xpath = "//*[@text='go']";
			// The same builder is reused, with a new code location and one more known xpath.
			builder.setCodeLocation(CodeLoc.CL0106).addKnownXpath(xpath);
			dump = dumpView(builder.build());
			candidates = ElementFinder.getInstance().evaluateXPath(xpath, dump, false, false);
			if (candidates != null && candidates.length > 0) {
				tapRepeat(null, -1, (int) candidates[0].getVisibleBounds().getCenterX(),
						(int) candidates[0].getVisibleBounds()
								.getCenterY(), 1, false, 100);
				dump = null;
			}
		}
		return dump; //if dump is not null then it means we didn't succeed to get the example.com top url
	}
	
	@Override
	protected boolean isSupportedUrl(final String url)	{
		// URLs with a chrome: or safari: prefix pass the first check regardless of the superclass.
		// Every URL that gets past the first check must still satisfy isNonInstrumentedMode, or an error is
		// thrown.
		if (!url.toLowerCase().startsWith("chrome:") &&
				!url.toLowerCase().startsWith("safari:") &&
				(!super.isSupportedUrl(url) || !isNonInstrumentedMode())) {
			return false;
		}
		if (!isNonInstrumentedMode()) {
			throw new SeeTestInternalError("Non-instrumented mode is not enabled for the device.");
		}
		return true;
	}
	
	public boolean isRelaunchSupported() {
		return false;
	}
	
	@Override
	public boolean checkElementState(final String launchUrl, final boolean allowMultiWindows, final boolean isInstrumented) {
		// getUrl also switches webkitClientHolder on or off, so it must run before the isEnabled
		// check below.
		String url = getUrl(launchUrl);
		if (webkitClientHolder.isEnabled()) {
			// On 11+ with a valid URL, Safari is relaunched straight to the URL, and true is
			// returned whether or not the page loaded.
			boolean validUrl = isValidUri(url);
			if (isScaleAccepted(11.0) && validUrl) {
				launchWithCommand("com.apple.mobilesafari", CommandParams.empty().put("relaunch", true).put("url", url));
				if (!verifyPageLoaded(url)) {
					_log.warn("Timed out waiting for page to load.");
				}
				return true;
			}
			
			// Otherwise up to two attempts: bring Safari to the front, dump, and then either type
			// the URL into the address field (non-instrumented dump path) or connect the web
			// inspector to it.
			for (int i = 0; i < 2; i++) {
				ensureSafariRunning(allowMultiWindows);
				UiNode dump = dumpCurrentPage();
				lastWebElement = new ChromeWebElement(this, dump);
				if (validUrl) {
					// The new tab and address field are found in the non-instrumented dump. When
					// the field is missing, one swipe is tried before looking again.
					if (usesSafariDump()) {
						dump = openNewTab(dump);
						ImageRegion addressElement = findUrlField(dump);
						if (addressElement == null || addressElement.getAnchor() == null) {
							//try to swipeUp, for new address field
							swipeUp();
							dump = dumpCurrentPage();
							addressElement = findUrlField(dump);
						}
						if (addressElement != null && addressElement.getAnchor() != null) {
							tapPageCenter(dump, getAccessibilityLabelKey(), addressElement);
							try {
								sendKeys(url, null, -1, false, -1, -1);
							} catch (DeviceNeedsRecoveryException e) {
								// A recovery error while typing is retried once; on the second
								// attempt it propagates.
								if (i == 0) {
									// retry once
									continue;
								}
								throw e;
							}
							pressEnter();
						}
					} else {
						openUrl(url);
					}
				} else {
					_log.warn("Did not navigate to " + url + " .");
				}
				if ("http://".equals(url) || verifyPageLoaded(url)) {
					return true;
				}
			}

		} else {
			// With the web inspector path off, the browser flow runs instead.
			launchBrowser(url, allowMultiWindows);
		}
		// Reached as well when both attempts failed to verify the page.
		return true;
	}
	
	
	private void pressEnter() {
		sendKeys(SpecialKey.ENTER.getSpecialEvent(), null, -1, false, -1, -1);
	}
	

	private String getUrl(String launchUrl) {
		String url = null;
		// Switches the web inspector path on exactly when the URL is supported, then strips the
		// browser prefix and normalizes the rest. A null launch URL changes nothing and gives
		// null.
		if (launchUrl != null) {
			boolean supported = isSupportedUrl(launchUrl);
			webkitClientHolder.setEnabled(supported);
			url = normalizeUrl(stripBrowserPrefix(launchUrl));
		}
		return url;
	}

	private ImageRegion findUrlField(UiNode dump) {
		String url = getAccessibilityLabelKey();
		// The first element labelled "URL", with the attribute spelling set by
		// ProductConfig.automationOnly.
		return ElementFinder.getInstance().findElement(0, null, false, null, "xpath=//*[@" + url + "='URL']", dump);
	}

	private String getAccessibilityLabelKey() {
		return (ProductConfig.automationOnly) ? "accessibilitylabel" : "accessibilityLabel";
	}

	private void swipeUp() {
		// Drags from a quarter of the height to the bottom edge at mid width, then waits 1 s.
		java.awt.Dimension size = getPhysicalScreenSize();
		drag(0, size.width / 2, size.height / 4, size.width / 2, size.height - 1, 100L);
		ThreadUtils.sleep(1000L);
	}

	private void tapPageCenter(UiNode dump, String labelKey, ImageRegion addressElement) {
		// In landscape the field's anchor is tapped until a keyboard appears; in portrait
		// tapNavigationButton decides between one and two taps.
		int x = (int) addressElement.getAnchor().getX();
		int y = (int) addressElement.getAnchor().getY();
		if (isLandscape()) {
			tapUntilKeyboardVisible(x, y);
		} else {
			tapNavigationButton(dump, labelKey, x, y);
		}
	}

	private UiNode dumpCurrentPage() {
		UiNode dump;
		// Without the Safari dump path, the address bar is opened first (which navigates to
		// example.com) and the web inspector client is created. With it, a plain non-instrumented
		// dump is taken.
		if (!usesSafariDump()) {
			dump = openAddressBar();
			getWebInspector(); //retreive web-inspector
		} else {
			dump = dumpView(DumpOptions.builder().setNonInstrumentedOnly(true).setCodeLocation(CodeLoc.CL0107).build());
		}
		return dump;
	}

	public void openUrl(final String url) {
		// Connects the web inspector to the URL using the command timeout.
		getWebInspector().connect(url, (int) getCommandTimeout());
		Map<Integer, Pair<String, String>> sessions = getWebInspector().getSessions();
		// With more than one session, iPads select the title of the lowest-numbered page and other
		// devices go through dismissWebPageDialogs.
		if (sessions.size() > 1) {
			DeviceGenericInfo genericInfo = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
			if (genericInfo.getModel() != null && genericInfo.getModel().toLowerCase().startsWith("ipad")) {
				tapPageTitle(sessions);
			} else {
				dismissWebPageDialogs(sessions);
			}
		}
	}
	private boolean verifyPageLoaded(String launchUrl) {
		// Waits 40 s unless the SAFARI_WAIT_FOR_PAGE_LOAD_AFTER_LAUNCH property holds a number of
		// milliseconds; an unparsable value keeps 40 s.
		long timeout = 40000L;
		String strTimeout = StudioConfiguration.getInstance2().getStringProperty(ProjectProperty.SAFARI_WAIT_FOR_PAGE_LOAD_AFTER_LAUNCH);
		if (strTimeout != null) {
			try {
				timeout = Long.parseLong(strTimeout);
			} catch (NumberFormatException e) {
				_log.warn("Could not parse ios.device.log.timeout property " + e);
			}
		}
		if (!waitForPageLoad(null, timeout, false)) {
			_log.warn("Failed to launch: " + launchUrl + " - waiting for page to load timed out");
			return false;
		}
		return true;
	}
	
	private UiNode openNewTab(UiNode dump) {
		// In landscape the dump is returned untouched.
		if (isLandscape()) {
			return dump;
		}
		String xpath = null;
		// iPads tap "New tab" only when no "Pages" element is shown, and other devices tap "New
		// page". When the button is missing, the old dump is returned.
		if (getDeviceInfo().getInfo().isPad()) { //for ipad open a new tab when no 'Pages' element is shown.
			ImageRegion pages = ElementFinder.getInstance().findElement(0, null, false, null, "//*[@text='Pages']", dump);
			if (pages == null) {
				xpath = "//*[@text='New tab']";
			}
		} else { //for iphones open new page.
			xpath = "//*[@text='New page']";
		}
		if (xpath != null) {
			ImageRegion addTabBtn = ElementFinder.getInstance().findElement(0, null, false, null, xpath, dump);
			if (addTabBtn != null && addTabBtn.getAnchor() != null) {
				tapRepeat(null,-1, (int) addTabBtn.getAnchor().getX(), (int) addTabBtn.getAnchor().getY(), 1, false, 100);
				// After the tap it waits 1 s and returns a fresh dump.
				ThreadUtils.sleep(1000L);
				return dumpView(DumpOptions.builder().setNonInstrumentedOnly(true).setCodeLocation(CodeLoc.CL0108).build());
			}
		}
		return dump;
	}

	private void ensureSafariRunning(boolean allowMultiWindows) {
		// Orientation is read before Safari is restarted.
		boolean isCaptureMode = isLandscape();
		boolean started = false;
		// The fixed tab is cleared, so later scripts resolve their tab again.
		clearSafariTabId();
		// isRelaunchSupported returns false in this class. Safari is then closed when multiple
		// windows are allowed, and launched.
		if (isRelaunchSupported()) { 
			try {
				launchWithCommand("com.apple.mobilesafari", CommandParams.empty().put("relaunch", allowMultiWindows));
				started = true;
			} catch (Exception e) {
				if (allowMultiWindows) {
					closeSafari();
				}
			}
		} else {
			if (allowMultiWindows) {
				closeSafari();
			}
			started = launchApplication("com.apple.mobilesafari", true);
		}

		// Up to three launches are tried, the last after a 2 s wait. A launch that reported
		// success but left Safari in the background gets a 250 ms pause before the next check;
		// after the third failure, SeeTestInternalError is thrown.
		if (!started || !"com.apple.mobilesafari".equals(getFrontmostBundleId())) { //adding sleep in case that safari in background
			if (started) { //in case that launch command succeeded but application still not in foreground, we add sleep.
				ThreadUtils.sleep(250L);
			}

			if (!"com.apple.mobilesafari".equals(getFrontmostBundleId())) {//in case we related on the launch command, even if app not launched
				started = launchApplication("com.apple.mobilesafari", true);
				if (!started || !"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
					if (started) { //in case that launch command succeeded but application still not in foreground, we add sleep.
						ThreadUtils.sleep(250L);
					}
					if (!"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
						//wait and try again
						if (allowMultiWindows) {
							_log.warn("Could not start Safari, will close Safari and wait 2 sec to try again.");
							closeSafari();
						} else {
							_log.warn("Could not start Safari, will wait 2 sec to try again.");
						}
						// The third launch passes false for reinstall.
						ThreadUtils.sleep(2000L);
						started = launchApplication("com.apple.mobilesafari", false);
						if (!started || !"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
							if (started) { //in case that launch command succeeded but application still not in foreground, we add sleep.
								ThreadUtils.sleep(250L);
							}
							if (!"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
								throw new SeeTestInternalError("Could not start Mobile Safari");
							}
						}
					}
				}
			}
		}

		// in capture mode on iPhone, rotate the image agent after Safari was relaunched
		if (allowMultiWindows) {
			if (isCaptureMode && !getDeviceInfo().getInfo().isPad()) {
				try {
					// setOrientation(90) is applied. In non-instrumented mode it is applied again,
					// with a 100 ms pause, when the agent still reports portrait.
					if (getImageAgent() instanceof IosInjector) {
						((IosInjector) getImageAgent()).setOrientation(90);
						if (usesSafariDump()) {
							Orientation orientation = ((IosInjector) getImageAgent()).getOrientationEnum();
							if (Orientation.PORTRAIT == orientation ) {
								((IosInjector) getImageAgent()).setOrientation(90);
								ThreadUtils.sleep(100L);
							}
						}
					}
				} catch (Exception e) {
					_log.warn(e);
				}
			}
		}
	}

	private void tapNavigationButton(UiNode dump, String labelKey, int x, int y) {
		// Looks for ReloadButton, then StopButton, then the Address element. When all three are
		// missing it double-taps and stops; a null xpath result skips the remaining lookups and
		// goes to the Back check.
		boolean tap = true;
		UiNode[] candidates = ElementFinder.getInstance().evaluateXPath("//*[@" + labelKey + "='ReloadButton']", dump,
				true, false);
		if (candidates != null && candidates.length < 1) {
			candidates = ElementFinder.getInstance().evaluateXPath("//*[@" + labelKey + "='StopButton']",
					dump, true, false);
			if (candidates != null && candidates.length < 1) {
				candidates = ElementFinder.getInstance().evaluateXPath(
						"//*[@text='Address' and ./parent::*[@text='Address' and @value='Search or enter website name']]",
						dump, true, false);
				if (candidates != null && candidates.length < 1) {
					tapRepeat(null,-1, x, y, 2, false, 100);
					tap = false;
				}
			}
		}

		// A hidden Back button in a window toolbar leads to a double tap; otherwise a single tap.
		if (tap) {
			candidates = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAWindow']/*[@class='UIAToolbar']/*[@" + labelKey + "='Back' and @hidden='true']",
																	dump, true, false);
			if (candidates != null && candidates.length > 0) {
				tapRepeat(null,-1, x, y, 2, false, 100);
			} else {
				tapRepeat(null,-1, x, y, 1, false, 100);
			}
		}
	}

	private void closeSafari() {
		// Goes home, then closes Safari; failures are only logged.
		try {
			goToHomeScreen();
			applicationClose("com.apple.mobilesafari");
		} catch (Exception e) {
			_log.warn("cannot close safari application", e);
		}
	}

	private void tapUntilKeyboardVisible(int x, int y) {
		String xpath = "xpath=//*[@class='UIAKeyboard']";
		DumpOptions options =
				DumpOptions.builder()
					.setNonInstrumentedOnly(true)
					.setVisibleOnly(true)
					.setKeyboardOnly(true)
					.setCodeLocation(CodeLoc.CL0109)
					.addKnownXpath(xpath)
					.build();
		// Up to four rounds: wait 500 ms, dump only the keyboard, stop when a UIAKeyboard is
		// present, otherwise tap the point. At most four taps are made, and the last one is not
		// followed by a check.
		for (int i = 0; i < 4; i++) {
			ThreadUtils.sleep(500L);
			UiNode dump = dumpView(options);
			UiNode[] keyboard = ElementFinder.getInstance().evaluateXPath(xpath, dump, false, false);
			boolean keyboardVisible = keyboard != null && keyboard.length > 0;
			if (keyboardVisible) {
				break;
			}
			tapRepeat(null,-1, x, y, 1, false, 100);
		}
	}

	private void tapPageTitle(Map<Integer,  Pair<String, String>> sessions) {
		// selecting the title of the lowest-numbered page on iPad
		Integer lowestKey = Collections.min(sessions.keySet());
		// The lowest page id is taken as the page whose title is tapped.
		Pair<String, String> pair = sessions.get(lowestKey);
		if (pair != null) {
			DumpOptions options =
					DumpOptions.builder()
						.setNonInstrumentedOnly(true)
						.setVisibleOnly(true)
						.setKeyboardOnly(false)
						.setCodeLocation(CodeLoc.CL0110)
						.build();
			UiNode dump = dumpView(options);
			UiNode[] candidates;
			// XPath literals cannot escape a quote, so each one becomes its own concat() argument.
			String title = pair.getLeft().replace("'", "',\"'\",'");
			String xpath;
			// Example: the title It's becomes It',"'",'s, which inside concat('...','') forms
			// concat('It',"'",'s',''). An empty title matches any static text in a window.
			if (title.isEmpty()) {
				xpath = "//*[@class='UIAWindow']/*[@class='UIAStaticText']";
			} else {
				xpath = "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @text=concat('" + title + "','')]";
			}
			// The center of the first match is tapped, with a press value of 50.
			candidates = ElementFinder.getInstance().evaluateXPath(xpath, dump, false, true);
			if (candidates != null && candidates.length > 0) {
				UiNode candidate = candidates[0];
				tapRepeat(null,-1,
						(candidate.getVisibleBounds().x + (candidate.getVisibleBounds().width / 2)),
						(candidate.getVisibleBounds().y + (candidate.getVisibleBounds().height / 2)),
						1,
						false,
						50);
			}
		}
	}

   private void dismissWebPageDialogs(Map<Integer, Pair<String, String>> windowsFileNameMap) {
      // The page with the lowest id is the main window that is compared with the screen.
      Pair<String, String> mainWindowPair = windowsFileNameMap.get(Collections.min(windowsFileNameMap.keySet()));
      DumpOptionsBuilder builder = DumpOptions.builder().setNonInstrumentedOnly(true).setVisibleOnly(true).setKeyboardOnly(false).setCodeLocation(CodeLoc.CL0111);
      if (mainWindowPair != null) {
         UiNode root = dumpView(builder.build());
         // XPath literals cannot escape a quote, so each single quote in the title becomes its own
         // concat() argument.
         String titleToFind = mainWindowPair.getLeft().replace("'", "',\"'\",'");
         String xpathToFind = null;
         // On 9+ the address button itself is matched and its value read; below 9 its UIAElement
         // child is matched and its text read.
         if (isVersionAtLeast(9.0)) {
            xpathToFind = "//*[@class='UIAWindow']//*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='URL' and @class='UIAButton']";
         } else {
            xpathToFind = "//*[@class='UIAWindow']/*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='URL' and @class='UIAButton']/*[@class='UIAElement']";
         }
         // A page without a URL skips the comparison and goes straight to the Pages steps below.
         String currentUrl = mainWindowPair.getRight();
         if (currentUrl != null) {
            UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(xpathToFind, root, false, true);
            if (nodes != null && nodes.length > 0) {
               UiNode node = nodes[0];
               // The shown value is cut at the first comma. Both sides then lose scheme and
               // trailing slash, and the shown side also loses characters at or above 256.
               String nodeValue = isVersionAtLeast(9.0) ? node.getPropertyValue("value") : node.getPropertyValue("text");
               // A button without the property shows no URL; it is compared as an empty one.
               if (nodeValue == null) {
                  nodeValue = "";
               }
               // Example: "h/p, secure" is compared as "h/p".
               int index = nodeValue.indexOf(',');
               if (index > -1) {
                  nodeValue = nodeValue.substring(0, index);
               }
               if (currentUrl.startsWith("http://")) {
                  currentUrl = currentUrl.substring(7);
               }
               if (currentUrl.startsWith("https://")) {
                  currentUrl = currentUrl.substring(8);
               }
               if (currentUrl.endsWith("/")) {
                  currentUrl = currentUrl.substring(0, currentUrl.length() - 1);
               }
               if (nodeValue.endsWith("/")) {
                  nodeValue = nodeValue.substring(0, nodeValue.length() - 1);
               }
               StringBuilder sb = new StringBuilder();
               for (int i = 0; i < nodeValue.length(); i++) {
                  char ch = nodeValue.charAt(i);
                  if (ch < 256) {
                     sb.append(ch);
                  }
               }
               nodeValue = sb.toString();
               // Matching URLs mean the right page is already shown, and nothing is tapped.
               if (currentUrl.equals(nodeValue)) {
                  return;
               }
               // A URL starting with "www" also matches when the part after its first dot equals
               // the shown value.
               if (currentUrl.startsWith("www")) {
                  int firstDot = currentUrl.indexOf('.');
                  if (firstDot > 0 && firstDot < currentUrl.length() - 1) {
                     if (currentUrl.substring(firstDot + 1).equals(nodeValue)) {
                        // No dialogs
                        return;
                     }
                  }
               }
            }
         }
         // Otherwise the Pages button is tapped and a new dump taken.
         builder.setCodeLocation(CodeLoc.CL0112);
         String xpathPages = "//*[@class='UIAToolbar']/*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='Pages' or @text='Pages']";
         UiNode[] pages = ElementFinder.getInstance().evaluateXPath(xpathPages, root, false, true);
         if (pages != null && pages.length > 0) {
            UiNode web = pages[0];
            click(null, -1, web.getVisibleBounds().x + web.getVisibleBounds().width / 2
                    , web.getVisibleBounds().y + web.getVisibleBounds().height / 2, 1, false, 50);
         }

         root = dumpView(builder.build());
         // The page button whose text equals the title is tapped 20 px below its top edge. With no
         // such button, Done is tapped instead.
         if (titleToFind.isEmpty()) {
            xpathToFind = "//*[@class='UIAWindow']//*[@class='UIAScrollView']/*[@class='UIAButton']";
         } else {
            xpathToFind = "//*[@class='UIAWindow']//*[@class='UIAScrollView']/*[@class='UIAButton' and @text=concat('" + titleToFind + "','')]";
         }
         UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(xpathToFind, root, false, true);
         if (nodes != null && nodes.length > 0) {
            UiNode webPage = nodes[0];
            click(null, -1
                    , webPage.getVisibleBounds().x + webPage.getVisibleBounds().width / 2
                    , webPage.getVisibleBounds().y + 20, 1, false, 50);
         } else {
            String xpathDone = "//*[@class='UIAWindow']//*[@class='UIAToolbar']/*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='Done' or @text='Done']";
            nodes = ElementFinder.getInstance().evaluateXPath(xpathDone, root, false, true);
            if (nodes != null && nodes.length > 0) {
               UiNode done = nodes[0];
               click(null, -1
                       , done.getVisibleBounds().x + done.getVisibleBounds().width / 2
                       , done.getVisibleBounds().y + done.getVisibleBounds().height / 2, 1, false, 50);
            }
         }
      }
   }


   protected boolean isProcessRunning(String packageName, boolean isApp) {
      boolean result = false;

      // Remote devices ask the agent service for the running processes; a failure propagates after
      // the client is closed. Local ones use AppLauncher.
      if (deviceInfo.isRemote()) {
         IosDevicesService mobileDeviceService = null;
         List<IosRunningProcess> runningProcesses = null;
         try {
            String[] parts = deviceInfo.getAgentHostPort().split(":");
            int timeout = 30 * 1000;
            int port = Integer.parseInt(parts[1]);
            mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
            runningProcesses = mobileDeviceService.getRunningProcesses(deviceInfo.getSerialNumber());
         } finally {
            if (mobileDeviceService != null) {
               AgentManagementClientFactory.closeClient(mobileDeviceService);
            }
         }
         for (IosRunningProcess proc : runningProcesses) {
            if ( (proc.isApp() == isApp) && proc.getName().equals( packageName)) {
               result = true;
               break;
            }
         }
      } else {
         // A match needs both the app flag and the exact name.
         AppLauncher al = AppLauncher.getInstance( deviceInfo.getSerialNumber());
         al.getProcesses();
         for (IosProcess proc : al.getProcesses()) {
            if ( (proc.app == isApp)  && proc.name.equals( packageName)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * The information regarding the applications is fetched on each call.
    */
   protected boolean isBundleInstalled(String packageId, boolean debugOnly) {
      boolean result = false;
      // A match needs the exact bundle id and, when debugOnly is set, a debug build.
      if (deviceInfo.isRemote()) {
        IosDevicesService mobileDeviceService = null;
        List<IosApplicationInfo> apps = null;
        try {
          String[] parts = deviceInfo.getAgentHostPort().split(":");
          int timeout = 30 * 1000;
          int port = Integer.parseInt(parts[1]);
          mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
          apps = mobileDeviceService.getApplicationsInfo(deviceInfo.getSerialNumber());
        } finally {
          if (mobileDeviceService != null) {
            AgentManagementClientFactory.closeClient(mobileDeviceService);
          }
        }
        for (IosApplicationInfo ai : apps) {
          if (ai.getBundleId().equals( packageId) && 
              (!debugOnly || ai.isDebug())) {
            return true;
          }
        }

      } else {
        for (AppInfo acurr : com.torlelin.device.ios.DeviceUtils.getApplicationsInfo(deviceInfo.getSerialNumber())) {
          if (acurr.getBundleId().equals(packageId) && (!debugOnly || acurr.isDebug())) {
            return true;
          }
        }
      }
      return result;
  }

  /**
   * Starts the browser using the device specific implementation.
   *
   * @param url
   *          if not null navigates to the given URL.
   */
  public void launchBrowser(String url, boolean checkRedirect) {
    // USB devices get the instrumented browser (re)installed when needed and make sure the web
    // inspector client exists. Every device then runs prepareBrowser, waits 2 s and opens the URL.
    boolean isUsbDevice = deviceInfo.getHost().equalsIgnoreCase("usb");

    for (int i = 0; i < 2; i++) {
      if (isUsbDevice) {
        // Below 8.41 the browser is reinstalled on each pass; from 8.41 on, only when no debug
        // build of it is installed.
        if (usesInstrumentedBrowser()) {
          // (re)install the instrumented browser when needed
          if (!isVersionAtLeast(8.41) || !isBundleInstalled(DeviceUtils.browserPackage, isVersionAtLeast(8.41))) {
            try {
              applicationClose(DeviceUtils.browserPackage);
            } catch (Exception e) {
            }
            if (!installBrowserApp())
              throw new RuntimeException("Failed to install the Instrumented Browser on the iOS device.");
          }
        }
        getWebInspector();
      }
      // Subclass hook, run on every pass before the URL is opened.
      prepareBrowser(checkRedirect);
      ThreadUtils.sleep(2000);
      try {
        if (url != null) {
          openUrlInSafari(url);
        }
      } catch (RuntimeException e1) {
        // A failure on the second pass propagates. On the first pass USB devices reconnect and
        // retry, while other devices leave the loop without an exception.
        if (i != 0) {
          throw e1;
        }
        if (isUsbDevice) {
          webkitClientHolder.reconnectWebkitClient();
          continue;
        }
      }
      break;
    }
  }

  /**
   * Called by launchBrowser on each pass before the URL is opened, with the checkRedirect argument
   * passed through.
   */
  protected abstract void prepareBrowser(boolean checkRedirect);

  public void closeBrowser() {
    applicationClose(DeviceUtils.browserPackage);
  }

   @Override
   public boolean clickElement(String contentDesc,String contentDesc2, int index) {
      // contentDesc locates the container to scroll, and an empty one uses a root native element.
      // contentDesc2 is a key=value target or {top}/{bottom}.
      String[] loc=null;

      // Targets given as XPath are refused.
      if(contentDesc2!=null && !contentDesc2.isEmpty() && contentDesc2.startsWith("xpath=//"))
         throw  new InternalException( null, "This operation doesn't support XPath", "" );

      // Example: "text=OK" splits into "text" and "OK".
      loc=splitLocator( contentDesc2);

      Point location;

      IosNativeElement el;



      // A found container must pass the on-screen check when checkOnScreen is set; it then becomes
      // lastNativeElement, which allows the element operations.
      if(contentDesc == null ||  contentDesc.isEmpty()){
         el = new IosNativeElement(this,deviceInfo,null,0,getScale(),isLandscape(),getDeviceRectangle(),getIosBridge(),getImageAgent().getInstrumentationVersion(),version);
      }else {
         el = (IosNativeElement)findElementWithTimeout(null,contentDesc, 0, 7000, null, false, null);


         if(contentDesc!= null && !contentDesc.isEmpty()) {
            try {
               location = el.getLocation();

               if(checkOnScreen) {
                  _log.debug("Check on screen");
                  Dimension size = el.getSize();
                  if (!getDeviceRectangle().intersects(new Rectangle(location.x, location.y
                          , size.width, size.height))) {
                     _log.debug("Found but not on screen");
                     return false;
                  }
               }
            }catch(Exception e){
               return  false;
            }
            // Set only after the container passed the checks above.
            lastNativeElement = el;

         }
      }
      // {top} and {bottom}, in any case, scroll the container to that edge and return whether this
      // worked.
      if(contentDesc2.equalsIgnoreCase("{top}")){
         try {
            el.scrollToEdge(true);
         }catch(Exception e){
            e.printStackTrace();
            return false;
         }
         return  true;
      }
      if(contentDesc2.equalsIgnoreCase("{bottom}")){
         try {
            el.scrollToEdge(false);
         }catch(Exception e){
            e.printStackTrace();
            return false;
         }
         return  true;
      }



      // Otherwise the container scrolls until the target appears, the target is found within 7 s,
      // and the result says whether it intersects the device rectangle. Errors give false.
      try {
         el.scrollAllTo(loc[0],UiScriptLocator.escapeQuotes(loc[1]));
         el = (IosNativeElement)findElementWithTimeout(null,loc[0]+"="+loc[1], 0, 7000, null, false, null);
         location = el.getLocation();

         if(!checkOnScreen)
            return true;


         _log.debug("Check on screen");
         Dimension size = el.getSize();

         if(getDeviceRectangle().intersects(new Rectangle(location.x,location.y
             ,size.width,size.height)))
            return true;

         _log.debug("Found but not on screen");
         return false;
      }catch(Exception e) {
         e.printStackTrace();
         return false;
      }

   }


   @Override
   public boolean hasFeature(String s) {
      // After the superclass check, s is split at ':' and must have three fields, or four on
      // anything that is not an IPhoneDevice. It matches when the second field equals the device
      // host.
      if (s == null) {
         return false;
      }

      if(super.hasFeature(s)) return true;

      // Example: "a:h:b" on an IPhoneDevice whose host is h is true.
      int expectedFields = 3;
      if (!(this instanceof IPhoneDevice)) {
         expectedFields++;
      }
      String[] tokens = s.split(":");
      if (tokens.length == expectedFields) {
         String host = tokens[1];
         if (deviceInfo.getHost() != null) {
            if (deviceInfo.getHost().equals(host)) {
               return true;
            }
         }
      }
      return false;
   }



   @Override
   public ElementLocator createActionAtPoint(java.awt.Point point) {

      // On 8.0+ with a known version, or while recording in non-instrumented mode, the locator is
      // built from a dump.
      if((version!=null && isVersionAtLeast(8.0)) ||
              (RecordingStatusHolder.getInstance().isRecording() &&  isNonInstrumentedMode())){
         return
                 ElementLocator.fromPoint(
                         dumpUi(CodeLoc.CL0005, new String[0]), point);
      }

      double scale = getScale();
      // Otherwise the device is asked for the element at the point in dump units, divided by the
      // scale. Example: point (300, 600) at scale 2 asks for (150, 300). The frame is multiplied
      // back by the scale for the locator bounds.
      UIElement[] elements = dumpElements((int) ((double) point.x / scale), (int) ((double) point.y / scale), true, true,
              DumpOptions.getDefaultInstance(), null);

      UIElement uiel=null;
      if (elements != null && elements.length != 0 && elements[0] != null) {
         uiel=elements[0];

         ElementLocator el=new ElementLocator();
         el.setPosition(point);
         el.setBounds(new Rectangle((int) (uiel.accessibilityFrame.origin.x * scale), (int) (uiel.accessibilityFrame.origin.y * scale),
                 (int) (uiel.accessibilityFrame.size.width * scale), (int) (uiel.accessibilityFrame.size.height * scale)));
         if(uiel.accessibilityIdentifier!=null && !uiel.accessibilityIdentifier.isEmpty()) {
            el.addAttribute("accessibilityIdentifier", uiel.accessibilityIdentifier);
         }
         if(uiel.placeholder!=null && !uiel.placeholder.isEmpty()) {
            el.addAttribute("placeholder", uiel.placeholder);
         }
         if(uiel.text!=null && !uiel.text.isEmpty()) {
            el.addAttribute("text", uiel.text);
         }
         if(uiel.accessibilityLabel!=null && !uiel.accessibilityLabel.isEmpty()) {
            el.addAttribute("accessibilityLabel", uiel.accessibilityLabel);
         }

         if(uiel.clazz!=null && !uiel.clazz.isEmpty()) {
            el.addAttribute("class", uiel.clazz);
            // UITextFieldBorderView gets a second class attribute, UISearchBarTextField.
            if(uiel.clazz.equals("UITextFieldBorderView")){
               el.addAttribute("class", "UISearchBarTextField");
            }
         }

         if(uiel.tag!=null) {
            el.addAttribute("tag", ""+uiel.tag);
         }


         return el;
      }

      return null;
   }


   @Override
   public boolean isLocked(){
      // The same test as isRooted: Open or Ready.
      return getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open;
   }



 public boolean setupDevelopmentMode(){
   // For remote devices, success means the agent client was created; it is closed again at once.
   // Local devices enable development mode by serial number.
   if (deviceInfo.isRemote()) {
      IosDevicesService mobileDeviceService = null;
      try {
         String[] parts = deviceInfo.getAgentHostPort().split(":");
         int timeout = 30 * 1000;
         int port = Integer.parseInt(parts[1]);
         mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
         _log.info("Setup DevelopmentMode  on " +deviceInfo);
        return true;
      } catch(Exception e){
        _log.warn("Could not setup DevelopmentMode  on on " + deviceInfo, e);
        return false;
      } finally {
         if (mobileDeviceService != null) {
            AgentManagementClientFactory.closeClient(mobileDeviceService);
         }
      }
   } else {
      try {
         _log.info("Setup DevelopmentMode  on " +deviceInfo);
         return com.torlelin.device.ios.DeviceUtils.enableDevelopmentMode( deviceInfo.getSerialNumber()); 
      } catch(Exception e){
        _log.warn("Could not setup dev mode.", e);
        return false;
      }
   }
}

   /**
    * Launches an app on the device.
    * @param packageName
    *          the bundle id of the app to launch
    */
   public boolean launchApplication(String packageName, boolean reinstall) {
      _log.info("Trying to launch " + packageName + " directly.");
      boolean installed = false;
      boolean result = false;

      // With reinstall and relaunch support (false in this class), the state is reset and the app
      // is launched by command.
      if(reinstall &&
              isRelaunchSupported()){
         resetState();
         CommandParams param=CommandParams.empty().put("relaunch", false);
         launchWithCommand(packageName, param);
         return true;
      }else {
         String frontmostBundleId = getFrontmostBundleId();

         // When the app is already frontmost and its process runs, nothing is launched.
         if (packageName.equals(frontmostBundleId)) {
            // already frontmost: done if its process is running
            Pair<String, String> fileNameBundleIdPair = findBundleIdAndName(packageName);
            if (fileNameBundleIdPair != null) {
               installed = isProcessRunning(fileNameBundleIdPair.getValue(), true);
               if (installed) {
                  return true;
               }
            }
            // Blanked so that launchAppIfNotRunning does not report the app as running already.
            frontmostBundleId = "";
         }

         // With a controller, opening the app from Springboard is tried first. When that fails, or
         // without a controller, the debug check runs and the launcher starts it.
         if (deviceInfo.isRemote()) {
            if (hasController()) {
               result = launchAppIfNotRunning(packageName, frontmostBundleId);
               if (!result) {
                  checkDebugEnabled(packageName);
                  result = IosAppUtils.launchApplication(
                          deviceInfo, packageName);
               }
            } else {
               checkDebugEnabled(packageName);
               result = IosAppUtils.launchApplication(deviceInfo,
                     packageName);
            }
         } else {
            // Local launches need development mode to be on.
            boolean devOn = com.torlelin.device.ios.DeviceUtils.enableDevelopmentMode(deviceInfo.getSerialNumber());
            if (devOn) {
               try {
                  // Launches are spaced 32 s apart, counted from lastLaunchTime. Example: a launch
                  // 20 s ago means a 12 s wait.
                  long time = System.currentTimeMillis() - lastLaunchTime;
                  if (time < 32000L) {
                     // wait until 32 seconds have passed since the last launch
                     Thread.sleep((32000L - time));
                  }
                  if (hasController()) {
                     result = launchAppIfNotRunning(packageName, frontmostBundleId);
                     if (!result) {
                        checkDebugEnabled(packageName);
                        result = AppLauncher.getInstance(deviceInfo.getSerialNumber())
                              .launchApp(packageName);
                     }
                  } else {
                     checkDebugEnabled(packageName);
                     result = AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(
                           packageName);
                  }
                  if (result) {
                     _log.info("Started application " + packageName + " on " + deviceInfo);
                  } else {
                     _log.info("Could not start application " + packageName + " on " + deviceInfo);
                  }
               } catch (Exception e) {
                  _log.warn("Failure. could not launch application " + packageName, e);
                  // An InternalException, such as the debug check's, propagates; other failures
                  // give false.
                  if (e instanceof InternalException) {
                     throw (InternalException)e;
                  }
                  return false;
               }
            } else {
               _log.warn("Could not run application "
                     + packageName + " on device " + deviceInfo
                     + ", - Could not setup development mode on the device.");
               return false;
            }
         }
      }
      return (result ? result : installed);
   }

   public boolean launchApp(String packageName ) {
      // reinstall true only changes anything when relaunch is supported.
      return this.launchApplication( packageName, true);
   }

   public void launchWithCommand(String bundleId, CommandParams cmdParams) {
      // Springboard as the target just means going to the home screen.
      if ("com.apple.springboard".equalsIgnoreCase(bundleId)) {
         goToHomeScreen();
         return;

      }

      // Checks run in order: bundle id, the 10 s timeout, iOS 9+, and a controller.
      long launchTimeout = TimeUnit.SECONDS.toMillis(10);
      validateLaunch(bundleId, launchTimeout);

      // Needs an AppIPhoneInjector, which supplies the UI automation used to launch.
      if (this.injector instanceof AppIPhoneInjector) {
         com.torlelin.device.ios.automation.IosDevice injector = ((AppIPhoneInjector)this.injector).getUiAutomation();

         try {
            launchWithUnlock(bundleId, cmdParams, launchTimeout, injector);
         } catch (DeviceNeedsRecoveryException e) {
            throw e;
         } catch (InternalException e) {
            // When the developer portal is configured, another failure retries with an installed
            // bundle id that ends with the requested one, for example "x.app.demo" for "app.demo".
            // With no such bundle, the original error is thrown.
            String foundBundle = findApplicationBySuffix(bundleId);
            String bundleToLaunch = Optional.ofNullable(foundBundle).orElseThrow(() -> e);
            _log.warn("Free provisioning program, will try to launch the app: " + bundleToLaunch);

            injector.launch(bundleToLaunch, launchTimeout, cmdParams);
         }
      } else {
         throw new InternalException(null, "Should have AppIPhoneInjector in order to use launchViaKestrelXIOS9",
                 InternalException.INTERNAL_ERROR);
      }
   }

   @Override
   public void executeCommand(String command, CommandParams params) {
      // The command string is used as the bundle id of the app to launch.
      registerCommandHandler(command, params);
   }

   /** The launch command: the application, with the command's parameters, as launchWithCommand takes them. */
   @Override
   public void registerCommandHandler(String bundleId, CommandParams cmdParams) {
      launchWithCommand(bundleId, cmdParams);
   }

   private void waitForForeground(String bundleId) {
      // Wait for the launch to end
      long maxTimeout = System.currentTimeMillis() + 3000L;
      // Polls every 100 ms for up to 3 s and returns quietly whether or not the app came to the
      // front.
      do {
         ThreadUtils.sleep(100);
         if (bundleId.equals(getFrontmostBundleId())) {
            break;
         }
      } while (System.currentTimeMillis() < maxTimeout);
   }

   private void launchWithUnlock(String bundleId, CommandParams cmdParams, long launchTimeout,
                                 com.torlelin.device.ios.automation.IosDevice injector) {
      // Only LaunchFailedOnLockedDeviceException brings the unlock and a second launch attempt.
      // The second attempt's failure propagates as it is.
      try {
         // First attempt
         injector.launch(bundleId, launchTimeout, cmdParams);
      } catch (LaunchFailedOnLockedDeviceException e) {
         // An unlock failure becomes a DEVICE_INTERACTION InternalException.
         try {
            _log.warn("Failed to launch due to locked device. Will try to unlock");
            unlockScreen();
         } catch (InterruptedException | IOException e1) {
            String aep = "Failed to unlock the device after a failed launch";
            _log.warn(aep);
            throw new InternalException(null, aep, InternalException.DEVICE_INTERACTION);
         }
         // If unlocked, launch again
         injector.launch(bundleId, launchTimeout, cmdParams);
      }
   }

   private void validateLaunch(String bundleId, long launchTimeout) {
      // The checks run in this order, so a bad bundle id is reported before any device state.
      if (bundleId == null || bundleId.isEmpty()) {
         String aep = "Failed to launch, bundle ID is null or empty";
         _log.debug(aep);
         throw new InternalException(null, aep, InternalException.USER_INPUT_ERROR);
      }

      if (launchTimeout <= 0) {
         String aep = "Failed to launch, timeout is too short";
         _log.debug(aep);
         throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
      }

      // iOS 9 or higher, as isIos9Plus reads dumpEnabled; an unknown version counts as 9 or higher.
      if (!isIos9Plus()) {
         String aep = "Failed to launch, iOS version must be 9 or higher";
         _log.debug(aep);
         throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
      }

      if (!hasController()) {
         String aep = "Failed to launch, the device should be on Full Control mode";
         _log.debug("Failed to launch,the device should be on Full Control mode");
         throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
      }
   }

   private void verifyFrontMostApp(String bundleId) {
      // When another bundle is frontmost, the launch fails only if the app's display name from
      // findBundleIdAndName also differs from the automation's frontmost display name; an unknown
      // app passes.
      String frontMost = getFrontmostBundleId();

      if (!bundleId.equals(frontMost)) {
         // Frontmost app isn't the same as the bundle to launch.
         Pair<String, String> fileNameBundleIdPair = findBundleIdAndName(bundleId);

         if (fileNameBundleIdPair != null) {
            final String bundleName = fileNameBundleIdPair.getValue();
            if (bundleName != null) {
               if (!bundleName.equals(((AppIPhoneInjector)this.injector).getUiAutomation().getFrontMostAppDisplayName())) {
                  // Failed to launch the app
                  String aep = "Failed to launch, " +
                          " the front most application after launch is: " + frontMost;
                  _log.debug("Failed to launch, the front most application after launch is: " + frontMost);
                  throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
               }
            }
         }
      }
   }

   public boolean goToHomeScreen() {
      // {HOME} is sent only when Springboard is not frontmost already, and the result reports
      // whether it is frontmost afterwards.
      boolean result = "com.apple.springboard".equals(getFrontmostBundleId());
      if (!result) {
         sendKeys("{HOME}", null, -1, false, -1, -1);
         result = "com.apple.springboard".equals(getFrontmostBundleId());
      }
      return result;
   }

   protected abstract boolean unlockScreen() throws InterruptedException, IOException;

   private void checkDebugEnabled(String packageName) {
      // Only from 9.0 on. Local devices throw when the app AppLauncher finds is not a debug build;
      // remote devices throw when the listed app with this bundle id is not one. A remote app
      // missing from the list passes.
      if (isVersionAtLeast(9.0)) {
         if (!deviceInfo.isRemote()) {
            if (!AppLauncher.getInstance(getDeviceInfo().getSerialNumber()).findAppInfo(packageName).isDebug()) {
               throw new InternalException( null, "Can not launch application that is not debug enabled.",
                       InternalException.OPERATION_FAILURE);
            }
         } else {
           for (IosApplicationInfo ai : getApplicationsInfo(deviceInfo)) {
             if (ai.getBundleId().equals( packageName)) {
               if (!ai.isDebug()) {
                  throw new InternalException( null, "Can not launch application that is not debug enabled.",
                          InternalException.OPERATION_FAILURE);
               }
               break;
             }
           }
         }
      }
   }

   /**
    * Uninstalls an app using the device specific implementation.
    * 
    * @param packageName
    *          the bundle id of the app to uninstall
    */
	  @Override
	  public boolean uninstallApp(String packageName,boolean toUninstallAll) {
		    boolean result = false;

		    // The app is closed first, and any failure there is ignored.
		    try{
		    	applicationClose(packageName);
		    } catch(Exception e){
		    	
		    }
		    
		    // "cloud:" ids go to uninstallCloudApp after resolvePackageName.
		    if (packageName != null && packageName.startsWith("cloud:")) {
		      result = uninstallCloudApp(resolvePackageName(packageName),false);
		    }
		    else {
		      // Remote devices uninstall through the agent and return true unless that call
		      // throws.
		      if (deviceInfo.isRemote()){
		            IosDevicesService mobileDeviceService = null;
		            try {
		                String[] parts = deviceInfo.getAgentHostPort().split(":");
		                int timeout = 30 * 1000;
		                int port = Integer.parseInt(parts[1]);
		                mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
		                mobileDeviceService.uninstallApplication(packageName,deviceInfo.getSerialNumber());
		              } finally {
		                if (mobileDeviceService != null) {
		                  AgentManagementClientFactory.closeClient(mobileDeviceService);
		                }
		              }
		            result = true;
		        } else {
		          String pkg = null;
		          // Local devices look the app up by name, then by suffix match. A failure is
		          // rethrown only when the app was found installed; otherwise it is logged and
		          // true is returned.
		          try{
		            pkg = com.torlelin.device.ios.DeviceUtils.findInstalledApplication(deviceInfo.getSerialNumber(),packageName);
		            if (pkg == null) {
		              String match = findApplicationBySuffix(packageName); 
		              if (match != null) {
		                packageName = match;
		                _log.warn("Free provisioning program, will try to uninstall the app: " + packageName);
		                pkg = com.torlelin.device.ios.DeviceUtils.findInstalledApplication(deviceInfo.getSerialNumber(), packageName);
		              }
		            }
		            // Example: a free provisioning id found by suffix replaces packageName before
		            // the uninstall.
		            if (packageName!=null) {
		              com.torlelin.device.ios.DeviceUtils.uninstallApplication(packageName, deviceInfo.getSerialNumber());
		            } else {
		              _log.warn("Got null value for uninstalling, will continue without unInstalling");
		            }
		          } catch(Exception e){
		            // We failed to uninstall the package.
		            // We shall still return true
		            if (pkg != null) {//if it's still installed but failed to uninstall
		              throw e;
		            } else {
		              _log.error("Application "+packageName+" could not be found on iOS device #"+deviceInfo.getSerialNumber()+". An attempt to nevertheless uninstall it has failed.",e);
		            }

		          }
		          result = true;
		        }

		    }
		    return result;
		  }


	protected String findApplicationBySuffix(String suffix) {
		// Returns null unless the developer portal is configured. Otherwise it gives the first id
		// from listInstalledApplications(false) that ends with the suffix.
		if (!ProvisioningProfileManager.getInstance().getDevPortal().isConfigured()) {
			return null;
		}
		return listInstalledApplications(false).stream()
				.filter(p -> p.endsWith(suffix))
				.findFirst().orElse(null);
	}
	
	@Override
	public List<String> listApplications() {
		return listInstalledApplications(true);
	}

	@Override
	public List<String> listAllFeatures() {
		return listApplications();
	}
	
	@Override
	public List<String> listInstalledApplications(boolean includeAll) {
		List<String> appIds = new ArrayList<String>();
		// Local devices read the list directly. Remote ones go through the agent, where a failure
		// gives null.
		if (!getDeviceInfo().isRemote()) {
			appIds =IosAppUtils.getInstalledApplications(getDeviceInfo().getSerialNumber(),includeAll);
			
		} else {
			appIds = getInstalledApplications(getDeviceInfo(), includeAll);
		}
		
		return appIds;
		
	}
	
	@Override
	public AppLaunchInfo createAppInfo() {
		AppLaunchInfo launchInfo = new AppLaunchInfo();
		launchInfo.setPackageName(getFrontmostBundleId());
		return launchInfo;
	}

	@Override
	public AppLaunchInfo getDefaultDeviceInfo() {
		return createAppInfo();
	}
	
	@Override
	public boolean isNonInstrumentedMode() {
		// Read from the device setting on every call. parseBoolean treats anything other than
		// "true", in any case, as false.
		return Boolean.parseBoolean(DeviceUtils.readDeviceSetting(deviceInfo, "enable-non-instrumented-mode", false));
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		// Turning off only stores "false".
		if (!debugMode) {
			setDeviceProperty("enable-non-instrumented-mode", "false");
		} else {
			try {
				// Turning on first installs and selects a provisioning profile, using the test
				// runner bundle in XC automation mode, except on remote XC automation devices.
				// "true" is stored only after that worked.
				if (!isXcAutomationMode() || !getDeviceInfo().isRemote()) {
					IosAppUtils.ensureProvisionProfile(deviceInfo.getSerialNumber());
					if (isXcAutomationMode()) {
						ProvisioningProfileManager.getInstance().selectProfile(deviceInfo.getSerialNumber(), true,
								XcAutomationDevice.testRunnerBundleId);
					} else {
						ProvisioningProfileManager.getInstance().selectProfile(deviceInfo.getSerialNumber(), true);
					}
				}
			} catch (Exception e) {
				// A "No profile that match device" error is rethrown as it is; any other error
				// becomes WrongConfigurationException.
				if (e.getMessage() != null && e.getMessage().contains("No profile that match device")) {
					throw e;
				}
				throw new WrongConfigurationException("Developer iOS code signing is not configured.");
			}
			setDeviceProperty("enable-non-instrumented-mode", "true");
		}
	}

	@Override
	public AppLaunchInfo launchAppWithTimeout(String appFileOrUrl, boolean reinstall, long timeout) {
		// In only-mode the instrumentation flag comes from the application's capabilities.
		boolean isInstrumented = !ProductConfig.onlyMode ? ProductConfig.isInstrumentedMode() : AppiumCapabilitiesManager.MANAGER.getAppCapabilityBoolean
				(ApplicationManager.getInstance().findApplication(appFileOrUrl), AppiumCapability.INSTRUMENT);
		return openSessionWithTimeout(appFileOrUrl, isInstrumented, reinstall, timeout);
	}

	@Override
	public AppLaunchInfo launchApp(String path, boolean reinstall) {
		return launchAppWithTimeout(path, reinstall, -1L);
	}

	

	
	@Override
	public boolean captureRegion(Rectangle bounds, RegionLookup lookup, boolean checkToolbar) {
		// The region counts as clickable unless a web element exists and checkToolbar is set.
		Optional<ChromeWebElement> webElementOptional = Optional.ofNullable(lastWebElement);
		if (webElementOptional.isPresent() && checkToolbar) {
			ChromeWebElement webEl = webElementOptional.get();
			UiNode searchElement = webEl.getSearchElement();
			if (null != searchElement) {
				// The region is clickable when its center does not lie on a Safari toolbar; a web
				// element without its dump throws.
				return !isWithinSafariToolbar(bounds, lookup, searchElement, webEl.getLocation());
			} else {
				String errMsg = "Non-instrumented dump missing from web element when checking clickability of element in Safari.";
				_log.error(errMsg);
				throw new InternalException(null, errMsg, InternalException.INTERNAL_ERROR);
			}
		}
		return true;
	}

	private boolean isWithinSafariToolbar(Rectangle bounds, RegionLookup lookup, UiNode searchElement, Point webView) {
		// No toolbar in the dump gives false.
		String toolbarXpath = "xpath=//*[@knownSuperClass='UIToolbar']";
		ImageRegion toolbar = lookup.resolve(toolbarXpath, searchElement);
		if (null != toolbar) {
			String hiddenToolbarXPath = "xpath=//*[@knownSuperClass='UIToolbar' and @onScreen='false']";
			ImageRegion hidden = lookup.resolve(hiddenToolbarXPath, searchElement);
			int toolbarY = toolbar.getLocation().y;
			int toolbarHeight = toolbar.getHeight();
			// Half the region's height serves as tolerance at both edges. Example: bounds y 10 and
			// height 40 give center 30, which lies on a top toolbar 44 high.
			int shiftByHalf = bounds.height / 2;
			double yVal = bounds.y + shiftByHalf;
			boolean itemIsOnTopBar = yVal >= -shiftByHalf && yVal <= toolbarHeight;
			double screenHeight = getScreenSize().getHeight();
			boolean itemIsOnBottombar = yVal >= screenHeight - toolbarHeight && yVal <= screenHeight + shiftByHalf;
			_log.debug("iOS - Safari - toolbar was found at y = " + toolbarY + ", web view location y = "
					+ webView.y + ", y value of element center is " + yVal);
			// A toolbar marked off-screen means either edge counts. Otherwise a toolbar above the
			// web view counts only at the top, and any other only at the bottom.
			if (null != hidden) {
				_log.debug("Checking toolbar in Safari - toolbar is hidden and might be a " +
						"top or bottom toolbar  - checking both");
				return itemIsOnTopBar || itemIsOnBottombar;
			} else if (toolbarY < webView.y) {
				_log.debug("Checking toolbar in Safari - top toolbar height is " + toolbarHeight);
				return itemIsOnTopBar;
			} else {
				_log.debug("Checking toolbar in Safari - bottom toolbar height is "
						+ toolbarHeight + ", screen height is " + screenHeight);
				return itemIsOnBottombar;
			}
		}
		return false;
	}

	@Override
	public AppLaunchInfo openSessionWithTimeout(String appUrl, boolean instrument, boolean reinstall, long timeout) {
		File appFile = null;
		// A URL is downloaded to a local file, which finally deletes again.
		if (FileUtils.isUrl(appUrl)) {
			appUrl = FileUtils.resolveFilePath(appUrl, isTrustIgnored());
			appFile = new File(appUrl);
		}
		try {
			IosApplicationPreparer preapreApplication = new IosApplicationPreparer(appUrl, reinstall, instrument,
					deviceInfo, timeout);
			ApplicationSource source = preapreApplication.prepareApplication();
			String appName = preapreApplication.getBundleIdentifier();
			// When the app manager entry's isPackageValid() is true, the blacklist message is
			// thrown.
			if (preapreApplication.getAppManagerEntry().isPackageValid()) {
				throw new InternalException(null, MessageBundle.getString("application.blacklist.message"),
						InternalException.OPERATION_FAILURE);
			}
			// Local sources close the app, install it, clean up and report name and version to the
			// listeners. Cloud sources install through installCloudApplication; any other source
			// throws.
			switch (source) {

			case LOCAL_FROM_APPLICATION_MANAGER:
			case LOCAL_FROM_PATH: {

				try {
					applicationClose(appName);
				} catch (Exception e) {
					// ignore exception
				}
				setConfig(preapreApplication);
				preapreApplication.cleanUp();
				AppLaunchInfo appInfo = new AppLaunchInfo();
				appInfo.setPackageName(appName);
				appInfo.setVersion(preapreApplication.getVersion());
				ListenerRegistry.notifyListeners(appName, "ios", instrument ? EventData.INSTRUMENTED : EventData.DEBUG,
						1);
				return appInfo;
			}

			case CLOUD_FROM_APPLICATION_MANAGER: {
				return installCloudApplication(preapreApplication.getAppManagerEntry(), reinstall, false, null);
			}

			default:
				throw new InternalException(null, "iOS - installation - unknown app location",
						InternalException.INTERNAL_ERROR);
			}
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(appFile);
		}
	}

	private void setConfig(IosApplicationPreparer preapreApplication) {
		try {
			// A second entitlement mismatch while reinstalling propagates.
			installOnDevice(preapreApplication.getOutputFile().getAbsolutePath(), deviceInfo);
		} catch (MismatchedApplicationIdentifierEntitlementException e) {
			/*
			 * -when re-installing exception will be caught and the tool will
			 * uninstall the application first and install again
			 */
			_log.error("Failed to install " + preapreApplication.getBundleIdentifier(), e);
			_log.debug(" will uninstall it and install it again");
			uninstallApp(preapreApplication.getBundleIdentifier(), false);
			installOnDevice(preapreApplication.getOutputFile().getAbsolutePath(), deviceInfo);
		}

	}

	@Override
	public AppLaunchInfo openSession(String path, boolean instrumented, boolean reinstall) {
		return openSessionWithTimeout(path, instrumented, reinstall, -1L);
	}

	public static void installOnDevice(String appUrl, DeviceInfo deviceInfo) {
		try {
			if (deviceInfo.isRemote()) {
				uploadAndInstallRemote(deviceInfo, appUrl);
			} else {
				IosAppUtils.installApplication(appUrl, deviceInfo.getSerialNumber());
			}
		} catch (Exception e) {
			// Errors whose message mentions MismatchedApplicationIdentifierEntitlement become the
			// dedicated exception that setConfig answers by uninstalling and installing again.
			// Others propagate.
			if (e.getMessage() != null && e.getMessage().contains("MismatchedApplicationIdentifierEntitlement")) {
				throw new MismatchedApplicationIdentifierEntitlementException(deviceInfo, appUrl, e);
			} else {
				throw e;
			}

		}
	}

	public static void uploadAndInstallRemote(DeviceInfo deviceInfo, String file) {
		IosDevicesService client = null;
		try {
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);

			// Uploads with a 300 s timeout, then installs the uploaded path through a client with
			// a 120 s timeout.
			UploadFileLogic uploadFile = new UploadFileLogic(new File(file), ipportArr[0], port, 300000L, deviceInfo.isAgentSecured());
			String uploadedFile = uploadFile.upload();
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port,
					120000, deviceInfo.isAgentSecured());
			client.installApplication(uploadedFile, deviceInfo.getSerialNumber());
		} catch (IOException e) {
			// An IOException is logged and reported as "File not found".
			_log.error("could not upload file to " + deviceInfo.getAgentAddress(), e);
			throw new RuntimeException("File not found: " + file);
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}

	@Override
	public String getElementProperty(String prop, String param) {
		requireNativeFind();

		// "dump" redoes the last findElementInRegion search on a fresh dump and extracts the text
		// of the found element and its subtree; no match gives an empty string.
		if ("dump".equals(prop)) {
			UIElement[] rootUIElements = dumpElements(-1, -1, false, false, DumpOptions.getDefaultInstance(), null);

			// Bounds are transformed the way findElements transforms them, but orientation comes
			// from the image agent and size from getScreenSize.
			double xScale = findDumpByRect(rootUIElements, getDeviceRectangle());
			RectangleTransform incoming =
					new OrientedRectangleTransform(getScale(), getImageAgent().isLandscape(), getScreenSize(), isIpad(), version);

			UIElement uiElement = findUIElement(elementSearchKey, elementSearchValue, elementIndex, rootUIElements);

			if (uiElement != null) {
				ArrayList<UIElement> inorder = new ArrayList<UIElement>();
				UIElement.collectElementIn(-1, -1, uiElement, inorder);
				ArrayList<WebElement> result = new ArrayList<WebElement>();

				for (UIElement ui : inorder) {
					IosNativeElement uiCopy = newElementWrapper(ui);
					incoming = adjustFinder(xScale, incoming, ui);
					uiCopy.bounds = incoming.transform(uiCopy.bounds);
					result.add(uiCopy);
				}

				return UiDumpTextExtractor.getTextInRegion(result, null, false, null);
			} else {
				return "";
			}
		} else {
			// Any other property is read from currentElement.
			return ((IosNativeElement) currentElement).getProperty(prop);
		}
	}

	@Override
	public String getDeviceProperty(String prop, String param) {
		return getElementProperty(prop, param);
	}

	@Override
	public int getRowCount(String locator, int extent, boolean onlyVisible) {
		requireNativeFind();

		// Reads totalVisibleRows or totalRows from currentElement; a reply that is not a number
		// throws with the reply in the message.
		String rows = null;
		if (onlyVisible)
			rows = ((IosNativeElement) currentElement).getProperty("totalVisibleRows");
		else
			rows = ((IosNativeElement) currentElement).getProperty("totalRows");

		try {
			return Integer.parseInt(rows);
		} catch (NumberFormatException e) {
			String errorString = "Could not get rows count, result from device: " + rows;
			_log.error(errorString);
			throw new RuntimeException(errorString);
		}

	}

	@Override
	public int getElementCount(String elementName, int index, boolean allVisible) {
		return getRowCount(elementName, index, allVisible);
	}

	/* Browser */

	protected void openUrlInSafari(String url) {
		try {
			// Types the URL into the first UITextField found within 15 s and taps "Go" within 10
			// s. Find failures are logged and rethrown.
			findElementWithTimeout(null, "class=UITextField", 0, 15000L, null, false, null);
			currentElement.sendKeys(url);
		} catch (RuntimeException e) {
			_log.error("Error in HybridGet: Cannot find address field " + e.getMessage());
			throw e;
		}
		try {
			findElementWithTimeout(null, "text=Go", 0, 10000L, null, false, null);
			currentElement.click();
		} catch (RuntimeException e) {
			_log.error("Error in HybridGet: Cannot press Go button" + e.getMessage());
			throw e;
		}
		// Then waits up to 10 s for a UIWebView to finish loading.
		waitForPageLoad("class=UIWebView", 10000L);
	}

	@Override
	public boolean waitForPageLoad(String iframeSelector, long timeout, boolean direct) {
		try {
			// Outside the web inspector path a non-instrumented dump is taken first. It throws on
			// devices without a controller, which the catch turns into false, and it may switch
			// the path on for Safari.
			if(!webkitClientHolder.isEnabled()) {
				getDumpInternal(false);
			}
			if (webkitClientHolder.isEnabled()) {
				return super.waitForPageLoad(iframeSelector, timeout, direct);
			}
			// Fallback: poll the web view's "isLoading" property.
			long end = System.currentTimeMillis() + timeout;
			
			// With no iframe selector the default web view is used. When it has no isLoading
			// property, the WKWebView or UIWebView class is looked up instead.
			if (iframeSelector == null) {
				currentElement = findElement(null, 0, null);
				if (((IosNativeElement) currentElement).getProperty("isLoading") == null) {
					if (((IosNativeElement) currentElement).getSelector().contains("WKContentView"))
						findElementWithTimeout("class", "WKWebView", 0, timeout, null, false, null);
					else
						findElementWithTimeout("class", "UIWebView", 0, timeout, null, false, null);

				}
			} else {
				findElementWithTimeout(null, iframeSelector, 0, 3000L, null, false, null);
			}
			// Polls isLoading every 500 ms and returns true once it reads "0", until the timeout
			// passes.
			do {
				boolean isLoading = "0".equalsIgnoreCase(((IosNativeElement) currentElement).getProperty("isLoading"));
			
				if (isLoading) {
					return true;
				}
				ThreadUtils.sleep(500L);
			} while (System.currentTimeMillis() < end);

		} catch (RuntimeException e) {
			_log.warn("Could not check loading state of webview " + currentElement, e);
		} catch (Exception e) {
			_log.warn("Wait for page to load failed with exception", e);
		}

		return false;
	}

	@Override
	public boolean waitForPageLoad(String iframeSelector, long timeout) {
		return waitForPageLoad(iframeSelector, timeout, true);
	}

	@Override
	public Rectangle getViewportBounds(String xpath, int index) {
		try {
			// Creates the web inspector client. When that fails with anything other than
			// InternalException, the launch agent task is executed, unless the device is in both
			// XC automation and non-instrumented mode.
			getWebInspector();
		} catch (Exception e) {
			if (e instanceof InternalException) {
				throw e;
			}
			if (!isXcAutomationMode() || !isNonInstrumentedMode()) {
				try {
					executeCommand("task:com.torlelin.LaunchAgent", CommandParams.empty().put("relaunch", false)
							.put("instrumented", true));
				} catch (Exception toLogException) {
					_log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.",
							toLogException);
				}
			}
		}
		if (getScreenComponent() != null) {
			// When the screen component has no size yet, screen captures are attempted for up to 4
			// s.
			if (getScreenComponent().getPreferredSize() == null || getScreenComponent().getPreferredSize().width == 0) {
				long finish = System.currentTimeMillis();
				while (System.currentTimeMillis() - finish <= 4000) {
					try {
						if (getScreenComponent().captureScreenData(false).getImage() != null) {
							break;
						}
					} catch (Exception e) {
						_log.warn(e.getMessage(), e);
					}
				}

				if (getScreenComponent() == null || getScreenComponent().getPreferredSize() == null) {
					return new Rectangle();
				}
			}

		}
		// The result is 0,0 with the component's preferred size, or an empty rectangle without a
		// component.
		Rectangle rc = null;
		if (getScreenComponent() != null) {
			rc = new Rectangle(0, 0, getScreenComponent().getPreferredSize().width,
					getScreenComponent().getPreferredSize().height);

		} else {
			rc = new Rectangle();
		}
		return rc;
	}

	@Override
	public String formatStatistic(String type, String value) {
		// cpu values keep at most two fraction digits and memory values three, formatted in the
		// default locale. Example: "12.3456" as cpu gives 12.35 in an English locale.
		if (type != null && type.toLowerCase().startsWith("cpu".toLowerCase())) {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(2);

			return formatter.format(Double.parseDouble(value));
		} else if (type != null && type.toLowerCase().startsWith("memory".toLowerCase())) {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(3);

			return formatter.format(Double.parseDouble(value));
		} else if (type != null && "battery".equalsIgnoreCase(type)) {
			if (value != null) {
				String res[] = value.split("\\t");
				if (res.length > 2) {
					return res[2];
				}
			}

		}

		return "";
	}
	
	
	public boolean launchAppIfNotRunning(String application, String appId) {
		boolean launched = false;
        // Null means the app is unknown or its name is ambiguous, which gives false.
        Pair<String, String> fromProps = findBundleIdAndName(application);
        if (fromProps == null) {
            _log.info("could not retrieve application properties for " + application + " or there are two apps with the same name.");
        } else {
            String bundleId = fromProps.getLeft();
            // When appId already equals the bundle id, true is reported without launching;
            // otherwise the app is opened from the home screen by its display name.
            if (appId != null && appId.equals(bundleId)) {
                _log.info("It seems like " + application + " is already running.");
                launched = true;
            } else {
                String appName = fromProps.getRight();
                /* Get to home screen */
                performAction("{HOME}", null, -1, false, -1, -1);
                launched = openAppFromSpringboard(appName, true);
            }


        }
        return launched;
	}
	
	private boolean openAppFromSpringboard(String application, boolean up) {
        Rectangle screen = getDeviceRectangle();
        
        int i;
        boolean found = false;
        UiNode previousNode= null;
        boolean swipeBack = false;
        // Up to ten rounds of dump, search and swipe.
        for (i = 0; i < 10; i++) {
            final String springboardXpath = "//*[@class='UIAKeyboard']";
            UiNode node = dumpHierarchy(CodeLoc.CL0006, new String[]{springboardXpath});
            // A keyboard in the first dump ends the search at once.
            if (i == 0 && hasKeyboardInDump(node)) break;
            // generateConcatForXPath builds a quote-safe XPath literal from the name.
            String name = XPathUtils.generateConcatForXPath(application);
            UiNode[] uiNodes = ElementFinder.getInstance().evaluateXPath("//*[@text=" + name + " or @accessibilityLabel=" + name + "]"
                    , node, false, false);
            if (uiNodes == null || uiNodes.length == 0) {
                _log.warn("Could not find name " + name + " in Springboard");
                if( previousNode!=null) {
                	UiNode[] buttonsNodes = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAScrollView']/*[@class='UIAButton']",
                			node,false, false);
                	UiNode[] prevButtonNodes = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAScrollView']/*[@class='UIAButton']",
                			previousNode,false, false);
                	
                	HashSet<String> buttonsTexts=new HashSet<>();
                	HashSet<String> prevButtonsTexts=new HashSet<>();
                	 
                	if(buttonsNodes!=null  && prevButtonNodes!=null) {
                		buttonsTexts.addAll(collectTextValues(buttonsNodes));
                		prevButtonsTexts.addAll(collectTextValues(prevButtonNodes));
                		
                		// The new page holding every text of the previous page means no new page
                		// was reached. The first time, the direction reverses; the second time,
                		// the search gives up.
                		if(buttonsTexts.containsAll(prevButtonsTexts)) {
                			if(swipeBack) {
                				return false;
                			}else { //I need to drag against the direction i dragged the screen first 
                				swipeBack = true;
                				// Swipes back i-1 pages before the swipe below. Example: at i = 3
                				// that is two swipes back plus one more.
                				for(int k=0;k<i-1;k++) {
                					swipe(screen, true);
                				}
                			}
                		}
                	}
                }
                swipe(screen,swipeBack);
                ThreadUtils.sleep(1000L);
                
                previousNode = node;
                
                continue;
            }

            // A found icon is either tapped, ending the search, or swiped toward, and the loop
            // dumps again.
            if (scrollToElement(screen, uiNodes[0].getVisibleBounds(), up, node)) {
                return true;
            } else {
                ThreadUtils.sleep(1000L);
            }
        }
        return found;
    }

	private void swipe(Rectangle screen,boolean swipeBackward) {
		// Backward drags from 70% of the width to x 10 at mid height; forward drags from x 10 to
		// width - 10. Both drags take 1 s.
		if (swipeBackward) {//swipe backward
			drag(100, (int)(screen.width*0.7), screen.height / 2, 10,  screen.height / 2, 1000L);
		} else {
			drag(100, 10, screen.height / 2, screen.width - 10, screen.height / 2, 1000L);
		}
	}

	private HashSet<String> collectTextValues(UiNode[] prevButtonNodes) {
		HashSet<String> valuesSet= new HashSet<>();
		for (UiNode uiNode : prevButtonNodes) {
			String txt=uiNode.getPropertyValue("text");
			if (txt!=null) {
				valuesSet.add(txt);
			}
		}
		return valuesSet;
	}

	private boolean scrollToElement(Rectangle screen, Rectangle elementBounds, boolean up, UiNode node) {
        boolean result = false;
        // An off-screen icon triggers one drag toward it, and false is returned so the caller
        // dumps again. The dock height is added to the edge margin for horizontal drags in
        // landscape and for every vertical drag.
        if (elementBounds.x < 0) {// need to swipe backward
        	drag(100, getImageAgent().isLandscape() ? 10 + getDockHeight(node) : 10, screen.height / 2, screen.width - 10, screen.height / 2, 1000L);
        } else if (elementBounds.x > screen.width) {// need to swipe forward
            int amount = getImageAgent().isLandscape() ? 10 + getDockHeight(node) : 10;
            drag(100, screen.width - amount, screen.height / 2, 10, screen.height / 2, 1000L);
        } else if (elementBounds.y < 0) {// need to swipe down
            int amount = 10 + getDockHeight(node);
            drag(100, screen.width / 2, amount, screen.width / 2, screen.height - 10, 1000L);
        } else if (elementBounds.y > screen.height) {// need to swipe up
            int amount = 10 + getDockHeight(node);
            drag(100, screen.width / 2, screen.height - amount, screen.width / 2, 10, 1000L);
        } else {
            // An on-screen icon is tapped at its center when up is set; then comes a 2 s wait and
            // true.
            if (up) {
                tapRepeat(null, -1, elementBounds.x + elementBounds.width / 2, elementBounds.y + elementBounds.height / 2, 1, false, 100);
            }
            ThreadUtils.sleep(2000L);
            result = true;
        }
        return result;
    }
	
	private static int getDockHeight(final UiNode tree) {
        final String dockXpath = "//*[@class='UIAView']/*[@class='UIAView']/*[@class='UIAView' and @text='Dock']";
        // The smaller of the Dock view's width and height, or 0 unless exactly one Dock view with
        // bounds is found.
        final UiNode[] dockNode = ElementFinder.getInstance().evaluateXPath(dockXpath, tree, true, false);
        if (dockNode != null && dockNode.length == 1 && dockNode[0].getVisibleBounds() != null) {
            return Math.min(dockNode[0].getVisibleBounds().height, dockNode[0].getVisibleBounds().width);
        } else {
            _log.warn("Could not locate the springboard-element 'Dock'. Its dimension is assumed 0.");
            return 0;
        }
    }
	
	public static List<String> getInstalledApplications(DeviceInfo deviceInfo, boolean includeAll) {
		IosDevicesService client = null;
		try {
			// Each call opens a client with a 120 s timeout and closes it in finally; a failure is
			// logged and gives null.
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port, 
					120000, deviceInfo.isAgentSecured());
			return client.getInstalledApplications(deviceInfo.getSerialNumber(), includeAll);
		} catch (Exception e) {
			_log.warn("Failure. Could not get installed applications on " + deviceInfo, e);
			return null;
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}
	
	public static List<IosApplicationInfo> getApplicationsInfo(DeviceInfo deviceInfo) {
		IosDevicesService client = null;
		try {
			// Same client handling as getInstalledApplications; a failure gives null.
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port, 
					120000, deviceInfo.isAgentSecured());
			return client.getApplicationsInfo(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.warn("Failure. Could not get applications info on " + deviceInfo, e);
			return null;
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}
	
	public static Pair<String, String> getAppIdAndName(DeviceInfo deviceInfo, String appName) {
		IosDevicesService client = null;
		try {
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port, 
					120000, deviceInfo.isAgentSecured());
			// Left is NSBundleId and right is NSBundleDisplayName from the agent's app properties;
			// a missing map or a failure gives null.
			Map map = client.getAppProps(deviceInfo.getSerialNumber(), appName);
			if (map == null) {
				return null;
			}
			
			String name = (String) map.get("NSBundleDisplayName");
			return Pair.of((String) map.get("NSBundleId"), name);
		} catch (Exception e) {
			_log.warn("Failure. Could not launch application " + appName + " on " + deviceInfo, e);
			return null;
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}

	private Pair<String, String> findBundleIdAndName(String txt) {

		// Local devices key the app by display name, or by bundle name when that is missing or the
		// text "null". Remote ones use getAppIdAndName.
		if (!getDeviceInfo().isRemote()) {
			final AppInfo appinfo = AppLauncher.getInstance(
					getDeviceInfo().getSerialNumber()).findAppInfo(txt);
			if (appinfo != null) {
				String key = appinfo.getBundleDisplayName();
				if (key == null || "null".equals(key)) {
					key = appinfo.getBundleName();
				}
				final List<AppInfo> applications = DeviceUtils
						.getApplicationsInfo(getDeviceInfo().getSerialNumber());
				// Another installed app at a different path with the same key makes the name
				// ambiguous, and null is returned.
				for (AppInfo otherApp : applications) {
					String otherKey = otherApp.getBundleDisplayName();
					if (otherKey == null || "null".equals(otherKey)) {
						otherKey = otherApp.getBundleName();
					}
					if (otherKey != null && otherKey.equals(key)) {
						if (otherApp.getPath() != null
								&& !otherApp.getPath().equals(
								appinfo.getPath())) {
							return null;
						}
					}
				}
				return Pair.of(appinfo.getBundleId(), key);

			} else {
				return null;
			}
		} else {
			return getAppIdAndName(getDeviceInfo(),txt);
		}
	}

	@Override
	public int getCaptureScreenQuality() {

		// A fixed quality of 10 for captures.
		return 10;
	}

	@Override
	public int getCurrentScreenQuality() {
		// Read from the device's tunable properties.
		return TunableDeviceProperty.QUALITY_IOS.readAsIntProperty(deviceInfo);
	}

	@Override
	public boolean isAppInstalled(String exp, boolean launch) {
		boolean tapped = false;
		// With hybridEnabled and non-instrumented mode, the name is looked up in Springboard
		// dumps.
		if (hybridEnabled && isNonInstrumentedMode()) {
			tapped = tapUntilFound(exp, launch);
		} else {
			int oldQuality = 10;
			boolean qualityChanged = false;
			try {
				// Otherwise an image search is used, with the screen quality raised to 10 while it
				// runs and restored in finally when it was changed.
				oldQuality = super.getScreenQuality();
				if (oldQuality < 10) {
					DeviceAgent agent = getImageAgent();
					if(agent instanceof IosInjector) {
						((IosInjector) agent).setQuality(10);
					}
					qualityChanged = true;
				}
			} catch (Exception e) {
				_log.warn("Cannot change quality value to: " + oldQuality
						+ " for device: " + getDeviceInfo().getSerialNumber());
			}
			try {
				tapped = searchAndClean(exp);
			} finally {
				if (qualityChanged) {
					try {
						DeviceAgent agent = getImageAgent();
						if(agent instanceof IosInjector) {
							((IosInjector) agent).setQuality(oldQuality);
						}
					} catch (Exception e) {
						_log.warn("Cannot restore quality value to: "
								+ oldQuality + " for device: "
								+ getDeviceInfo().getSerialNumber());
					}
				}
			}
		}
		return tapped;
	}
	
	public boolean isCapturing() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	protected boolean tapUntilFound(String exp, boolean launch) {
		performAction("{HOME}", null, -1, false, -1, -1);
		Rectangle deviceRectangle = getDeviceRectangle();
		// Up to five rounds after going home.
		for (int i = 0; i < 5; i++) {
			UiNode rootNode = dumpHierarchy(CodeLoc.CL0007);
			String textLiteral = XPathUtils.generateConcatForXPath(exp);
			UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(
					"//*[@text="
							+ textLiteral + "]", rootNode, false, false);
			// Tries exact text, lower-cased exact text with children, contains, and lower-cased
			// contains, in that order.
			if (nodes == null || nodes.length == 0) {
				nodes = ElementFinder.getInstance().evaluateXPath(
						"//*[@text="
								+ textLiteral.toLowerCase() + "]", rootNode,
						OptionsFactory.withIncludeChildren(true));
				if (nodes == null || nodes.length == 0) {
					nodes = ElementFinder.getInstance().evaluateXPath(
							"//*[contains(@text,"
									+ textLiteral + ")]", rootNode, false, false);
					if (nodes == null || nodes.length == 0) {
						nodes = ElementFinder.getInstance().evaluateXPath(
								"//*[contains(@text,"
										+ textLiteral.toLowerCase() + ")]", rootNode,
								OptionsFactory.withIncludeChildren(true));
					}
				}
			}
			// No match hands over to openAppFromSpringboard, and throws when that fails.
			if (nodes == null || nodes.length == 0) {
				if (openAppFromSpringboard(exp, launch)) {
					return true;
				} else {
					throw new InternalException(null, "Element " + exp
							+ " wasn't found",
							InternalException.ELEMENT_IDENTIFICATION);
				}
			} else if (nodes.length != 0) {
				Rectangle recternaleV = nodes[0].getVisibleBounds();
				// A match inside the screen is tapped when launch is set and returns true after 2
				// s. A match outside triggers a horizontal drag toward it and the next round.
				if (deviceRectangle.contains(recternaleV)) {
					if (launch) {
						tapRepeat(null, -1,
								recternaleV.x + (recternaleV.width / 2),
								recternaleV.y + (recternaleV.height / 2), 1,
								false, 100);
					}
					ThreadUtils.sleep(2000);
					return true;
				} else {
					if (recternaleV.x < 0) {
						drag(100, 10, deviceRectangle.height / 2,
								deviceRectangle.width - 10,
								deviceRectangle.height / 2,
								1000);
					} else {
						drag(100, deviceRectangle.width - 10,
								deviceRectangle.height / 2, 10,
								deviceRectangle.height / 2, 1000);
					}
				}
			}
		}
		return false;
	}

	protected boolean scrollAndTap(String txt) {
		// Goes home, drags down from y 300 to 800 at mid width, sends txt as keys, and returns
		// true.
		performAction("{HOME}", null, -1, false, -1, -1);
		Rectangle deviceRectangle = getDeviceRectangle();
		drag(0, deviceRectangle.width / 2, 300,
				deviceRectangle.width / 2, 800, 500);
		performAction(txt, null, -1, false, -1, -1);
		return true;
	}

	public boolean searchAndClean(String txt) {
		// The image search service is built once on the bin/proj project under the working
		// directory.
		if (imageAgent == null) {

			File folder = new File(
					new File(System.getProperty("user.dir"), "bin"), "proj");
			Project project = new Project(null, folder,
					2);
			ZoneManager zoneManager = ZoneManager.create(project, false);
			imageAgent = new ImageSearchService(zoneManager);
		}
		BufferedImage image = getScreen(true).getImage();
		boolean highDef = false;
		// Screens taller than 1200 px double every wait below. Example: a height of 2000 turns
		// 500, 1000 and 1500 ms into 1000, 2000 and 3000 ms.
		if (image.getHeight() > 1200) {
			highDef = true;
		}
		// The search box is the top-left area, half the width and a fifth of the height; the clean
		// box is the same size at the top right.
		Rectangle searchBox = new Rectangle(image.getWidth() / 2,
				image.getHeight() / 5);
		Rectangle cleanBox = new Rectangle(image.getWidth() / 2, 0,
				image.getWidth() / 2, image.getHeight() / 5);
		for (int i = 0; i < 5; i++) {

			BufferedImage screen = getScreen(true).getImage();
			// Up to five tries: find "search"; tap "clean" when present; type txt; then tap below
			// the search match, lower by 7% of the screen height.
			ObjectReference searchBtnMatch = imageAgent.search("search",
					"default", 0, searchBox, screen);
			if (searchBtnMatch != null) {
				ObjectReference cleanBtnMatch = imageAgent.search("clean",
						"default", 0, cleanBox, screen);
				if (cleanBtnMatch != null) {
					tapRepeat(null, -1, cleanBtnMatch.getCenter().x,
							cleanBtnMatch.getCenter().y, 1, false, 100);
					try {

						long sleepTime = 500;
						if (highDef) {
							sleepTime = 1000;
						}
						Thread.sleep(sleepTime);
					} catch (InterruptedException ignore) {
					}
				}
				performAction(txt, null, -1, false, 0, 0);
				try {
					long sleepTime = 1000;
					if (highDef) {
						sleepTime = 2000;
					}
					Thread.sleep(sleepTime);
				} catch (InterruptedException ignore) {
				}
				// The tap is at mid width, below the search match by its height plus 7% of the
				// screen.
				tapRepeat(null, -1, screen.getWidth() / 2,
						(int) (searchBtnMatch.getLocation().y + searchBtnMatch
								.getHeight() + (0.07 * screen.getHeight())), 1,
						false, 100);

				return true;
			}
			// A round without a search match presses home and waits before retrying.
			performAction("{HOME}", null, -1, false, 0, 0);
			try {
				long sleepTime = 1500;
				if (highDef) {
					sleepTime = 3000;
				}
				Thread.sleep(sleepTime);
			} catch (InterruptedException ignore) {
			}

		}
		return false;
	}

	@Override
	public String getMonitorData(String type) {

		String perf;
		// For cpu, memory or battery, in any case, the memory, cpu and batteryinfo commands are
		// all sent. Any other type throws.
		if ("cpu".equalsIgnoreCase(type)
				|| "memory".equalsIgnoreCase(type)
				|| "battery".equalsIgnoreCase(type)) {

			final ByteArrayOutputStream memoryStream = sendCommand("memory",
					Collections.EMPTY_MAP);
			try {
				perf = new String(memoryStream.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get monitor data", e);
			}
			final ByteArrayOutputStream cpuStream = sendCommand("cpu",
					Collections.EMPTY_MAP);
			try {
				// The result reads cpu TAB memory, with the batteryinfo reply appended after
				// another tab.
				perf = new String(cpuStream.toByteArray(), "UTF-16") + '\t' + perf;
			} catch (Exception e) {
				throw new RuntimeException("Could not get monitor data", e);
			}
			final ByteArrayOutputStream batteryStream = sendCommand("batteryinfo",
					Collections.EMPTY_MAP);

			try {
				// formatStatistic's battery branch takes the third tab field of this string, where
				// the batteryinfo part begins.
				perf += '\t' + new String(batteryStream.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get monitor data", e);
			}

		} else
			throw new RuntimeException("Unknown counter: " + type
					+ ", (try cpu or memory)");
		return perf;
	}

	/** The counter's reading, which getCounterValue formats. */
	@Override
	public String getCounterApp(String counterName) {
		return getMonitorData(counterName);
	}

	@Override
	public String getCounterValue(String counterName, String reading) {
		return formatStatistic(counterName, reading);
	}

	public String getDeviceInfoText(AppInfoKey infoKey) {

		// Without an image agent the result is null.
		if (null == getImageAgent())
			return null;
		return getImageAgent().getAppInfo(infoKey);
	}

	public Pair<String,String> getDeviceTime() {
		String result = null;
		Pair<String,String> time = null;
		// Left is mimliSecondsSince1970 and right is secondsFromGMT from the JSON reply; a bad
		// reply is logged and gives null.
		ByteArrayOutputStream stream = sendCommand("getTime", Collections.emptyMap());
		try {
			result = new String(stream.toByteArray(), "UTF-16");
			stream = null;
		} catch (Exception e) {
			throw new RuntimeException("Could not get monitor data", e);
		}

		try {
			JSONObject timeObject = new JSONObject(result);
			time = Pair.of(timeObject.getString("mimliSecondsSince1970"),
					timeObject.getString("secondsFromGMT"));

		}catch (Exception ex){
			_log.error("Failed to get value from json object " + ex.getStackTrace());
		}

		return time;
	}

	@Override
	public String getDeviceKey() {
		return DeviceIconResolver.getIconPath(getDeviceType(),
				this.getDeviceInfo().isRemote(), getDeviceCategory(), isAudioSupported());
	}

	public String getExtraInfo() {
		return "";
	}

	@Override
	public DeviceCategory getDeviceCategory() {
		DeviceInfo deviceInfo = getDeviceInfo();
		// An UNKNOWN category is filled from the iOS model, TABLET for a pad and PHONE otherwise,
		// before it is returned; without a model it stays UNKNOWN.
		if (null == deviceInfo || deviceInfo.getCategory() == DeviceCategory.UNKNOWN) {
			updateDeviceTypeFromInfo(deviceInfo.getIosModel());
		}
		return deviceInfo.getCategory();
	}


	private void updateDeviceTypeFromInfo(DeviceModel model) {
		if (null != model) {
			deviceInfo.setCategory(model.isPad() ? DeviceCategory.TABLET
					: DeviceCategory.PHONE);
		}
	}

	@Override
	public String getLog() {
		// The log timeout comes from the IOS_DEVICE_LOG_TIMEOUT property.
		final int timeout = StudioConfiguration.getInstance2()
				.getIntegerProperty(ProjectProperty.IOS_DEVICE_LOG_TIMEOUT);
		return readDeviceLog(timeout);
	}

	private String readDeviceLog(int timeout) {
		final StringBuilder buf = new StringBuilder();
		// Local devices read the console log by serial number, and a failure is logged with
		// whatever was read kept. Remote ones use the agent, with a client timeout 10 s above the
		// log timeout.
		if (!deviceInfo.isRemote()) {
			try {
				DeviceUtils.readConsoleLog(deviceInfo.getSerialNumber(), timeout,
						buf);
			} catch (Exception e) {
				_log.warn(
						"Could not get console log from device " + deviceInfo, e);
			}
		} else {
			IosDevicesService iosservice = null;
			try {
				final String uniqueID[] = deviceInfo.getUniqueId().split(":");
				iosservice = AgentManagementClientFactory
						.createIosService(uniqueID[0],
								Integer.parseInt(uniqueID[1]), timeout + 10000,
								deviceInfo.isAgentSecured());
				buf.append(iosservice.getDeviceLog(deviceInfo.getSerialNumber(),
						timeout));
			} finally {
				if (iosservice != null) {
					AgentManagementClientFactory.closeClient(iosservice);
				}
			}
		}
		// LogCache.trimLogBefore applies the mark that clearDeviceLog stored for this serial
		// number.
		return LogCache.getInstance().trimLogBefore(buf.toString(),
				deviceInfo.getSerialNumber());
	}

	@Override
	public void clearDeviceLog() {
		try {
			String log = null;
			// Reads the current log, for 5 s on iOS 10+ or the configured timeout otherwise.
			if (isIos10Plus()) {
				log = readDeviceLog(5000);
			} else {
				log = getLog();
			}
			// The date found in the log is stored for the serial, and later reads are trimmed
			// against it.
			final String date = LogCache.getInstance().findLogDate(log);
			LogCache.getInstance().put(deviceInfo.getSerialNumber(), date);
		} catch (Exception e) {
			_log.debug("Could not clear device log", e);
			throw new InternalException(e, "Could not clear device log",
					InternalException.INTERNAL_ERROR);
		}

	}

	@Override
	public boolean isAnalogRecording() {
		return analogRecording;
	}

	@Override
	public boolean hasApp(String txt) {

		try {
			// Writes the current log to the file named by txt; true on success.
			final String log = getLog();
			org.apache.commons.io.FileUtils.write(new File(txt), log);
			return true;
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			return false;
		}
	}

	protected boolean installBrowserApp() {
		// special handling for internal browser
		try {
			// Any earlier copy is removed first, and failures are only logged.
			uninstallApp(DeviceUtils.browserPackage, true);
		} catch (Exception e1) {
			_log.warn("Could not uninstall simple Browser", e1);
		}

		// The package is read from bin/ipas/Browser.ipa under the working directory; when the file
		// is missing, false is returned.
		File file = new File(new File(new File(
				System.getProperty("user.dir"), "bin"), "ipas"), "Browser.ipa");
		boolean ipa = false;

		if (file.exists()) {
			// On 8.41+ the file is replaced by the bundled app that the selected profile returns,
			// and is then installed through launchApp(path, false).
			if (isVersionAtLeast(8.41)) {
				// Update provisioning
				file = ProvisioningProfileManager.getInstance()
						.selectProfile(deviceInfo.getSerialNumber(), true).getBundledApp(file, "Browser");
			}

			try {
				launchApp(file.getAbsolutePath(), false);
				ipa = true;
			} catch (Exception e) {
				_log.error(e.getMessage(), e);
			}
		}

		return ipa;
	}

	protected boolean isIpad() {
		DeviceGenericInfo devinfo = DeviceInfoCache.getInstance()
				.getOrCreateDeviceInfo(this);
		// A cached model name starting with "ipad", in any case, decides first, then the iOS
		// model's isPad, otherwise false.
		if (devinfo != null && devinfo.getModel() != null) {
			return devinfo.getModel().toLowerCase().startsWith("ipad");
		}
		if (deviceInfo.getIosModel() != null) {
			return deviceInfo.getIosModel().isPad();
		}

		return false;
	}

	final UiScriptLocator createUiNativeClient() {
		// Each call builds a new client with the current landscape state and version.
		return new UiScriptLocator(this, deviceInfo.getHost(), getIosBridge(), getImageAgent().getInstrumentationVersion(), isLandscape(),version);
	}

	@SuppressWarnings("deprecation")
	public OperationResult movePicker(UiNode node, int numWheel, String direction, int moveBy) {

		// Acts on the first UIPickerView that the UI script finds.
		UiScriptLocator locator = createUiNativeClient();
		String cls = toNativeQuery("class", "UIPickerView");
		List<ElementFrame> pickersElements = locator.findElements(cls);
		String res = locator.runCommand("pickerView", pickersElements.get(0).zIndex, "moveBy:" + moveBy
				+ " moveInDirection:'" + direction + "' inComponent:" + numWheel);

		// Example: a reply whose fourth ", " field starts with "error" fails with the text after
		// that field's ": ".
		String[] splitStr = res.split(", ");
		if (res.split(",").length > 3 && splitStr[3].startsWith("error")){
			String error = "Move picker wheel failed with: " + splitStr[3].split(": ")[1];
			_log.debug(error);
			throw new OperationFailureException(null, error);
		}


		// The move is recorded as an index selection when the node is a picker.
		recordPickerValue(node, "index", res);

		return new SuccessResult(res);
	}

	@Override
	public OperationResult performOperation(UiNode node, OperationType opType,
											String... parameters) {
		UiScriptLocator locator = createUiNativeClient();

		switch (opType) {
			// parameters[0] chooses visible rows (true) or all rows.
			case TABLE_GET_ROWS:
				final boolean visible = Boolean.parseBoolean(parameters[0]);
				return evaluateProperty(node, locator, visible ? "totalVisibleRows" : "totalRows");
			// Sends the text to the native element of the node's class whose frame equals the
			// node's bounds; the result is an error when none matches.
			case SEND_TEXT:
				String value = parameters[0];
				value = value.replaceAll("\\{enter\\}", "\n").replaceAll(
						"\\{ENTER\\}", "\n");

				String nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

				for (ElementFrame nativeEle : locator.findElements(nativeCls)) {
					if (nativeEle.rec != null
							&& nativeEle.rec.equals(node.getBounds())) {
						locator.sendText(nativeCls, nativeEle.zIndex, (CharSequence) value);
						return new OperationResult(null, false);
					}
				}
				return new OperationResult(null, true);
			// A dump property is used first, then locationSize as "x,y,width,height", then a
			// native read.
			case GET_PROPERTY:
				String propertyName = parameters[0];
				if (node.containsProperty(propertyName)) {
					return new OperationResult(node.getPropertyValue(propertyName),
							false);
				} else if ("locationSize".equals(propertyName)) {
					// in case 'locationSize' property is called, we will rebuild its
					// format
					return new OperationResult(node.getPropertyValue("x") + ","
							+ node.getPropertyValue("y") + ","
							+ node.getPropertyValue("width") + ","
							+ node.getPropertyValue("height"), false);
				} else {
					// replace removes every "jsExe:" occurrence, not only the prefix.
					if (propertyName.startsWith("jsExe:")) {
						propertyName = propertyName.replace("jsExe:", "");
					}
					return evaluateProperty(node, locator, propertyName);
				}

			// When setting throws, index and text fall back to AppiphoneDevice.selectPickerValue,
			// which needs this device to be one.
			case SET_PROPERTY:
				String property = parameters[0];
				value = parameters[1];
				nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

				try {

					for (ElementFrame nativeEle : locator.findElements(nativeCls)) {
						if (nativeEle.rec != null
								&& nativeEle.rec.equals(node.getBounds())) {

							final String valueName = IosNativeElement.buildPickerCommand(
									property, value, locator, nativeEle.zIndex,
									nativeCls);
							recordPickerValue(node, property, valueName);
							return new OperationResult(valueName, false);
						}
					}
				} catch (Exception e) {
					if (property.equalsIgnoreCase("index")) {
						((AppiphoneDevice) this).selectPickerValue(node, value,
								false);
						return new OperationResult(value, false);
					} else if (property.equalsIgnoreCase("text")) {
						((AppiphoneDevice) this).selectPickerValue(node, value,
								true);
						return new OperationResult(value, false);
					}
				}
				return new OperationResult(null, true);
			case SET_PICKER:

				return setPickerValues(node, locator, parameters);

			case TABLE_SCROLL_TO_ROW:

				// Only UITableView nodes are accepted.
				String nodeCls = node.getPropertyValue("class");
				if (nodeCls == null || (nodeCls != null &&  !nodeCls.equals("UITableView"))) {
					return new OperationResult("the element must have the property class \"UITableView\"", true);
				}
				else {

					// find the same table by comparing location and size
					int zIndex = 0;
					// zIndex counts tables in findElements order, and the first one whose location
					// and size match the node's visible bounds is scrolled.
					List<WebElement> tables = findElements("class", "UITableView");
					for (WebElement table : tables) {
						Rectangle visibleBounds = new Rectangle(node.getVisibleBounds());
						if(table.getLocation().x == visibleBounds.getLocation().x &&
								table.getLocation().y == visibleBounds.getLocation().y &&
								table.getSize().height == visibleBounds.height &&
								table.getSize().width == visibleBounds.width){
							return scrollTableToRow("view:'UITableView'", zIndex, Integer.parseInt(parameters[0]));
						}
						zIndex++;
					}
					return new OperationResult("Cannot find the element.", true);
				}

		}
		throw new RuntimeException("Operation " + opType + " is not supported");

	}

	private OperationResult setPickerValues(UiNode node,
											UiScriptLocator locator, String[] parameters) {
		// parameters[2] true selects by text through AppiphoneDevice; otherwise a command is built
		// for the first picker of the node's class and recorded.
		String option = parameters[0];
		String optionAs = parameters[1];
		String nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

		try {
			String valueName;
			// Errors come back as error results instead of being thrown.
			if (Boolean.parseBoolean(parameters[2])) {
				((AppiphoneDevice) this).selectPickerValue(node, optionAs, true);
				valueName = optionAs;
			} else {
				valueName = IosNativeElement.buildPickerCommand(option,optionAs, locator,
						locator.findElements(nativeCls).get(0).zIndex, nativeCls);
				recordPickerValue(node, option, valueName);
			}

			return new OperationResult(valueName, false);

		} catch (Exception e) {
			_log.warn("Failed to execute setPickerValues command " + e.getMessage());
			return new OperationResult(e.getMessage(), true);
		}
	}

	private void recordPickerValue(UiNode node, String option, String valueName){
		boolean isPicker = false;
		// Records only text or index selections on UIPickerView-class nodes of an AppiphoneDevice.
		if(option == null || node == null) return;
		if ((option.equals("text") || option.equals("index")) && node.getPropertyValue("class") != null) {
			isPicker = node.getPropertyValue("class") != null ? node.getPropertyValue("class").contains("UIPickerView") : false;
		}
		if(isPicker && this instanceof AppiphoneDevice) {
			AppiphoneDevice jsonRecorder = ((AppiphoneDevice) this);
			jsonRecorder.recordPickerSelection(valueName, node.getBounds(), 2, true);
		}
	}

	protected OperationResult scrollTableToRow(String view, int zIndex, int row) {
		UiScriptLocator locator = createUiNativeClient();
		// Example: "view:'UITableView' index:1 scrollToRow:5".
		String cmd = view + " index:" + zIndex + " scrollToRow:" + row;
		String json = locator.runUiScript(cmd);
		boolean error = false;
		// A reply starting with {"error": marks the result as an error.
		if (json != null && !json.isEmpty() && json.startsWith("{\"error\":")) {
			error = true;
		}
		return new OperationResult(json, error);
	}

	/** Scrolls the table whose location and size equal the found element's, picked as performOperation picks it, to the row. */
	@Override
	public OperationResult performOnElement(String elementName, int index, int row, WebElement element) {
		int zIndex = 0;
		for (WebElement table : findElements("class", "UITableView")) {
			if (table.getLocation().equals(element.getLocation()) && table.getSize().equals(element.getSize())) {
				return scrollTableToRow("view:'UITableView'", zIndex, row);
			}
			zIndex++;
		}
		return new OperationResult("Cannot find the element.", true);
	}

	private OperationResult evaluateProperty(UiNode node, UiScriptLocator locator, String propertyName) {
		String nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

		// Native elements of the node's class are matched to the node by exact equality of frame
		// and getBounds.
		for (ElementFrame nativeEle : locator.findElements(nativeCls)) {
			if (nativeEle.rec != null
					&& nativeEle.rec.equals(node.getBounds())) {
				String value = IosNativeElement.readPropertyValue(propertyName, locator,
						nativeEle.zIndex, nativeCls);

				return new OperationResult(value, false);
			}
		}
		// When no native element matches the node's bounds, a FailureResult with no value is
		// returned.
		return new FailureResult(null);
	}


	public ImageRegion findKeyboardElement(UiNode rootNode) {
		ImageRegion uiKeyboard = null;
		// With children, it finds a UIAView holding a keyboard and a nested view; without, a
		// UIKeyboardAutomatic node.
		if (rootNode.hasChildren()) {
			uiKeyboard = ElementFinder
					.getInstance()
					.findElement(
							0,
							null,
							false,
							null,
							"//*[@class='UIAView' and @width>0 and ./*[./*[@class='UIAKeyboard']] and ./*[@class='UIAView' and ./*[./*[@class='UIAView']]]]",
							rootNode);
		} else {
			uiKeyboard = ElementFinder
					.getInstance()
					.findElement(
							0,
							null,
							false,
							null,
							"//*[@class='UIKeyboardAutomatic']",
							rootNode);
		}
		return uiKeyboard;
	}

	@Override
	public void dismissPopovers() {
		// The UI script close is tried first, and the dump-based steps run only when it fails.
		if(!createUiNativeClient().tryCloseKeyboard()) {
			checkKeyboardStatus();
		}
	}

	private void checkKeyboardStatus() {
		// Only on an AppiphoneDevice whose screen streamer has UI automation.
		if (this instanceof AppiphoneDevice && ((AppiphoneDevice) this).getScreenStreamer().hasUiAutomation()) {
			DumpOptionsBuilder optionsBuilder = DumpOptions.builder().setNonInstrumentedOnly(
					true).setVisibleOnly(true).setKeyboardOnly(false);
			DumpOptions dumpOptions = optionsBuilder.setCodeLocation(CodeLoc.CL0113).build();
			UiNode rootNode = dumpView(dumpOptions);

			// Steps escalate, each followed by a new dump: tap PopoverDismissRegion, tap a close
			// key, in Safari blur the inputs (and drag when still shown), otherwise drag down, and
			// finally ask the IosInjector to close the keyboard.
			if (hasKeyboardInDump(rootNode)) {
				if (hasPopoverDismissRegion(rootNode)) {
					closeKeyboardByClicking(rootNode,
							"//*[@accessibilityLabel='PopoverDismissRegion']");
					rootNode = dumpView(dumpOptions);
				}
				if (hasKeyboardInDump(rootNode)) {
					// Looks for "Hide keyboard", "Done", "DONE" or "done" in the dump.
					String keyToTap = findKeyboardCloseLabel(rootNode);
					if (keyToTap != null) {
						closeKeyboardByClicking(rootNode, "//*[@text='" + keyToTap + "']");
						// A failed dump after the tap is retried once after another 500 ms.
						try{
						ThreadUtils.sleep(500);
						rootNode = dumpView(dumpOptions);
						}catch (Exception ex){
							ThreadUtils.sleep(500);
							rootNode = dumpView(dumpOptions);
						}
					}
					if (hasKeyboardInDump(rootNode)) {
						if (rootNode.getActivity() != null && rootNode.getActivity().equals("com.apple.mobilesafari")) {
                            blurInputs();
                            ThreadUtils.sleep(500);
                            rootNode = dumpView(optionsBuilder.setCodeLocation(CodeLoc.CL0114).build());
                            if (hasKeyboardInDump(rootNode)) {
                                dragDownFromTop();
                            }
                        }else
						{
							dragDownFromTop();
						}
						ThreadUtils.sleep(500);
						rootNode = dumpView(optionsBuilder.setCodeLocation(CodeLoc.CL0115).build());
						// Last resort, only when the injector is an IosInjector.
						if (hasKeyboardInDump(rootNode) && injector instanceof IosInjector) {
							((IosInjector)injector).closeKeyboard();
						}
					}
				}
			}
		}
	}
	
	private boolean hasKeyboardInDump(UiNode dump){
		ElementFinder finder=ElementFinder.getInstance();
		// Needs children and a visible UIAKeyboard or Keyboard node.
		return dump.getChildren().size()>0 && (finder.hasMatches(dump, "xpath=//*[@class='UIAKeyboard']", OptionsFactory.withVisible(true))
				|| finder.hasMatches(dump, "xpath=//*[@class='Keyboard']", OptionsFactory.withVisible(true)));
	}
	
	private void closeKeyboardByClicking(UiNode dump, String xpath){
		// Taps the center of the first match.
		UiNode found[]=ElementFinder.getInstance().evaluateXPath(xpath, dump, false, false);
		if (found!=null && found.length>0){
			Rectangle bounds=found[0].getVisibleBounds();
			try {
				tapRepeat(null, -1, bounds.x+bounds.width/2, bounds.y+bounds.height/2, 1, false, 100);
			} catch (Exception e){
				if (!isIos8()){
					throw e;
				}
				// On iOS 8 retry with the coordinates swapped
				try {
					tapRepeat(null, -1, bounds.y+bounds.height/2, bounds.x-bounds.width/2, 1, false, 100);
				} catch (Exception e1){
					_log.warn("Failed to close keyboard by clicking");
				}
			}
		}
	}
	
	private String findKeyboardCloseLabel(UiNode dump){
		if (hasKeyboardInDump(dump)){
			// Returns the first label, in this order, that appears anywhere in the dump source
			// text, even inside a longer value.
			for (String label : new String[]{"Hide keyboard", "Done", "DONE", "done"}){
				if (dump.getSource().contains(label)){
					return label;
				}
			}
		}
		return null;
	}
	
	private boolean hasPopoverDismissRegion(UiNode dump){
		// Needs a keyboard and the text PopoverDismissRegion anywhere in the dump source.
		if (hasKeyboardInDump(dump) && dump.getSource().contains("PopoverDismissRegion")){
			return true;
		}
		return false;
	}
	
	private void blurInputs(){
		// Blurs the focused element and every input element.
		StringBuffer buffer=new StringBuffer();
		buffer.append("document.activeElement.blur();");
		buffer.append("var inputs = document.querySelectorAll('input');");
		buffer.append("for(var i=0; i < inputs.length; i++) {");
		buffer.append("inputs[i].blur()};");
		// Timeout 0: on the web inspector path evaluateScript passes 0 on, as the smaller value.
		executeScript((String)null, 0, buffer.toString(), 0L);
	}
	
	// Drags from a quarter of the screen height down to the bottom edge
	private void dragDownFromTop(){
		// Drags from a quarter of the height to the bottom edge at mid width, taking 100 ms.
		java.awt.Dimension size=getPhysicalScreenSize();
		drag(0, size.width/2, size.height/4, size.width/2, size.height-1, 100L);
	}
	
	@Override
	public String getVersion() {
		return version;
	};
	
	@Override
	public int getMajorVersion() {
		// The integer part of the parsed OS version; 0 when the version is unknown.
		return (int)Math.floor(getScreenScale());
	}
	
	@Override
	public double getScreenScale() {
		// Reads the version from the device when it is null or "UNKNOWN". An empty reply stores
		// "UNKNOWN" and returns 0.0, so the device is asked again on the next call.
		if (version==null || version.equalsIgnoreCase("UNKNOWN")) {
			version=readDeviceOsVersion();
			if (version==null || version.trim().isEmpty()) {
				setVersion("UNKNOWN");
				return 0.0;
			}
			setVersion(version);
		}
		return DeviceUtils.parseVersionNumber(version);
	}

	public boolean isVersionAtLeast(double minimum) {
		// Compares numericVersion, which only setVersion assigns; the version is not read here.
		return numericVersion >= minimum;
	}

	@Override
	public void setVersion(String newOsVersion) {
		this.version = newOsVersion;
		// When parseVersionNumber throws, the part before the first dot is used, so "10.x" gives
		// 10.0. Without a dot, numericVersion keeps its old value.
		try {
			this.numericVersion=DeviceUtils.parseVersionNumber(version);
		}
		catch (Exception e) {
			_log.warn("Could not parse version "+version);
			// The dot test also keeps an empty or null version from reaching substring.
			if (version!=null && !version.isEmpty() && version.contains("."))
				try{
					this.numericVersion=Double.parseDouble(version.substring(0,version.indexOf(".")));
				} catch (NumberFormatException ne){
					_log.warn("Could not parse version "+version);
				}
		}
		// The 7+, 9+ and 10+ flags and the exactly-8 flag are derived from the major version.
		try{
			this.hybridEnabled = isMajorVersionAtLeast(version, 7);
			this.dumpEnabled = isMajorVersionAtLeast(version, 9);
			this.ios10 = isMajorVersionAtLeast(version, 10);
			this.ios8 = isMajorVersionEqual(version, 8);
		} catch (Exception e){
				_log.warn("Could not parse version number: "+version);
		}
	}
	
	@Override
	public boolean isScaleAccepted(double expectedScale) {
		// True when the parsed OS version is at least expectedScale minus 0.000001. Example: 9.0
		// accepts 8.9999995.
		double epsilon=0.000001;
		return getScreenScale()>=expectedScale-epsilon;
	}
	
	public static boolean isMajorVersionAtLeast(String osVersion, int expectedMajorVersion) {
		return DeviceGenericInfo.getMajorVersionNumber(osVersion) >= expectedMajorVersion;
	}

	public static boolean isMajorVersionEqual(String osVersion, int expectedMajorVersion) {
		return DeviceGenericInfo.getMajorVersionNumber(osVersion) == expectedMajorVersion;
	}
	
	@Override
	public boolean isIos7Plus() {
		// When unset, DeviceInfoCache is asked for the device info first, and a version still
		// unknown afterwards counts as 7+.
		if (hybridEnabled==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		// null counts as true.
		return hybridEnabled==null?true:hybridEnabled;
	}
	
	@Override
	public boolean isIos9Plus() {
		if (dumpEnabled==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		return dumpEnabled==null?true:dumpEnabled;
	}
	
	private boolean isIos10Plus(){
		if (ios10==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		return ios10==null?true:ios10;
	}

	private boolean isIos8(){
		// Unlike the others, an unknown version counts as not iOS 8.
		if (ios8==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		return ios8 == null ? false : ios8;
	}


	@Override
	public Pair<LicenseFeature, String> getLicenseInfo(){
		return Pair.of(LicenseFeature.IPHONE, "iOS");
	}
	
	@Override
	public void refreshOverlay(DumpTreeOverlay overlay,ProgressListener monitor2) {
		// The overlay is refreshed from a web dump built for the empty context, over the device
		// rectangle.
		overlay.refresh(HybridWebElement.createWebDump(this, ""),getDeviceRectangle());
	}
	
	@Override
	public List<WebElement> findWebViewElements() {
		// Each fetcher contributes its web view element.
		List <WebElement> webViews=new ArrayList<WebElement>();
		List<WebDumpFetcher> fetchers=(List<WebDumpFetcher>)(List)collectWebDumps(false,NullProgressListener.getInstance());
		for (WebDumpFetcher webDumpFetcher : fetchers) {
			webViews.add(webDumpFetcher.getWebViewElement());
		}
		return webViews;
	}
	
	@Override
	public List<Object> collectWebDumps(boolean full,ProgressListener monitor2) {
		List<Object> fetchers=new ArrayList<>();
		// A single web dump fetcher for the empty context, whatever the full flag says.
		fetchers.add(HybridWebElement.createWebDump(this,""));
		return fetchers;
	}
	
	
	public boolean goBackInSafari(){
		// Runs history.back() in the current context with a 30 s timeout; true only when JSResult
		// reports success.
		String script="window.history.back();";
		JSResult result = JSResult.createJSResult(executeScript("",0, script, 30000L));
		if (result != null && result.isSucceed()) {
			return true;
		}
		return false;
	}
	
	public boolean checkItunesInstalled(String deviceCommunicationMode){
		// Checked only in USB mode, only when the OS is not macOS, and only for local devices.
		if ("usb".equalsIgnoreCase(deviceCommunicationMode)){
			if (!OperatingSystemUtil.isOsx()){ // Only if Windows.
				if (getDeviceInfo().isRemote()){
					return true; //No need to test remote devices.
				}
				// Passes when the "net start" service list contains the mobile device service
				// named in the literal, or when the command is not recognized; otherwise the user
				// is asked whether to continue.
				String output=AppUtils.runCommand(null, "cmd.exe", "/C", "net", "start");
				if (output!=null && (output.contains("Apple Mobile Device") || output.contains("is not recognized as an"))){
					return true;
				}
				if (!ReporterFacade.matchesFilter("In order to connect an iOS device, iTunes should be installed on the machine and 'Apple Mobile Device' " +
						"service should be started. Continue?", "Failure. iTunes is not installed on the machine.")){
					return false;
				}
			}
		}
		return true;
	}
	
	protected String getCloudBundleId(String bundleName){
		// Only remote devices; local ones get a user input error.
		if (!getDeviceInfo().isRemote()){
			throw new InternalException(null, "Cloud Applications actions are forbidden for local devices", InternalException.USER_INPUT_ERROR);
		}	
		CloudServerManager serverManager = CloudServerManager.getInstance();
		CloudServerClient cloudServerClient = serverManager.getCloudServer(serverManager.getActiveServerKey());
		try {
			// The name splits at the first ':' into name and an optional second part. Example:
			// "App:2" asks the active cloud server for "App" and "2".
			return cloudServerClient.getBundleId(bundleName.split(":", 2)[0], bundleName.contains(":") ? bundleName.split(":", 2)[1] : null);
		}
		catch (Exception exc){
			throw new InternalException(exc, "Failed to get bundle id for cloud application: "+bundleName, InternalException.OPERATION_FAILURE);
		}
	}
	
	
	@Override
	public boolean waitForDumpReady(long licenseTimeout) {
		// Sends the dump command every 2 s until a stream comes back or the timeout passes; errors
		// count as not ready.
		long start=System.currentTimeMillis();
		while (true){
			try {
				ByteArrayOutputStream stream=sendCommand("dump", Collections.<String,String>emptyMap());
				if (stream!=null){
					return true;
				}
			} 
			catch(Exception exc){
			}
			
			long delta =System.currentTimeMillis()-start;
			if (delta>licenseTimeout){
				return false;
			}
			ThreadUtils.sleep(2000);
		}
	}
	
	@Override
	public boolean hasController() {
		// A controller is present exactly when non-instrumented mode is on.
		return isNonInstrumentedMode();
	}
	
	@Override
	public boolean hasTextInputMethod() {
		//We don't have it for now.
		return false;
	}
	
	protected boolean isKeyboardDisplayed(UiNode dump){
		// If isIos9Plus is true this always reports no keyboard and never looks at the dump.
		if (isIos9Plus()){ //Same condition as dump.
			return false;
		}
		// Below 9 a non-instrumented dump is taken when none is passed.
		if (dump==null){
			dump=dumpView(DumpOptions.builder()
					.setNonInstrumentedOnly(true)
					.setCodeLocation(CodeLoc.CL0116)
					.addKnownXpath("//*[@class='UIAKeyboard']")
					.build());
		}
		UiNode childs[]=ElementFinder.getInstance().evaluateXPath("//*[@class='UIAKeyboard']",dump, false,false);
		return (childs != null && childs.length > 0);
	}
	
	/**
	 * checks the time from the last time a mouse action was performed, and if its less than the expected interval it sleeps
	 */
	public void waitForClickInterval(){
		// Example: an interval of 500 ms with the last action 200 ms ago sleeps 300 ms.
		if (clickTimeInterval>0){
			long timeSince=System.currentTimeMillis()-lastActionTime;
			if (timeSince<clickTimeInterval){
				long tt=clickTimeInterval-timeSince;
				ThreadUtils.sleep(tt);
				_log.warn("Sleeping before click: "+tt);
			}
		}
	}
	
	/**
	 * Loads the click time interval from the studio configuration
	 */
	public static void loadClickTimeInterval(){
		try{
			// A missing or non-numeric property gives 0, which turns the wait off.
			clickTimeInterval=Long.parseLong(StudioConfiguration.getInstance2().getProperty("clickTimeInterval"));
		} catch (Exception e){
			clickTimeInterval=0;
		}
		if (clickTimeInterval>0){
			_log.warn("ClickTimeInterval was set to: "+clickTimeInterval);
		}
	}
	
	public void resetLastActionTime(){
		lastActionTime=System.currentTimeMillis();
	}

	/**
	 * Sends the action's keys (a key such as "{HOME}", or text) through the device's sendKeys.
	 */
	@Override
	public void performAction(String action, String logName, int delay, boolean isNative, int pressLength, int numberOfFingers) {
		sendKeys(action, logName, delay, isNative, pressLength, numberOfFingers);
	}

	public abstract void touchDown(int x, int y);

	public abstract void touchUp(int x, int y);

	/**
	 * Touches down at the point, which touchUp() lifts.
	 */
	@Override
	public void touchDown(java.awt.Point touchPoint) {
		touchDown(touchPoint.x, touchPoint.y);
		// The point is remembered so that touchUp() lifts at the same place.
		setCursorPosition(touchPoint);
	}

	@Override
	public void touchUp() {
		// Does nothing when no touch is down, and clears the remembered point after lifting.
		java.awt.Point point = getCursorPosition();
		if (point != null) {
			touchUp(point.x, point.y);
			setCursorPosition(null);
		}
	}
	
	@Override
	public int countElements(UiNode element) {
		// -1 marks "no count read", and it ends in an OPERATION_FAILURE InternalException.
		int count=-1;
		Exception exc=null;
		try{
			String ret=new NativeElementLocator(this,element).getProperty("getNumOfComponents");
			if (ret!=null && !ret.isEmpty()){
				// Quotes are removed, then the part after the first ':' is parsed. Example:
				// "count": 3 gives 3.
				count=Integer.parseInt(ret.replace("\"", "").split(":")[1].trim());
			}
		} catch (Exception e){
			exc=e;
		}
		if (count==-1){
			throw new InternalException(exc, "Failed to get component count in picker: " + element, InternalException.OPERATION_FAILURE);
		}
		return count;
	}

	@Override
	public void pressElement(UiNode element, Integer position, int index) {
		pressElementAt(element,position,index,2);	
	}

	@Override
	public void pressElementAt(UiNode element, Integer position, int index, Integer numberOfClick) {
		// Selects row index in component position, then hands the reply and bounds to
		// AppiphoneDevice.captureRegion, so this device must be one. pressElement passes 2 clicks.
		try {
			String result=new NativeElementLocator(this,element).getProperty("selectRow:"+ index + " inComponent:" + position );
			((AppiphoneDevice)this).captureRegion(result,element.getVisibleBounds(),numberOfClick,false);
		} catch (Exception e){
			throw new InternalException(e, "Failed to set selected index: " + index + " in picker: " + element + " component: " + position, InternalException.OPERATION_FAILURE);
		}
	}
	
	
	@Override
	public String getElementName(UiNode element, int position) {
		try {
			// The reply has fields split by ';', each as name:value; the value of the second field
			// is returned. Example: "index: 2; value: May" gives "May".
			return new NativeElementLocator(this,element).getProperty("getSelectedValueInComponents:" + position).split(";")[1].split(":")[1].trim();
		} catch (Exception e){
			throw new InternalException(e, "Failed to get selected value in picker: " + element + " component: " + position, InternalException.OPERATION_FAILURE);
		}
	}
	@Override
	public int getElementCount(UiNode element,int position) {
		try {
			// The first field's value is parsed: "index: 2; value: May" gives 2.
			String value = new NativeElementLocator(this,element).getProperty("getSelectedValueInComponents:" + position);
			return Integer.valueOf(Integer.parseInt(value.split(";")[0].split(":")[1].trim()));
		} catch (Exception e){
			e.printStackTrace();
			throw new InternalException(e, "Failed to get selected index in picker: " + element + " component: " + position, InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public String getAttribute(UiNode element, String date) {
		String ret;
		try {
			NativeElementLocator e = new NativeElementLocator(this,element);
			// Slashes become dots before selectDate, so a/b/c becomes a.b.c.
			date=date.replace('/','.');
			ret = e.getProperty("selectDate:'"+date+"'");
		} catch (Exception e){
			throw new InternalException(e, "Failed to set date for picker: " + element, InternalException.OPERATION_FAILURE);
		}
		return ret;
	}
	
	@Override
	public String getSourceValue(UiNode element, String time) {
		String st;
		try {
			NativeElementLocator e = new NativeElementLocator(this,element);
			// The time text is passed to selectTime in single quotes, unchanged.
			st = e.getProperty("selectTime:'"+time+"'");
		} catch (Exception e){
			throw new InternalException(e, "Failed to set time for picker: " + element, InternalException.OPERATION_FAILURE);
		}
		return st;
	}
	
	@Override 
	public String getNodeValue(UiNode element, String dateTime) {
		String result;
		try {
			NativeElementLocator e = new NativeElementLocator(this,element);
			// The date-time text is passed to selectDateTime in single quotes, unchanged.
			result = e.getProperty("selectDateTime:'" + dateTime +"'");
		} catch (Exception e){
			throw new InternalException(e, "Failed to set datetime for datepicker: " + element, InternalException.OPERATION_FAILURE);
		}
		return result;
	}
	
	@Override
	public UiNode getCurrentDump(){
		// A full dump, with all attributes.
		return getDumpInternal(true);
	}

	private UiNode getDumpInternal(boolean full) {
		// A dump needs both a controller and isIos7Plus to be true.
		if (!hasController() || !isIos7Plus()){
			throw new InternalException(null, "Non instrumented dump is not supported for this device", InternalException.USER_INPUT_ERROR);
		}
		DumpOptionsBuilder builder = DumpOptions.builder()
				.setNonInstrumentedOnly(true)
				.setIncludeXCElementType(includeXcElementType);
		// full asks for every attribute; otherwise the attributes follow the code location.
		if (full) {
			builder.setDumpAllAttributes().setCodeLocation(CodeLoc.CL0118);
		} else {
			builder.setCodeLocation(CodeLoc.CL0117);
		}

		return dumpView(builder.build());
		
	}
	
	@Override
	public void setAutoRecovery(Boolean enabled) {
		// Stores the flag that the dumps pass as include-XC-element-type.
		includeXcElementType = enabled;
	}
	
	@Override
	public void releaseResources(){
		try {
			// A resetState failure is wrapped as an INTERNAL_ERROR.
			resetState();
		} catch (Exception e){
			throw new InternalException(e, "Failed to init injector", InternalException.INTERNAL_ERROR);
		}
	}
	
	
	public String readDeviceOsVersion() {
		String version=null;
		ByteArrayOutputStream output=null;
		// The reply is decoded as UTF-16 first. When that fails after a reply arrived, the bytes
		// are read as UTF-8; with no reply the result is null.
		try {
			output=sendCommand("getDeviceOSVersion", Collections.<String,String>emptyMap());
			version=new String(output.toByteArray(), "UTF-16");
		} catch (Exception e){
			if (e.getMessage()!=null){
				_log.debug(e.getMessage());
			}
			if (output!=null){
				try {
					version=new String(output.toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					_log.debug(e1.getMessage());
				}
			}
		}
		return version;
	}	
	

	@Override
	public void setVerbose(boolean verbose) {
		// Stores the flag that makes dumpFromBuilder ask for non-instrumented elements only.
		this.nonInstrumentedOnly=verbose;
	}

	public IosUsbmuxDevice getIosBridge() {
		// Casts controlObject, which is null until lockControl or setIosBridge has run.
		return (IosUsbmuxDevice)controlObject;
	}

	public void setIosBridge(Object bridge) {
		// Stores any object without the type and serial checks that lockControl makes.
		controlObject = bridge;
	}

	public String getHost() {
		return deviceInfo.getHost();
	}

	/**
	 * Binds the usbmux connection of this device (same serial number); DeviceManager calls it
	 * when the device connects.
	 */
	@Override
	public boolean lockControl(Object bridge, boolean needRedraw) {
		// A bridge of another type or serial number is refused, and the current one is kept.
		if (!(bridge instanceof IosUsbmuxDevice) || !((IosUsbmuxDevice) bridge).getSerialNumber().equals(deviceInfo.getSerialNumber())) {
			return false;
		}
		controlObject = bridge;
		return true;
	}
	
	@Override
	public boolean isReady() {
		// Ready means a bridge is bound and reports a connection.
		IosUsbmuxDevice bridge=getIosBridge();
		return bridge!=null && bridge.getConnected();
	}
	
	public void waitForAppLaunch(TriState waitForIdle) {
		// Waits 1 s before the first check.
		long time=1000L;
		ThreadUtils.sleep(time);
		boolean hasApp=false;
		// On 7+, up to four dumps: a dump without children, or with an activity other than
		// Springboard, means the app is up; otherwise wait 1 s and dump again.
		if (isIos7Plus()){
			for (int i=0; i<4; ++i) {
				UiNode node=dumpHierarchy(CodeLoc.CL0008, new String[0]);
				if (!node.hasChildren()){
					hasApp=true;
					break;
				}
				if (node.getActivity()==null || "com.apple.springboard".equals(node.getActivity())){
					ThreadUtils.sleep(time);
					continue;
				}
				hasApp=true;
				break;
			}
		}
		
		// When no app was seen, the screen is sampled up to four times, stopping at the first
		// non-blank sample after a blank one.
		if (!hasApp){
			_log.warn("The app was not found. This might be due to extensive launch time or total failure to launch");
			boolean foundContent=false;
			for (int i=0; i<4; ++i) {
				if (isScreenBlank()){
					foundContent=true;
				}
				else if (foundContent){
					break;
				}
				ThreadUtils.sleep(time);
			}
		}
		else{
			//After all seems to have content on the screen
			ThreadUtils.sleep(time);
		}
		
		// waitForLaunchTimeout then gets 7 s; it does nothing in this class.
		long maxSearchTime = TimeUnit.SECONDS.toMillis(7);

		waitForLaunchTimeout(maxSearchTime, waitForIdle);
	}
	
	/**
	 * We suppose that all launches take at least the given time. Override this if needed
	 * @param millis maximum search time in millis (i.e. it can continue for this time in its retrials)
	 */
	public void waitForLaunchTimeout(long millis, TriState waitForIdle) {
	}
	
	public boolean isScreenBlank() {
		Screen img=getScreen(false);
		// Blank means the four pixels next to the centre all have an RGB value of exactly 0, the
		// alpha byte left out. A missing screenshot counts as blank.
		if (img!=null && img.getImage()!=null){
			// Checks four pixels around the center for black
			int centerx=img.getImage().getWidth() / 2;
			// Example: a 750x1334 image checks (374,666), (376,668), (374,668) and (376,666).
			int centery=img.getImage().getHeight() / 2;
			return (img.getImage().getRGB(centerx-1,centery-1) & 0xFFFFFF)==0 && 
					(img.getImage().getRGB(centerx+1,centery+1) & 0xFFFFFF)==0 &&
					(img.getImage().getRGB(centerx-1,centery+1) & 0xFFFFFF)==0 &&
					(img.getImage().getRGB(centerx+1,centery-1) & 0xFFFFFF)==0
					;
		}
		return true;
	}


    public Collection<String> getWebViewClasses() {
        // The map is built once under the instance lock.
        synchronized (this) {
            if (webViewClasses == null) {
                loadWebViewClasses();
            }
        }
        // The lookup key is the bundle id getSafariBundleId finds. A null key or a missing entry
        // gives null, and buildWebViewXpath then detects the class from the dump.
        return webViewClasses.get(getSafariBundleId(DeviceType.IOS));
    }


    private void loadWebViewClasses() {
        // Every property whose name contains "-webViewClass" adds an entry.
        webViewClasses = Maps.newHashMap();
        Properties properties = StudioConfiguration.getInstance2().getProperties();
        String webViewSufix = "-webViewClass";
        Enumeration<?> enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String s = enumeration.nextElement().toString();
            if (s.contains(webViewSufix)) {
                // The name minus the suffix length at its end is the bundle, and the value is
                // split on spaces, commas and brackets. Example: "b-webViewClass" with "[A, B]"
                // gives b -> A, B once empties are filtered out.
                webViewClasses.put(s.substring(0, s.length() - webViewSufix.length()), Lists.newArrayList(properties.getProperty(s).split("[ ,\\[\\]]")));
            }
        }

        for (String bundle : webViewClasses.keySet()) {
            // Putting values for keys that already exist does not change the key set being
            // iterated.
            webViewClasses.put(bundle, Collections2.filter(webViewClasses.get(bundle), new NonEmptyPredicate(this)));
        }

    }

    private String getSafariBundleId(DeviceType deviceType) {
        // The frontmost package selects, through BundleIdPredicate, the first iOS app in the
        // application manager, whose bundle id is returned; with none, null.
        String packageName = createAppInfo().getPackageName();
        Collection<AppItem> appItems = Collections2.filter(ApplicationManager.getInstance().getApplicationsByPlatform(deviceType), new BundleIdPredicate(this, packageName));
        if (!appItems.isEmpty()) {
            return appItems.iterator().next().getBundleIdentifier();
        }
        return null;
    }
	
	
	@Override
	public boolean canHandleAll(HardwareKey tt) {
		// Throws for every key.
		throw new InternalException(null, "Button Multi Click is not supported in an iOS device", InternalException.INTERNAL_ERROR);
	}
	
	@Override
	public boolean canRecord(HardwareKey tt){
		throw new InternalException(null, "Button Long Click is not supported in an iOS device", InternalException.INTERNAL_ERROR);
	}


	@Override
	public BridgePort transform(BridgePort p) {
		// Returns the port unchanged; sendCommand and simulateCapture call this, so subclasses can
		// remap ports here.
		return p;
	}
	
	@Override
	public AbstractDevice getDriver() {
		return this;
	}

	@Override
	public String getCurrentBrowserTabId() {
		// Safari must be frontmost.
		ensureSafariForeground();
		
		Integer ret;

		// The fixed tab wins; otherwise up to two address-bar lookups are made, and null after
		// both throws.
		if (currentTabId != null) {
			ret = currentTabId;
		}
		else {
			ret = findTabByUrl((UiNode)null, (Integer)null, (Map)null);
			if (ret == null) {
				ret = findTabByUrl((UiNode)null, (Integer)null, (Map)null);
			}
		}
		if (ret==null){
			throw new InternalException(null, "Failed to get current window handle.", InternalException.OPERATION_FAILURE);
		}
		_log.debug("current tab ids"+ ret);
		return ret.toString();
	}

	@Override
	public List<String> listTabIds() {
		ensureSafariForeground();
        // Session ids as strings; an empty list throws.
        List<String> tabIds = getWebInspector().getSessions().keySet().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        
        if (org.boon.Lists.isEmpty(tabIds)) {
			throw new InternalException(null, "Failed to get window handles, or no window is open.", InternalException.OPERATION_FAILURE);
		}
		_log.debug("list tab ids:" + tabIds.toString());
		return tabIds;
	}

	@Override
	public boolean switchToTab(String tabId) {
		ensureSafariForeground();
		// Fixes the tab that scripts use until it is cleared.
		setSafariTabId(tabId);
		return true;
	}

	@Override
	public List<String> getBrowserTabIds() {
		return listTabIds();
	}

	@Override
	public boolean switchTab(String tabId) {
		return switchToTab(tabId);
	}
	
	private void setCurrentTabId(Integer tabId) {
		currentTabId = tabId;
	}
	
	private void setSafariTabId(String tabId) {
		try {
			// A non-integer id clears the fixed tab and throws a user input error.
			setCurrentTabId(Integer.parseInt(tabId));
		}
		catch (NumberFormatException exc) {
			_log.warn("Failed to parse safari tab id, safari tab id must be Integer", exc);
			clearSafariTabId();
			throw new InternalException(exc, "safari tab id must be an Integer (" + tabId + ")", InternalException.USER_INPUT_ERROR);
		}
	}
	
	private void clearSafariTabId() {
		setCurrentTabId((Integer)null);
	}
	
	private void ensureSafariForeground() {
		String foregroundBundle = getFrontmostBundleId();
		// Throws unless Safari is frontmost, then turns the web inspector path on for it.
		if (!"com.apple.mobilesafari".equalsIgnoreCase(foregroundBundle)) {
			throw new InternalException(null, "Operation only supported when Safari is in the foreground.", InternalException.USER_INPUT_ERROR);
		}
		setWebInspectorForActivity(foregroundBundle);
	}

	private void refreshForeground() {
		// Turns the web inspector path on or off to match the frontmost app, without requiring
		// Safari.
		String foregroundBundle = getFrontmostBundleId();
		setWebInspectorForActivity(foregroundBundle);
	}

	@Override
	public void setVerboseLogging(Boolean enable) {
		this.splitViewDump = enable;
	}
	
	public boolean isSplitViewDump() {
		// An explicit value from setVerboseLogging wins over the configuration.
		if (splitViewDump == null) {
			return StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.SPLIT_VIEW_DUMP_IOS);
		}
		return splitViewDump;
	}
	
	@Override
	public Object getControlObject() {
		return getIosBridge();
	}
	
	@Override
	public Object findElementAt(java.awt.Point p) {
		// Returns the ElementLocator that createActionAtPoint builds for the point.
		return createActionAtPoint(p);
	}

}
