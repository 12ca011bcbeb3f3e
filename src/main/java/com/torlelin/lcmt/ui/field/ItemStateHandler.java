/*
 * Passes each combo box item event to an ItemStateWorker, which updates the target model field in
 * the background using the combo box, target and FormField held here.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateHandler implements ItemListener {
	final ComboBoxField component;
	final com.torlelin.lcmt.model.FormField target;
	final FormField formField;

	ItemStateHandler(FormField formField, com.torlelin.lcmt.model.FormField target, ComboBoxField ui) {
		this.formField = formField;
		this.target = target;
		this.component = ui;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		new ItemStateWorker(this, e).execute();
	}
}
