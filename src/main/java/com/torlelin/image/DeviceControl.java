/*
 * Declares what a controller can ask of one device: screen access inherited from ScreenProvider,
 * input such as clicks, keys, gestures and touches, windows, apps, files and logs, UI dumps,
 * WebDriver-style element lookup and monitoring. Most members are abstract, so each implementing
 * device must supply them. The default members at the end are opt-in: boolean queries answer false
 * and operations throw the error that notSupported builds, so calling an operation a device has
 * not overridden fails instead of doing nothing. DeviceRegistry hands out instances, either a
 * DeviceManager device or the Windows desktop device.
 */
package com.torlelin.image;

import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.xpath.LocatorConverter;
import com.torlelin.imagestudio.model.DeviceKind;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public interface DeviceControl extends ScreenProvider {

	JComponent getDeviceScreen();

	Rectangle getWindowBounds(String windowName);

	boolean isWindowOpen(String windowName);

	void sendKeys(String text, String windowName, int clickEnter, boolean isLong, int pressDelay, int dwDelay);

	void click(String id, int clickButton, int modifier, int count, int duration, boolean isMouseHover, int dwDelay);

	void setPickerValue(com.torlelin.device.dump.UiNode uiNode, int operation, String value, int windowId);

	void performGesture(int actionType, int startX, int startY, int endX, int endY, int duration, int pressure);

	void pressAt(int x, int y);

	void doubleTapAt(int x, int y);

	void longPressAt(int x, int y);

	void touchUp();

	void touchDown(Point touchPoint);

	Point getCursorPosition();

	boolean isTouching();

	void drag(int startX, int startY, int endX, int endY, int time, long dwDelay);

	Rectangle getBoundsOf(String text, int index);

	int getActiveWindowId();

	Rectangle getDeviceRectangle();

	com.torlelin.device.screen.Screen getDisplayInfo();

	void setWindowPosition(String windowName, int instanceNumber, int left, int top, int delay);

	ArrayList<String> listDeviceNames();

	void maximizeWindow(String windowName, int delay);

	String runProgram(String fileName, String arguments);

	void setApplicationTitle(String newTitle);

	boolean accept(String windowId);

	void sendText(String text, String windowName, int pressDelay, boolean withReturn);

	void openDevice();

	void closeDevice();

	boolean isConnected();

	void closeDeviceReflection();

	boolean waitForDevice(long timeout);

	DeviceKind getOriginator();

	/**
	 * operationIds is varargs, so a call with no ids gives the implementation an empty array, not
	 * null.
	 */
	com.torlelin.device.dump.UiNode dumpUi(CodeLocatable codeLocatable, String... operationIds);

	com.torlelin.device.dump.UiNode dumpScreen(DumpOptions options);

	AppLaunchInfo getAppInfo(String appPath, boolean isVerbose);

	List<String> listAllFeatures();

	List<String> listFeatures(boolean isVerbose);

	WebDriver getWebDriver();

	WebElement findElement(String operation, String applicationName, int deviceTimeout, long implicitTimeout, boolean createCache);

	String getDeviceName();

	void setWifiEnabled(boolean enable);

	void clearState();

	void flushState();

	void setProfile(String profile);

	void stopRecording();

	void setFilter(String filter);

	void startRecording();

	DeviceCapabilities getCapabilities(boolean detectedFeaturesByMode);

	void setPreference(String preferenceData);

	String getSettingValue(String settingName);

	void registerCommandHandler(String commandName, CommandParams params);

	WebElement findElementInArea(String operation, String applicationName, int waitTimeoutMillis, long elementId,
			Rectangle dimensions, boolean isClickable, Rectangle queryRect);

	List<WebElement> findElements(String xpath, String elementId);

	void prepareDevice();

	void releaseDevice();

	void attachController(String controllerPath, ControllerInterface controllerInterface, DeviceCapabilities location);

	String getDeviceModel();

	/**
	 * Overloads getAppInfo(String, boolean) with a String second argument and a String result;
	 * passing a boolean literal selects the other overload, which returns AppLaunchInfo.
	 */
	String getAppInfo(String artifactPath, String version);

	String getPropertyValue(String category, String key);

	boolean isAppInstalled(String packageName, boolean includeSystemApps);

	boolean isLocked();

	DeviceType getDeviceType();

	String getProperty(String agent);

	void applicationClearData(String appId);

	boolean applicationClose(String appIdentifier);

	boolean isAppRunning(String activityName, String packageName, int targetPort);

	void setMonitorTestState(String state);

	String pullFile(String outputPath, int dwDelay, String pathOnDevice, long fileId);

	boolean isProcessRunning(String processName, long pid);

	String getElementAttribute(WebElement elementId, int priority, String key, long searchTime);

	WebElement findElementByIndex(String elementIndex, int value, String operation);

	WebElement findElementInDump(String nodeId, int startIndex, String xpath, com.torlelin.device.dump.UiNode uiNode);

	int countElements(String xpath, int timeout, String applicationPath, String operation);

	int countElementsInArea(String xpath, int timeout, String applicationPath, String operation, Rectangle rectangle);

	WebElement findElementByText(String operation, int x1, String text, String fontName, int fontSize, boolean include);

	WebElement findElementWithOptions(String id, int timeout, String weight, String font, int size, boolean italic, Rectangle area, boolean isRelative, boolean isMultiline);

	boolean checkElementState(String elementId, boolean newState, boolean longPress);

	String readDeviceFile(String path, int timeout, long pTimeout);

	void writeLog(String pattern, int times, String cause, long priority);

	void pushFile(String pattern, int mm, String packageName, String operation, long pt);

	void executeShell(String pattern, int s, String s1, String s2, String s3, long pt);

	void sendIntent(String pattern, int s, String s1, String s2, String s3, long pt);

	void sendBroadcast(String pattern, int s, String s1, String s2, String s3, long pt);

	void sendKeyEvent(String pattern, int defaultTimeout, String s, String s1, long pt);

	void sendTouchEvent(String pattern, int defaultTimeout, String paramValue, String elementPos, int s, int e, long pt);

	boolean isScreenRotated(boolean hasVertical, boolean hasHorizontal);

	void clearDeviceLog();

	void setRedToBlue(boolean val);

	void resetDevice();

	String getLogEntry(long timestamp);

	String[] getRecentLogs(long timeout);

	String[] getPickerValues(com.torlelin.device.dump.UiNode operation, int timeout);

	void clearAllSms();

	void displayTmpRectangle(Rectangle rect);

	double displayTmpArrow(Point start, Point end, boolean arrow, boolean zoomWithArrow);

	void displayTmpSight(Point point, int position, int radius);

	boolean isLandscape();

	String getLogPath();

	String getBuildInfo(String infoId);

	String getDeviceProperty(String pattern, String params);

	void startMonitor(String target);

	String getCurrentActivity();

	String getCurrentPackage();

	String getSerialNumber();

	/**
	 * commands is varargs like dumpUi's ids, so it arrives as an empty array when none are passed.
	 */
	OperationResult executeOperation(com.torlelin.device.dump.UiNode uiNode, OperationType operationType, String... commands);

	void waitIdle(long timeout);

	void setScreenMode(ScreenRunMode mode);

	boolean pinch(boolean isZoomIn, int centerX, int centerY, int distance, boolean trueLog);

	void setLocation(com.torlelin.utils.GeoLocation location);

	void clearLocation();

	void shake();

	int getElementCount(String operation, int timeout, boolean includeHidden);

	OperationResult performOnElement(String operation, int timeout, int mode, WebElement webElement);

	List<WebElement> getAllElements();

	boolean isEmulator();

	boolean isBusy(long maxIdleTime);

	boolean isOnline();

	boolean isSupported();

	void setImageQuality(int quality);

	void setRefreshRate(int freq);

	void setScreenRefresh(int rate);

	void setFlickSwipe(boolean enable);

	void setScreenQuality(int quality);

	int getScreenQuality();

	void performCommand(int commandType, int param1, int param2, int param3, int param4);

	double getScaleX();

	double getScaleY();

	AppLaunchInfo getDefaultDeviceInfo();

	/**
	 * The only member here that declares a checked exception, so every caller must catch or
	 * declare FileNotFoundException.
	 */
	void simulateCapture(String machineUrl) throws FileNotFoundException;

	LocatorConverter createController(LanguageTranslator capabilities);

	/**
	 * Throws an error with the same message and USER_INPUT_ERROR code as notSupported but builds
	 * it directly, so a change to notSupported's text does not reach this method.
	 */
	default void performMultiTouch(List<UiEvent> commands) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	boolean isReady();

	void installAndLaunch(String runnerName, String runnerType, String feature, String queueUrl,
                          String executionId, String deviceId, String settings, String metadata,
                          boolean flag, long duration);

	/**
	 * The value is a boxed Boolean, so null can be passed; isOptionEnabled answers with a
	 * primitive boolean for the same description string.
	 */
	void setOption(String optionDescription, Boolean optionValue);

	boolean isOptionEnabled(String optionDescription);


	String getCurrentBrowserTabId();

	List<String> getBrowserTabIds();

	boolean closeBrowserTab(String tabId);

	/*
	 * Members the controller calls. Capability queries answer false and operations throw a
	 * user-input error unless a device overrides them; notSupported is that error, which the
	 * device classes give too.
	 */
	static InternalException notSupported() {
		// Returns the exception rather than throwing it, so each default writes throw
		// notSupported(), which lets methods with a return type compile without a return
		// statement; a new instance is made on every call.
		return new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	/**
	 * Each boolean capability query from here to isWebViewActive answers false by default, so a
	 * new device overrides only the ones it supports.
	 */
	default boolean isDumpFallbackAvailable() { return false; }

	/** Whether locators converted for this device are limited to visible, on-screen elements (the converters' third argument). */
	default boolean getPlatform() { return false; }

	/** Turns wheel number index of the picker node steps times in the direction; iOS devices do it. */
	default OperationResult movePicker(com.torlelin.device.dump.UiNode node, int index, String direction, int steps) { throw notSupported(); }

	/**
	 * Answers false for every action name, null included, until a device overrides it.
	 */
	default boolean isSupportedAction(String action) { return false; }

	default boolean hasTextInputMethod() { return false; }

	default boolean isWebInspectable() { return false; }

	default boolean supportsHybridClick() { return false; }

	default boolean supportsElementClick() { return false; }

	default boolean forceNativeWebClick() { return false; }

	default boolean isInstrumentationCheckNeeded() { return false; }

	default boolean isInstrumented() { return false; }

	/**
	 * The default ignores the timeout and returns false at once.
	 */
	default boolean isWebViewActive(long timeout) { return false; }

	default long getPostScreenWaitTime() { return 0; }

	/**
	 * Throws by default instead of returning null, so a null result can't be used to detect a
	 * device without this support.
	 */
	default ElementPosition getLastFoundElement(boolean clear) { throw notSupported(); }

	default ElementPosition getScreenLocation(boolean withScreen) { throw notSupported(); }

	/**
	 * Throws by default, so a false result can only come from a device that implements tab
	 * switching; getCurrentBrowserTabId, getBrowserTabIds and closeBrowserTab, by contrast, are
	 * abstract.
	 */
	default boolean switchTab(String tabId) { throw notSupported(); }

	/**
	 * touchDown and touchUp are abstract, but moving a held touch is optional and throws by
	 * default.
	 */
	default void touchMove(int x, int y) { throw notSupported(); }

	default String getText() { throw notSupported(); }

	/**
	 * timeout is a boxed Integer, so null can be passed, unlike the int timeouts of the other
	 * members.
	 */
	default void selectOption(String webViewId, int index, String method, String value, String option, Integer timeout) { throw notSupported(); }

	default String setPropertyValue(String property, String value) { throw notSupported(); }

	default boolean selectListItem(String listLocator, String optionLocator, int index) { throw notSupported(); }

	default void flick(int x1, int y1, int x2, int y2, int steps) { throw notSupported(); }

	default void setWindowSize(int size) { throw notSupported(); }

	/**
	 * Both getScreenLatency and setScreenLatency throw by default; overriding one leaves the other
	 * throwing.
	 */
	default int getScreenLatency() { throw notSupported(); }

	default void setScreenLatency(int latency) { throw notSupported(); }

	default String getMonitorsSummary() { throw notSupported(); }

	/** The reading of a counter such as "battery" or "cpu:<package>"; getCounterValue formats it. */
	default String getCounterApp(String counterName) { throw notSupported(); }

	/**
	 * Throws by default like getCounterApp, so a device that reports counters overrides the pair.
	 */
	default String getCounterValue(String counterName, String reading) { throw notSupported(); }

	default void setMonitorPollingInterval(int interval) { throw notSupported(); }
}
