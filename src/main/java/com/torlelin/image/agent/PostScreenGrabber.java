/*
 * Holds one pending post-action screenshot: the earliest acceptable time, the device it belongs
 * to, metadata for the save, and render options. A caller waits with sleepUntilMinTime and then
 * passes the captured screen to grab. Once an image has been written, the saved flag turns later
 * waits and saves into no-ops. A "logLine" entry in the metadata labels log messages with the step
 * they belong to.
 */
package com.torlelin.image.agent;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.DeviceControl;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Describes a single post-screen grab; the grabbed image is saved at most
 * once.
 */
class PostScreenGrabber {
	private long minAcceptedTime;
	private DeviceControl grabber;
	private Map<String, Object> metadata;
	private ScreenshotRenderer saveOptions;
	private boolean saved;

	PostScreenGrabber(long minAcceptedTime, DeviceControl grabber,
			Map<String, Object> metadata, ScreenshotRenderer saveOptions) {
		super();
		this.minAcceptedTime = minAcceptedTime;
		this.grabber = grabber;
		this.metadata = metadata;
		this.saved = false;
		// A null renderer falls back to the shared ScreenshotRenderer instance, so saveOptions is
		// never null afterwards.
		this.saveOptions = (saveOptions == null) ? ScreenshotRenderer
				.getInstance() : saveOptions;
	}

	DeviceControl getGrabber() {
		return grabber;
	}

	void sleepUntilMinTime() {
		if (saved)
			return;
		long currTime = System.currentTimeMillis();
		if (currTime < minAcceptedTime) {
			// One call sleeps at most 10 s even if the minimum time is further off; with 25 000 ms
			// remaining it sleeps 10 000 ms and returns.
			long nap = Math.min(minAcceptedTime - currTime, 10 * 1000);
			// Only naps longer than 2 s are logged.
			if (nap > 2000)
				Logger.getLogger(Controller.class).info(
						"PostScreenGrabber is going sleep " + nap + "ms");
			ThreadUtils.sleep(nap);
		}
	}

	/**
	 * @param screen
	 *            may be null if grabbing failed
	 */
	boolean grab(Screen screen, Controller controller) {
		// A missing screen logs an error and returns false without setting saved, so a later grab
		// can still write an image.
		if (screen == null) {
			String actionId = "";
			if (metadata.containsKey("logLine"))
				actionId = " for step " + metadata.get("logLine");
			Logger.getLogger(controller.getClass()).error(
					"Nothing saved" + actionId + " as grabbed == null");
			return false;
		}
		// Returns true even when an earlier call already saved and this one writes nothing.
		saveGrabbedImage(screen, controller);
		return true;
	}

	private void saveGrabbedImage(Screen screen, Controller controller) {
		if (saved)
			return;
		String actionId = "";
		if (metadata.containsKey("logLine"))
			actionId = " for step "
					+ metadata.get("logLine");
		File path = controller.saveImage(screen, saveOptions, metadata,
				"outFile2", true);
		// Set only after saveImage returns, so an exception from saving leaves the grabber able to
		// try again.
		saved = true;
		String msg = String
				.format("Post-screen image @%tM:%<tS:%<tL(#%d) saved into file %s%s when minAcceptedTime=%tM:%<tS:%<tL",
						new Date(screen.getTimestamp()), screen.getIndex(),
						path.getName(), actionId, minAcceptedTime);
		Logger.getLogger(controller.getClass()).info(msg);
	}
}
