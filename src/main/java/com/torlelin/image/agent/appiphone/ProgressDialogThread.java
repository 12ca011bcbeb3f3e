/*
 * Shows the progress window when run; it is passed to SwingUtilities.invokeLater, so run executes
 * on the event dispatch thread rather than on a thread of its own.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.MainWindow;

class ProgressDialogThread extends Thread
{

    final MainWindow        dialog;
    final HierarchyToggleListener  toggleListener;

    ProgressDialogThread(final HierarchyToggleListener toggleListener, final String name, final MainWindow dialog) {
        super(name);
        this.toggleListener = toggleListener;
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        this.dialog.setVisible(true);
    }
}
