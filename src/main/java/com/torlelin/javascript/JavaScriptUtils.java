/*
 * Contract for running a script with a timeout and for reporting the device behind it, its
 * on-screen rectangle and the script context.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;

import java.awt.Rectangle;
import java.util.Map;

public interface JavaScriptUtils {
	String runJavaScript(String js, long timeoutSeconds);
	
	Rectangle getLocationOnDevice();
	
	Device getDevice();
	
	Map<String, String> getScriptContext();

}
