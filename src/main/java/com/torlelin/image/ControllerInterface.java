/*
 * Declares the command surface of a client controller: gestures, element queries, device and
 * application handling, reporting and support-data collection. Most commands return a Map<String,
 * ?>, so results are read by key rather than through typed objects, while others return a String,
 * int, boolean, File, Collection, Optional or DeviceControl, or nothing. The void hooks
 * preExecutionChecking, aboutToExecute and postExecutionChecking each take a command name, and
 * aboutToExecute also receives the ScriptCommand and its Parameter list. Several commands are
 * overloaded only by extra trailing arguments, so an implementation must supply every arity.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.agent.ScreenshotRenderer;
import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.imagestudio.commands.Parameter;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.utils.DontObfuscate;

import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An interface to the client controller.
 */

@DontObfuscate
public interface ControllerInterface {
	/**
	 * Four-argument click; the overload further down appends two ints, and callers pick a form by
	 * arity.
	 */
	Map<String, ?> click(String reportTitle, String y, int param, int screenX);

	Map<String, ?> getMonitorsData(String deviceSerial);

	Map<String, ?> setMonitorPollingInterval(int param);

	Map<String, ?> simulateCapture(String reportTitle);

	Map<String, ?> startStepsGroup(String nameGroup);

	Map<String, ?> startMonitor(String arg);

	/**
	 * Unlike most commands it returns Map<?, Object>, so callers cannot assume string keys; it is
	 * the only member taking a LocatorType or Rectangle arguments, here two Rectangles and three
	 * booleans.
	 */
	Map<?, Object> waitForElementToAppear(String deviceSerial, String y, int param, int screenX, Rectangle rect, LocatorType locatorType,
			boolean which, String deviceSerial1, boolean y1, boolean reportTitle, Rectangle param1);

	/**
	 * Takes nothing and returns nothing, so its effect is confined to the implementation's own
	 * state.
	 */
	void initCommandParams();

	Map<String, ?> stopStepsGroup();

	String convertClientPathToLocalPath(String result);

	Map<String, ?> getText(String arg);

	Map<String, ?> verifyElementFound(String param, String data2, int reportTitle);

	Map<String, ?> hybridSelect(String reportTitle, int y, String y1, String reportTitle1, String reportTitle2);

	void updatePostScreen();

	void preExecutionChecking(String name);

	/**
	 * Receives the ScriptCommand and its Parameter list alongside the name, the only hook here
	 * given the full command.
	 */
	void aboutToExecute(String name, ScriptCommand cmd, List<Parameter> params);

	void releaseController();

	/**
	 * Declared as a Collection, so no element order is promised by the type.
	 */
	Collection<String> getActiveDevicesSerialNumbers();

	void setInRun(boolean y);

	Map<String, ?> setApplicationTitle(String reportTitle);

	DeviceControl getUiHandler();

	/**
	 * One of the few members returning java.io.File; it takes a Screen, a ScreenshotRenderer, a
	 * Map<String, Object>, a String and a boolean.
	 */
	File saveImage(Screen image, ScreenshotRenderer writeTo, Map<String, Object> path, String t, boolean id);

	/**
	 * Paired with setDragStartDelay: this getter returns a plain int, while the setter returns a
	 * HashMap rather than the Map used elsewhere, so implementations must build a HashMap.
	 */
	int getDragStartDelay();

	HashMap<String, ?> setDragStartDelay(int reportTitle);

	Map<String, ?> dragDrop(String reportTitle, String reportTitle1, int y, String deviceSerial1, int part2, int part3);

	/**
	 * Six-argument drag; the five-argument overload further down drops the last int.
	 */
	Map<String, ?> drag(String y, String deviceSerial1, int port1, int part2, int part3, int line1);

	Map<String, ?> elementListSelect(String y, String y1, int param, boolean b);

	Map<String, ?> runNativeAPICall(String deviceSerial1, String y, int param, String reportTitle);

	Map<String, ?> elementGetText(String deviceSerial, String reportTitle, int param);

	Map<String, ?> elementSendText(String deviceSerial, String reportTitle, int param, String reportTitle1);

	Map<String, ?> elementSetProperty(String deviceSerial, String y, int param, String reportTitle, String reportTitle1);

	Map<String, ?> setDevice(String reportTitle);

	Map<String, ?> clearDeviceLog();

	Map<String, ?> getDeviceLog();

