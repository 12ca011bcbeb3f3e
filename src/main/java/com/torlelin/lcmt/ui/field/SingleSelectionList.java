package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.Suggestion;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list of the options of a single selection field, for when there are many of them.
 */
class SingleSelectionList extends JList<Suggestion> {
	SingleSelectionList(Vector<Suggestion> options, FieldValue data) {
		super(new Vector<>(options));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ItemRenderer(null));
		for (int i = 0; i < options.size(); i++) {
			if (ComboBoxField.isSelected(options.get(i), data)) {
				setSelectedIndex(i);
				break;
			}
		}
	}
}
