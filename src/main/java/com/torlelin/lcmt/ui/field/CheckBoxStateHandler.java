/*
 * Mirrors a check box into its model field. Each select or deselect event sends a SET of the
 * matching boolean to the target directly, without a background worker, and names this FormField's
 * field as the source.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

class CheckBoxStateHandler implements ItemListener {
	final FormField formField;
	final com.torlelin.lcmt.model.FormField target;

	CheckBoxStateHandler(FormField formField, com.torlelin.lcmt.model.FormField target) {
		this.formField = formField;
		this.target = target;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			this.target.operationPerformed(FieldOperation.SET, FieldValue.ofBoolean(false), formField.field);
		} else if (e.getStateChange() == ItemEvent.SELECTED) {
			this.target.operationPerformed(FieldOperation.SET, FieldValue.ofBoolean(true), formField.field);
		}
	}
}