	Map<String, ?> closeKeyboard();

	/**
	 * Three-int pinch; the overload further down adds a trailing boolean.
	 */
	Map<String, ?> pinch(boolean in, int part2, int part3, int line1);

	Map<String, ?> install(String reportTitle2, boolean reportTitle3, boolean reportTitle4);

	Map<String, ?> uninstall(String desiredCapabilities);

	Map<String, ?> applicationClose(String reportTitle);

	Map<String, ?> applicationClearData(String reportTitle);

	/**
	 * Takes a serial and three boolean switches, and returns a result map like the other device
	 * commands.
	 */
	Map<String, ?> releaseDevice(String deviceSerial, boolean includeData, boolean includeLogs, boolean includeScreenshots);

	Map<String, ?> getDevicesInformation();

	Map<String, ?> getConnectedDevices();

	/**
	 * No-argument form; the next overload takes a String.
	 */
	Map<String, ?> resetDeviceBridge();

	Map<String, ?> resetDeviceBridge(String reportTitle);

	Map<String, ?> lockDevice(String desiredCapabilities);

	/**
	 * Returns a bare String, while setApplicationTitle returns a result map.
	 */
	String getAppTitle();

	Map<String, ?> addDevice(String reportTitle, String reportTitle1);

	Map<String, ?> launch(String reportTitle, boolean osrc, boolean reportTitle1);

	Map<String, ?> hybridRunJavascript(String reportTitle, int y, String reportTitle1);

	Map<String, ?> sendText(String param);

	Map<String, ?> swipe(String reportTitle, int param, int screenX);

	Map<String, ?> flick(String reportTitle, int param);

	Map<String, ?> dragCoordinates(int trackIndex, int port1, int part2, int part3, int line1);

	Map<String, ?> openDevice();

	/**
	 * Overloaded further down with an extra int argument.
	 */
	Map<String, ?> setNetworkConditions(String reportTitle);

	Map<String, ?> closeDevice();

	Map<String, ?> reboot(int timeout);

	/**
	 * Same pairing of int getter and HashMap-returning setter as the drag start delay.
	 */
	int getDefaultClickDownTime();

	HashMap<String, ?> setDefaultClickDownTime(int ms);

	Map<String, ?> clickCoordinate(int screenX, int arg2, int param);

	/**
	 * Six-String form; the next overload takes six Strings followed by two booleans.
	 */
	Map<String, ?> collectSupportData(String includeData, String includeLogs, String deviceSerial, String param3234, String xAdbPort, String serverType);

	Map<String, ?> collectSupportData(String execute, String serverType, String port, String serverArgs, String deviceSerial, String reportTitle, boolean y,
			boolean reportTitle1);

	String getClientID();

	/**
	 * Of this serial-number trio, ownsDeviceBySN and unbindDeviceBySN return a boolean while
	 * bindDeviceBySN returns nothing, so only the first two report an outcome directly.
	 */
	boolean ownsDeviceBySN(String agentsDHCPPort);

	boolean unbindDeviceBySN(String reportTitle);

	void bindDeviceBySN(String reportTitle);

	void postExecutionChecking(String param);

	Map<String, ?> getDeviceProperty(String deviceSerial);

	void setAppiumStMode();

	Map<String, ?> report(String keyValue, boolean reportTitle);

	Map<String, ?> reportWithResult(String deviceSerial, boolean reportTitle, String y, List<Parameter> reportTitle1);

	/**
	 * Takes a mutable Map<String, Object>, the same type addCapabilitiesToReport accepts.
	 */
	void setCapabilities(Map<String, Object> potentialMapping);

	Map<String, ?> lockPreReservedDevice(int appiumPort);

	String createNewManagerTest();

	Map<String, ?> setReporter(String reportTitle, String reportTitle1, String reportTitle2);

	Map<String, ?> elementGetProperty(String deviceSerial, String y, int param, String reportTitle);

	Map<String, ?> getInstalledApplications();

	Map<String, ?> getBrowserTabIdList();

	Map<String, ?> getCurrentBrowserTabId();

	Map<String, ?> getVisualDump(String reportTitle);

	Map<String, ?> setShowReport(boolean reportTitle);

	Map<String, ?> deviceAction(String reportTitle);

	Map<String, ?> switchToBrowserTab(String reportTitle);

	Map<String, ?> setProperty(String reportTitle, String output);

