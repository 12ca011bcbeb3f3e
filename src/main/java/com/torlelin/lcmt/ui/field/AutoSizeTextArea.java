/*
 * A text area whose preferred height is at least prefHeight lines of its current font, while
 * keeping the width Swing computes. FormField uses it for multi-line string fields.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.Dimension;

import javax.swing.JTextArea;

class AutoSizeTextArea extends JTextArea {

  final int prefHeight;

  final FormField owner;

  AutoSizeTextArea(final FormField owner, final int prefHeight) {
    super();
    this.owner = owner;
    this.prefHeight = prefHeight;
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension((int) super.getPreferredSize().getWidth(),
            Math.max((int) super.getPreferredSize().getHeight(), getFontMetrics(getFont()).getHeight() * prefHeight));
  }
}
