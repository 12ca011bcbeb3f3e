package com.torlelin.lcmt.form.view.field;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;

import java.awt.LayoutManager;

/**
 * Makes the editor row of a form field on a given layout (see com.torlelin.lcmt.ui.field.FormField).
 */
public final class FieldView {
	private FieldView() {
	}

	public static com.torlelin.lcmt.ui.field.FormField create(FormField field, FieldValue value, LayoutManager layout) {
		return com.torlelin.lcmt.ui.field.FormField.create(field, value, layout);
	}
}
