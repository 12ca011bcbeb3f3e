/*
 * Transparent, borderless button whose whole face is one JLabel and whose size follows that label.
 * setLabel swaps the label and restyles it in black 14-point serif.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;

public class LabelButton extends JButton {

	public LabelButton(JLabel label, Color background) {
		this.setOpaque(false);
		this.setBorder(null);
		this.setContentAreaFilled(false);
		this.setLayout(new BorderLayout());
		setLabel(label, background);
	}

	public void setLabel(JLabel label, @Nullable Color background) {
		this.removeAll();
		if (label != null) {
			// The size is taken before the font is changed below, so it reflects the label's
			// earlier font.
			setMinimumSize(label.getPreferredSize());
			setPreferredSize(label.getPreferredSize());
			label.setBackground(background);
			label.setFont(new Font("serif", Font.PLAIN, 14));
			label.setForeground(Color.BLACK);
			label.setOpaque(background != null);
			add(label, BorderLayout.CENTER);
		}
	}
}
