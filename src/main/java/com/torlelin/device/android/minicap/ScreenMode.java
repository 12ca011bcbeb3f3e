/*
 * Mode bytes sent by minicap ahead of a region list; findByValue maps a byte through a lazily
 * built table and falls back to UNKNOWN.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Lazy;

import java.util.Map;

/**
 * The read types of screenshots sent by {@code minicap}
 *
 */
enum ScreenMode {
	JPEG_REGIONS(0),
	JPEG_ALL(2),
	UNKNOWN(15);
	
	private static final Lazy<Map<Integer,ScreenMode>> msMapper = Lazy.of(new ScreenModeMapper());	
	final int mValue;
	
	ScreenMode(int value) {
		this.mValue = value;
	}
	
	static ScreenMode findByValue(int value) {
		return msMapper.get().getOrDefault(value, ScreenMode.UNKNOWN);
	}
}
