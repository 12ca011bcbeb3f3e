/*
 * Holds one screen frame as decoded from JSON by Gson in ScreenReader, together with the image
 * payloads later attached to its instructions. A frame carries either a reset instruction with one
 * payload or an array of per-segment instructions, plus size, quality, index, orientation, rate,
 * the current app and activity, restriction values and a string map handed to the device handler.
 */
package com.torlelin.device.android;

import com.torlelin.logging.AbstractLambdaLogger;

import java.util.HashMap;

public class ScreenDraw implements Cloneable {
	private DrawInstraction[] instractions;
	private DrawInstraction resetInstraction;
	private boolean reset = false;
	private int segmentCount = 0;
	/**
	 * Gson uses the no-argument constructor, so a frame without these fields keeps -1 rather than
	 * 0.
	 */
	private int width = -1;
	private int height = -1;
	private int quality = -1;
	private int index = -1;
	private int orientation = -1;
	private int rate = 1;

	private String activity;

	private String currentApp = null;
	private HashMap<String, String> data = new HashMap<String, String>();

	protected String restrictActivity = null;
	protected String restrictAction = null;
	/**
	 * ScreenReader reads image bytes for a frame only while this is true; it defaults to true when
	 * the JSON omits it.
	 */
	protected boolean bearsScreenShot = true;
	
	public boolean doesBearsScreenShot() {
		return bearsScreenShot;
	}

	public void setScreenShot(boolean b) {
		bearsScreenShot = b;
	}

	public String getRestrictActivity() {
		return restrictActivity;
	}

	public void setRestrictActivity(String restrictActivity) {
		this.restrictActivity = restrictActivity;
	}

	public String getRestrictAction() {
		return restrictAction;
	}

	public void setRestrictAction(String restrictAction) {
		this.restrictAction = restrictAction;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	public void setData(HashMap<String, String> data) {
		this.data = data;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setOrientation(int newOrientation) {
		orientation = newOrientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getWidth() {
		return width;
	}
	
	/**
	 * True whenever a reset instruction is present, independent of the reset flag.
	 */
	public boolean isResetIOS(){
		if (resetInstraction != null) {
			return true;
		}
		return false;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	public DrawInstraction[] getInstractions() {
		return instractions;
	}

	public void setInstractions(DrawInstraction[] instractions) {
		this.instractions = instractions;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public DrawInstraction getResetInstraction() {
		return resetInstraction;
	}

	public void setResetInstraction(DrawInstraction resetInstraction) {
		this.resetInstraction = resetInstraction;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(String currentApp) {
		this.currentApp = currentApp;
	}
	
	/**
	 * Object.clone copies references, so the clone shares the instruction array, reset instruction
	 * and data map with this frame. The class implements Cloneable, so the null return path is not
	 * expected.
	 */
	public ScreenDraw shallowClone() {
		try {
			return (ScreenDraw) clone();
		} catch (CloneNotSupportedException e) {
			AbstractLambdaLogger.getLogger(ScreenDraw.class).fatal("Failed to clone an instance of class ScreenDraw", e);
			return null;
		}
	}

	/**
	 * There is no setter; the value arrives only through Gson filling the field from the frame
	 * JSON.
	 */
	public String getActivity() {
		return activity;
	}
}
