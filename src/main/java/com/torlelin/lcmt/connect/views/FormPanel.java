/*
 * Presents a login form as a collapsible panel that callers embed through getComponent. view sets
 * the title, adds a help button when the spec gives a URL, and replaces the operation buttons.
 * update rebuilds the field rows from a field-to-value map, following the map's iteration order. A
 * null map empties the form and also disables and collapses it. This is how controllers show that
 * no fields are available.
 */
package com.torlelin.lcmt.connect.views;

import com.torlelin.lcmt.model.FieldType;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;

import imagestudio.app.form.FormItems;
import imagestudio.app.form.components.CollapsibleForm;
import imagestudio.app.ui.swing.icons.IconLoader;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FormPanel extends LoginRequest {
	/**
	 * Created once and reused across every view and update call; only its items, buttons and title
	 * change.
	 */
	private final CollapsibleForm form = new CollapsibleForm();

	@Override
	public void update(LinkedHashMap<FormField, FieldValue> fieldsMap) {
		// Rows are cleared before rebuilding, so repeated updates replace the fields instead of
		// appending them.
		form.clearAllItems();
		if(fieldsMap != null) {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			for(Map.Entry<FormField, FieldValue> entry : fieldsMap.entrySet()) {
				com.torlelin.lcmt.ui.field.FormField internalField =
						com.torlelin.lcmt.ui.field.FormField.create(entry.getKey(), entry.getValue());
				// Checkbox rows get an empty label; every other field type is labeled with the
				// field's name.
				String presentableName = entry.getKey().type == FieldType.CHECKBOX ? "" : entry.getKey().fieldName;
				form.addComponentItem(FormItems.createItem(presentableName, internalField.field));
			}
		}
		// Enabling and expanding depend only on the map being non-null, so an empty map gives an
		// enabled, expanded form with no rows.
		form.setEnabled(fieldsMap != null);
		form.expand(fieldsMap != null);
		form.revalidate();
	}

	@Override
	public void view(final Object request) {
		FormSpec spec = (FormSpec) request;
		form.setTitle(spec.getFormTitle());
		String helpLinkText = spec.getHelpLinkText();
		final String helpLinkURL = spec.getHelpLinkURL();
		// The help button is added only when a URL is given; the link text may still be null.
		if(helpLinkURL != null) {
			HelpLinkListener listener = new HelpLinkListener(
					this,
					helpLinkURL);
			form.setHelpButton(
					helpLinkText,
					IconLoader.load(
							"/imagestudio/resources/questionDialog",
							true,
							false,
							new Dimension(16,16)),
					listener);
		}
		// Existing buttons are removed first, so calling view again does not add a duplicate set
		// of operation buttons.
		form.removeButtons();
		for(final FormOperation operation: spec.getFormOperations()) {
			JButton button = new JButton(operation.title);
			button.addActionListener(new PanelOperationListener(this, operation));
			form.addButton(button);
		}
	}

	@Override
	public void setProcessing(String text, int state) {
	}

	@Override
	public void terminate() {

	}

	public JComponent getComponent() {
		return form;
	}
}
