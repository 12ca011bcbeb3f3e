package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import com.torlelin.image.agent.ElementWaiter;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.logging.Log4jConfig;

/**
 * Looks up an element through the device's native locator, either returning its position or only
 * counting matches.
 */
public class NativeFinderThread extends SearchThread {

	boolean skipRegion;
	boolean instrumentationOn = true;

	public NativeFinderThread(DeviceControl deviceControl, ImageElement i,
			BufferedImage scene, Rectangle sceneRect, final int index,
			boolean partial, final SearchOutcome outcome,
			boolean skipRegion, boolean countOnly, Rectangle searchRect,
			ProjectSettings projectSettings, ElementWaiter elementWaiter) {
		super(deviceControl, i, scene, sceneRect, index, partial, outcome,
				countOnly, searchRect, projectSettings, elementWaiter);
		this.skipRegion = skipRegion;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.startRunning(this);
		}
		String locatorValue = this.element.getLocator(this.deviceControl.getDeviceType());
		// An "xpath=" prefix is removed so the locator type prefix added below is not doubled.
		if (locatorValue != null && locatorValue.startsWith("xpath=")) {
			locatorValue = locatorValue.substring("xpath=".length());
		}
		String locatorType = this.element.getLocatorType(this.deviceControl.getDeviceType());
		String expression = locatorValue;
		if (project != null) {
			expression = project.getLanguageProperties().resolveLocator(locatorValue);
		}
		// The search string has the form "<type>=<expression>".
		String search = locatorType + "=" + expression;
		if (!countOnly) {
			try {
				// The wait is given 10 as its timeout argument, and the search rectangle is
				// dropped when skipRegion is set.
				outcome.element = (ObjectLocation) this.elementWaiter.waitForElementToAppear("NATIVE",
						search, index, 10, skipRegion ? null : searchRect,
						LocatorType.NATIVE, false, null, false, skipRegion,
						this.searchTarget).get("pos");
				outcome.found = true;
			} catch (NullPointerException e) {
				outcome.error = "Instrumentation off";
				instrumentationOn = false;
			} catch (Throwable t) {
				// Any other failure is recorded as the error message and leaves found false.
				outcome.error = t.getMessage();
			}
		} else {
			try {
				outcome.nativeCount = this.elementWaiter.getElementCountInt("NATIVE",
						search, searchRect);
				outcome.found = true;
			} catch (NullPointerException e) {

				outcome.error = "Instrumentation off";
				instrumentationOn = false;
			} catch (Throwable t) {
			}
		}

		if (outcome.error != null) {
			Log4jConfig.getLogger(getClass()).debug("Native finish with error: "
					+ outcome.error);
		} else {
			Log4jConfig.getLogger(getClass()).debug("Native finish");
		}
		// The listener is told about the outcome on every path, including failed ones.
		if (listener != null) {
			listener.finished(this, outcome);
		}
	}

	@Override
	public boolean isFound() {
		return outcome.found;
	}
}
