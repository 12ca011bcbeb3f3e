package com.torlelin.image.agent.appiphone;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;

import java.awt.Rectangle;
import java.util.Arrays;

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
	protected boolean unlockDevice3() {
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
		return getImageAgent() != null && getImageAgent().hasUiAutomation();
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
