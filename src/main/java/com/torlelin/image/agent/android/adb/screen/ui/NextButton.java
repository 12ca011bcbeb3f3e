/*
 * A button bound to a PropertiesDialog that registers its own NextButtonListener, which moves the
 * filter selection forward.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JButton;

class NextButton extends JButton {

    final PropertiesDialog dialog;

    NextButton(PropertiesDialog dialog, String text) {
        super(text);
        this.dialog = dialog;
        this.addActionListener(new NextButtonListener(this));
    }
}
