/*
 * On each click, passes true to the owning button's dialog through updateFilterIndex to move to
 * the previous filtered element; nothing is reported to ActionTracker here.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrevButtonListener implements ActionListener {

    final PrevButton button;

    PrevButtonListener(PrevButton button) {
        this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
        button.dialog.updateFilterIndex(true);
    }
}
