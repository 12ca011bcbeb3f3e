/*
 * Keeps the filter text on one line by turning each newline character into the two characters
 * backslash and n before it reaches the document. Text replaced in past the first position also
 * loses a leading "xpath" plus PropertiesDialog.EQL prefix.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class NewlineEscapingFilter extends DocumentFilter {

    final PropertiesDialog dialog;

    NewlineEscapingFilter(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void insertString(FilterBypass fb, int offs,
                             String str, AttributeSet a)
            throws BadLocationException {

        // Escapes New lines
        fb.insertString(offs, str.replaceAll("\\n", "\\\\n"), a);
    }

    public void replace(FilterBypass fb, int offs,
                        int length,
                        String str, AttributeSet a)
            throws BadLocationException {

        // Example: replacing at offset 4 with the prefix followed by //a inserts only //a; at
        // offset 0 the prefix is kept, and insertString never strips it.
        if (str.startsWith("xpath" + PropertiesDialog.EQL) && offs != 0) {
            // Strips the xpath prefix from the inserted text
            str = str.substring(("xpath" + PropertiesDialog.EQL).length());
        }

        // The regex matches a newline character and the replacement writes a literal backslash
        // followed by n, so a newline between a and b is stored as a, backslash, n, b.
        fb.replace(offs, length, str.replaceAll("\\n", "\\\\n"), a);
    }
}
