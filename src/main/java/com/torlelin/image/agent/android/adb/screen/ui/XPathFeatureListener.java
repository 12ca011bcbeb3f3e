/*
 * Opens the help topic named XPath Feature through ProjectModel on any mouse click; the stored
 * dialog is not used.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class XPathFeatureListener extends MouseAdapter {

    final PropertiesDialog dialog;

    XPathFeatureListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent event) {
        ProjectModel.getInstance().openHelp("XPath Feature");
    }
}
