package com.torlelin.lcmt.model;

/**
 * What a form field operation gives back; for a completion, the list of suggestions.
 */
public class FieldOperationResult {
	public final Object response;

	public FieldOperationResult(Object response) {
		this.response = response;
	}
}
