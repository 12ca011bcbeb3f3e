package com.torlelin.image.agent.appiphone;

import static com.torlelin.image.DeviceControl.notSupported;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.ThreadUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;

/**
 * An iOS device driven through the instrumentation injector (IosInjector) rather than a jailbreak
 * connection: the app-device side of AbstractIosDevice.
 */
public class IosDevice extends AbstractIosDevice implements AppiphoneDevice {

	public boolean rebootForbidden = false;
	private String keyboardLocale = null;
	private boolean atomicSendText = false;

	public IosDevice(DeviceInfo info) {
		super(info);
	}

	@Override
	public IosInjector getImageAgent() {
		return (IosInjector) injector;
	}

	@Override
	public IosInjector getScreenStreamer() {
		return getImageAgent();
	}

	/**
	 * Joins the injector to the device: the usbmux bridge of the same serial number, then a new
	 * IosInjector, started. A started injector is kept until it is closed.
	 */
	@Override
	public synchronized void resetState() {
		if (injector != null && !getImageAgent().closed) {
			return;
		}
		if (getIosBridge() == null) {
			setIosBridge(IosDeviceDiscovery.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber()));
		}
		IosInjector newInjector = new IosInjector(deviceInfo, this, isNonInstrumentedMode(), false, false);
		newInjector.setBridge(getIosBridge());
		injector = newInjector;
		try {
			newInjector.init(6000);
		} catch (RuntimeException e) {
			newInjector.close();
			injector = null;
			throw e;
		}
		loadClickTimeInterval();
	}

	/**
	 * The started injector, which takes the device's input and captures its screen.
	 */
	@Override
	public KeyEventHandler getReporter() {
		resetState();
		return getImageAgent();
	}

	/**
	 * Taps count times at the point; a press time other than 100 ms is held for that long.
	 */
	@Override
	public void click(String element, int index, int x, int y, int count, boolean screenShot, int clickDuration) {
		waitForClickInterval();
		resetState();
		for (int i = 0; i < count; i++) {
			if (clickDuration != 100) {
				getImageAgent().tap(x, y, getImageAgent().isLandscape(), clickDuration);
			} else {
				getImageAgent().clickAt(x, y);
			}
		}
		resetLastActionTime();
	}

	/**
	 * "{HOME}" presses the home button (through UI automation when the injector is driven by it),
	 * "{UNLOCK}" unlocks the device; other text is typed, keyToKeyDelay ms apart, with {ENTER} and
	 * {BKSP} as their key codes.
	 */
	@Override
	public void sendKeys(String text, String windowName, int windowId, boolean focus, int keySendDelay, int keyToKeyDelay) {
		resetState();
		if (text.equalsIgnoreCase("{home}") && getImageAgent().isInstrumentedMode()) {
			getImageAgent().simulateHomeButton();
		} else if (text.equalsIgnoreCase("{home}")) {
			getImageAgent().pressHomeDown();
			getImageAgent().pressHomeUp();
		} else if (text.equalsIgnoreCase("{unlock}")) {
			unlockScreen();
		} else {
			text = text.replaceAll("(?i)\\{enter\\}", "\n").replaceAll("(?i)\\{bksp\\}", "\b");
			getImageAgent().typeText(text, Math.max(keyToKeyDelay, 0));
		}
		resetLastActionTime();
	}

	@Override
	public void drag(int holdTime, int startX, int startY, int endX, int endY, long duration) {
		waitForClickInterval();
		resetState();
		IosInjector agent = getImageAgent();
		if (agent.isInstrumentedMode()) {
			agent.swipe(startX, startY, endX, endY, duration, 1);
		} else {
			int steps = 10;
			agent.touchDown(startX, startY);
			ThreadUtils.sleep(holdTime);
			for (int i = 1; i <= steps; i++) {
				agent.touchMove(startX + (endX - startX) * i / steps, startY + (endY - startY) * i / steps);
				ThreadUtils.sleep(duration / steps);
			}
			agent.touchUp(endX, endY);
		}
		resetLastActionTime();
	}

	public void touchDown(int x, int y) {
		resetState();
		getImageAgent().touchDown(x, y);
	}

	@Override
	public void touchMove(int x, int y) {
		resetState();
		getImageAgent().touchMove(x, y);
	}

	public void touchUp(int x, int y) {
		resetState();
		getImageAgent().touchUp(x, y);
	}

	/**
	 * Force touch, on devices that have it: a press of the given pressure held touchDelay ms,
	 * then moved by dragX, dragY over dragDuration ms.
	 */
	@Override
	public void performGesture(int x, int y, int touchDelay, int pressure, int dragX, int dragY, int dragDuration) {
		if (!supportsForceTouch()) {
			throw notSupported();
		}
		resetState();
		getImageAgent().forceTouchBegin(x, y, pressure);
		ThreadUtils.sleep(touchDelay);
		if (dragX != 0 || dragY != 0) {
			getImageAgent().forceTouchMove(x + dragX, y + dragY, pressure);
			ThreadUtils.sleep(dragDuration);
		}
		getImageAgent().touchEndNow(x + dragX, y + dragY);
		resetLastActionTime();
	}

	@Override
	public void shake() {
		resetState();
		getImageAgent().shake();
	}

	@Override
	public void activateVoiceAssistance(String text) {
		resetState();
		getImageAgent().activateVoiceAssistance(text);
	}

	@Override
	public void closeKeyboard() {
		resetState();
		getImageAgent().closeKeyboard();
	}

	/** A pinch between the two points distance away from the centre, horizontally or vertically. */
	@Override
	public boolean pinch(boolean isZoomIn, int centerX, int centerY, int distance, boolean horizontal) {
		resetState();
		if (horizontal) {
			getImageAgent().pinch(isZoomIn, new Point(centerX - distance, centerY), new Point(centerX + distance, centerY));
		} else {
			getImageAgent().pinch(isZoomIn, new Point(centerX, centerY - distance), new Point(centerX, centerY + distance));
		}
		return true;
	}

	@Override
	public void setScreenQuality(int quality) {
		super.setScreenQuality(quality);
		resetState();
		getImageAgent().applyQuality(quality);
	}

	@Override
	public void setScreenRefresh(int rate) {
		setRefreshRate(rate);
	}

	@Override
	public void setRefreshRate(int rate) {
		resetState();
		getImageAgent().setImageInterval(rate);
	}

	/** The reply to the application's local authentication request, through the injector. */
	@Override
	public void handleAuthentication(MockAuthenticationResponse response, int interactionTimeout) {
		resetState();
		getImageAgent().handleAuthentication(response, interactionTimeout);
	}

	/** A multi-touch gesture, through the injector's UI automation. */
	@Override
	public void performMultiTouch(List<UiEvent> events) {
		resetState();
		getImageAgent().performGesture(events);
	}

	/** The values of the picker's wheel, as the UI automation reads them for the picker's class and frame. */
	@Override
	public String[] getPickerValues(UiNode node, int wheel) {
		resetState();
		Rectangle frame = node.getBounds();
		return getImageAgent().getUiAutomation().runCommand(node.getPropertyValue("class"), frame.x, frame.y, frame.width, frame.height, wheel);
	}

	/** Stops the application through the device's application launcher. */
	@Override
	public boolean applicationClose(String appIdentifier) {
		return AppLauncher.getInstance(deviceInfo.getSerialNumber()).stopApp(appIdentifier);
	}

	/** Whether the screen is in landscape, as the injector reports it. */
	@Override
	public boolean isLandscape() {
		resetState();
		return getImageAgent().isLandscape();
	}

	/** Programs run over a jailbreak connection, which an instrumented device has not. */
	@Override
	public String runProgram(String fileName, String arguments) {
		throw notSupported();
	}

	/**
	 * The version the instrumentation reported, or null while none has been reported.
	 */
	public Integer queryInstrumentationVersion() {
		IosInjector agent = getImageAgent();
		if (agent == null || agent.getInstrumentationVersion() == Integer.MAX_VALUE) {
			return null;
		}
		return agent.getInstrumentationVersion();
	}

	@Override
	public void pushFile(String toPath) {
		throw new InternalException(null, "Pushing files needs a jailbreak connection, which an instrumented iOS device has not: " + toPath, InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setDebugLogging(final boolean enabled) {
		_log.setLevel(enabled ? Level.DEBUG : null);
	}

	@Override
	protected void prepareBrowser(boolean closeBrowsers) {
		launchWithCommand(DeviceUtils.browserPackage, CommandParams.empty().put("relaunch", closeBrowsers));
	}

	@Override
	protected boolean unlockScreen() {
		getImageAgent().pressHomeDown();
		getImageAgent().pressHomeUp();
		return true;
	}

	public void setCapturing(boolean capturing) {
		setBusy(capturing);
	}

	public boolean isDumpEnabled() {
		return Boolean.TRUE.equals(dumpEnabled);
	}

	public void setDumpEnabled(boolean dumpEnabled) {
		this.dumpEnabled = dumpEnabled;
	}

	public void setKeyboardLocale(String locale) {
		this.keyboardLocale = locale;
	}

	public void tapElement(UiNode d, String elementPath, boolean force) {
		Rectangle bounds = d.getBounds();
		getImageAgent().clickAt(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
	}

	public void captureRegion(String mediaType, Rectangle rect, int quality, boolean sparseImage) {
		recordPickerSelection(mediaType, rect, quality, sparseImage);
	}

	public double getOsVersion() {
		return numericVersion;
	}

	public boolean isIos9OrLater() {
		return isVersionAtLeast(9.0);
	}

	public boolean canRunWithoutInstrumentation() {
		return isNonInstrumented();
	}

	public boolean supportsForceTouch() {
		return forceTouchSupported;
	}

	public boolean isRebootForbidden() {
		return rebootForbidden;
	}

	public boolean isAutomationDriven() {
		return getImageAgent() != null && getImageAgent().isInstrumentedMode();
	}

	public void runCommand(String command, String element, int index, boolean click, int x, int y) {
		sendKeys(command, element, index, click, x, y);
	}

	public boolean isAtomicSendText() {
		return atomicSendText;
	}

	public void setAtomicSendText(boolean atomicSendText) {
		this.atomicSendText = atomicSendText;
	}

	public void setEscapeDumpAttributes(boolean escape) {
		getImageAgent().setEscapeAttributes(escape);
	}

	public void setDumpParameters(String dumpParameters) {
		getImageAgent().setDumpParameters(dumpParameters);
	}

	public boolean isScaled() {
		return getScale() != 1;
	}

	/**
	 * Selects a row of the picker's first component, by its text or by its index.
	 */
	public void selectPickerValue(UiNode node, String value, boolean byText) {
		int row = byText ? Arrays.asList(getPickerValues(node, 0)).indexOf(value) : Integer.parseInt(value);
		if (row < 0) {
			throw new InternalException(null, "Value '" + value + "' not found in picker: " + node, InternalException.OPERATION_FAILURE);
		}
		pressElementAt(node, 0, row, 1);
	}

	public void recordPickerSelection(String value, Rectangle bounds, int component, boolean byText) {
		_log.debug("Picker selection: " + value + " at " + bounds + ", component " + component + (byText ? " by text" : " by index"));
	}
}
