/*
 * Catalogue of device buttons and screen actions. Each constant holds a default value such as a
 * key code or command name, a brace-wrapped automator token, the device types it is limited to,
 * and an icon resource path. A null in a slot means the key has no value for that use. Menu is
 * limited to Android, Back to Android and WP8, and every other key passes null types.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;

public enum HardwareKey {
	Home("KEYCODE_HOME", "{home}", null, "/imagestudio/resources/ico_home"),
	Menu("KEYCODE_MENU", "{f2}", new DeviceType[] {DeviceType.ANDROID}, "/imagestudio/resources/ico_manual_menu"),
	ChangeOrientation(null, "{changeorientation}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Landscape(null, "{landscape}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Portrait(null, "{portrait}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Back("KEYCODE_BACK", "{esc}", new DeviceType[] {DeviceType.ANDROID, DeviceType.WP8}, "/imagestudio/resources/ico_manual_back"),
	Search("KEYCODE_SEARCH", "{f3}", null, "/imagestudio/resources/search"),
	Unlock("unlock", "{unlock}", null, "/imagestudio/resources/ico_manual_unlock"),
	Lock("lock", null, null, "/imagestudio/resources/ico_manual_lock"),
	Power("power", "{power}", null, "/imagestudio/resources/RecordAction.24"),
	CloseKeyboard("KEYCODE_CLOSEKEYBOARD", "{CloseKeyboard}", null, "/imagestudio/resources/ico_close_keyboard"),
	RecentApps(null, "{recentapps}", null, "/imagestudio/resources/ico_log");
	
	private String keyPreffix = "device.function.";

	private String defaultValue = null;
	private String automatorValue = null;
	private final DeviceType[] supportedDeviceTypes;
	private final String icon;

	private HardwareKey(String defaultValue, String automatorValue, DeviceType[] supportedDeviceTypes, String icon) {
		this.defaultValue = defaultValue;
		this.automatorValue = automatorValue;
		this.supportedDeviceTypes = supportedDeviceTypes;
		this.icon = icon;
	}
	
	/**
	 * Builds a resource key from the lower-cased constant name, so CloseKeyboard gives
	 * device.function.closekeyboard.
	 */
	public String getTitleKey() {
		return keyPreffix + name().toLowerCase();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getAutomatorValue() {
		return automatorValue;
	}

	public DeviceType[] getSupportedDeviceTypes() {
		return supportedDeviceTypes;
	}
	
	
	public String getIcon() {
		return icon;
	}
}
