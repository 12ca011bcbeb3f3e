/*
 * Declares the operations an instrumentation channel to an Android device exposes: checking and
 * closing the mode, locating UI elements by message and operation, orientation and security
 * settings, reflective calls, hierarchy dumps, and sending test operations or property queries
 * that return an OperationResult.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;

import java.util.List;

public interface InstrumentationBridge {
	boolean isInstrumentationMode();

	void closeInstrumentation();

	/**
	 * Returns every match for the message and operation, while identifyElement picks a single
	 * match by index.
	 */
	List<Object> identifyElements(String msg, String operation);

	Object identifyElement(String msg, String operation, int index);

	void setOrientation(boolean landscape);

	String callReflection(String operation, int hash, String method);

	Result makeElementVisable(String msg, String finder, int index);

	String dump(boolean skipInternals);

	OperationResult sendTest(String operation, int x, int y, int steps, int delay, String text);

	double getInstrumentationVersion();

	OperationResult getProperty(String operation, int x, int y, int steps, int delay, String text);

	void init();

	void setSecurityMode(String msg);
}
