/*
 * Dumps one Android device's web content on a separate thread and then calls
 * completion.complete(). In Chrome mode it initialises the Chrome client and dumps the current
 * Chrome page into the overlay. Otherwise it finds the device's web view elements by class and
 * dumps those. If the Chrome dump throws, or no web view element is found, the progress listener
 * is disposed instead.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.utils.ProgressListener;

import java.util.List;

/**
 * A thread that dumps the current web view of an android device
 *
 */
final class WebViewDumpThread extends Thread {
	final boolean chrome;
	final Device device;
	final DumpTreeOverlay overlay;
	final UiNode dump;
	final ProgressListener progressListener;
	final CompletionCallback completion;

	WebViewDumpThread(boolean chrome, Device device, DumpTreeOverlay overlay, UiNode dump,
		ProgressListener progressListener, CompletionCallback completion) {
		this.chrome = chrome;
		this.device = device;
		this.overlay = overlay;
		this.dump = dump;
		this.progressListener = progressListener;
		this.completion = completion;
	}

	@Override
	public void run() {
			if (this.chrome) {
				try {
					((AbstractAndroidDevice) device).initChromeClient(null,true,false);
					ChromeWebElement.dumpChromeWeb((AdbDevice) device, overlay, this.dump, progressListener);
				} catch (Exception e) {
					WebViewUtils._log.warn("Failed to create chrome web dump on the current tab. Please, try again on a new tab",e);
					progressListener.dispose();
				}
			}else{
                // A null or empty result means there is nothing to dump, so the listener is
                // disposed instead.
                List<org.openqa.selenium.WebElement> webcontent = device.findElements("class", ((AdbDevice) device).getWebViewClass());
				if (webcontent != null && webcontent.size() > 0) {
					ScaledWebElement.dumpWebElements((AdbDevice) device, overlay, webcontent, progressListener);
				}else{
					progressListener.dispose();
				}
			}
		// Reached after either branch, including after a caught Chrome failure, so a caller
		// waiting on completion is released.
		completion.complete();
	}

}
