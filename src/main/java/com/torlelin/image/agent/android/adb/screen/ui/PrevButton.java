/*
 * A button bound to a PropertiesDialog that registers its own PrevButtonListener, which moves the
 * filter selection to the previous element.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JButton;

class PrevButton extends JButton {

    final PropertiesDialog dialog;

    PrevButton(PropertiesDialog dialog, String text) {
        super(text);
        this.dialog = dialog;
        this.addActionListener(new PrevButtonListener(this));
    }
}
