/*
 * Lays out form field rows in an inner vertical panel at the center and, when the host supplies
 * form operations, a row of buttons at the bottom, one per operation. It keeps the FieldsPanel
 * contract but holds the rows in its own fieldsPanel. That way update() can rebuild them without
 * removing the buttons. A click on a button hands the operation and this panel to an
 * OperationListener.
 */
package com.torlelin.lcmt.form.view;

import com.torlelin.lcmt.ui.dialogs.ProcessingDialog;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FormOperation;

import imagestudio.app.gui.AbstractArrayResource;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;

public class FormOperationsPanel extends FieldsPanel {
	private JPanel fieldsPanel = new JPanel();
	
	public FormOperationsPanel() {
		// Replaces the BoxLayout that the FieldsPanel constructor set, because rows and buttons
		// need separate BorderLayout regions.
		this.setLayout( new BorderLayout() );
		fieldsPanel.setLayout( new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS) );
		this.add( fieldsPanel,BorderLayout.CENTER );
	}
	
	@Override
	public void view(Object data) {
		ViewHost host = (ViewHost)data;
		// isNotEmpty is false for a null or empty array, so in that case no button panel is added.
		if (ArrayUtils.isNotEmpty(host.getFormOperations())) {
			JPanel operations = ProcessingDialog.createButtonPanel();
			for (FormOperation formOperation : host.getFormOperations()){
				JButton button = new JButton(formOperation.title);
				button.addActionListener(new OperationListener(this,formOperation));
				operations.add(button);
			}
			this.add( operations,BorderLayout.SOUTH );
		}
		
		// Unlike FieldsPanel.view, this does not clear the host container, and the host's layout
		// constraint decides where the panel goes.
		host.getContainer().add(this, host.getLayoutConstraint());
		host.getContainer().revalidate();
	}

	@Override
	public void setProcessing(String message, int processingStepsCount) {
		
	}
	
	@Override
	public void update(LinkedHashMap<FormField,FieldValue> fieldsValues){
		fieldsPanel.removeAll();
		if (fieldsValues!=null) {
			for (Map.Entry<FormField, FieldValue> fieldValue: fieldsValues.entrySet()) {
				fieldsPanel.add(AbstractArrayResource.createLabeledRow(fieldValue.getKey().fieldName,com.torlelin.lcmt.ui.field.FormField.create(fieldValue.getKey(),fieldValue.getValue() )));
			}
		}
		fieldsPanel.setEnabled(fieldsValues!=null);
		fieldsPanel.revalidate();
	}
}
