/*
 * Mutable record describing the foreground app; -1 and null mark unset fields.
 */
package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.regex.Pattern;

public class ForegroundAppInfo {
	public boolean keyboardOpen = false;
	public String component = null;
	public String processName = null;
	public String ID = null;
	public Rectangle bounds = null;
	public Dimension size = null;
	public int pid = -1;
	public String displayName = null;
	public String deviceModel = null;
	public String label = null;
	public String versionName = null;
	public int windowCount = -1;

	/**
	 * Returns the last dot-separated segment, so "com.app/.MainActivity" gives "MainActivity"; a
	 * null component or one with no dot gives null.
	 */
	public String getClassSimpleName() {
		if (component == null || !component.contains("."))
			return null;
		String[] split = component.split(Pattern.quote("."));
		return split[split.length - 1];
	}

	/**
	 * Returns the text before the first slash, so "com.app/.Main" gives "com.app"; without a slash
	 * the whole component, possibly null, is returned.
	 */
	public String getPackageName() {
		if (component != null && component.contains("/")) {
			return component.split(Pattern.quote("/"))[0];
		}
		return component;
	}

}
