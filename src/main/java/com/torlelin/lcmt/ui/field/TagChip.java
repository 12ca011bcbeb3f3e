/*
 * A panel showing one tag's text beside an X button inside a rounded grey border. The button's
 * TagChipRemoveListener asks the owning TagField to remove the tag by its text.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TagChip extends JPanel {
  final TagField owner;

  public TagChip(final TagField tagField, final String tagtext) {
    super();
    owner = tagField;
    setOpaque(false);
    setLayout(new FlowLayout(FlowLayout.LEFT));
    add(new JLabel(tagtext));
    final JLabel xLabel = new JLabel("X");
    final JButton b = new LabelButton(xLabel, Color.WHITE);
    b.addActionListener(new TagChipRemoveListener(this, tagField, tagtext));
    add(b);
    setBorder(BorderFactory.createLineBorder(Color.GRAY, 1, true));
  }

}
