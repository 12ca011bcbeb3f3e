/*
 * Opens a standalone PropertiesDialog owned by the application's main frame and given no dump
 * data; the studio look and feel is constructed before the dialog.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ImageStudioApp;
import imagestudio.lnf.StudioLookAndFeel;

import javax.swing.JDialog;

final class PropertiesDialogLauncher implements Runnable {
    public void run() {
        new StudioLookAndFeel();
        final PropertiesDialog dialog = new PropertiesDialog(ImageStudioApp.getInstance().getMainFrame(),
                null, null, null);

        // Closing the window disposes the dialog rather than only hiding it.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        dialog.filterIndexChooser.setText("999");
    }
}
