/*
 * Stands in for a device with no backing implementation: the constructor records a DeviceInfo of
 * type UNKNOWN, and each override answers at once without contacting anything. Null stands in for
 * lists, arrays and results alike, so callers must check before use. Six calls answer 'not
 * supported' by throwing InternalException: getInetAddress, canHandle, canHandleAll, canRecord,
 * sendKey and openScreen.
 */
package com.torlelin.device;

import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.Resources;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.licenseutil.LicenseFeature;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Fallback device for a type with no real support: almost every query returns null, false or 0, and
 * an action does nothing or answers "not supported".
 */
public class UnsupportedDevice extends AbstractDevice {

	/**
	 * One name fills both naming arguments of DeviceInfo, and the type is UNKNOWN whatever the
	 * name; registerVideoCore is called only once deviceInfo is set.
	 */
	public UnsupportedDevice(String name) {
		deviceInfo = new DeviceInfo(name, name, DeviceType.UNKNOWN);
		registerVideoCore();
	}

	/**
	 * No feature name, null included, is ever reported as supported.
	 */
	@Override
	public boolean hasFeature2(String featureName) {
		return false;
	}

	/**
	 * Gesture, touch, drag and swipe requests are dropped with no error, so a caller cannot tell
	 * from the call that nothing moved.
	 */
	@Override
	public void performGesture(String profile, String gestureName,
			int percentOverScreen, boolean checkExists, int partsCount, int timeDeltaMs) {}

	@Override
	public void performTouch(String profile, int type, int initialX,
			int initialY, int eventParam, boolean checkExist, int index) {}

	@Override
	public void drag(int startX, int startY, int endX, int endY,
			int percentOnScreen, long length) {}

	/**
	 * Null for every locator and index; code reading the bounds must check first.
	 */
	@Override
	public Rectangle getElementBounds(String locator, int index) {
		return null;
	}

	@Override
	public int getIndex2() {
		return 0;
	}

	@Override
	public void performSwipe(String profile, int direction, int duration,
			int force, int percentOverScreen) {
	}

	/**
	 * Null rather than an empty list, so looping over the result directly throws
	 * NullPointerException.
	 */
	@Override
	public ArrayList<String> listDeviceNames() {
		return null;
	}

	@Override
	public void setValue(String locator, int index) {
	}

	@Override
	public String getProperty2(String propertyName, String param) {
		return null;
	}

	@Override
	public boolean accept(String reportData) {
		return false;
	}

	@Override
	public void report(String reporterName, String command, int id, boolean flag) {
	}

	@Override
	public boolean isConnected3() {
		return false;
	}

	/**
	 * Returns false at once, whatever the timeout, so a caller waiting for readiness is not held
	 * up.
	 */
	@Override
	public boolean isReady(long timeout) {
		return false;
	}

	@Override
	public DeviceKind getOriginator() {
		return null;
	}

	@Override
	public UiNode dumpHierarchy(CodeLocatable codeLocatable, String... dumpTypes) {
		return null;
	}

	/**
	 * Both launch calls give null instead of launch details, ignoring instrument and the timeout.
	 */
	@Override
	public AppLaunchInfo launchApp(String appName, boolean instrument) {
		return null;
	}

	@Override
	public AppLaunchInfo launchAppWithTimeout(String bundleId, boolean instrument,
			long timeout) {
		return null;
	}

	@Override
	public WebDriver getWebDriver() {
		return null;
	}

	/**
	 * The lifecycle hooks here keep no state, so start, stop, reset and unlock calls have no
	 * effect.
	 */
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {}

	@Override
	public void attachController(String resourceRoot,
			ControllerInterface controller, Resources resources) {

	}

	@Override
	public String getStatus() {
		return null;
	}

	@Override
	public String getDeviceInfo2(String infoType, String method) {
		return null;
	}

	@Override
	public String getDeviceDetails(String deviceName, String method) {
		return null;
	}

	@Override
	public boolean isLocked3() {
		return false;
	}

	@Override
	public DeviceType getDeviceType() {
		return null;
	}

	@Override
	public boolean applicationClose(String bundleId) {
		return false;
	}

	@Override
	public boolean installApp(String file, String name, int appType) {
		return false;
	}

	@Override
	public String readText(String locator, int index, String locatorType, long timeout) {
		return null;
	}

	@Override
	public boolean waitForApp(String bundleId, long timeoutInSec) {
		return false;
	}

	@Override
	public String readElementText(WebElement element, int index,
			String locatorType, long timeout) {
		return null;
	}

	@Override
	public WebElement findElement(String path, int timeout, String locatorType) {
		return null;
	}

	@Override
	public void onReset() {}

