/*
 * Receives form state to display: field values in insertion order, progress text with a
 * percentage, and any object to show. setFields delegates to update.
 */
package com.torlelin.lcmt.view;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;

import java.util.LinkedHashMap;

public interface FormView {
	void update(LinkedHashMap<FormField, FieldValue> fields);

	void setProcessing(String message, int percent);

	void view(Object object);

	public default void setFields(LinkedHashMap<FormField, FieldValue> fields) {
		update(fields);
	}
}
