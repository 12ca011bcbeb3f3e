/*
 * Holds a command's method name and parameter map as public fields; toString prints both.
 */
package com.torlelin.image.agent.appium.handlers;

import java.util.Map;

public class AppiumCommand {

	public String methodName;
	public Map<String, Object> parameters;

	@Override
	public String toString() {
		return "AppiumCommand {" + "methodName='" + methodName + '\'' + ", parameters=" + parameters + '}';
	}
}
