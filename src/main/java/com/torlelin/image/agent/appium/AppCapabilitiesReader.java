package com.torlelin.image.agent.appium;

import com.torlelin.imagestudio.app.AppItem;

/**
 * Reads the arguments of the launch and install commands out of an application's Appium
 * capabilities.
 */
public class AppCapabilitiesReader {

	/**
	 * The application to launch: its name, followed by ":" and the URL capability when one is set.
	 */
	public static String resolveApp(AppItem app, AppCapabilities caps) {
		Object url = caps.getCapability(AppiumCapability.URL);
		return app.toString() + ((url == null || url.toString().isEmpty()) ? "" : ":" + url);
	}

	/** Whether the application runs instrumented. */
	public static boolean appOption(AppCapabilities caps) {
		return isSet(caps, AppiumCapability.INSTRUMENT);
	}

	/** Whether the application is installed before it is launched. */
	public static boolean shouldInstall(AppCapabilities caps) {
		return isSet(caps, AppiumCapability.INSTALL);
	}

	/** Whether the installation keeps the application's data (no reset). */
	public static boolean installOption(AppCapabilities caps) {
		return isSet(caps, AppiumCapability.NO_RESET);
	}

	private static boolean isSet(AppCapabilities caps, AppiumCapability capability) {
		Object value = caps.getCapability(capability);
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
