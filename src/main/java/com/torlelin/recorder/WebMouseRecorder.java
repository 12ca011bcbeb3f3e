package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ScreenOverlay;
import com.torlelin.imagestudio.model.DeviceKind;

/**
 * Records clicks in a web view: the element clicked is taken from the web element the running
 * input action found before it acted.
 */
public class WebMouseRecorder extends MouseRecorder {
	public WebMouseRecorder(EventListener[] listeners, ScreenCaptureThread screenRecorder, String title,
			boolean asciiOnly, boolean ignoreTab, DeviceKind originator, AbstractDevice device, boolean actionMode,
			boolean forceRecord, ScreenOverlay overlay) {
		super(listeners, screenRecorder, title, asciiOnly, ignoreTab, originator, device, actionMode, forceRecord, overlay);
	}
}
