package com.torlelin.lcmt.model;

/**
 * What a form field operation gives back; for a completion, the list of suggestions.
 */
public class OperationResult2 {
	public final Object response;

	public OperationResult2(Object response) {
		this.response = response;
	}
}