	Map<String, ?> getCurrentApplicationName();

	Map<String, ?> getNetworkConnection(String deviceSerial);

	Map<String, ?> run(String reportTitle);

	Map<String, ?> setLocation(String expectedTitle, String screenShotName);

	Map<String, ?> shake();

	Map<String, ?> setNetworkConditions(String reportTitle, int profile);

	Map<String, ?> drag(String y, String deviceSerial, int port1, int part2, int part3);

	Map<String, ?> sleep(int ms);

	Map<String, ?> setProjectBaseDirectory(String param);

	Map<String, ?> releaseClient();

	Map<String, ?> setDefaultTimeout(int timeoutSec);

	Map<String, ?> setShowPassImageInReport(boolean reportTitle);

	Map<String, ?> startActivity(String deviceSerial, String reportTitle, String output, String exportExcel, String reportTitle1, String reportTitle2, String y,
			String reportTitle3, boolean which, long appArg);

	Map<String, ?> setSpeed(String reportTitle);

	Map<String, ?> capture(String reportTitle);

	Map<String, ?> swipeWhileNotFound(String reportTitle, int param, int screenX, String y, String reportTitle1, int desiredCapabilities, int part3, int line1,
			boolean appiumPackageName);

	Map<String, ?> getNVProfiles();

	Map<String, ?> setNetworkConnection(String deviceSerial, Boolean bindWiFi);

	Map<String, ?> getProperty(String reportTitle);

	Map<String, ?> generateReport(boolean image);

	Map<String, ?> click(String reportTitle, String y, int param, int screenX, int deviceSerial, int appiumServer);

	Map<String, ?> pinch(boolean in, int part2, int part3, int line1, boolean reportTitle);

	Map<String, ?> touchDown(String y, String deviceSerial1, int part2);

	Map<String, ?> touchDownCoordinate(int param, int screenX);

	Map<String, ?> touchMove(String y, String deviceSerial1, int part2);

	Map<String, ?> touchMoveCoordinate(int param, int screenX);

	Map<String, ?> touchUp();

	Map<String, ?> getAllValues(String deviceSerial, String deviceSerial1, String reportTitle);

	Map<String, ?> getContextList();

	Map<String, ?> installWithCustomKeystore(String reportTitle1, boolean appiumPackageName, boolean param1, String output, String n, String reportTitle2,
			String reportTitle3);

	/**
	 * The only lookup returning Optional; an absent entry is expressed as an empty Optional rather
	 * than a result map.
	 */
	Optional<CacheEntry> getById(String elementId);

	Map<String, ?> findElements(String deviceSerial, String y, String y1, String reportTitle);

    /**
     * Takes an array of serials together with one AppContext and returns nothing.
     */
    void setAppiumContextForAll(String[] deviceSerials, AppContext context);

	/**
	 * Starts the multi-touch group: element-based and coordinate-based down and move variants,
	 * multiTouchUp taking a single int, click variants and multiWait, declared alongside
	 * startMultiGesture and performMultiGesture.
	 */
	Map<String, ?> multiTouchDown(String deviceSerial, String y, int param, int screenX);

	Map<String, ?> multiTouchDownCoordinate(int screenX, int arg2, int param);

	Map<String, ?> multiTouchMove(String deviceSerial, String y, int param, int screenX);

	Map<String, ?> multiTouchMoveCoordinate(int screenX, int arg2, int param);

	Map<String, ?> multiTouchUp(int screenX);

	Map<String, ?> multiClick(String reportTitle, String y, int param, int number);

	Map<String, ?> multiClickOffset(String reportTitle, String y, int param, int screenX, int arg2, int number);

	Map<String, ?> multiClickCoordinate(int screenX, int arg2, int param);

	Map<String, ?> multiWait(int screenX, int param);

	Map<String, ?> startMultiGesture(String deviceSerial);

	Map<String, ?> performMultiGesture();

	/**
	 * Paired with stopAudioPlay, which takes no arguments.
	 */
	Map<String, ?> startAudioPlay(String reportTitle);

	Map<String, ?> stopAudioPlay();

	void addCapabilitiesToReport(Map<String, Object> desiredCapabilities);

	Map<String, ?> setPickerValues(String deviceSerial, String reportTitle, int param, int screenX, String y);

	Map<String, ?> setDefaultWebView(String reportTitle);

}
