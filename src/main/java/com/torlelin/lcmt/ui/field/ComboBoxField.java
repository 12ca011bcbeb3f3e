package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.Suggestion;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * A drop-down of the options of a single selection field; the hint shows while nothing is chosen.
 */
class ComboBoxField extends JComboBox<Suggestion> {
	ComboBoxField(Vector<Suggestion> options, FieldValue data, String hint) {
		super(new Vector<>(options));
		setRenderer(new ItemRenderer(hint));
		setSelectedItem(null);
		for (Suggestion option : options) {
			if (isSelected(option, data)) {
				setSelectedItem(option);
				break;
			}
		}
	}

	/** Whether an option is among the selected keys of a value: by key or as the option itself. */
	static boolean isSelected(Suggestion option, FieldValue data) {
		return data != null && (data.selectedKeys.contains(option) || data.selectedKeys.contains(option.key));
	}
}
