/*
 * Runnable that shows the external tools form in its FormDialog, passing itself so the form's Done
 * operation reaches the controller.
 */
package com.torlelin.lcmt.connect.ui;

import com.torlelin.lcmt.connect.views.FormDialog;

class ShowFormTask implements Runnable {

    final FormDialog view;
    final ExternalToolsController controller;

    ShowFormTask(ExternalToolsController prt, FormDialog rawView) {
        controller = prt;
        view = rawView;
    }

    @Override
    public void run() {
        view.view(new ExternalToolsForm(this));
    }
}
