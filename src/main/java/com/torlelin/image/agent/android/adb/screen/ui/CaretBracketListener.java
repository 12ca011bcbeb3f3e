/*
 * Re-runs bracket highlighting on every caret update, including caret moves caused by edits.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Caret Bracket Listener
 *
 */
class CaretBracketListener implements CaretListener{
	final BracketMatchingTextPane textPane;
	CaretBracketListener(BracketMatchingTextPane textPane){
		this.textPane = textPane;
	}
	@Override
	public void caretUpdate(CaretEvent arg0) {
		textPane.markBrackets();
	}
}
