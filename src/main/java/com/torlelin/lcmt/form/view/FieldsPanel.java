/*
 * Shows a vertical stack of labeled input rows, one per form field, inside a container that a
 * ViewHost supplies. view() puts the panel into the host, and update() rebuilds every row from the
 * field map each time it is called.
 */
package com.torlelin.lcmt.form.view;

import com.torlelin.lcmt.view.FormView;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;

import imagestudio.app.gui.AbstractArrayResource;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class FieldsPanel extends JPanel implements FormView {
	
	public FieldsPanel() {
		this.setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
	}
	
	@Override
	public void view(Object data) {
		// data must be a ViewHost, or the cast throws ClassCastException. The host container is
		// emptied first, so this panel becomes its only child.
		ViewHost host = (ViewHost)data;
		host.getContainer().removeAll();
		host.getContainer().add(this, BorderLayout.CENTER );
		host.getContainer().revalidate();
	}
	
	@Override
	public void setProcessing(String message, int processingStepsCount) {
		
	}
	
	@Override
	public void update(LinkedHashMap<FormField,FieldValue> fieldsValues){
		// Rows follow the map's insertion order. A null map leaves the panel empty and disabled.
		this.removeAll();
		if (fieldsValues!=null) {
			for (Map.Entry<FormField, FieldValue> fieldValue: fieldsValues.entrySet()) {
				this.add(AbstractArrayResource.createLabeledRow(fieldValue.getKey().fieldName,com.torlelin.lcmt.ui.field.FormField.create(fieldValue.getKey(),fieldValue.getValue() )));
			}
		}
		this.setEnabled(fieldsValues!=null);
		this.revalidate();
	}
}
