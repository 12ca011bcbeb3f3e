/*
 * Makes the loading window from ApiCallAction visible when the event queue runs this task.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.MainWindow;

class ShowApiCallDialogTask implements Runnable
{
    final MainWindow dialog;
    final ApiCallAction owner;

    ShowApiCallDialogTask(ApiCallAction action, MainWindow dialog)
    {
        this.owner = action;
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        dialog.setVisible(true);
    }
}
