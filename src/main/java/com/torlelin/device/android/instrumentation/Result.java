package com.torlelin.device.android.instrumentation;

/**
 * The JSON reply of the instrumented application to a {@link Command}: whether it succeeded, its
 * message, the cause type of a failure and the elements it found.
 */
public class Result {
	private boolean status;
	private String message;
	private String causeType;
	private ObjInfo[] objects;

	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getCauseType() {
		return causeType;
	}

	public ObjInfo[] getObjects() {
		return objects;
	}
}
