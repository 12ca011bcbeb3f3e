package com.torlelin.lcmt.model;

/**
 * Owns a form: told of every change made to one of its fields.
 */
public interface FormController {
	FieldOperationResult valueChanged(FieldOperation operation, FormField field, FieldValue value, Object extra);
}
