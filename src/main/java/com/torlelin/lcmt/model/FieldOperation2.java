package com.torlelin.lcmt.model;

public interface FieldOperation2 {
	/**
	 * Called when a field changes; extra is passed through to the controller as it is.
	 */
	public OperationResult2 operationPerformed(FieldOperation operation, FieldValue value, Object extra);
}
