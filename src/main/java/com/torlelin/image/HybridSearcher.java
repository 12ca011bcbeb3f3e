/*
 * Background search thread that finds a web element through the element waiter instead of by image
 * matching, and writes the result into a shared SearchOutcome. run() builds a "method=value"
 * locator from the element's web fields, then either counts matches or waits for the element at
 * the given index. It reports start and finish to the listener when one is set. isFound reads the
 * native flag of the outcome, so callers should check it only after run has ended.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementWaiter;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.logging.Log4jConfig;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class HybridSearcher extends SearchThread {

	/**
	 * Passed to the waiter to demand a strict match.
	 */
	boolean strictMatch;
	/**
	 * Set to false when a waiter call throws NullPointerException, which this class treats as
	 * instrumentation being off.
	 */
	boolean instrumentationOn = true;
	String hint = null;
	
	public HybridSearcher(DeviceControl deviceControl,
			ImageElement element, BufferedImage image, Rectangle rectangle,
			int index, boolean count, SearchOutcome outcome, boolean strict, 
			boolean fullWindow, Rectangle searchRegion, ProjectSettings ps, String hint,
			ElementWaiter listener) {
		super(deviceControl, element, image, rectangle, index, count, outcome, fullWindow, searchRegion, ps, listener);
		this.strictMatch = strict;
		this.hint = hint;
		setName("HybridSearcher");
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.startRunning(this);
		}

		String webValue = element.getWebValue();
		// A value already written as "xpath=//a" with method "xpath" loses its prefix, so the
		// locator becomes "xpath=//a" and not "xpath=xpath=//a".
		if (webValue != null && webValue.startsWith("xpath=")) {
			webValue = webValue.substring("xpath=".length());
		}
		String search = element.getWebMethod() + "=";
		if (project != null) {
			// With project settings, the value goes through the language template translation
			// before use.
			search += project.getLanguageProperties().translateTemplate(webValue);
		}
		else {
			search += webValue;
		}
		if (countOnly) {
			try {
				int n = waiter.getElementCountInt("WEB", search, searchRegion);
				outcome.webCount = n;
				// In count mode, a successful count sets nativeFound even when the count is 0.
				outcome.nativeFound = true; // mark as success
			} catch (NullPointerException npe) {
				outcome.errorMessage = "Instrumentation off";
				instrumentationOn = false;
			}
			catch (Throwable t) {
				// other failures are ignored
			}
		}
		else {
			try {
				// The waiter's result map is read at key "pos". A null position means not found,
				// and a hit always reports a web count of 1.
				ImageRegion pos = (ImageRegion) waiter.waitForElementToAppear("WEB", search, index, 1, null, LocatorType.WEB, false, null, false, strictMatch, rec).get("pos");
				if (pos != null) {
					outcome.nativeRegion = pos;
					outcome.nativeFound = true;
					outcome.webCount = 1;
				} else {
					outcome.nativeFound= false;
				}
			} catch (NullPointerException npe) {
				outcome.errorMessage = "Instrumentation off";
				instrumentationOn = false;
			}
			catch (Throwable t) {
				// In search mode any other failure records its message, which changes the debug
				// log line below.
				outcome.errorMessage = t.getMessage();
			}
		}

		if (outcome.errorMessage != null) {
			Log4jConfig.getLogger(getClass()).debug("Native finish with error: " + outcome.errorMessage);
		}
		else {
			Log4jConfig.getLogger(getClass()).debug("Native finish");
		}

		if (listener != null) {
			listener.finished(this, outcome);
		}
	}


	@Override
	public boolean isFound() {
		return outcome.nativeFound;
	}

}