	@Override
	public String getLogLine(long regexPtr) {
		return null;
	}

	/**
	 * The pattern handle is ignored; this gives null, not an empty array, as getLogLine does for a
	 * single line.
	 */
	@Override
	public String[] getLogLines(long regexPtr) {
		return null;
	}

	@Override
	public void clearAllSms() {}

	@Override
	public boolean isBusy2() {
		return false;
	}

	@Override
	public String getSerialNumber2() {
		return null;
	}

	@Override
	public String getAppVersion(String bundleId) {
		return null;
	}

	@Override
	public String getSetting(String set, String param) {
		return null;
	}

	@Override
	public String getModel() {
		return null;
	}

	/**
	 * No result object for any operation or params, so callers must null-check before reading an
	 * outcome.
	 */
	@Override
	public OperationResult captureScreen(UiNode hier, OperationType operation, String... params) {
		return null;
	}

	@Override
	public boolean pinch(boolean direction, int times, int percentage, int duration , boolean isPinchOut) {
		return false;
	}

	/**
	 * Not an override; getScreen passes its mini flag in as fromSubProcess, and either value
	 * yields null.
	 */
	public ScreenFrame getScreenImpl(boolean fromSubProcess) {
		return null;
	}

	@Override
	public Dimension getPhysicalScreenSize() {
		return null;
	}

	/**
	 * Control is never granted, whatever the diagnostics object or debug mode.
	 */
	@Override
	public boolean lockControl(Object diagnostics, boolean debugMode) {
		return false;
	}

	@Override
	public String getAgentId() {
		return null;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public Date getLastActivityDate() {
		return null;
	}

	@Override
	public void resetState() {}

	@Override
	public void moveTo(int x, int y) {}

	@Override
	public void clickAt(int mouseButton, int clicks) {}

	@Override
	public void onUnlock() {}

	@Override
	public boolean isLandscape() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	@Override
	public String getPlatformName() {
		return null;
	}

	@Override
	public String getLog() {
		return null;
	}

	@Override
	public boolean hasApp(String packageName) {
		return false;
	}

	/**
	 * No input handler exists; getReporter hands back this same null.
	 */
	@Override
	public AbstractInputEventHandler getAgent() {
		return null;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return null;
	}

	@Override
	public List<WebElement> getElements() {
		return null;
	}

	/**
	 * Null for any locator, retry count and base element; no tap is tried.
	 */
	@Override
	public OperationResult tapElement(String locator, int index, int tries,
			WebElement base) {
		return null;
	}

	@Override
	public boolean isTimedOut(long lastAccess) {
		return false;
	}

	@Override
	public boolean isWaiting() {
		return false;
	}

	@Override
	public UiNode getCurrentDump() {
		return null;
	}

	@Override
	public void releaseResources() {}

	@Override
	public WebElement findElementInDump(String path, int timeout,
			String locatorType, UiNode rootDump) {
		return null;
	}

	/**
	 * Throws with the OPERATION_FAILURE code, where the key and open calls below use
	 * INTERNAL_ERROR; callers get no null address to test.
	 */
	@Override
	public InetAddress getInetAddress() {
		throw new InternalException(null,"Cannot retrieve the local WiFi address for this device",InternalException.OPERATION_FAILURE);
	}

	/**
	 * Asking whether a key is supported throws rather than answering false, and the message names
	 * the key; canHandleAll and canRecord below use fixed messages.
	 */
	@Override
	public boolean canHandle(HardwareKey key) {
		throw new InternalException(null, "Button Click is not supported for button: " + key, InternalException.INTERNAL_ERROR);
	}

	@Override
	public boolean canHandleAll(HardwareKey key) {
		throw new InternalException(null, "Button Multi Click is not supported for this type of device", InternalException.INTERNAL_ERROR);
	}

	@Override
	public boolean canRecord(HardwareKey key) {
		throw new InternalException(null, "Button Long Press is not supported for this type of device",InternalException.INTERNAL_ERROR);
	}

	/**
	 * Every key event is refused by throwing, never by returning false.
	 */
	@Override
	public boolean sendKey(KeyEvent e) {
		throw new InternalException(null,"Key Type is not supported for this type of device",InternalException.INTERNAL_ERROR);
	}

	@Override
	public boolean openScreen() {
		throw new InternalException(null,"Open is not supported for this type of device",InternalException.INTERNAL_ERROR);
	}

	/**
	 * Delegates to getScreenImpl, so the screen here is null.
	 */
	@Override
	public Screen getScreen(boolean mini) {
		return getScreenImpl(mini);
	}

	/**
	 * Returns getAgent's result, which is null here.
	 */
	@Override
	public KeyEventHandler getReporter() {
		return getAgent();
	}

}
