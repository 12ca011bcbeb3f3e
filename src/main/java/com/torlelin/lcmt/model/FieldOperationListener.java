package com.torlelin.lcmt.model;

public interface FieldOperationListener {
	/**
	 * Called when a field changes; extra is passed through to the controller as it is.
	 */
	public FieldOperationResult operationPerformed(FieldOperation operation, FieldValue value, Object extra);
}
