/*
 * Shared string constants for iOS handling: system app bundle identifiers, property names for dump
 * and screenshot settings, and keys for app version data.
 */
package com.torlelin.device;

public final class IosConstants {

	public static final String SAFARI_BUNDLE_ID = "com.apple.mobilesafari";
	public static final String APPLE_BUNDLE_PREFIX = "com.apple.";
	public static final String DUMP_NODE_BASED_BUNDLE_PROPERTY = "ios.non-instrumented.dump.node-based.bundle";
	public static final String DUMP_ESCAPE_ATTRIBUTES_PROPERTY = "ios.non-instrumented.dump.escape.attributes";
	public static final String DUMP_PARAMETERS_PROPERTY = "ios.non-instrumented.dump.parameters";
	public static final String XCELEMENT_TYPE_INCLUDE_PROPERTY = "xcelement.type.include";
	public static final String SPRINGBOARD_NAME = "SPRINGBOARD";
	public static final String SPRINGBOARD_BUNDLE_ID = "com.apple.springboard";
	public static final String PALTIELX_SCALE_FACTOR_PROPERTY = "ios.paltielx.screenshoter.scale.factor";
	public static final String PREFERENCES_BUNDLE_ID = "com.apple.Preferences";
	public static final String APP_KEY = "app";
	/**
	 * Joined with the char '.', giving "app." followed by the enum's toString text; the next
	 * constant is built the same way.
	 */
	public static final String APP_SHORT_VERSION_KEY = APP_KEY + '.' + BundleVersionKey.CFBUNDLE_SHORT_VERSION.toString();
	public static final String APP_VERSION_KEY = APP_KEY + '.' + BundleVersionKey.CFBUNDLE_VERSION.toString();
	
}
