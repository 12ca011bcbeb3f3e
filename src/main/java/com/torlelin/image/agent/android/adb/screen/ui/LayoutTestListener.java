package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the layout test dialog on click.
 */
class LayoutTestListener extends MouseAdapter {

    final PropertiesDialog dialog;

    LayoutTestListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent event) {
        dialog.openLayoutTestDialog();
    }
}
