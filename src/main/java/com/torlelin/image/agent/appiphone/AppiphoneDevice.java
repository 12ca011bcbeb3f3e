/*
 * Declares what the appiphone agent needs from an iOS device on top of IosDevice: screen capture
 * and region capture with quality settings, UI dump switches and parameters, keyboard locale and
 * text entry mode, element taps and commands, OS version and capability checks, and picker value
 * selection. KeyboardSender and KeyboardManager drive a device through this type, and
 * getScreenStreamer hands out the IosInjector that the screen stream classes use as their owner.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.IosDevice;
import com.torlelin.device.dump.UiNode;

import java.awt.Rectangle;

public interface AppiphoneDevice extends IosDevice {

	int DEFAULT_LIMIT = 400;

	public boolean isCapturing();
	
	public void setCapturing(boolean capturing);
	
	public boolean isDumpEnabled();
	
	public void setDumpEnabled(boolean dumpEnabled);
	
	public void setKeyboardLocale(String locale);

	public void tapElement(UiNode d, String elementPath, boolean force);

    public void captureRegion(String mediaType, Rectangle rect, int quality, boolean sparseImage);

    public IosInjector getScreenStreamer();
	

	public double getOsVersion();

	public boolean isVersionAtLeast(double version);

	public boolean isIos9OrLater();

	public boolean canRunWithoutInstrumentation();

	public boolean supportsForceTouch();

	public boolean isRebootForbidden();

	public boolean isAutomationDriven();

	public void runCommand(String command, String element, int index, boolean click, int x, int y);

	public boolean isAtomicSendText();

	public void setAtomicSendText(boolean atomicSendText);

	public void setEscapeDumpAttributes(boolean escape);

	public void setDumpParameters(String dumpParameters);

	public boolean isScaled();

	public void selectPickerValue(UiNode node, String value, boolean byText);

	public void recordPickerSelection(String value, Rectangle bounds, int component, boolean byText);
}
