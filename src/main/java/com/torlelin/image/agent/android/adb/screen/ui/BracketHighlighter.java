/*
 * Bolds the bracket beside the caret and its matching partner, working on a text snapshot taken by
 * BracketMatchingTextPane. It is a Thread, but it is passed to SwingUtilities.invokeLater, so run
 * executes on the event thread. It first clears bold over the snapshot length, then stops if there
 * is a selection.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.StyledDocument;

/**
 * Bracket Highlighter
 *
 */
class BracketHighlighter extends Thread{
	final BracketMatchingTextPane pane;
	final StyledDocument doc;
	final int len;
	final String text;
	BracketHighlighter(BracketMatchingTextPane pane, StyledDocument doc, int len,String text){
		this.pane = pane;
		this.doc = doc;
		this.len = len;
		this.text = text;
	}
	@Override
	public void run() {
		doc.setCharacterAttributes(0, len, pane.noBoldAttr, false);
		if (pane.getCaret().getDot() != pane.getCaret().getMark()) {
			return;
		}
		// The character checked is the one just before the caret; at position 0 it is the first
		// character. Example: text "(a)" with the caret at 3 checks index 2, ')', and scans back
		// to index 0.
		int caretPos = pane.getCaret().getDot();
		if (caretPos != 0) {
			caretPos--;
		}
		if (text.length() < caretPos) {
			return;
		}
		for (char[] bracketPair : BracketMatchingTextPane.BRACKET_PAIRS) {
			if (text.charAt(caretPos) == bracketPair[0]) {
				// depth counts nested brackets of the same kind, so in "(())" an opener at 0 skips
				// the inner pair and matches index 3.
				int depth = 0;
				doc.setCharacterAttributes(caretPos, 1, pane.boldAttr, false);
				for (int i = caretPos + 1; i < len; i++) {
					if (text.charAt(i) == bracketPair[0]) {
						depth++;
					} else if (text.charAt(i) == bracketPair[1]) {
						if (depth == 0) {
							doc.setCharacterAttributes(i, 1, pane.boldAttr, false);
							break;
						} else {
							depth--;
						}
					}
				}
			} else if (text.charAt(caretPos) == bracketPair[1]) {
				int depth = 0;
				doc.setCharacterAttributes(caretPos, 1, pane.boldAttr, false);
				for (int i = caretPos - 1; i > -1; i--) {
					if (text.charAt(i) == bracketPair[1]) {
						depth++;
					} else if (text.charAt(i) == bracketPair[0]) {
						if (depth == 0) {
							doc.setCharacterAttributes(i, 1, pane.boldAttr, false);
							break;
						} else {
							depth--;
						}
					}
				}
			}
		}
	}
}
