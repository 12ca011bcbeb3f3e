/*
 * On each click, reports the action to ActionTracker and then moves the dialog's filter selection
 * forward by passing false to updateFilterIndex.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextButtonListener implements ActionListener {

    final NextButton button;

    NextButtonListener(NextButton button) {
        this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
        ActionTracker.externalActionPerformed("Filter Next (>)", this);
        button.dialog.updateFilterIndex(false);
    }
}
