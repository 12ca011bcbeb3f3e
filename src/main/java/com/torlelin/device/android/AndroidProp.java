/*
 * Pairs each constant with the Android property key it names, such as ro.build.version.sdk; get()
 * returns that raw key string.
 */
package com.torlelin.device.android;

import com.torlelin.utils.DontObfuscate;

/**
 * Android OS properties names.
 */
@DontObfuscate
public enum AndroidProp {
	SDK_LEVEL("ro.build.version.sdk"),
	PREVIEW_SDK_LEVEL("ro.build.version.preview_sdk"),
	CHARACTERISTICS("ro.build.characteristics"),
	CPU_ABI("ro.product.cpu.abi"),
	VERSION_RELEASE("ro.build.version.release"),
	MODEL("ro.product.model"),
	MANUFACTURE("ro.product.manufacturer");

	private final String name;

	AndroidProp(String name) {
		this.name = name;
	}

	public String get() {
		return name;
	}
}
