package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reruns the xpath filter on every insert or removal; attribute changes are ignored.
 */
class XPathFilterDocumentListener implements DocumentListener {

    final PropertiesDialog dialog;

    XPathFilterDocumentListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void removeUpdate(DocumentEvent e) {
        dialog.loadXpath();
    }

    public void insertUpdate(DocumentEvent e) {
        dialog.loadXpath();
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
