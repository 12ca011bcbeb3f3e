package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list of the options of a multiple selection field.
 */
class MultiSelectionList extends JList<Suggestion> {
	MultiSelectionList(Vector<Suggestion> options, FieldValue data) {
		super(new Vector<>(options));
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setCellRenderer(new ItemRenderer(null));
		List<Integer> selected = new ArrayList<>();
		for (int i = 0; i < options.size(); i++) {
			if (ComboBoxField.isSelected(options.get(i), data)) {
				selected.add(i);
			}
		}
		setSelectedIndices(selected.stream().mapToInt(Integer::intValue).toArray());
	}
}
