/*
 * Holds the sys.boot_completed property key; get() returns the raw key string.
 */
package com.torlelin.device.android;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public enum AndroidSystemProp {
	BOOT_MODE_COMPLETE("sys.boot_completed");

	private final String name;

	AndroidSystemProp(String name) {
		this.name = name;
	}

	public String get() {
		return name;
	}
}
