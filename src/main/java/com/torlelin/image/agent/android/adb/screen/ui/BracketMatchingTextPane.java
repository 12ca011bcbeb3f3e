/*
 * Implements a text pane that highlights matching brackets on every caret move and, optionally,
 * undo and redo. CaretBracketListener calls markBrackets, which snapshots the text and queues a
 * BracketHighlighter. That highlighter reads the shared boldAttr and noBoldAttr.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang3.SystemUtils;

/**
 * Supporting matching bracket logic in a text pane
 *
 */
public class BracketMatchingTextPane extends JTextPane {

	private static final long serialVersionUID = -7052087430455005185L;
	/**
	 * Each pair is written opener first, closer second; BracketHighlighter relies on that index
	 * order.
	 */
	static final char[][] BRACKET_PAIRS = {{'[', ']'},{'(', ')'},{'{', '}'}};	
	AttributeSet boldAttr;
	AttributeSet noBoldAttr;
	
	public BracketMatchingTextPane() {
		this(true);
	}
	public BracketMatchingTextPane(boolean undoable) {
		StyleContext sc = StyleContext.getDefaultStyleContext();
		boldAttr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Bold, true);
		noBoldAttr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Bold, false);		
				
		this.addCaretListener(new CaretBracketListener(this));
        if (undoable) {
            // FilteredUndoManager drops style-only edits, so bold toggling by the highlighter does
            // not fill the undo stack.
            UndoManager undoManager = new FilteredUndoManager(this);
            this.getDocument().addUndoableEditListener(undoManager);

            UndoAction undoAction = new UndoAction(this,undoManager);
            RedoAction redoAction = new RedoAction(this,undoManager);
            // Undo and redo use Ctrl on Windows and the Meta key on other systems.
            if (SystemUtils.IS_OS_WINDOWS) {
            	registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK),
                        JComponent.WHEN_FOCUSED);
            	registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK),
                        JComponent.WHEN_FOCUSED);
            }else {
            	registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK),
                        JComponent.WHEN_FOCUSED);
            	registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK),
                        JComponent.WHEN_FOCUSED);
            }
        }
	}	
	
	public void markBrackets() {
		final StyledDocument doc = this.getStyledDocument();
		String text = "";
		int len = doc.getLength();
		// An empty document returns before any highlighting or clearing.
		if (len == 0)
			return;
		try {
			text = doc.getText(0, len);
		} catch (BadLocationException e1) {
			return;
		}
		// The highlight runs later on the event thread using this length and text, not the
		// document as it is then.
		SwingUtilities.invokeLater(new BracketHighlighter(this, doc, len, text));
	}	
	@Override
	public void replaceSelection(String content) {
		// Removing Bold from the input attributes stops typed text from taking the bold style of a
		// highlighted bracket next to it.
		this.getInputAttributes().removeAttribute(StyleConstants.Bold);
		super.replaceSelection(content);
	}	
}
