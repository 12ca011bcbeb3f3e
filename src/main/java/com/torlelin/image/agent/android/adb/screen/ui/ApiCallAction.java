/*
 * Handles the element popup's API Call command: it records the action, builds a loading window
 * with an indeterminate progress bar, queues a task that shows that window, and starts an
 * ApiMethodLoader that fetches the element's methods in the background and disposes the window
 * when it finishes.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;

import imagestudio.app.controller.ApplicationController;
import imagestudio.actions.ActionTracker;
import imagestudio.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ApiCallAction implements ActionListener
{
    final UiNode element;
    final TreePopupMouseAdapter menu;

    ApiCallAction(TreePopupMouseAdapter popupMenu, UiNode elementToCopy)
    {
        menu = popupMenu;
        element = elementToCopy;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ActionTracker.externalActionPerformed("API Call", this);
        MainWindow dialog = new MainWindow(ApplicationController.getInstance().getFrame(), true, false);

        dialog.setTitle("Loading The API Call UI");
        dialog.setIndeterminate(true);
        // Showing the window is queued on the event thread rather than done here, so the loader
        // below is started within this same handler.
        SwingUtilities.invokeLater(new ShowApiCallDialogTask(this, dialog));
        ApiMethodLoader loader = new ApiMethodLoader( menu.dialog, element, dialog );
        loader.execute();
    }
}
