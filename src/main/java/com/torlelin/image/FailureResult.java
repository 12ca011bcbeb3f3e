/*
 * An OperationResult built with the flag true, and with an empty message unless one is given.
 */
package com.torlelin.image;

public class FailureResult extends OperationResult {
	public FailureResult() {
		super("",true);
	}
	public FailureResult(String message) {
		super(message,true);
	}
}
