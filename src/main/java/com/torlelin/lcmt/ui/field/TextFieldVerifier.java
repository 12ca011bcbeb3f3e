/*
 * Acts as a text component's input verifier. On each check it reads the current text, starts a
 * worker that sends it as a SET to the target field, and always returns true, so focus is never
 * held back.
 */
package com.torlelin.lcmt.ui.field;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

class TextFieldVerifier extends InputVerifier {
	final FormField formField;
	final com.torlelin.lcmt.model.FormField target;

	TextFieldVerifier(FormField formField, com.torlelin.lcmt.model.FormField target) {
		super();
		this.formField = formField;
		this.target = target;
	}

	@Override
	public boolean verify(JComponent input) {
		final String text = ((JTextComponent) input).getText();
		
		new TextSetWorker(this, text, input).execute();
		
		return true;
	}
}
