package com.torlelin.device.android;

/**
 * A message sent back to the on-device screen service as one JSON line: a type such as
 * "screen_accept" and its value.
 */
public class ScreenFeedback {
	private String type;
	private String value;

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
