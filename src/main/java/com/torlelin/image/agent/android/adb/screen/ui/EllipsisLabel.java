package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.FontMetrics;

import javax.swing.JLabel;

/**
 * Adding support for ellipsis label
 *
 */
class EllipsisLabel extends JLabel {
	final PropertiesDialog dialog;
	String fullText;
	EllipsisLabel(PropertiesDialog dialog, String text) {
		super(text);
		this.dialog = dialog;
		addComponentListener(new TextResizeListener(this));
	}

	/**
	 * Keeps the full text and shows a shortened copy ending in "..." when it does not fit the
	 * current label width.
	 */
	@Override
	public void setText(String text) {
		fullText = text;
		if (text != null && getFont() != null) {
			// Uses the current size, so a label that is not laid out yet (width 0) trims to empty
			// and shows just "...".
			double preferredWidth = getSize().getWidth();
			FontMetrics fm = getFontMetrics(getFont());
			String ellipsizedText = text;
			// stop once nothing is left so a narrow label does not run past the start of the text
			while (ellipsizedText.length() > 0 && fm.stringWidth(ellipsizedText + "...") > preferredWidth - 10) {
				// Drops two characters per pass; a one-character remainder becomes empty through
				// the Math.max floor.
				ellipsizedText = ellipsizedText.substring(0, Math.max(0, ellipsizedText.length() - 2));
			}
			// The ellipsis is added only when something was cut, so text that fits is shown
			// unchanged.
			super.setText(ellipsizedText + (ellipsizedText.equals(text) ? "" : "..."));
			// The tooltip always holds the full text, even when nothing was cut.
			super.setToolTipText(text);
		} else {
			super.setText(text);
		}
	}
}
