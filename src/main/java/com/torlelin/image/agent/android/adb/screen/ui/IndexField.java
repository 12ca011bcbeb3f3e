/*
 * A text field for the one-based filter position; its document filter checks each edit against the
 * owning dialog's filtered elements.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

class IndexField extends JTextField {

    final PropertiesDialog dialog;

    IndexField(PropertiesDialog dialog, String txt) {
        super(txt);
        this.dialog = dialog;
        // The cast relies on JTextField's default document being an AbstractDocument, the type
        // that accepts a DocumentFilter.
        AbstractDocument doc = (AbstractDocument) getDocument();
        doc.setDocumentFilter(new IndexFieldFilter(this));
    }
}
