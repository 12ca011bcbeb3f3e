/*
 * Paints each Suggestion in a list or combo box with this single label, showing its icon and
 * display name in the list's normal or selection colors. A null item, as a combo box passes when
 * nothing is selected, shows the hint text in gray italics instead. Because the same label is
 * reused for every cell, each call sets the properties it displays.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.Suggestion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Default list item renderer based on JLabel.
 *
 * <p>
 * Follows the renderer rules of the ListCellRenderer interface.
 * </p>
 */
public class ItemRenderer extends JLabel implements ListCellRenderer<Suggestion> {

	/**
	 * Derived once, from the first font passed to setUhOhText, and reused afterwards.
	 */
	private Font uhOhFont;
	private final String hint;

	public ItemRenderer(String hint) {
		setOpaque(true);
		setHorizontalAlignment(LEFT);
		setVerticalAlignment(CENTER);
		this.hint = hint;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Suggestion item, int index, boolean isSelected,
			boolean cellHasFocus) {

		if (item == null) {
			setUhOhText(hint, list.getFont());
			return this;
		}

		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		final ImageIcon icon = item.icon == null ? null : item.icon;
		final String name = item.displayName;

		setIcon(icon);
		setText(name);
		setFont(list.getFont());

		return this;
	}

	protected void setUhOhText(String uhOhText, Font normalFont) {
		if (uhOhFont == null) {
			uhOhFont = normalFont.deriveFont(Font.ITALIC);
		}
		setText(uhOhText);
		setFont(uhOhFont);
		setForeground(Color.GRAY);
	}
}
