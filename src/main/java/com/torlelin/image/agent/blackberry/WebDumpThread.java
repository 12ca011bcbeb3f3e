package com.torlelin.image.agent.blackberry;

import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.xpath.DumpTreeOverlay;

import imagestudio.ProgressFrame;

import org.openqa.selenium.WebElement;

class WebDumpThread extends Thread {
	final HierarchyDumpThread dumpThread;
	final DumpTreeOverlay dump;
	WebDumpThread(HierarchyDumpThread dumpThread, DumpTreeOverlay dump) {
		this.dumpThread=dumpThread;
		this.dump=dump;
	}

	public void run() {
		// check for web dump
		HybridWebElement.initScripts(); // preloading scripts
		WebElement webElement = dumpThread.toggleListener.frame.device.findElement("class",
			"net.rim.device.api.browser.field2.BrowserField", 0, 5000L, null, false, null);
		ProgressFrame progFrame = new ProgressFrame(dumpThread.toggleListener.frame);
		try {
			WebDumpFetcher webDumpFetcher = HybridWebElement.createWebDump(dumpThread.toggleListener.frame.device, webElement, progFrame);
			dump.refresh(webDumpFetcher, dumpThread.toggleListener.frame.device.getDeviceRectangle());
			dumpThread.toggleListener.frame.repaint();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			progFrame.dispose();
		}

	}

}
