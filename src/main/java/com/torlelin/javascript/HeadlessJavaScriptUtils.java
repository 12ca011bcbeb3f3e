/*
 * Single-instance JavaScriptUtils that compiles and evaluates scripts with Rhino without any
 * device attached. Scripts are wrapped by HybridWebElement before evaluation and the result is
 * cast to String; the device-facing methods throw, and the script context is empty.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public enum HeadlessJavaScriptUtils implements JavaScriptUtils {
	INSTANCE;

	/**
	 * Rhino binds a Context to the thread that entered it, and each call below reassigns this
	 * field to the Context entered on its own thread.
	 */
	private Context cx;
	{
		cx = Context.enter();
	}

	public boolean validateScript(String scriptText) {
		Exception se = getSyntexException(scriptText);
		if (se == null)
			return true;
		return false;
	}

	/**
	 * Returns the exception thrown while compiling under the source name "line", or null when
	 * compilation succeeds; validateScript is true exactly when this is null.
	 */
	public Exception getSyntexException(String scriptText) {
		try {
			cx = Context.enter();
			cx.compileString(scriptText, "line", 0, null);
		} catch (Exception e) {
			return e;
		}
		return null;
	}

	@Override
	public String runJavaScript(String scriptText, long timeoutSeconds) {
		try {
			String wrappedScript = HybridWebElement.initAndCompressWithJsonResult(scriptText, true, 0.0);

			// Each call builds a fresh standard scope, so no globals carry over between scripts;
			// the finally block exits the Context entered here.
			cx = Context.enter();
			ScriptableObject scope = cx.initStandardObjects();
			return (String)cx.evaluateString(scope, wrappedScript, "line", 1, null);
		} finally {
			Context.exit();
		}
	}

	@Override
	public Rectangle getLocationOnDevice() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device location...");
	}

	@Override
	public Device getDevice() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device...");
	}

	@Override
	public Map<String, String> getScriptContext() {
		return Collections.emptyMap();
	}
}
