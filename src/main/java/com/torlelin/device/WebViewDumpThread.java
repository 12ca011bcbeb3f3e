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
	final DumpTreeOverlay image;
	final UiNode dump;
	final ProgressListener resources;
	final CompletionCallback completion;

	WebViewDumpThread(boolean chrome, Device device, DumpTreeOverlay image, UiNode dump,
		ProgressListener resources, CompletionCallback completion) {
		this.chrome = chrome;
		this.device = device;
		this.image = image;
		this.dump = dump;
		this.resources = resources;
		this.completion = completion;
	}

	@Override
	public void run() {
			// Completion is called after both branches, even after a Chrome failure, so the caller
			// is always released.
			if (this.chrome) {
				try {
					((AbstractAndroidDevice) device).initChromeClient(null,true,false);
					ChromeWebElement.dumpChromeWeb((AdbDevice) device, image, this.dump, resources);
				} catch (Exception e) {
					WebViewUtils._log.warn("Failed to create chrome web dump on the current tab. Please, try again on a new tab",e);
					resources.dispose();
				}
			}else{
                List<org.openqa.selenium.WebElement> webcontent = device.findElements("class", ((AdbDevice) device).getWebViewClass());
				if (webcontent != null && webcontent.size() > 0) {
					ScaledWebElement.dumpWebElements((AdbDevice) device, image, webcontent, resources);
				}else{
					resources.dispose();
				}
			}
		completion.complete();
	}

}
