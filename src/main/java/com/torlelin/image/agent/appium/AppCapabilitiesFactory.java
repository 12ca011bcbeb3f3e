package com.torlelin.image.agent.appium;

import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.AppUtils;

/**
 * Creates the Appium capabilities of an application; they start empty (an unset capability reads
 * as unchecked).
 */
public class AppCapabilitiesFactory {

	public static AppCapabilities createNoAppCapabilities() {
		return new AppCapabilities(AppPlatform.NO_APP);
	}

	public static AppCapabilities createForApp(AppItem app) {
		return new AppCapabilities(AppUtils.isBrowser(app) ? AppPlatform.BROWSER : AppPlatform.APP);
	}
}
