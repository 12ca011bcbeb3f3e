/*
 * The action for a chip's X button. It asks the chip's owning TagField to remove the stored tag
 * text, which drops the chip and reports the removal.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TagChipRemoveListener implements ActionListener {
  final TagField tagField;

  final String value;

  final TagChip chip;

  TagChipRemoveListener(final TagChip chip, final TagField tagField, final String value) {
    this.chip = chip;
    this.tagField = tagField;
    this.value = value;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    chip.owner.removeTag(value);
  }
}
