package com.torlelin.image.agent.appiphone;

import com.torlelin.device.Device;
import com.torlelin.device.dump.UiNode;

import java.awt.Rectangle;

/**
 * Device operations used by the iPhone agent for capture, UI dumps and keyboard input.
 */
public interface AppiphoneDevice extends Device {

	int DEFAULT_LIMIT = 400;

	public boolean isCapturing();
	
	public void setCapturing(boolean capturing);
	
	public boolean isDumpEnabled();
	
	public void setDumpEnabled(boolean dumpEnabled);
	
	public void setKeyboardLocale(String locale);

	public void tapElement(UiNode d, String elementPath, boolean force);

    public void captureRegion(String mediaType, Rectangle rect, int quality, boolean sparseImage);

    public IosInjector getScreenStreamer();
	
}
