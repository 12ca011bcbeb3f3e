/*
 * Shows a form in a dialog owned by the application frame, with a glass-pane overlay while work is
 * under way. view builds or reuses the dialog, turns the overlay on, sizes it and shows it. update
 * later turns a map of model fields and values into a scrolling column of field components and
 * swaps that in, which hides the overlay again. Each form operation becomes a button whose clicks
 * go to a ButtonActionHandler. GlassPane reads statusText and opacity when it paints.
 */
package com.torlelin.lcmt.ui.dialogs;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormOperation;

import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Form dialog that shows a loading overlay while processing
 *
 */
public class ProcessingDialog extends LoginRequest {
	private JDialog dialog;
	private JComponent content;
	/**
	 * GlassPane reads this on each repaint; volatile so that a change made on another thread is
	 * seen there.
	 */
	volatile float opacity = 0.75f;
	
	private AtomicBoolean processing = new AtomicBoolean(false);
	String statusText = "Loading...";
	
	private JDialog createDialog(final JComponent initialContent, FormSpec spec) {
		// A dialog is reused only while it is showing. One that has been closed, and so disposed,
		// is replaced, so its buttons and glass pane are built again.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new JDialog(ApplicationController.getInstance().getFrame());
			dialog.setTitle(spec.getFormTitle());
			
			dialog.getContentPane().setLayout(new BorderLayout());
			
			JPanel buttonPane = createButtonPanel();
			
			dialog.getContentPane().setBackground(Color.WHITE);
			
			for (FormOperation operation : spec.getFormOperations()) {
				JButton button = new JButton(operation.title);
				button.addActionListener(new ButtonActionHandler(this, operation));
				
				buttonPane.add(button);
			}
			
			if (initialContent != null) {
				setContent(initialContent);
			}
			
			dialog.add(buttonPane, "South");
			dialog.setPreferredSize(spec.getFormSize());
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			GlassPane glassPane = new GlassPane(this, new BorderLayout());
			dialog.setGlassPane(glassPane);
		}
		
		
		return dialog;
	}
	
	
	@Override
	public void setProcessing(String text, int progress) {
		this.statusText = text;
		
		// This dereferences dialog, so it must come after createDialog, as it does in view.
		this.dialog.getGlassPane().setVisible(true);
		this.processing.set(true);
	}
	private void setContent(JComponent com) {
		this.processing.set(false);
		this.dialog.getGlassPane().setVisible(false);
		
		// Removing the previous content keeps a single component in the center.
		if (this.content != null) {
			this.dialog.remove(this.content);
		}
		
		this.content = com;
		this.dialog.add(this.content, "Center");
		this.dialog.getContentPane().revalidate();
	}
	
	public static JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel.setBackground(new Color(246, 246, 246));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// With right-to-left orientation, the first button added sits at the far right.
		panel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		
		return panel;
	}
	
	@Override
	public void update(LinkedHashMap<com.torlelin.lcmt.model.FormField, FieldValue> inf) {
		setProcessing("Loading...", -1);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// Field components are stacked in the map's insertion order.
		for (Map.Entry<com.torlelin.lcmt.model.FormField, FieldValue> field : inf.entrySet()) {
			panel.add(com.torlelin.lcmt.ui.field.FormField.create(field.getKey(), field.getValue()));
		}
		
		JScrollPane scroll = new JScrollPane(panel);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		scroll.setViewportView(panel);
		
		setContent(scroll);
	}
	@Override
	public void view(Object spec) {
		dialog = createDialog(null, (FormSpec) spec);
		setProcessing("Loading...", -1);
		dialog.pack();
		dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
		dialog.setVisible(true);
	}
	
	@Override
	public void terminate() {
		dialog.dispose();
	}
}
