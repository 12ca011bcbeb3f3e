/*
 * Mutable holder for an element selector: a strict flag plus xpath, key and value strings, all
 * unset by default.
 */
package com.torlelin.recorder;

public class ElementSelector {
	public boolean strict = false;
	public String xpath = null;
	public String key = null;
	public String value = null;
}
