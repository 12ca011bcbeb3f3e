/*
 * Sends the captured text as a SET string value to the target model field on a background thread,
 * naming the text component as the source; the worker's result is always null.
 */
package com.torlelin.lcmt.ui.field;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

class TextSetWorker extends SwingWorker {
		final TextFieldVerifier owner;
		final String text;
		final JComponent component;
		
		TextSetWorker(TextFieldVerifier owner, String text, JComponent component) {
			this.owner = owner;
			this.text = text;
			this.component = component;
		}

		@Override
		protected Object doInBackground() {
			this.owner.target.operationPerformed(FieldOperation.SET, FieldValue.ofString(text), this.component);
			
			return null;
		}
	}
