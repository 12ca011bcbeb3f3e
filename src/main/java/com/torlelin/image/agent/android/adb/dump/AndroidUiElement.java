package com.torlelin.image.agent.android.adb.dump;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one element of the Android agent's JSON dump; AndroidDumpNode turns it into a
 * dump node. Unset flags read as enabled and displayed, and a z of -1 means no z value.
 */
public class AndroidUiElement {
	@SerializedName("class")
	private String clazz;
	private int x;
	private int y;
	private int w;
	private int h;
	private int z = -1;
	private String id;
	private String text;
	private String tag;
	private String hint;
	private String error;
	private String knownSuperClass;
	private String checked;
	private String focused;
	private String cd;
	private String scroll;
	private String textColor;
	private String backColor;
	private String time;
	private String date;
	private String value;
	private String maxValue;
	private String minValue;
	private String activity;
	private boolean enabled = true;
	private boolean displayed = true;
	private boolean busy;
	private AndroidUiElement[] children;

	public String getClazz() {
		return clazz;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public int getZ() {
		return z;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getTag() {
		return tag;
	}

	public String getHint() {
		return hint;
	}

	public String getError() {
		return error;
	}

	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	public String getChecked() {
		return checked;
	}

	public String getFocused() {
		return focused;
	}

	public String getCd() {
		return cd;
	}

	public String getScroll() {
		return scroll;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getBackColor() {
		return backColor;
	}

	public String getTime() {
		return time;
	}

	public String getDate() {
		return date;
	}

	public String getValue() {
		return value;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public String getActivity() {
		return activity;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public boolean isBusy() {
		return busy;
	}

	public AndroidUiElement[] getChildren() {
		return children;
	}
}
