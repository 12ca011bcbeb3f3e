package com.torlelin.image;

/**
 * Outcome of an operation on a UI element: the text it returned (a value, a reply or an error
 * message) and whether it failed.
 */
public class OperationResult {
	private String result;
	private final boolean error;

	public OperationResult(String result, boolean error) {
		this.result = result;
		this.error = error;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isError() {
		return error;
	}

	public boolean isSucceed() {
		return !error;
	}
}
