/*
 * Text field that shows a gray hint whenever it holds no real text. The showingHint flag makes
 * getText return an empty string while the hint is displayed, so callers never read the hint as
 * input. setText with null or an empty string puts the hint back, and focus changes swap the hint
 * out and in.
 */
package com.torlelin.lcmt.ui.field;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

class HintTextField extends JTextField implements FocusListener {
	private final String hint;
	private boolean showingHint;
	final FormField formPanel;

	public HintTextField(FormField formPanel, final String hint) {
		super(hint);
		this.formPanel = formPanel;
		this.hint = hint;
		this.showingHint = true;
		super.setForeground(Color.GRAY);
		super.addFocusListener(this);
	}

	@Override
	public synchronized void focusGained(FocusEvent e) {
		// This is the overridden getText, so it is empty while the hint shows; gaining focus then
		// clears the hint for typing.
		if (this.getText().isEmpty()) {
			super.setText("");
			setForeground(Color.BLACK);
			showingHint = false;
		}
	}

	@Override
	public synchronized void focusLost(FocusEvent e) {
		if (this.getText().isEmpty()) {
			super.setText(hint);
			setForeground(Color.GRAY);
			showingHint = true;
		}
	}

	@Override
	public synchronized String getText() {
		return showingHint ? "" : super.getText();
	}

	@Override
	public synchronized void setText(String t) {
		if (!Strings.isNullOrEmpty(t)) {
			super.setText(t);
			setForeground(Color.BLACK);
			showingHint = false;
		} else {
			super.setText(hint);
			setForeground(Color.GRAY);
			showingHint = true;
		}
	}

}
