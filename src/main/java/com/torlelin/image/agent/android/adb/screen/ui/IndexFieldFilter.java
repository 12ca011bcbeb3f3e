/*
 * Lets an edit through only if it leaves the index field holding a whole number from 1 to the
 * count of filtered elements. For each accepted edit, the dialog's current index is first set to
 * that number minus one. The edit is then applied, and the dialog is refreshed through
 * updateFilterIndex(null). A rejected edit is dropped with a beep.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.DocumentFilter;

class IndexFieldFilter extends DocumentFilter {

    final IndexField field;

    IndexFieldFilter(IndexField field) {
        this.field = field;
    }

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) {
        String currentText = field.getText();
        try {
            // The would-be text is built from the current text plus the insertion, so the check
            // sees the whole result, e.g. inserting 2 after 1 yields 12.
            String beginning = currentText.substring(0, offset);
            String end = currentText.substring(offset);

            String newText = beginning + string + end;

            if (newText.equals(currentText)) {
                return;
            }

            Integer newNumValue = Integer.parseInt(newText);
            // With 5 filtered elements, 12 or 0 is rejected; a null element array or non-numeric
            // text also ends in the catch, so nothing is inserted.
            if (newNumValue > field.dialog.filteredElements.length || newNumValue < 1) {
                throw new IndexOutOfBoundsException();
            }

            // Example: typing 3 sets the zero-based index to 2.
            field.dialog.filterCurrentIndex = newNumValue - 1;

            fb.insertString(offset, string, attr);
            field.dialog.updateFilterIndex(null);
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) {
        String currentText = field.getText();
        try {
            String beginning = currentText.substring(0, offset);
            // The length characters starting at offset are dropped, so selecting all and typing a
            // digit replaces the whole number.
            String end = currentText.substring(offset + length);

            String newText = beginning + text + end;

            if (newText.equals(currentText)) {
                return;
            }

            if (newText.equals("")) { // User has removed all characters cause currentText
                // cannot be empty
                fb.replace(offset, length, text, attr);
            }

            // Text that became empty has already been written above; parsing the empty string then
            // throws, so the catch beeps and the current index stays as it was.
            Integer newNumValue = Integer.parseInt(newText);
            if (newNumValue > field.dialog.filteredElements.length || newNumValue < 1) {
                throw new IndexOutOfBoundsException();
            }
            field.dialog.filterCurrentIndex = newNumValue - 1;

            fb.replace(offset, length, text, attr);
            field.dialog.updateFilterIndex(null);
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
