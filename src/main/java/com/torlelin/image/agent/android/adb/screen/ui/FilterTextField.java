/*
 * Filter input for the properties dialog: a bracket-matching text pane that paints a localized
 * prompt over itself while empty. The prompt flag is set on construction and then kept current by
 * FilterFocusListener and FilterDocumentListener. paintComponent reads the flag on each paint.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.utils.MessageBundle;

import imagestudio.BaseDialog;
import imagestudio.lnf.LookAndFeelHints;
import imagestudio.lnf.LookAndFeelSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComponentUI;

class FilterTextField extends BracketMatchingTextPane {
	
	final PropertiesDialog dialog;
	private boolean m_PromptRequired;
	/**
	 * The prompt text, font and colour are fixed per instance when the field is created.
	 */
	private String PromptText = MessageBundle
			.getString("filterTextField.prompt");
	private final Font PROMPT_FONT = UIManager.getFont("TextField.font");
	private final Color PROMPT_FOREGROUND = LookAndFeelSupport.getInstance()
			.getForegroundColor();

	FilterTextField(PropertiesDialog dialog) {
		super();
		this.dialog = dialog;

		// The empty border pads the text by 2 px at top and bottom, 4 on the left and 2 on the
		// right. The prompt position below reads these insets.
		setBorder(new CompoundBorder(BaseDialog.LINE_BORDER, BorderFactory
				.createEmptyBorder(2, 4, 2, 2)));
		setPromptRequired(true);
		addFocusListener(new FilterFocusListener(this));
		getDocument().addDocumentListener(new FilterDocumentListener(this));
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		Component parent = getParent();
		ComponentUI ui = getUI();
		// The pane tracks the viewport width, and so wraps, only while its preferred width fits
		// the parent. Wider content lets it grow and scroll sideways. With no parent it always
		// tracks.
		return parent == null || ui.getPreferredSize(this).width <= parent
				.getSize().width;
	}

	boolean isPromptRequired() {
		return m_PromptRequired;
	}

	void setPromptRequired(boolean m_PromptRequired) {
		this.m_PromptRequired = m_PromptRequired;
		// Repaints so the prompt appears or vanishes at once.
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
		// The prompt is drawn after the normal paint so it lies over the empty background.
		if (isPromptRequired()) {
			assert (!hasText(getText()));
			super.paintComponent(g2);
			drawTextPrompt(g2);
		} else
			super.paintComponent(graphics);
	}

	private void drawTextPrompt(Graphics2D g2) {
		Font font = g2.getFont();
		Color color = g2.getColor();

		g2.setFont(PROMPT_FONT);
		g2.setColor(PROMPT_FOREGROUND);

		FontMetrics fm = g2.getFontMetrics(PROMPT_FONT);
		// The prompt baseline is the ascent plus the top inset. Example: a top inset of 3 and an
		// ascent of 12 put the baseline at y=15, where a first text line would sit.
		int x = getInsets().left;
		int y = fm.getAscent() + getInsets().top;

		if (null != LookAndFeelHints.renderingHints)
			g2.addRenderingHints(LookAndFeelHints.renderingHints);

		g2.drawString(PromptText, x, y);

		// Restore Font and Color
		g2.setFont(font);
		g2.setColor(color);
	}

	/**
	 * Null-safe emptiness test, shared with FilterFocusListener.
	 */
	final boolean hasText(String txt) {
		return null != txt && !txt.isEmpty();
	}
	
}
