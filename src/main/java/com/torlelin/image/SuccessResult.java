/*
 * An OperationResult built with the flag false, and with a null message unless one is given.
 */
package com.torlelin.image;

public class SuccessResult extends OperationResult {
	public SuccessResult() {
		super(null,false);
	}
	public SuccessResult(String message) {
		super(message,false);
	}
}
