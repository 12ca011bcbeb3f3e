package com.torlelin.device.android.instrumentation;

/**
 * One element found by the instrumented application: its id, text, state and bounds.
 */
public class ObjInfo {
	private String id;
	private String text;
	private boolean selected;
	private boolean enabled;
	private boolean displayed;
	private int x;
	private int y;
	private int w;
	private int h;

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDispayed() {
		return displayed;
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
}
