/*
 * Captures device screens as scenes and wraps UI dumps in DumpTreeOverlay objects. saveScreenshot
 * and exportScreenshot both build a CapturedImage from the current screen image, its size and the
 * device originator, and register it with SceneManager at the target path. Only saveScreenshot,
 * when asked, also captures a dump through createScreenView and stores the resulting overlay as
 * the screen view.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.utils.ProgressListener;

import java.io.File;

public class ScreenViews {
	/**
	 * Wraps the given dump, or a freshly captured one when none is given, in an
	 * overlay and optionally attaches that overlay to the device.
	 */
	public static DumpTreeOverlay createScreenView(DeviceControl device, UiNode dump, boolean shouldAddOverlay,
			ProgressListener l) {
		DumpTreeOverlay overlay = null;
		// A dump is captured only when none was passed; if that capture also yields null, no
		// overlay is built and null is returned.
		if (dump == null) {
			dump = device.dumpUi(DumpAllCodeLoc.getInstance());
		}
		if (dump != null) {
			overlay = new DumpTreeOverlay(dump);
			if (shouldAddOverlay) {
				// Attaching applies only to AbstractDevice instances, and any exception from it is
				// swallowed, so the overlay is returned whether or not it was attached.
				try {
					if (device instanceof AbstractDevice) {
						((AbstractDevice) device).attachOverlay(overlay, l);
					}
				} catch (Exception e) {
				}
			}
			
		}
		return overlay;
	}

	public static Scene saveScreenshot(Device device, File targetPath, boolean shouldAddOverlay, ProgressListener l) {
		CapturedImage captured = new CapturedImage();
		DumpTreeOverlay overlay = null;
		captured.image = device.getScreen(true).getImage();
		captured.height = captured.image.getHeight();
		captured.width = captured.image.getWidth();
		captured.originator = device.getOriginator();
		if (shouldAddOverlay) {
			overlay = createScreenView((DeviceControl) device, null, true, l);
			captured.screenView  = overlay;
		}
		return SceneManager.getInstance().addSceneFromFile(captured, targetPath); 
	}
	

	public static Scene exportScreenshot(DeviceControl device, File targetPath, String prefixName) {
		CapturedImage captured = new CapturedImage();
		DumpTreeOverlay overlay = null;
		captured.image = device.getScreen(true).getImage();
		captured.height = captured.image.getHeight();
		captured.width = captured.image.getWidth();
		captured.originator = device.getOriginator();
		return SceneManager.getInstance().addSceneFromFile(captured, targetPath);
	}

}
