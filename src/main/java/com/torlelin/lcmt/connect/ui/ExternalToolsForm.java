/*
 * Describes the outer external tools dialog: a fixed title, size from
 * ExternalToolsController.FORM_SIZE, no help link, and a single "Done" operation sent to the
 * controller held by the ShowFormTask that built it.
 */
package com.torlelin.lcmt.connect.ui;

import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;

import java.awt.Dimension;

class ExternalToolsForm implements FormSpec {

    final ShowFormTask task;

    ExternalToolsForm(ShowFormTask d1) {
        task = d1;
    }

    @Override
    public String getFormTitle() {
        return "Connect to External Tools";
    }

    @Override
    public Dimension getFormSize() {
        return ExternalToolsController.FORM_SIZE;
    }

    @Override
    public FormOperation[] getFormOperations() {
        return new FormOperation[]{new FormOperation(task.controller, "Done", "Done")};
    }

    @Override
    public String getHelpLinkText() {
        return null;
    }

    @Override
    public String getHelpLinkURL() {
        return null;
    }


}
