package com.torlelin.lcmt.ui.field;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;

/**
 * A password field that shows a gray hint, in plain text, while it is empty and not focused.
 */
class HintPasswordField extends JPasswordField implements FocusListener {
	private final String hint;
	private final char echo;

	HintPasswordField(FormField formPanel, String hint) {
		this.hint = hint;
		this.echo = getEchoChar();
		showHint();
		addFocusListener(this);
	}

	private void showHint() {
		super.setText(hint);
		setEchoChar((char) 0);
		setForeground(Color.GRAY);
	}

	private boolean showingHint() {
		return getEchoChar() == 0;
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (showingHint()) {
			super.setText("");
			setEchoChar(echo);
			setForeground(Color.BLACK);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (getPassword().length == 0) {
			showHint();
		}
	}

	@Override
	public char[] getPassword() {
		return showingHint() ? new char[0] : super.getPassword();
	}

	@Override
	@SuppressWarnings("deprecation")
	public String getText() {
		return showingHint() ? "" : super.getText();
	}

	@Override
	public void setText(String t) {
		if (t == null || t.isEmpty()) {
			showHint();
		} else {
			super.setText(t);
			setEchoChar(echo);
			setForeground(Color.BLACK);
		}
	}
}
