/*
 * Runs on the supplier's thread pool and captures frames until stopped, publishing each one to the
 * owner's latestImage and listener and pacing with the owner's throttle. On any failure it closes
 * the owner. On the first consecutive failure it also re-runs the owner's init, which starts a new
 * loop, and this loop exits.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.image.agent.IosScreenshotReader;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.concurrent.Timeout;

import java.awt.image.BufferedImage;

class ScreenshotLoop implements Runnable {


	boolean stop;
	final NativeScreenshotSupplier owner;
		
	public ScreenshotLoop(NativeScreenshotSupplier own) {
		super();
		this.owner = own;
		this.stop = false;
	}
	
	public void setStop(){
		this.stop = true;
	}
	
	public boolean isStopped(){
		return stop;
	}

	@Override
	public void run() {

		while (!stop) {
			try {

				owner.throttle.markNow();
				BufferedImage image = null;
				try{
					// A quality of -1 selects the agent reader; any other value selects compressed
					// capture at that level.
					image = owner.quality==-1
							?captureFromAgent()
							:	owner.captureScreen(owner.quality);
				}catch(RuntimeException e){
					// An exception after setStop is expected, because close frees the handle; it
					// ends the loop without logging.
					if(stop){
						break;
					}
					throw e;
				}

				if (OperatingSystemUtil.isOsx()) {
					image = NativeScreenshotSupplier.convertToRgb(image);
				}
				owner.latestImage.set(image);
				ScreenListener screenListener2 = owner.listener;
				if (null != screenListener2) {
					screenListener2.newScreen(image);
				}
				owner.throttle.throttle(Timeout.DEFAULT);
				// Reset only after a frame has been published and throttled.
				owner.failureCount = 0;
			} catch (Throwable e) {
				owner.failureCount++;
				NativeScreenshotSupplier._log.error("Error reading images", e);
				owner.close();
				if(stop){
					return;
				}
				if (owner.failureCount == 1) {
					// first time
					owner.init();
				}
				break;

			}

		}
		owner.close();

	}

	private BufferedImage captureFromAgent() {
		return IosScreenshotReader.readScreenshot(owner.screenshotHandle, owner.screenScale, owner.deviceSerial);
	}
	
	
}
