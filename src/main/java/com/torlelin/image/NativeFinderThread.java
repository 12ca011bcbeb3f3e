/*
 * Runs one native-locator lookup for an element on a background thread and stores the result in
 * the shared SearchOutcome. run builds a "method=expression" locator from the element's native
 * settings for the device type. It then either waits for one match or counts matches, and reports
 * start and finish to the listener when one is set.
 */
package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import com.torlelin.image.agent.ElementWaiter;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.logging.Log4jConfig;

public class NativeFinderThread extends SearchThread {

	/**
	 * When true, the lookup is not limited to the search region, and the flag is also passed on to
	 * the waiter.
	 */
	boolean skipRegion;
	/**
	 * Cleared when the waiter call throws NullPointerException, which this class reports as
	 * "Instrumentation off".
	 */
	boolean instrumentationOn = true;

	public NativeFinderThread(DeviceControl deviceControl, ImageElement i,
			BufferedImage scene, Rectangle sceneRect, final int index,
			boolean partial, final SearchOutcome outcome,
			boolean skipRegion, boolean countOnly, Rectangle searchRegion,
			ProjectSettings projectSettings, ElementWaiter elementWaiter) {
		super(deviceControl, i, scene, sceneRect, index, partial, outcome,
				countOnly, searchRegion, projectSettings, elementWaiter);
		this.skipRegion = skipRegion;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.startRunning(this);
		}
		String locatorValue = this.element.getNativeValueFor(this.control.getDeviceType());
		// The prefix is removed because the method is prepended again below: value "xpath=//a"
		// with method "xpath" becomes "xpath=//a" rather than "xpath=xpath=//a".
		if (locatorValue != null && locatorValue.startsWith("xpath=")) {
			locatorValue = locatorValue.substring("xpath=".length());
		}
		String locatorType = this.element.getNativeMethodFor(this.control.getDeviceType());
		String expression = locatorValue;
		if (project != null) {
			expression = project.getLanguageProperties().translateTemplate(locatorValue);
		}
		String search = locatorType + "=" + expression;
		if (!countOnly) {
			try {
				// A NullPointerException from the wait is recorded as instrumentation being off;
				// any other failure stores its message in the outcome.
				outcome.nativeRegion = (ImageRegion) this.waiter.waitForElementToAppear("NATIVE",
						search, index, 10, skipRegion ? null : searchRegion,
						LocatorType.NATIVE, false, null, false, skipRegion,
						this.rec).get("pos");
				outcome.nativeFound = true;
			} catch (NullPointerException e) {
				outcome.errorMessage = "Instrumentation off";
				instrumentationOn = false;
			} catch (Throwable t) {
				outcome.errorMessage = t.getMessage();
			}
		} else {
			try {
				// In count mode, failures other than NullPointerException leave errorMessage
				// unchanged, so the finish log reports no error.
				outcome.nativeCount = this.waiter.getElementCountInt("NATIVE",
						search, searchRegion);
				outcome.nativeFound = true;
			} catch (NullPointerException e) {

				outcome.errorMessage = "Instrumentation off";
				instrumentationOn = false;
			} catch (Throwable t) {
			}
		}

		if (outcome.errorMessage != null) {
			Log4jConfig.getLogger(getClass()).debug("Native finish with error: "
					+ outcome.errorMessage);
		} else {
			Log4jConfig.getLogger(getClass()).debug("Native finish");
		}
		if (listener != null) {
			listener.finished(this, outcome);
		}
	}

	@Override
	public boolean isFound() {
		// Reads the shared outcome flag that run sets after a successful wait or count.
		return outcome.nativeFound;
	}
}
